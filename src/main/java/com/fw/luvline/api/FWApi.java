/*
 * Holds the client side of the server contract. It picks the base host once from AppConfig, and
 * gathers the string keys that client and server exchange: request parameter names, response field
 * names, and status and error codes. It also holds one Api descriptor per endpoint, pairing a path
 * relative to the host with the ordered names of the parameters that endpoint takes. The nested
 * interfaces hold only constants, so they act as namespaces. No state exists beyond static fields
 * that are fixed at class initialization.
 */
package com.fw.luvline.api;

import com.fw.luvline.utils.AppConfig;

public class FWApi extends BaseApi {

    /**
     * Each host ends in a slash and the Apis paths start without one, so a plain concatenation of
     * host and path gives a single separator.
     */
    public static final String HOST_SERVER_DEV = "http://dev.appserver.example:889/";
    public static final String HOST_SERVER_PROD = "https://api.appserver.example/";
    public static final String HOST_SERVER_DEV2 = "http://203.0.113.10:666/";
    public static final String DUMMY_URL = "http://www.dummysite12345678.com/";

    /**
     * Parameter key for the session token; the same literal is the first entry in most Apis
     * parameter lists.
     */
    public static final String REQUEST_ACCESS_TOKEN = "access_token";

    /**
     * Evaluated once, when the class initializes: true selects the production host and false the
     * development host. A later change to AppConfig does not alter this value.
     */
    private static final String TARGET_HOST = AppConfig.USE_PROD_SERVER ? HOST_SERVER_PROD : HOST_SERVER_DEV;

    private static final String API_HOST = "" + TARGET_HOST;

    /**
     * The comparison ignores case, so "success", "SUCCESS" and "Success" all return true. A null
     * status throws NullPointerException, because the method is called on status itself.
     */
    public static boolean isSuccess(String status) {
        return status.equalsIgnoreCase(API_STATUS.SUCCESS);
    }

    /**
     * These strings are the field names under which version data is read, not version numbers or
     * links themselves.
     */
    public interface VERSION {
        String VER = "android_version";
        String LINK = "android_link";
    }

    /**
     * Registration outcome codes, spelled in uppercase; isSuccess does not recognise them, since
     * it only compares against API_STATUS.SUCCESS.
     */
    public interface REGISTER_MSG {
        String INVALID = "INVALID";
        String USER_EXIST = "USER_EXIST";
        String EMAIL_EXIST = "EMAIL_EXIST";
        String PASSWORD_NOT_EQ = "PASSWORD_NOT_EQ";
    }

    public interface API_ERROR_LIST {
        String TOKEN_EXPIRED = "TOKEN_EXPIRED";
        String NETWORK_ERROR = "NETWORK_ERROR";
    }

    public interface REQUEST_FRIEND_TYPE {
        String FB = "facebook";
        String LuvLine = "luvline";
    }

    /**
     * Key names of top-level response fields. The value under RESPONSE_STATUS is what isSuccess
     * compares against API_STATUS.SUCCESS.
     */
    public interface API_RESPONSE {
        String RESPONSE_STATUS = "status";
        String RESPONSE_REFRESH_TOKEN = "refresh_token";
        String RESPONSE_MSG = "msg";

        /**
         * The key literal is "person" while the constant is spelled differently, so search for the
         * string when tracing where this field is read.
         */
        String RESPONSE_PEARSON = "person";
        String RESPONSE_UNLOCK_IMG_POINT = "unlock_point";
        String RESPONSE_FEATURE = "feature";

        String RESPONSE_LIST = "list";
        String RESPONSE_DETAIL = "detail";
    }

    public interface API_STATUS {
        String SUCCESS = "success";
        String ERROR = "error";
    }

    /**
     * Interface fields are implicitly public static final, so each descriptor is created once when
     * Apis is initialized and shared by every caller. Parameter names must match what each
     * endpoint expects, and the spelling varies between endpoints (event_id against eventID,
     * groupID against group_id). Copy the names from an entry for the same endpoint rather than by
     * analogy.
     */
    public interface Apis {

        /*common*/
        Api register = new Api("common/register",
                new String[]{"nickname", "email", "password", "confirm_password", "gender", "target_gender"});
        /**
         * The path casing differs from weiboregister's "weiboRegister", so the two paths cannot be
         * derived from one another.
         */
        Api facebookregister = new Api("common/facebookregister", new String[]{"facebook_token"});
        Api weiboregister = new Api("common/weiboRegister", new String[]{"weibo_token", "name", "gender", "userID", "profilePic"});
        Api checkLogin = new Api("common/checkLogined", new String[]{"access_token"});
        Api updateLocation = new Api("common/updateLocation", new String[]{"access_token", "lat", "lng", "country", "city"});
        /**
         * This entry sends refresh_token in place of access_token, unlike most entries here.
         */
        Api refreshToken = new Api("common/refresh_token", new String[]{"refresh_token"});
        Api completeRegister = new Api("common/completeRegister", new String[]{"access_token", "password", "gender", "target"});
        /**
         * login, facebookLogin and weiboLogin share the path common/login and differ only in which
         * credential keys they send: email and password, facebook_token, or weibo_token and
         * weibo_id.
         */
        Api login = new Api("common/login", new String[]{"email", "password"});
        Api facebookLogin = new Api("common/login", new String[]{"facebook_token"});
        Api weiboLogin = new Api("common/login", new String[]{"weibo_token", "weibo_id"});
        /**
         * linkSocial and LINK_FB have the same path and the same parameter list, so they describe
         * the same request.
         */
        Api linkSocial = new Api("common/linkSocial", new String[]{"access_token", "fb_token"});
        /**
         * The Weibo link uses a separate path and sends wb_userID alongside its token, unlike the
         * Facebook variant.
         */
        Api LINK_WEIBO = new Api("common/linkSocialWeibo", new String[]{"access_token", "wb_token", "wb_userID"});
        Api LINK_FB = new Api("common/linkSocial", new String[]{"access_token", "fb_token"});
        /**
         * No access_token is sent; the device is identified only by uuid and os.
         */
        Api unregisterDevice = new Api("common/unregisterDevice", new String[]{"uuid", "os"});
        Api registerDevice = new Api("common/registerDevice", new String[]{"access_token", "uuid", "os", "version", "system_os", "device_name"});
        Api forgetPassword = new Api("common/forgetPassword", new String[]{"email"});

        /*event*/
        Api eventList = new Api("event/getEvents", new String[]{"access_token", "page", "filter", "location"});
        Api eventDetail = new Api("event/detail", new String[]{"access_token", "event_id"});
        /**
         * This entry spells the event key eventID, while eventDetail and eventApply use event_id.
         */
        Api eventChat = new Api("event/eventChat", new String[]{"access_token", "eventID"});
        /**
         * eventComments sends topic_id, while eventPost below sends topicID for what is named as
         * the same topic.
         */
        Api eventComments = new Api("event/comments", new String[]{"access_token", "topic_id", "last_id"});
        Api eventPost = new Api("event/post", new String[]{"access_token", "message", "topicID"});
        Api eventApply = new Api("event/apply", new String[]{"access_token", "event_id", "name", "phone", "email", "qty"});
        Api eventAttends = new Api("event/getAttends", new String[]{"access_token", "event_id", "page"});
        Api eventPayment = new Api("event/payment", new String[]{"access_token", "payment_id", "ref", "raw"});
        Api eventBookMark = new Api("event/bookmark", new String[]{"access_token", "event_id"});
        Api eventGetBookMark = new Api("event/getBookmark", new String[]{"access_token", "page"});
        Api eventGetHistory = new Api("event/getHistory", new String[]{"access_token", "page"});
        Api eventCategory = new Api("event/getCategory", new String[]{"access_token"});
        Api eventFilters = new Api("event/getFilters", new String[]{"access_token"});
        Api eventGetEventFriend = new Api("event/getEventFriend", new String[]{"access_token"});
        Api eventGetComingEvent = new Api("event/getComingEvent", new String[]{"access_token", "page"});
        Api eventGetPendingEvent = new Api("event/getPendingEvent", new String[]{"access_token", "page"});
        Api eventGetEndedEvent = new Api("event/getEndedEvent", new String[]{"access_token", "page"});

        /*member*/
        Api getBasicInfo = new Api("member/getBasicInfo", new String[]{"access_token"});
        Api getSections = new Api("member/getSections", new String[]{"access_token", "target_id"});
        Api updateBirthday = new Api("member/updateBirthday", new String[]{"access_token", "birthday"});
        Api updateSection = new Api("member/updateSection", new String[]{"access_token", "content", "list", "type"});
        /**
         * The only named parameter is access_token.
         */
        Api insertImage = new Api("member/insertImage", new String[]{"access_token"});
        Api getImageList = new Api("member/getImageList", new String[]{"access_token", "last_id"});
        Api setProfile = new Api("member/setProfile", new String[]{"access_token", "image_id"});
        Api deleteImage = new Api("member/deleteImage", new String[]{"access_token", "image_id"});
        Api getQuestion = new Api("member/getQuestion", new String[]{"access_token"});
        Api updateQuestion = new Api("member/updateQuestion", new String[]{"access_token", "question", "answer_id", "answer", "is_target"});
        Api updateProfile = new Api("member/updateProfile",
                new String[]{"access_token", "isFirst", "username", "email", "oldPassword", "password", "confirmPassword", "gender", "target"});
        /**
         * Built with the single-argument constructor, so no parameter names are listed. The path
         * sits under common/ even though the entry is grouped with member calls.
         */
        Api getSetting = new Api("common/getSetting");

        /*target*/
        Api getTarget = new Api("target/getTarget", new String[]{"access_token", "page"});
        Api getTop = new Api("target/getTop", new String[]{"access_token"});
        Api getFriendsWithKeywords = new Api("target/getFriends", new String[]{"access_token", "type", "page", "keyword"});
        /**
         * Same path as getFriendsWithKeywords, with fb_token inserted before keyword.
         */
        Api getFBFriendsWithKeywords = new Api("target/getFriends", new String[]{"access_token", "type", "page", "fb_token", "keyword"});
        Api getDetail = new Api("target/getDetail", new String[]{"access_token", "id"});
        Api beAFriend = new Api("target/beAFriend", new String[]{"access_token", "id"});
        Api targetLike = new Api("target/like", new String[]{"access_token", "id"});
        Api unlockPhoto = new Api("target/unlockPhoto", new String[]{"access_token", "member_image_id"});
        Api getFeatureMe = new Api("target/getFeatureMe", new String[]{"access_token"});
        Api getRandomTarget = new Api("target/getRandomTarget", new String[]{"access_token"});
        Api searchTarget = new Api("target/searchTarget", new String[]{"access_token", "keyword", "page"});
        /**
         * The key is the plural ids, unlike the single id used by getDetail, beAFriend and
         * targetLike.
         */
        Api CHECK_EXIST = new Api("target/checkFriendExist", new String[]{"access_token", "ids", "type"});

        /*notification*/
        Api getNotification = new Api("notification/getNotification", new String[]{"access_token", "min_id"});

        /*chat*/
        Api getChatRoom = new Api("chat/getChatRoom", new String[]{"access_token", "last_date"});
        Api getChat = new Api("chat/getChat", new String[]{"access_token", "last_date", "group_id"});
        Api searchByMember = new Api("chat/searchByMember", new String[]{"access_token", "member_id"});
        /**
         * This entry pages by min_id, while getChatRoom and getChat page by last_date.
         */
        Api getPrevChat = new Api("chat/getPrevChat", new String[]{"access_token", "min_id", "group_id"});
        Api newChatRoom = new Api("chat/newChatRoom", new String[]{"access_token", "targets", "title"});
        Api sendMessage = new Api("chat/send", new String[]{"access_token", "message", "groupID", "msg_type", "deviceID"});
        /**
         * sendImage and sendFile name only access_token and groupID as parameters.
         */
        Api sendImage = new Api("chat/sendImage", new String[]{"access_token", "groupID"});
        Api sendFile = new Api("chat/sendFile", new String[]{"access_token", "groupID"});
        /**
         * eventPromotion uses event_id and group_id, while its chat neighbours use groupID and
         * rejectEvent uses eventID.
         */
        Api eventPromotion = new Api("chat/eventPromotion", new String[]{"access_token", "event_id","group_id"});
        Api chatRoomDetail = new Api("chat/chatRoomDetail", new String[]{"access_token", "groupID"});
        Api updateGroupTitle = new Api("chat/updateGroupTitle", new String[]{"access_token", "title", "groupID"});
        Api updateThumbnail = new Api("chat/updateThumbnail", new String[]{"access_token", "groupID"});
        Api addMembers = new Api("chat/addMembers", new String[]{"access_token", "groupID", "targets"});
        Api deleteMember = new Api("chat/deleteMember", new String[]{"access_token", "groupID", "targetID"});
        Api blockGroup = new Api("chat/block", new String[]{"access_token", "groupID"});
        Api deleteGroup = new Api("chat/delete", new String[]{"access_token", "groupID"});
        Api rejectEvent = new Api("chat/rejectEvent", new String[]{"access_token", "eventID", "roomID"});
        /**
         * Grouped with the chat calls, but its path is under advertising/, not chat/.
         */
        Api getAdvertising = new Api("advertising/getAdvertising", new String[]{"access_token"});
        Api requestAdvertising = new Api("chat/requestAdvertising", new String[]{"access_token", "groupID"});

        /*count*/
        Api getCount = new Api("notification/getCount", new String[]{"access_token"});

        /*gift*/
        Api getGiftCategory = new Api("gift/getCategory", new String[]{"access_token", "page"});
        Api getGift = new Api("gift/getGift", new String[]{"access_token", "page", "categoryID"});
        Api sendGift = new Api("gift/sendGift", new String[]{"access_token", "giftID", "targetID"});
        Api receivedGift = new Api("gift/receivedGift", new String[]{"access_token", "page"});
        /**
         * Same path as receivedGift; the extra targetID distinguishes this request from the one
         * for the current user.
         */
        Api targetReceivedGift = new Api("gift/receivedGift", new String[]{"access_token", "page", "targetID"});

        /*verify*/
        Api verifyPurchasePayPal = new Api("purchase/verifyReceiptAndroidPayPal", new String[]{"access_token", "product_id", "receipt"});
        /**
         * Besides product_id, the Alipay check sends both out_trade_no and trade_no, plus
         * trade_status and raw.
         */
        Api verifyPurchaseAlipay = new Api("purchase/verifyReceiptAndroidAlipay", new String[]{"access_token", "product_id", "out_trade_no","trade_no", "trade_status", "raw"});
        Api verifyPurchase = new Api("purchase/verifyReceiptAndroid", new String[]{"access_token", "receipt"});
        Api payFeatureMe = new Api("purchase/featureMe", new String[]{"access_token", "type"});
        Api getPackage = new Api("purchase/getPackages", new String[]{"access_token", "os"});
        Api getAvailablePaymentMethod = new Api("purchase/getAvailablePaymentMethod", new String[]{"access_token"});

        //alipay
        Api create_and_invoice = new Api("alipayglobal/create_and_invoice_get", new String[]{"access_token" , "subject" , "amount"});
        Api verifyPayment = new Api("alipayglobal/verifyPayment", new String[]{"access_token","trade_no"});

        /*log*/
        Api logSpeed = new Api("log/logSpeed", new String[]{
                "member_id", "os_type", "system_type", "os_version", "network", "tag", "timeused"});

        /**
         * Same path as logSpeed with member_id omitted; neither log entry sends access_token.
         */
        Api logSpeedWithoutMemberId = new Api("log/logSpeed",
                new String[]{"os_type", "system_type", "os_version", "network", "tag", "timeused"});
    }

    /**
     * Callback with a single argument-less method, signalling that personal data was refreshed.
     */
    public interface OnPersonalDataRefreshListener {
        void onRefresh ();
    }
}
