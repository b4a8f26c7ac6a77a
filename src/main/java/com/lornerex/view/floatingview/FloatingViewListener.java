package com.lornerex.view.floatingview;

/**
 * Told by the floating view manager when the floating view has finished and may be released.
 */
public interface FloatingViewListener {
    void onFinishFloatingView();
}
