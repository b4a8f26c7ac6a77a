package com.lornerex.datamodel;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;

import com.lornerex.view.floatingview.FloatingView;

/**
 * Click listener for the floating view that tells a single tap from a double tap: the first click
 * is reported only once the double-tap timeout has passed without a second one.
 */
public abstract class GestureListener implements View.OnClickListener {

    private final Handler mHandler;
    private FloatingView mPendingView;

    private final Runnable mSingleClick = new Runnable() {
        @Override
        public void run() {
            FloatingView view = mPendingView;
            mPendingView = null;
            onViewClick(view);
        }
    };

    public GestureListener(Context context) {
        mHandler = new Handler(context.getMainLooper());
    }

    @Override
    public void onClick(View v) {
        if (mPendingView != null) {
            mHandler.removeCallbacks(mSingleClick);
            mPendingView = null;
            onViewDoubleClick((FloatingView) v);
        } else {
            mPendingView = (FloatingView) v;
            mHandler.postDelayed(mSingleClick, ViewConfiguration.getDoubleTapTimeout());
        }
    }

    public abstract void onViewClick(FloatingView floatingView);

    public abstract void onViewDoubleClick(FloatingView floatingView);
}
