package com.fw.luvline.commonUtils;

import android.util.Log;

/**
 * The app's logging wrapper. Every message goes to logcat under one tag, so the whole app can be
 * followed with a single filter. ce is a second channel for timing and network-failure notes,
 * logged at error level under its own tag.
 */
public class AppLog {

    private static final String TAG = "LuvLine";
    private static final String TAG_CE = "LuvLine-CE";

    private AppLog() {
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void ce(String msg) {
        Log.e(TAG_CE, String.valueOf(msg));
    }
}
