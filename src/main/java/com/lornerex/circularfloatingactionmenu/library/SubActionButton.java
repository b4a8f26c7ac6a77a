package com.lornerex.circularfloatingactionmenu.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * One button of the circular menu: a background holding a content view (an ImageView in this
 * app) that can look checked or unchecked, show an image level, or spin while RAM is cleaned.
 */
public class SubActionButton extends FrameLayout {

    private static final float ALPHA_CHECKED = 1f;
    private static final float ALPHA_UNCHECKED = 0.35f;
    private static final long CLEAN_SPIN_DURATION = 1000;

    private View mContentView;

    private SubActionButton(Context context) {
        super(context);
    }

    /** Gives the content view new layout params, i.e. new margins inside the button. */
    public void updateView(FrameLayout.LayoutParams params) {
        mContentView.setLayoutParams(params);
    }

    /** Checked shows the content fully, unchecked dims it. */
    public void setChecked(boolean checked) {
        mContentView.setAlpha(checked ? ALPHA_CHECKED : ALPHA_UNCHECKED);
    }

    /** Sets the level of the content ImageView's drawable (level-list icons). */
    public void setImageLevel(int level) {
        ((ImageView) mContentView).setImageLevel(level);
    }

    /** Spins the content once around. */
    public void startCleaAnim() {
        mContentView.animate().rotationBy(360f).setDuration(CLEAN_SPIN_DURATION).start();
    }

    /** Makes buttons; may be reused with a new content view for each button. */
    public static class Builder {
        private final Context mContext;
        private Drawable mBackgroundDrawable;
        private FrameLayout.LayoutParams mLayoutParams;
        private View mContentView;
        private FrameLayout.LayoutParams mContentParams;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setBackgroundDrawable(Drawable backgroundDrawable) {
            mBackgroundDrawable = backgroundDrawable;
            return this;
        }

        public Builder setLayoutParams(FrameLayout.LayoutParams params) {
            mLayoutParams = params;
            return this;
        }

        public Builder setContentView(View contentView, FrameLayout.LayoutParams params) {
            mContentView = contentView;
            mContentParams = params;
            return this;
        }

        /**
         * Each button gets its own copy of the background, so one button's pressed state does not
         * show on the others.
         */
        public SubActionButton build() {
            SubActionButton button = new SubActionButton(mContext);
            if (mBackgroundDrawable != null) {
                Drawable.ConstantState state = mBackgroundDrawable.getConstantState();
                button.setBackground(state != null ? state.newDrawable() : mBackgroundDrawable);
            }
            if (mLayoutParams != null) {
                button.setLayoutParams(mLayoutParams);
            }
            button.mContentView = mContentView;
            button.addView(mContentView, mContentParams);
            return button;
        }
    }
}
