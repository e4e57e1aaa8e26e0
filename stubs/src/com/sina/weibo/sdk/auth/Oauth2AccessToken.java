/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.Oauth2AccessToken (SDK not served here):
 * a Weibo access token with its uid and expiry time. The no-argument constructor, the setters and
 * getExpiresTime are there for the app's token store (utils.AccessTokenKeeper).
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

    public static final String KEY_UID = "uid";
    public static final String KEY_ACCESS_TOKEN = "access_token";
    /**
     * Seconds from now, as a decimal string.
     */
    public static final String KEY_EXPIRES_IN = "expires_in";

    private String mUid = "";
    private String mToken = "";
    private long mExpiresTime = 0;

    public Oauth2AccessToken() {
    }

    /**
     * Reads the values an authorisation hands to WeiboAuthListener.onComplete. Missing values give
     * a token whose session is not valid.
     */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        Oauth2AccessToken token = new Oauth2AccessToken();
        if (values != null) {
            token.setUid(values.getString(KEY_UID, ""));
            token.setToken(values.getString(KEY_ACCESS_TOKEN, ""));
            String expiresIn = values.getString(KEY_EXPIRES_IN);
            if (!TextUtils.isEmpty(expiresIn)) {
                try {
                    token.setExpiresTime(System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
                } catch (NumberFormatException e) {
                    token.setExpiresTime(0);
                }
            }
        }
        return token;
    }

    /**
     * True when there is a token and it has not expired yet.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && mExpiresTime > System.currentTimeMillis();
    }

    public String getUid() {
        return mUid;
    }

    public void setUid(String uid) {
        mUid = uid == null ? "" : uid;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token == null ? "" : token;
    }

    /**
     * Milliseconds since the epoch; 0 when unknown.
     */
    public long getExpiresTime() {
        return mExpiresTime;
    }

    public void setExpiresTime(long expiresTime) {
        mExpiresTime = expiresTime;
    }
}
