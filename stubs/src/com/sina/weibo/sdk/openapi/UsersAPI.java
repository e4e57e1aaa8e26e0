/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.openapi.UsersAPI (SDK not served here). show()
 * answers from the stand-in's account (WeiboStubAccount): the account's own profile or one of its
 * mutual follows, as a JSON user object (id, idstr, screen_name, name, gender, profile_image_url),
 * on the main thread.
 */
package com.sina.weibo.sdk.openapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WeiboStubAccount;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UsersAPI {

    private final Oauth2AccessToken mAccessToken;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public void show(final long uid, final RequestListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAccessToken == null || !WeiboStubAccount.isAccountToken(mAccessToken.getToken())) {
                    listener.onWeiboException(new WeiboException("invalid_access_token"));
                    return;
                }
                JSONObject user;
                try {
                    user = WeiboStubAccount.getUser(uid);
                } catch (JSONException e) {
                    listener.onWeiboException(new WeiboException(e.getMessage()));
                    return;
                }
                if (user == null) {
                    listener.onWeiboException(new WeiboException("User does not exist: " + uid));
                    return;
                }
                listener.onComplete(user.toString());
            }
        });
    }
}
