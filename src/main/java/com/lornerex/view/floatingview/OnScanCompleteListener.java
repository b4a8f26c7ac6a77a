package com.lornerex.view.floatingview;

/** Marker listener that FloatingView keeps for a finished scan; it declares no callback. */
public interface OnScanCompleteListener {
}
