/*
 * Stand-in for Tencent MTA's com.tencent.stat.StatService (MTA SDK not served here): page
 * statistics. It sends nothing; each page start and end is only written to the log.
 */
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

public class StatService {

    private static final String TAG = "MtaStub";

    public static void onResume(Context context) {
        Log.d(TAG, "page start: " + context.getClass().getName());
    }

    public static void onPause(Context context) {
        Log.d(TAG, "page end: " + context.getClass().getName());
    }
}
