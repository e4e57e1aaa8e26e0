package com.fw.luvline.Listener;

/**
 * Told when the soft keyboard opens or closes.
 */
public interface OnKeyboardVisibilityListener {
    void onVisibilityChanged(boolean visible);
}
