/*
 * Holds app-wide settings and session state as statics in one class. Compile-time flags and
 * constants sit beside mutable static fields, such as unread counts, the signed-in member's detail
 * and the feature list, which any caller may read or replace. Most getters and setters store a
 * single value in AppPref under a private key, so the value survives restarts and is read back by
 * the same key. The PayPal configuration is built on first request and then reused, and one
 * listener field receives personal-data refresh notices.
 */
package com.fw.luvline.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.fw.luvline.R;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppPref;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.model.FeatureModel;
import com.fw.luvline.model.MemberDetail;
import com.paypal.android.sdk.payments.PayPalConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppConfig {
	public final static boolean sViewPagerEffect = false;
	public final static boolean sViewPagerSwipeable = true;
	public final static boolean sLoginDebug = false;

	// 6 days
	public final static long sTimeToRefreshToken = 60 * 60 * 24 * 6 * 1000;

	private static final long oneDayMillis = 86400000L;

	/**
	 * Preference keys. Renaming the string value of any key makes the getters stop seeing values
	 * saved under the old text.
	 */
	private final static String FIXED_ACCESS_TOKEN = "FIXED_ACCESS_TOKEN";
	private final static String FIXED_REFRESH_TOKEN = "FIXED_REFRESH_TOKEN";
	private final static String FIXED_LAST_ACCESS_TOKEN_TIME = "FIXED_LAST_ACCESS_TOKEN_TIME";
	private final static String FIXED_FB_ACCESS_TOKEN = "FIXED_FB_ACCESS_TOKEN";
	private static final String FIXED_MY_MEMBER_ID = "FIXED_MY_MEMBER_ID";
	private static final String FIXED_KEYBOARD_HEIGHT = "FIXED_KEYBOARD_HEIGHT";
	private static final String FIXED_DEFAULT_APP_SERVER = "FIXED_DEFAULT_APP_SERVER";

	// user data
	public static int sMsgCount = 0;
	public static int sActCount = 0;

	private static final String FIXED_CURRENT_POINT = "FIXED_CURRENT_POINT";

	public static MemberDetail sSelfMemberDetail = null;

	private static final String FIXED_INTRO_EN = "FIXED_INTRO_EN";
	private static final String FIXED_INTRO_ZHT = "FIXED_INTRO_ZHT";
	private static final String FIXED_INTRO_ZHS = "FIXED_INTRO_ZHS";

	/**
	 * The single-room key is combined with a group id in getLastUpdateDateChatRoom and
	 * setLastUpdateDateChatRoom, while the list key holds one value for the whole list.
	 */
	private static final String FIXED_LAST_UPDATE_DATE_CHATROOM_LIST = "FIXED_LAST_UPDATE_DATE_CHATROOM_LIST";
	private final static String FIXED_LAST_UPDATE_DATE_CHATROOM = "FIXED_LAST_UPDATE_DATE_CHATROOM";

	/**
	 * The stored key is the string value, not the constant name, and these two values differ from
	 * their names, so the string text is what must stay stable.
	 */
	private final static String FIXED_GALLERY_HEIGHT = "GalleryHeight";
	private final static String FIXED_FINDFRIEND_ITEM_HEIGHT = "FindFriendItem_Height";
	private final static String FIXED_GCM_ID = "FIXED_GCM_ID";
	private final static String FIXED_GCM_VERSION = "FIXED_GCM_VERSION";
	private final static String FIXED_GCM_EXPIRATIONTIME = "FIXED_GCM_EXPIRATIONTIME";
	private final static String FIXED_UNLOCK_POINT = "FIXED_UNLOCK_POINT";
	private final static String FIXED_ADV_HEIGHT = "FIXED_ADV_HEIGHT";

	public static ArrayList<FeatureModel> sFeatureModels = null;

	/**
	 * Ordinal suffixes indexed directly by a number from 0 to 31, for 32 entries. For example, 1
	 * gives st, 2 nd, 3 rd, 11 to 13 th, 21 st, 22 nd, 23 rd, and 31 st.
	 */
	public static String[] suffixes =
			new String[]{"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
					"th", "th", "th", "th", "th", "th", "th", "th", "th", "th",
					"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th",
					"th", "st"};

	public static List<String> sFacebookPermissionList = Arrays.asList("public_profile", "user_friends", "email", "user_birthday", "user_photos");
	public static List<String> sFBPermissionList = Arrays.asList("public_profile", "user_about_me", "user_friends", "user_photos", "user_relationships", "friends_about_me", "email");
	public static List<String> sWeiboPermissionList = Arrays.asList("all");

	// payment
	public interface PAYMENT_METHOD {
		public static String NONE = "None";
		public static String PAYPAL = "Paypal";
	}

	public interface GENDER {
		public static String MALE = "1";
		public static String FEMALE = "2";
		public static String BOTH = "3";
	}

	public interface PERSION_TYPE {
		public static String STATUS = "1";
		public static String ABOUT = "2";
		public static String GOODAT = "3";
		public static String LIKE = "4";
	}

	public static boolean isDebug() {
		return false;
	}

	public static final boolean CRASHLYTICS_DEBUG = false;

	/**
	 * A mutable static, separate from the persisted flag behind setProductionServer.
	 * getWeiboAppKey reads only this field.
	 */
	public static boolean USE_PROD_SERVER = true;
	/**
	 * Read only when getPaypalConfig first builds the configuration, so changing it after that
	 * first call does not change the cached instance.
	 */
	public static boolean IS_PAYPAL_SANDBOX = false;

	private final static String FIXED_CLIENT_ID_PAYPAL = "YOUR_PAYPAL_LIVE_CLIENT_ID";
	private final static String FIXED_CLIENT_ID_PAYPAL_SANDBOX = "YOUR_PAYPAL_SANDBOX_CLIENT_ID";

	private static PayPalConfiguration sPaypalConfig = null;

	public static PayPalConfiguration getPaypalConfig() {
		// Built once and then cached. Credit-card entry is turned off, and the environment and
		// client id are chosen together from IS_PAYPAL_SANDBOX, so a sandbox environment is never
		// paired with the live client id.
		if (sPaypalConfig == null) {
			sPaypalConfig = new PayPalConfiguration();
			sPaypalConfig.acceptCreditCards(false);
			if (IS_PAYPAL_SANDBOX) {
				sPaypalConfig.environment(PayPalConfiguration.ENVIRONMENT_SANDBOX).clientId(FIXED_CLIENT_ID_PAYPAL_SANDBOX);
			} else {
				sPaypalConfig.environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION).clientId(FIXED_CLIENT_ID_PAYPAL);
			}
		}
		return sPaypalConfig;
	}

	// track by mixpanel
	public final static String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";

	public static String getWeiboAppKey(Context ctx) {
		if (AppConfig.USE_PROD_SERVER) {
			return ctx.getString(R.string.weibo_app_key_production);
		} else {
			return ctx.getString(R.string.weibo_app_key_debug);
		}
	}

	public static FWApi.OnPersonalDataRefreshListener sOnPersonalDataRefreshListener;

	/**
	 * Does nothing when no listener is set. Only one listener is held, so assigning a new one
	 * replaces the previous one.
	 */
	public static void onPersonalDataRefresh() {
		if (sOnPersonalDataRefreshListener != null) {
			sOnPersonalDataRefreshListener.onRefresh();
		}
	}

	/**
	 * Clears both loaders' memory caches first, then the Volley disk cache, which needs the
	 * activity as its Context.
	 */
	public static void clearCache(Activity mmActivity) {

		VolleyImageLoaderHelper.evictCache();
		PicassoImageLoader.evictCache();
		VolleyImageLoaderHelper.evictDiskCache(mmActivity);
	}

	public static long getLastAccessTokenTime() {
		return AppPref.getLongPref(FIXED_LAST_ACCESS_TOKEN_TIME);
	}

	public static void setLastAccessTokenTime(long time) {
		AppPref.setLongPref(FIXED_LAST_ACCESS_TOKEN_TIME, time);
	}

	public static void setAccessToken(String token) {
		AppPref.setStringPref(FIXED_ACCESS_TOKEN, token);
	}

	public static String getAccessToken() {
		return AppPref.getStringPref(FIXED_ACCESS_TOKEN);
	}

	public static void setRefreshToken(String token) {
		AppPref.setStringPref(FIXED_REFRESH_TOKEN, token);
	}

	public static String getRefreshsToken() {
		return AppPref.getStringPref(FIXED_REFRESH_TOKEN);
	}

	/**
	 * True only when the stored token is non-null and non-empty. The token's age is not compared
	 * with sTimeToRefreshToken here.
	 */
	public static boolean isTokenExist() {
		String token = getAccessToken();
		if (token == null) {
			return false;
		} else {
			if (TextUtils.isEmpty(token)) {
				return false;
			} else {
				return true;
			}
		}
	}

	// FB Token
	public static void setFBAccessToken(String token) {
		AppPref.setStringPref(FIXED_FB_ACCESS_TOKEN, token);
	}

	public static String getFBAccessToken() {
		return AppPref.getStringPref(FIXED_FB_ACCESS_TOKEN);
	}

	/**
	 * Applies the same non-null, non-empty rule as isTokenExist to the Facebook token.
	 */
	public static boolean isFBTokenExist() {
		String token = getFBAccessToken();
		if (token == null) {
			return false;
		} else {
			if (TextUtils.isEmpty(token)) {
				return false;
			} else {
				return true;
			}
		}
	}

	public static void setUnLockPoint(int unlockpoint) {
		AppPref.setIntPref(FIXED_UNLOCK_POINT, unlockpoint);
	}

	public static int getUnLockPoint() {
		return AppPref.getIntPref(FIXED_UNLOCK_POINT);
	}

	public static void setFindFriendItem_Height(int height) {
		AppPref.setIntPref(FIXED_FINDFRIEND_ITEM_HEIGHT, height);
	}

	public static int getFindFriendItem_Height() {
		return AppPref.getIntPref(FIXED_FINDFRIEND_ITEM_HEIGHT);
	}

	public static void setGalleryHeight(int height) {
		AppPref.setIntPref(FIXED_GALLERY_HEIGHT, height);
	}

	public static int getGalleryHeight() {
		return AppPref.getIntPref(FIXED_GALLERY_HEIGHT);
	}

	public static void setCurrentPoint(String point) {
		AppPref.setStringPref(FIXED_CURRENT_POINT, point);
	}

	public static String getCurrentPoint() {
		return AppPref.getStringPref(FIXED_CURRENT_POINT);
	}

	/**
	 * With no stored point value the text begins with 0, so the result is "0 " followed by the
	 * point_txt string. A stored "120" gives "120 " followed by the same string.
	 */
	public static String getCurrentPointTxt(Context context) {
		return (getCurrentPoint() == null ? 0 : getCurrentPoint())
				+ " "
				+ context.getString(R.string.point_txt);
	}

	public static String getLastUpdateDateChatRoomList() {
		return AppPref.getStringPref(FIXED_LAST_UPDATE_DATE_CHATROOM_LIST);
	}

	public static void setLastUpdateDateChatRoomList(String str) {
		AppPref.setStringPref(FIXED_LAST_UPDATE_DATE_CHATROOM_LIST, str);
	}

	/**
	 * Each group gets its own key: for group id 42 the value is stored under
	 * FIXED_LAST_UPDATE_DATE_CHATROOM_42, so every chat room keeps its own date.
	 */
	public static String getLastUpdateDateChatRoom(String group_id) {
		return AppPref
				.getStringPref(FIXED_LAST_UPDATE_DATE_CHATROOM + "_"
						+ group_id);
	}

	public static void setLastUpdateDateChatRoom(String group_id, String str) {
		AppPref.setStringPref(FIXED_LAST_UPDATE_DATE_CHATROOM + "_"
				+ group_id, str);
	}

	public static void setGcmId(String id) {
		AppPref.setStringPref(FIXED_GCM_ID, id);
	}

	public static String getGcmId() {
		return AppPref.getStringPref(FIXED_GCM_ID);
	}

	public static void setGcmVersion(int version) {
		AppPref.setIntPref(FIXED_GCM_VERSION, version);
	}

	public static int getGcmVersion() {
		return AppPref.getIntPref(FIXED_GCM_VERSION);
	}

	public static void setGcmExpirationtime(long time) {
		AppPref.setLongPref(FIXED_GCM_EXPIRATIONTIME, time);
	}

	public static long getGcmExpirationtime() {
		return AppPref.getLongPref(FIXED_GCM_EXPIRATIONTIME);
	}

	public static void setMyMemberId(String id) {
		AppPref.setStringPref(FIXED_MY_MEMBER_ID, id);
	}

	public static String getMyMemberId() {
		return AppPref.getStringPref(FIXED_MY_MEMBER_ID);
	}

	public static void setIntroEn(String str) {
		AppPref.setStringPref(FIXED_INTRO_EN, str);
	}

	public static String getIntroEn() {
		return AppPref.getStringPref(FIXED_INTRO_EN);
	}

	public static void setIntroZht(String str) {
		AppPref.setStringPref(FIXED_INTRO_ZHT, str);
	}

	public static String getIntroZht() {
		return AppPref.getStringPref(FIXED_INTRO_ZHT);
	}

	public static void setIntroZhs(String str) {
		AppPref.setStringPref(FIXED_INTRO_ZHS, str);
	}

	public static String getIntroZhs() {
		return AppPref.getStringPref(FIXED_INTRO_ZHS);
	}

	public static void setKeyboardHeight(int height) {
		AppPref.setIntPref(FIXED_KEYBOARD_HEIGHT, height);
	}

	public static int getKeyboardyHeight() {
		return AppPref.getIntPref(FIXED_KEYBOARD_HEIGHT);
	}

	/**
	 * Only persists the choice in preferences. USE_PROD_SERVER, which getWeiboAppKey reads, is not
	 * changed.
	 */
	public static void setProductionServer(boolean isProd) {
		AppPref.setBooleanPref(FIXED_DEFAULT_APP_SERVER, isProd);
	}

	public static boolean isProcutionServer() {
		return AppPref.getBooleanPref(FIXED_DEFAULT_APP_SERVER);
	}

	public static void setADVHeight(int height) {
		AppPref.setIntPref(FIXED_ADV_HEIGHT, height);
	}

	public static int getADVHeight() {
		return AppPref.getIntPref(FIXED_ADV_HEIGHT);
	}
}
