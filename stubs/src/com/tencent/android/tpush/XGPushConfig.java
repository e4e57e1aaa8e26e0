/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushConfig (XG SDK not served here):
 * getToken answers the device token that the stand-in XGPushManager.registerPush handed out, or
 * "" before any registration.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushConfig {

    static final String PREFS = "xg_stub";
    static final String KEY_TOKEN = "token";

    public static String getToken(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_TOKEN, "");
    }
}
