/*
 * Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (Play
 * services not served here). register() hands back a registration id generated on this device
 * and kept in the stand-in's own preferences, so registering again with the same sender answers
 * the same id, as GCM does. deliver() stands in for the push service's side: GCM hands a message
 * sent to a registration id to the app on that device as the broadcast
 * com.google.android.c2dm.intent.RECEIVE, the message's data as string extras.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static final String TAG = "GcmStub";
    private static final String PREFS = "gcm_stub";
    private static final String KEY_REG_ID = "reg_id_";
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GoogleCloudMessaging sInstance;

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        // one per application: a new one (each test's, under Robolectric) keeps its ids in its own preferences
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new GoogleCloudMessaging(context);
        }
        return sInstance;
    }

    /**
     * Blocking, like GCM's; the app calls it off the main thread.
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        String key = KEY_REG_ID + TextUtils.join(",", senderIds);
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String regId = prefs.getString(key, null);
        if (regId == null) {
            regId = "gcm-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, regId).commit();
        }
        Log.d(TAG, "registered " + mContext.getPackageName() + " for " + key.substring(KEY_REG_ID.length())
                + ": " + regId);
        return regId;
    }

    /**
     * Delivers a message sent to regId, as the push service does: only a registration id that
     * this device holds gets it (answers true), as a broadcast to the app's receiver of
     * com.google.android.c2dm.intent.RECEIVE with each data entry as a string extra.
     */
    public static boolean deliver(Context context, String regId, Map<String, String> data) {
        Context app = context.getApplicationContext();
        if (regId == null || !app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().containsValue(regId)) {
            Log.d(TAG, "not registered here: " + regId);
            return false;
        }
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(app.getPackageName());
        intent.addCategory(app.getPackageName());
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        app.sendBroadcast(intent);
        return true;
    }
}
