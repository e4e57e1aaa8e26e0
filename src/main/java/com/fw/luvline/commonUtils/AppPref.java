package com.fw.luvline.commonUtils;

import android.content.Context;
import android.content.SharedPreferences;

import com.fw.luvline.FWApp;

/**
 * Static access to the app's one SharedPreferences file. init must run first (FWApp.onCreate)
 * with the application context. Unset keys read as null, 0 or false.
 */
public class AppPref {

    private static final String PREF_NAME = "luvline_pref";

    private static SharedPreferences sPref;

    private AppPref() {
    }

    public static void init(Context context) {
        sPref = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Null when the key was never set or was set to null.
     */
    public static String getStringPref(String key) {
        return sPref.getString(key, null);
    }

    /**
     * A null value removes the key, so a later read gives null again.
     */
    public static void setStringPref(String key, String value) {
        sPref.edit().putString(key, value).apply();
    }

    public static int getIntPref(String key) {
        return sPref.getInt(key, 0);
    }

    public static void setIntPref(String key, int value) {
        sPref.edit().putInt(key, value).apply();
    }

    public static long getLongPref(String key) {
        return sPref.getLong(key, 0L);
    }

    public static void setLongPref(String key, long value) {
        sPref.edit().putLong(key, value).apply();
    }

    public static boolean getBooleanPref(String key) {
        return sPref.getBoolean(key, false);
    }

    public static void setBooleanPref(String key, boolean value) {
        sPref.edit().putBoolean(key, value).apply();
    }

    /**
     * Removes every key but the server address (FWApp.PREF_API_HOST, the app's setting rather
     * than the member's). Used on logout; callers write back what else must survive.
     */
    public static void clearPreferences() {
        sPref.edit().clear().putString(FWApp.PREF_API_HOST, getStringPref(FWApp.PREF_API_HOST)).apply();
    }
}
