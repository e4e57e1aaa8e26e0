/*
 * Part of the stand-in for the Weibo SDK (com.sina.weibo.sdk), which is not served here. Not a
 * class of the SDK: it holds the one Weibo account this stand-in signs in with and the users it
 * knows, read from system properties:
 *   weibo.stub.uid      the account's numeric uid (default "1001")
 *   weibo.stub.token    its access token (default "weibo-token-<uid>", the form the stand-in
 *                       server accepts for that uid)
 *   weibo.stub.name     its screen name (default "weibo_<uid>")
 *   weibo.stub.gender   "m", "f" or "n" (default "m")
 *   weibo.stub.friends  its mutual follows, comma-separated numeric uid:name pairs (default none)
 */
package com.sina.weibo.sdk;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeiboStubAccount {

    private static final String TAG = "WeiboStub";

    /**
     * Lifetime of a token handed out by the stand-in sign-in: 30 days.
     */
    public static final long TOKEN_LIFETIME_SECONDS = 30L * 24 * 3600;

    private WeiboStubAccount() {
    }

    public static String getUid() {
        return System.getProperty("weibo.stub.uid", "1001").trim();
    }

    public static String getToken() {
        return System.getProperty("weibo.stub.token", "weibo-token-" + getUid()).trim();
    }

    public static boolean isAccountToken(String token) {
        return getToken().equals(token);
    }

    /**
     * The account's own profile, or one of its mutual follows; null for any other uid.
     */
    public static JSONObject getUser(long uid) throws JSONException {
        if (Long.parseLong(getUid()) == uid) {
            return user(uid, System.getProperty("weibo.stub.name", "weibo_" + getUid()),
                    System.getProperty("weibo.stub.gender", "m"));
        }
        for (JSONObject friend : getFriends()) {
            if (friend.getLong("id") == uid) {
                return friend;
            }
        }
        return null;
    }

    /**
     * The account's mutual follows, in the order the property lists them. A pair without a name
     * takes its uid as name; a pair whose uid is not a number is skipped.
     */
    public static List<JSONObject> getFriends() throws JSONException {
        List<JSONObject> friends = new ArrayList<JSONObject>();
        String list = System.getProperty("weibo.stub.friends", "");
        for (String pair : list.split(",")) {
            pair = pair.trim();
            if (pair.length() == 0) {
                continue;
            }
            int colon = pair.indexOf(':');
            String uid = (colon < 0 ? pair : pair.substring(0, colon)).trim();
            String name = (colon < 0 ? uid : pair.substring(colon + 1)).trim();
            try {
                friends.add(user(Long.parseLong(uid), name, "n"));
            } catch (NumberFormatException e) {
                Log.e(TAG, "weibo.stub.friends: skipped \"" + pair + "\", the uid is not a number");
            }
        }
        return friends;
    }

    /**
     * A user as the Weibo user API shows one. The stand-in has no pictures, so profile_image_url
     * is empty.
     */
    private static JSONObject user(long uid, String name, String gender) throws JSONException {
        JSONObject user = new JSONObject();
        user.put("id", uid);
        user.put("idstr", Long.toString(uid));
        user.put("screen_name", name);
        user.put("name", name);
        user.put("gender", gender);
        user.put("profile_image_url", "");
        return user;
    }
}
