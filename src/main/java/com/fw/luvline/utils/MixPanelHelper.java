/*
 * Wraps a MixpanelAPI client for page and event tracking. init or the constructor stores the
 * newest instance in a static field, and get() returns it, so init must run before get() or
 * updateMixPersonalInformation. The page and event overloads join their parts into one event name,
 * "tag - subTag | comment", and pass it to track; event properties come from MixJsonBuilder.
 * updateMixPersonalInformation reads the signed-in member from AppConfig, then sets the tracking
 * identity and people properties.
 */
package com.fw.luvline.utils;

import android.content.Context;

import com.fw.luvline.commonUtils.StringUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MixPanelHelper {
    public static String T = "YES";
    public static String F = "NO";

    public static String LOGOUT = "LOGOUT";
    public static String SEARCH = "SEARCH";
    public static String KEYWORD = "KEYWORD";

    /**
     * Prefix for the tracking identity: a member_id of "42" becomes "Member : 42".
     */
    public static String MEMBER = "Member : ";

    public MixpanelAPI mMixPanel;
    private static MixPanelHelper sInstance;
    private String mMixToken;

    /**
     * Each construction replaces the shared instance that get() returns.
     */
    public MixPanelHelper(Context ctx, String mixpanelToken) {

        mMixToken = mixpanelToken;
        // The library hands back a client keyed by the given token.
        mMixPanel = MixpanelAPI.getInstance(ctx, mMixToken);

        sInstance = this;
    }

    public static void init(Context context, String mixpanelToken) {
        new MixPanelHelper(context, mixpanelToken);
    }

    /**
     * Returns null until init or the constructor has run.
     */
    public static MixPanelHelper get() {
        return sInstance;
    }

    public static void startSession(Context context) {
    }

    public static void stopSession(Context context) {
    }


    /**
     * Names meant as the tag argument of page.
     */
    public interface PAGE {
        String SPLASHING = "SPLASHING";
        String APPLICATION = "APPLICATION";
        String HOME = "HOME";
        String PERSON_DETAIL = "PERSON_DETAIL";
        String EVENT_DETAIL = "EVENT_DETAIL";
        String SEND_GIFT = "SEND_GIFT";
        String CHAT = "CHAT";
        String WEB_VIEW = "WEB_VIEW";
        String INTRO = "INTRO";
        String LOGIN = "LOGIN";
        String REGISTRATION = "REGISTRATION";
        String FORGET_PWD = "FORGET_PWD";

    }

    public void setIdentify(String identify) {
        mMixPanel.identify(identify);
    }

    public void page(String tag) {
        _page(tag);
    }

    /**
     * For example, page("HOME", "CHAT") tracks "HOME - CHAT".
     */
    public void page(String tag, String subTag) {
        _page(tag + " - " + subTag);
    }

    /**
     * For example, page("HOME", "CHAT", "open") tracks "HOME - CHAT | open".
     */
    public void page(String tag, String subTag, String comment) {
        _page(tag + " - " + subTag + " | " + comment);
    }

    private void _page(String track) {
        // Page views carry no properties.
        mMixPanel.track(track, null);
    }

    public void event(String tag, MixJsonBuilder data) {
        _event(tag, data);
    }

    public void event(String tag, String subTag, MixJsonBuilder data) {
        _event(tag + " - " + subTag, data);
    }

    public void event(String tag, String subTag, String comment, MixJsonBuilder data) {
        _event(tag + " - " + subTag + " | " + comment, data);
    }

    private void _event(String _event, MixJsonBuilder data) {
        // data must not be null, because create() is called on it. Each call builds a new
        // JSONObject from the builder's current map.
        mMixPanel.track(_event, data.create());
    }

    /**
     * Mixpanel attaches super properties to every event tracked after this call.
     */
    public void registerSuperProperties(JSONObject data) {
        JSONObject prop = data;
        mMixPanel.registerSuperProperties(prop);
    }

    /**
     * Flushes events that are queued but not yet sent.
     */
    public void onDestory() {
        mMixPanel.flush();
    }

    /**
     * Gives the same result as page(PAGE.HOME, subTag).
     */
    public void homepage(String subTag) {
        mMixPanel.track("HOME - " + subTag, null);
    }

    public interface APP_EVENT {
        String LOW_MEMORY = "LOW_MEMORY";
        String TRIM_MEMORY = "TRIM_MEMORY";
    }

    /**
     * Adding the same tag again overwrites its earlier value. createMap returns the live map, so
     * later add calls also show up in it.
     */
    public static class MixJsonBuilder {
        private Map<String, String> mmData = new HashMap<String, String>();

        public MixJsonBuilder add(String tag, String value) {
            mmData.put(tag, value);
            return this;
        }

        public JSONObject create() {
            return new JSONObject(mmData);
        }

        public Map<String, String> createMap() {
            return mmData;
        }
    }

    /**
     * Does nothing when no member detail is loaded. Only fields that are non-empty go into the
     * people properties, while the identity is always built from member_id.
     */
    public static void updateMixPersonalInformation() {
        if (AppConfig.sSelfMemberDetail != null) {
            MixJsonBuilder mixJsonBuilder = new MixJsonBuilder();

            if (!StringUtils.isNullOrEmpty(AppConfig.sSelfMemberDetail.username)) {
                mixJsonBuilder.add(USER.USERNAME, AppConfig.sSelfMemberDetail.username);
            }
            if (!StringUtils.isNullOrEmpty(AppConfig.sSelfMemberDetail.member_id)) {
                mixJsonBuilder.add(USER.MEMBER_ID, AppConfig.sSelfMemberDetail.member_id);
            }
            if (!StringUtils.isNullOrEmpty(AppConfig.sSelfMemberDetail.email)) {
                mixJsonBuilder.add(USER.EMAIL, AppConfig.sSelfMemberDetail.email);
            }
            if (!StringUtils.isNullOrEmpty(AppConfig.sSelfMemberDetail.gender)) {
                mixJsonBuilder.add(USER.GENDER, AppConfig.sSelfMemberDetail.gender);
            }
            get().setIdentify(MEMBER + AppConfig.sSelfMemberDetail.member_id);

            get().mMixPanel.getPeople().identify(MEMBER + AppConfig.sSelfMemberDetail.member_id);
            get().mMixPanel.getPeople().set(mixJsonBuilder.create());
        }
    }

    public interface GIFT {
        String USER = "USER";
        String TARGET = "TARGET_MEMBER";
        String GIFT_ID = "GIFT_ID";
        String SEND_GIFT = "SEND_GIFT";
    }

    public interface CHAT {
        String CHATROOM_NAME = "CHATROOM_NAME";
        String CHATROOM_ID = "CHATROOM_ID";
        String CHATROOM_LIST_CLICK = "CHAT - OPEN CHAT ROOM";
    }

    public interface USER {
        String USERNAME = "UserName";
        String MEMBER_ID = "MEMBER_ID";
        String EMAIL = "EMAIL";
        String GENDER = "Gender";

        String LIKE = "LIKE";
        String FRIEND = "FRIEND";


        String FINDFRIEND_ALL_CLICK = "FIND_FRIEND - ALL - OPEN USER";
        String FINDFRIEND_TOP_CLICK = "FIND_FRIEND - TOP - OPEN USER";
    }

    public interface _HOME {
        String FIND_FRIEND = "FIND_FRIEND";
        String FRIEND = "FRIEND";

        String GIFT = "GIFT";
        String PARTY = "EVENT";
        String CHAT = "CHAT";

        String MY_EVENT = "MY_EVENT";

        String SETTING = "SETTING";
        String BUY_POINT = "BUY_POINT";
        String NOTIFICATION = "NOTIFICATION";

    }
}
