/*
 * Stand-in for the Weibo SDK's com.sina.weibo.sdk.openapi.legacy.FriendshipsAPI (SDK not served
 * here). bilateral() lists the stand-in account's mutual follows (system property
 * weibo.stub.friends, see WeiboStubAccount) a page at a time, as JSON
 * {"users":[user, ...], "total_number":n}, on the main thread.
 */
package com.sina.weibo.sdk.openapi.legacy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WeiboStubAccount;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendshipsAPI {

    private final Oauth2AccessToken mAccessToken;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public FriendshipsAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    /**
     * Page numbers start at 0: page p holds the follows from p * count on. Only the stand-in
     * account's follows are known, so any other uid has none.
     */
    public void bilateral(final long uid, final int count, final int page, final RequestListener listener) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAccessToken == null || !WeiboStubAccount.isAccountToken(mAccessToken.getToken())) {
                    listener.onWeiboException(new WeiboException("invalid_access_token"));
                    return;
                }
                try {
                    List<JSONObject> friends = uid == Long.parseLong(WeiboStubAccount.getUid())
                            ? WeiboStubAccount.getFriends() : new ArrayList<JSONObject>();
                    JSONArray users = new JSONArray();
                    int from = Math.max(page, 0) * count;
                    for (int i = from; i < friends.size() && i < from + count; i++) {
                        users.put(friends.get(i));
                    }
                    JSONObject body = new JSONObject();
                    body.put("users", users);
                    body.put("total_number", friends.size());
                    listener.onComplete(body.toString());
                } catch (JSONException e) {
                    listener.onWeiboException(new WeiboException(e.getMessage()));
                }
            }
        });
    }
}
