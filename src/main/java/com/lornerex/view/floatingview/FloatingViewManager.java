package com.lornerex.view.floatingview;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;

/**
 * Puts the floating view into the window manager and takes it (and its backdrop) out again, and
 * forwards the menu's open and close to the view.
 */
public class FloatingViewManager {

    /** What the view is added with. */
    public static class Options {
        public float shape;
    }

    private final WindowManager mWindowManager;
    private final FloatingViewListener mFloatingViewListener;
    /** The last view added; kept after removal since the view may add itself back on close. */
    private FloatingView mFloatingView;

    public FloatingViewManager(Context context, FloatingViewListener listener) {
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mFloatingViewListener = listener;
    }

    /**
     * Adds the view with its own window params. The window manager throws IllegalStateException
     * when the view is already added.
     */
    public void addViewToWindow(FloatingView view, Options options) {
        view.setShape(options.shape);
        mWindowManager.addView(view, view.getWindowLayoutParams());
        mFloatingView = view;
    }

    /** Removes the view and its backdrop; a window that is not attached is skipped. */
    public void removeAllViewToWindow() {
        if (mFloatingView == null) {
            return;
        }
        removeWindow(mFloatingView);
        removeWindow(mFloatingView.blurBackground);
    }

    /** The menu opened: the view gives its place to the backdrop. */
    public void open() {
        mFloatingView.open();
    }

    /**
     * The menu closed: true brings the icon back, false keeps it away (for example while a
     * permission is asked or a screenshot is taken).
     */
    public void close(boolean isShowIcon) {
        if (isShowIcon) {
            mFloatingView.close();
        } else {
            mFloatingView.close_to_requestPermission();
        }
    }

    private void removeWindow(View view) {
        try {
            mWindowManager.removeView(view);
        } catch (IllegalArgumentException e) {
            // not attached
        }
    }
}
