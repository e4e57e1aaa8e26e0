/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.auth.sso.SsoHandler (SDK not served here).
 * There is no Weibo client or web login: authorize() signs in the stand-in's account
 * (WeiboStubAccount: system properties weibo.stub.uid / weibo.stub.token) and hands its token to
 * the listener on the main thread, as a finished authorisation would.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sina.weibo.sdk.WeiboStubAccount;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

public class SsoHandler {

    private static final String TAG = "WeiboStub";

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(final WeiboAuthListener listener) {
        final Bundle values = new Bundle();
        values.putString(Oauth2AccessToken.KEY_UID, WeiboStubAccount.getUid());
        values.putString(Oauth2AccessToken.KEY_ACCESS_TOKEN, WeiboStubAccount.getToken());
        values.putString(Oauth2AccessToken.KEY_EXPIRES_IN, Long.toString(WeiboStubAccount.TOKEN_LIFETIME_SECONDS));
        Log.d(TAG, "authorize app key " + mAuthInfo.getAppKey() + ", scope " + mAuthInfo.getScope()
                + " for " + mActivity.getClass().getSimpleName() + ": uid " + WeiboStubAccount.getUid());
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /**
     * authorize() finishes in-process and starts no SSO activity, so no activity result belongs
     * to this handler; the caller's own results pass by untouched.
     */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "authorizeCallBack: result of request " + requestCode + " is not an SSO result");
    }
}
