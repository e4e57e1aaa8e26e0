/*
 * Saves a Weibo OAuth token as three entries (uid, token, and expiry time as a long) in a private
 * SharedPreferences file, and rebuilds a token from those entries when read. Every method reaches
 * that one file through getPreferences. After clear, the next read gets the empty defaults.
 */
package com.fw.luvline.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token (uid, token and expiry time) in its own SharedPreferences file.
 */
public class AccessTokenKeeper {

    private static final String PREFERENCES_NAME = "weibo_access_token";
    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_TIME = "expires_time";

    private AccessTokenKeeper() {
    }

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
        // apply updates the in-memory preferences at once and writes to disk later, so a
        // readAccessToken right after this already sees the new values.
        editor.apply();
    }

    /**
     * Never null: with nothing stored the token is empty and its session is not valid.
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences pref = getPreferences(context);
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_TIME, 0));
        return token;
    }

    public static void clear(Context context) {
        getPreferences(context).edit().clear().apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        // The write, read and clear calls all come through here, so they always agree on the file
        // name and its private mode.
        return context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
