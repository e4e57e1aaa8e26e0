package com.fw.luvline.Listener;

/**
 * A screen whose data can change from outside; onRefresh reloads it.
 */
public interface OnDataChangeListener {
    void onRefresh();
}
