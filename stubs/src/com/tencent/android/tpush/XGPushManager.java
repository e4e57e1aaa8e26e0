/*
 * Stand-in for Tencent XG push's com.tencent.android.tpush.XGPushManager (XG SDK not served here).
 * registerPush gives this device a token (generated once, then kept in the stand-in's own
 * preferences, where XGPushConfig.getToken reads it) and hands it to the callback's onSuccess on
 * the main thread. The activity hooks only log.
 */
package com.tencent.android.tpush;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class XGPushManager {

    private static final String TAG = "XGPushStub";
    private static final int FLAG_REGISTER = 0;

    public static void registerPush(Context context, final XGIOperateCallback callback) {
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(XGPushConfig.PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(XGPushConfig.KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(XGPushConfig.KEY_TOKEN, token).commit();
        }
        final String deviceToken = token;
        Log.d(TAG, "registerPush " + context.getPackageName() + ": " + deviceToken);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(deviceToken, FLAG_REGISTER);
            }
        });
    }

    public static void onActivityStarted(Activity activity) {
        Log.d(TAG, "activity started: " + activity.getClass().getName());
    }

    public static void onActivityStoped(Activity activity) {
        Log.d(TAG, "activity stopped: " + activity.getClass().getName());
    }
}
