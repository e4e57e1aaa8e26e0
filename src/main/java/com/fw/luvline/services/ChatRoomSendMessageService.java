/*
 * Sends one chat message per start request. The chat room id and text arrive as intent extras. The
 * message is first written as a local row through the chat content provider, then handed to
 * ChatRoomController for the network send, along with the row's generated device id. Each start
 * request also restarts a 30-second countdown, and the service stops itself when the countdown
 * runs out, so it stays alive only while requests keep arriving. Nothing binds to it.
 */
package com.fw.luvline.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.IBinder;

import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.datamanager.ChatRoomController;
import com.fw.luvline.model.Chat;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.DateHelper;

import java.util.TimeZone;
import java.util.UUID;

public class ChatRoomSendMessageService extends Service {

    private final String TAG = ChatRoomSendMessageService.class.getSimpleName();

    /**
     * Intent extra keys read in onStartCommand: the room id is read as an int and the message as a
     * String.
     */
    public static final String EXTRA_CHATROOM_ID = "EXTRA_CHATROOM_ID";
    public static final String EXTRA_MSG = "EXTRA_MSG";

    /**
     * The single pending self-stop timer. It is replaced on every start request, so only the
     * latest one can fire.
     */
    private CountDownTimer mCountDownTimer;

    public ChatRoomSendMessageService() {
        super();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.e("ChatRoomSendMessageService : onStartCommand");
        // With no intent there is nothing to send, so the service stops straight away;
        // START_NOT_STICKY below means the system is not asked to recreate it after it is killed.
        if (intent == null) {
            stopSelf();
        } else {

            final int mChatroomId = intent.getIntExtra(EXTRA_CHATROOM_ID, -1);
            final String mMessage = intent.getStringExtra(EXTRA_MSG);

            AppLog.e("## Chatroom : " + mChatroomId + " , " + mMessage);
            // -1 is the default when the extra is absent. In that case nothing is sent, but the
            // idle timer is still restarted below.
            if (mChatroomId != -1) {
                sendMessage(mMessage, mChatroomId);
            }
            checkStatusKillSelf();
        }
        return Service.START_NOT_STICKY;
    }

    // Stops the service once no new send request has arrived for 30 seconds
    private void checkStatusKillSelf() {
        // Cancelling the previous timer first means a burst of requests, for example at 0 s and 20
        // s, stops the service at 50 s rather than at 30 s.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
        }
        mCountDownTimer = new CountDownTimer(30000L, 30000L) {
            @Override
            public void onTick(long on) {
            }

            @Override
            public void onFinish() {
                AppLog.e("ChatRoomSendMessageService : checkStatusKillSelf");
                stopSelf();
            }
        }.start();
    }

    private String createDeviceID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Builds a Chat for the current member with empty event fields, copies it column by column
     * into ContentValues, inserts it into the chat room table and notifies observers of the new
     * row's URI. The second parameter is stored as the message content.
     * AppConfig.sSelfMemberDetail must be set and its member_id must be numeric, or
     * Integer.parseInt throws. Returns the random UUID stored as device_id, so the caller can pass
     * the same id with the network send.
     */
    private String addSendMsgIntoDatabase(int chatroomId, String type) {
        long currentTimestamp = System.currentTimeMillis();

        Chat chat = new Chat();
        chat.type = "msg";
        chat.content = type;
        chat.deleted = 0;
        chat.member_id = Integer.parseInt(AppConfig.sSelfMemberDetail.member_id);
        chat.username = AppConfig.sSelfMemberDetail.username;
        chat.event_reply = 0;
        chat.event_title = "";
        chat.display_date = "";
        chat.fee = "";
        chat.venus = "";
        chat.event_id = 0;
        chat.event_image = "";
        chat.image = "";
        chat.fast_image = "";
        // Both dates come from the same timestamp formatted in UTC, so a newly inserted row has
        // identical create and update times.
        chat.updated_date = DateHelper.getStringFromDate(currentTimestamp, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
        chat.create_date = DateHelper.getStringFromDate(currentTimestamp, "yyyy-MM-dd HH:mm:ss", TimeZone.getTimeZone("UTC"));
        chat.device_id = createDeviceID();
        chat.group_id = chatroomId;

        ContentValues cv = new ContentValues();
        cv.put(Chat_Content.ChatRoom.Columns.TYPE.getName(), "msg");
        cv.put(Chat_Content.ChatRoom.Columns.GROUP_ID.getName(), chat.group_id);
        cv.put(Chat_Content.ChatRoom.Columns.CONTENT.getName(), chat.content);
        cv.put(Chat_Content.ChatRoom.Columns.DEVICE_ID.getName(), chat.device_id);
        // image_id here and profile below are never assigned in this method, so these columns get
        // whatever the new Chat object already holds.
        cv.put(Chat_Content.ChatRoom.Columns.IMAGE_ID.getName(), chat.image_id);
        cv.put(Chat_Content.ChatRoom.Columns.CREATE_DATE.getName(), chat.create_date);
        cv.put(Chat_Content.ChatRoom.Columns.MEMBER_ID.getName(), chat.member_id);

        cv.put(Chat_Content.ChatRoom.Columns.USERNAME.getName(), chat.username);
        cv.put(Chat_Content.ChatRoom.Columns.EVENT_REPLY.getName(), chat.event_reply);
        cv.put(Chat_Content.ChatRoom.Columns.UPDATED_DATE.getName(), chat.updated_date);
        cv.put(Chat_Content.ChatRoom.Columns.DELETED.getName(), chat.deleted);
        cv.put(Chat_Content.ChatRoom.Columns.EVENT_TITLE.getName(), chat.event_title);
        cv.put(Chat_Content.ChatRoom.Columns.DISPLAY_DATE.getName(), chat.display_date);
        cv.put(Chat_Content.ChatRoom.Columns.FEE.getName(), chat.fee);
        cv.put(Chat_Content.ChatRoom.Columns.VENUS.getName(), chat.venus);
        cv.put(Chat_Content.ChatRoom.Columns.EVENT_ID.getName(), chat.event_id);
        cv.put(Chat_Content.ChatRoom.Columns.IMAGE.getName(), chat.image);
        cv.put(Chat_Content.ChatRoom.Columns.FAST_IMAGE.getName(), chat.fast_image);
        cv.put(Chat_Content.ChatRoom.Columns.EVENT_IMAGE.getName(), chat.event_image);
        cv.put(Chat_Content.ChatRoom.Columns.PROFILE.getName(), chat.profile);

        Uri insertedUri = getContentResolver().insert(Chat_Content.ChatRoom.CONTENT_URI, cv);
        getContentResolver().notifyChange(insertedUri, null, false);
        return chat.device_id;
    }

    /**
     * The local insert runs while the arguments are evaluated, so the row exists before
     * ChatRoomController starts sending, and its device id travels with the request. Both
     * callbacks only log, and onFail casts the failure object to String.
     */
    private void sendMessage(final String msg, final int mChatRoomGroupID) {
        ChatRoomController.sendMessge(this,
                msg,
                Integer.toString(mChatRoomGroupID),
                "msg",
                addSendMsgIntoDatabase(mChatRoomGroupID, msg),
                new ChatRoomController.OnChatRoomListener() {
                    @Override
                    public void onSuccess(Object obj) {
                        AppLog.e("sendMessage send jor " + msg);
                    }

                    @Override
                    public void onFail(Object obj) {
                        AppLog.e("ChatRoomController fail " + (String) obj);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppLog.e("ChatRoomSendMessageService OnDestroy");
    }
}
