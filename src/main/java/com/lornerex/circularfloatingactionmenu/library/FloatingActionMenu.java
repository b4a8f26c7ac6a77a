package com.lornerex.circularfloatingactionmenu.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.lornerex.util.Utils;
import com.lornerex.view.floatingview.FloatingView;

import java.util.ArrayList;

/**
 * A circular menu: opening adds each sub-action view as its own window on an arc around the
 * screen's centre and animates it out from the centre; closing takes the windows away again.
 */
public class FloatingActionMenu {

    /** Told when the menu has opened or closed. */
    public interface MenuStateChangeListener {
        void onMenuOpened(FloatingActionMenu menu);

        void onMenuClosed(FloatingActionMenu menu, boolean isDismissedByTouchOutside);
    }

    private final WindowManager mWindowManager;
    private final int mRadius;
    private final int mStartAngle;
    private final int mEndAngle;
    private final ArrayList<View> mViews;
    private final ArrayList<WindowManager.LayoutParams> mParams;
    private final int[] mTargetX;
    private final int[] mTargetY;
    private int mCenterX;
    private int mCenterY;
    private boolean mOpen;
    private long mDuration;
    private ValueAnimator mAnimator;
    private MenuStateChangeListener mStateChangeListener;

    private FloatingActionMenu(Builder builder) {
        mWindowManager = (WindowManager) builder.mContext.getSystemService(Context.WINDOW_SERVICE);
        mRadius = builder.mRadius;
        mStartAngle = builder.mStartAngle;
        mEndAngle = builder.mEndAngle;
        mViews = new ArrayList<>(builder.mViews);
        mParams = new ArrayList<>(mViews.size());
        for (int i = 0; i < mViews.size(); i++) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(builder.mWidths.get(i),
                    builder.mHeights.get(i), WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            // A system overlay floats over every app; otherwise the buttons belong to the
            // activity whose context built the menu.
            if (builder.mSystemOverlay) {
                params.type = Utils.isAndroid26() ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            }
            params.gravity = Gravity.TOP | Gravity.LEFT;
            mParams.add(params);
        }
        mTargetX = new int[mViews.size()];
        mTargetY = new int[mViews.size()];
        updateAnimSpeed(2);
    }

    /** Opens the menu when closed, else closes it. */
    public void toggle(boolean animated, boolean isDismissedByTouchOutside) {
        if (mOpen) {
            close(animated, isDismissedByTouchOutside);
        } else {
            open(animated);
        }
    }

    /**
     * The listener hears of the opening first, so the windows it adds (the backdrop) lie below the
     * buttons added here.
     */
    private void open(boolean animated) {
        endAnimation();
        mOpen = true;
        if (mStateChangeListener != null) {
            mStateChangeListener.onMenuOpened(this);
        }
        DisplayMetrics metrics = new DisplayMetrics();
        mWindowManager.getDefaultDisplay().getMetrics(metrics);
        mCenterX = metrics.widthPixels / 2;
        mCenterY = metrics.heightPixels / 2;
        int count = mViews.size();
        int sweep = mEndAngle - mStartAngle;
        // On a full circle the last item would sit on the first, so n items split it in n steps.
        int steps = Math.abs(sweep) >= 360 ? count : count - 1;
        for (int i = 0; i < count; i++) {
            double angle = Math.toRadians(mStartAngle + (steps > 0 ? (double) sweep * i / steps : 0));
            WindowManager.LayoutParams params = mParams.get(i);
            mTargetX[i] = (int) (mCenterX + mRadius * Math.cos(angle)) - params.width / 2;
            mTargetY[i] = (int) (mCenterY + mRadius * Math.sin(angle)) - params.height / 2;
            // Animated buttons start hidden at the centre; the first frame moves them out.
            params.x = animated ? mCenterX - params.width / 2 : mTargetX[i];
            params.y = animated ? mCenterY - params.height / 2 : mTargetY[i];
            mViews.get(i).setAlpha(animated ? 0f : 1f);
            mWindowManager.addView(mViews.get(i), params);
        }
        if (animated) {
            animate(0f, 1f, null);
        }
    }

    /** Does nothing when the menu is not open. */
    public void close(boolean animated, final boolean isDismissedByTouchOutside) {
        if (!mOpen) {
            return;
        }
        endAnimation();
        mOpen = false;
        if (animated) {
            animate(1f, 0f, new Runnable() {
                @Override
                public void run() {
                    finishClose(isDismissedByTouchOutside);
                }
            });
        } else {
            finishClose(isDismissedByTouchOutside);
        }
    }

    private void finishClose(boolean isDismissedByTouchOutside) {
        for (int i = 0; i < mViews.size(); i++) {
            mWindowManager.removeView(mViews.get(i));
        }
        if (mStateChangeListener != null) {
            mStateChangeListener.onMenuClosed(this, isDismissedByTouchOutside);
        }
    }

    /** Moves the buttons between the centre (0) and their place on the arc (1). */
    private void animate(float from, float to, final Runnable onEnd) {
        mAnimator = ValueAnimator.ofFloat(from, to);
        mAnimator.setDuration(mDuration);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (Float) animation.getAnimatedValue();
                for (int i = 0; i < mViews.size(); i++) {
                    WindowManager.LayoutParams params = mParams.get(i);
                    params.x = (int) (mCenterX - params.width / 2 + (mTargetX[i] - mCenterX + params.width / 2) * fraction);
                    params.y = (int) (mCenterY - params.height / 2 + (mTargetY[i] - mCenterY + params.height / 2) * fraction);
                    mViews.get(i).setAlpha(fraction);
                    mWindowManager.updateViewLayout(mViews.get(i), params);
                }
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mAnimator = null;
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
        mAnimator.start();
    }

    /** A running animation jumps to its end, so the next one starts from a settled menu. */
    private void endAnimation() {
        if (mAnimator != null) {
            mAnimator.end();
        }
    }

    public boolean isOpen() {
        return mOpen;
    }

    public boolean isAnimating() {
        return mAnimator != null;
    }

    /** Speed level 1 quick, 2 normal, 3 smooth: the slower the level, the longer the animation. */
    public void updateAnimSpeed(int level) {
        mDuration = 100 + 150 * level;
    }

    public void setStateChangeListener(MenuStateChangeListener listener) {
        mStateChangeListener = listener;
    }

    /** Collects the menu's shape and sub-action views. */
    public static class Builder {
        private final Context mContext;
        private boolean mSystemOverlay;
        private int mRadius;
        private int mStartAngle;
        private int mEndAngle;
        private View mActionView;
        private final ArrayList<View> mViews = new ArrayList<>();
        private final ArrayList<Integer> mWidths = new ArrayList<>();
        private final ArrayList<Integer> mHeights = new ArrayList<>();

        public Builder(Context context, boolean systemOverlay) {
            mContext = context;
            mSystemOverlay = systemOverlay;
        }

        public Builder setRadius(int radius) {
            mRadius = radius;
            return this;
        }

        /** Degrees, 0 to the right, growing clockwise (y points down). */
        public Builder setStartAngle(int startAngle) {
            mStartAngle = startAngle;
            return this;
        }

        public Builder setEndAngle(int endAngle) {
            mEndAngle = endAngle;
            return this;
        }

        public Builder setSystemOverlay(boolean systemOverlay) {
            mSystemOverlay = systemOverlay;
            return this;
        }

        /** The view the menu belongs to; a FloatingView is given the menu on build. */
        public Builder attachTo(View actionView) {
            mActionView = actionView;
            return this;
        }

        public Builder addSubActionView(View view, int width, int height) {
            mViews.add(view);
            mWidths.add(width);
            mHeights.add(height);
            return this;
        }

        public FloatingActionMenu build() {
            FloatingActionMenu menu = new FloatingActionMenu(this);
            if (mActionView instanceof FloatingView) {
                ((FloatingView) mActionView).setFloatingMenu(menu);
            }
            return menu;
        }
    }
}
