/*
 * Posts the app's chat and general notifications, and routes a tap on one of them to the right
 * screen. Chat messages are kept in two string preferences: "roomID\tmessage" entries joined by
 * "\0", and the distinct room ids joined by "\0". sendChatRoomNotification appends to both and
 * rebuilds one shared notification, either as one big-text message or as an inbox list.
 * clearMessage drops a room and reposts from what remains. Both send paths share sLastTimeStamp,
 * so sound and vibration play at most once per ten seconds. setApplicationContext must run before
 * any method that builds intents or touches NotificationManager.
 */
package com.fw.luvline.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.fw.luvline.FWApp;
import com.fw.luvline.R;
import com.fw.luvline.activity.ChatActivity;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.activity.SplashingActivity;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.AppPref;
import com.fw.luvline.commonUtils.StringUtils;

public class NotificationHelper {
    /**
     * Minimum gap, in milliseconds, between two notifications that play sound and vibrate;
     * measured from sLastTimeStamp.
     */
    private static final int FIXED_SOUND_VIBRATION = 10 * 1000;//10 sec.

    /**
     * Every chat notification posts under this id, so each one replaces the last; sendNotification
     * uses this id plus one, so general notices sit beside chat ones.
     */
    public static final int NOTIFICATION_ID = 5201314;

    /**
     * Joins entries in both preferences, whether message entries or room ids.
     */
    private final static String FIXED_SEPARATOR = "\0";
    /**
     * Splits one message entry into room id (element 0) and text (element 1); a text holding a tab
     * is cut at that tab wherever element 1 is read.
     */
    private final static String FIXED_MSG_SEPARATOR = "\t";

    /**
     * Preference key for the message entries, oldest first.
     */
    private final static String FIXED_CHAT_NOTIFICATION = "FIXED_CHAT_NOTIFICATION_MSG_0";
    /**
     * Preference key for the distinct room ids that have pending messages.
     */
    private final static String FIXED_CHAT_NOTIFICATION_LIST = "FIXED_CHAT_NOTIFICATION_LISTS_0";

    /**
     * Badge number for general notifications only.
     */
    private static int count = 0;
    private static int FIXED_TOTAL_LIST = 5;
    private static Context sApplicationContext;

    /**
     * ##################################################################################
     * ##################################################################################
     * first step must be SET
     * ##################################################################################
     * ##################################################################################
     */
    public static void setApplicationContext(Context c) {
        // Kept for the whole process; every intent, builder and NotificationManager lookup in this
        // class uses it.
        sApplicationContext = c;
    }


    /**
     * Builds the tap action for a chat notification: NotificationActivity carrying the room id,
     * with HomeActivity's declared parent chain stacked before it. The request code comes from the
     * current time cut to int, so successive intents rarely match; FLAG_CANCEL_CURRENT replaces
     * any that do.
     */
    private static PendingIntent getChatRoomIntent(String chatID) {
        Intent notificationIntent = new Intent(sApplicationContext, NotificationActivity.class);
        notificationIntent.putExtra(NotificationActivity.EXTRA_GCM_TYPE, "ChatRoom");
        notificationIntent.putExtra(NotificationActivity.EXTRA_ROOM_ID, chatID);
        notificationIntent
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(sApplicationContext);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Get the PendingIntent from Task Stack
        PendingIntent contentIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(),PendingIntent.FLAG_CANCEL_CURRENT);
       return contentIntent;
    }

    /**
     * Optionally records a new message, then builds the notification from the whole stored list. A
     * list of exactly one entry shows msg as big text. A longer list shows an inbox of all stored
     * texts, newest on top, with a summary of rooms and messages. clearMessage passes a null
     * chatID so nothing is appended and msg is the newest remaining text.
     */
    private static NotificationCompat.Builder getNotifBuilder(String chatID,String msg,PendingIntent contentIntent ){
        int mTotalRow = FIXED_TOTAL_LIST;
        if(!StringUtils.isNullOrEmpty(chatID) && !StringUtils.isNullOrEmpty(msg)){
            addNewMessage(chatID,msg);
        }

        // An empty stored string splits to one empty entry, so the single-message branch is taken.
        String[] mLastMsgList = getMessageList();
        int mTotalRoom = getTotalRoom();

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(sApplicationContext)
                .setContentIntent(contentIntent);

        // Shows the msg argument, not the stored entry; they match because the single entry is
        // either the one just appended or the newest one passed in by clearMessage.
        if(mLastMsgList.length==1){
            mBuilder.setSmallIcon(R.drawable.ic_stat_icon);
            mBuilder.setContentTitle(sApplicationContext.getString(R.string.app_name));
            mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                    .setContentText(msg);
        }else{
            NotificationCompat.InboxStyle inboxStyler = new NotificationCompat.InboxStyle();
            inboxStyler.setBigContentTitle(sApplicationContext.getString(R.string.app_name));
            // Walks backwards so the newest entry is the first line; stored "1\ta\02\tb" gives
            // lines "b" then "a".
            for(int i=mLastMsgList.length - 1; i>=0 ;i--){
                inboxStyler.addLine(mLastMsgList[i].split(FIXED_MSG_SEPARATOR)[1]);
            }
            // Plural summary takes the room count and the message count; the single-room form
            // takes only the message count.
            if (mTotalRoom>1) {
                inboxStyler.setSummaryText(sApplicationContext.getString(R.string.chatroom_notification_summary_text,mTotalRoom,mLastMsgList.length));
            }else{
                inboxStyler.setSummaryText(sApplicationContext.getString(R.string.chatroom_notification_summary_text_one,mLastMsgList.length));
            }
            mBuilder.setSmallIcon(R.drawable.ic_stat_icon);
            mBuilder.setStyle(inboxStyler);
        }

        // Vibration timings in ms: no delay, vibrate 100, then pause 300.
        long[] pattern = {0, 100, 300};
        // The first notification in the process always alerts, and later ones alert only once ten
        // seconds have passed. The stamp moves only when a notification alerts: alert at 0 s,
        // silent at 4 s, alert at 12 s, which resets the stamp to 12 s.
        if(sLastTimeStamp==0){
            sLastTimeStamp = System.currentTimeMillis();
            mBuilder.setVibrate(pattern);
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }else{
            if(System.currentTimeMillis() - sLastTimeStamp >= FIXED_SOUND_VIBRATION ){
                sLastTimeStamp = System.currentTimeMillis();
                mBuilder.setVibrate(pattern);
                mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }
        }
        return mBuilder;
    }

    /**
     * Time of the last notification that played sound and vibration, shared by both send paths; 0
     * means none yet in this process.
     */
    private static long sLastTimeStamp = 0;


    /**
     * Unlike sendNotification, this posts even while the app is in the foreground; an empty room
     * id or message is ignored before anything is stored.
     */
    public static void sendChatRoomNotification(String chatID,String msg) {
        AppLog.i("######################## sendChatRoomNotification "+chatID);
        if (StringUtils.isNullOrEmpty(msg) || StringUtils.isNullOrEmpty(chatID)){
            return;
        }
        NotificationManager mNotificationManager = (NotificationManager) sApplicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = getChatRoomIntent(chatID);

        NotificationCompat.Builder mBuilder = getNotifBuilder(chatID,msg,contentIntent);

        Notification n = mBuilder.build();
        // Adds the default LED to whatever defaults the builder set; auto-cancel removes the
        // notification when it is tapped.
        n.defaults |= Notification.DEFAULT_LIGHTS;
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // mId allows you to update the notification later on.
        mNotificationManager.notify(NOTIFICATION_ID, n);

        AppLog.i("######################## sendChatRoomNotification");
    }


    
    /**
     * Posts a plain text notice only while the app is in the background; it does not touch the
     * stored chat lists.
     */
    public static void sendNotification(String msg) {
    	if(FWApp.isAppInForeground() || StringUtils.isNullOrEmpty(msg)){
    		return;
    	}else{
            AppLog.i("######################## sendNotification");
    	}

        NotificationManager mNotificationManager = (NotificationManager) sApplicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Carries no extras, so NotificationActivity takes its no-extras branch and opens the
        // splash screen.
        Intent notificationIntent = new Intent(sApplicationContext, NotificationActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);


        TaskStackBuilder stackBuilder = TaskStackBuilder.create(sApplicationContext);
        stackBuilder.addParentStack(HomeActivity.class);
        stackBuilder.addNextIntent(notificationIntent);
        // Get the PendingIntent from Task Stack
        PendingIntent contentIntent = stackBuilder.getPendingIntent((int) System.currentTimeMillis(),PendingIntent.FLAG_UPDATE_CURRENT);


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                sApplicationContext).setSmallIcon(R.drawable.ic_stat_icon)
                .setContentTitle(sApplicationContext.getString(R.string.app_name))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);
        mBuilder.setContentIntent(contentIntent);
        
        
        long[] pattern = {0, 100, 300};
        // Same ten-second throttle as chat notifications, sharing the one timestamp, so a chat
        // alert can silence a general notice and the other way round.
        if(sLastTimeStamp==0){
            sLastTimeStamp = System.currentTimeMillis();
            mBuilder.setVibrate(pattern);
            mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
        }else{
            if(System.currentTimeMillis() - sLastTimeStamp >= FIXED_SOUND_VIBRATION ){
                sLastTimeStamp = System.currentTimeMillis();
                mBuilder.setVibrate(pattern);
                mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
            }
        }
        
        Notification n = mBuilder.build();
        // Post-increment, so the first notification shows 0. The counter is never reset in this
        // class.
        n.number = count++;
        n.defaults |= Notification.DEFAULT_LIGHTS;
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        // mId allows you to update the notification later on.
        mNotificationManager.notify(NOTIFICATION_ID+1, n);
    }

    @SuppressWarnings("unused")
    private static Drawable createMarkerIcon(Drawable backgroundImage, String text) {
        int width = backgroundImage.getIntrinsicWidth();
        int height = backgroundImage.getIntrinsicHeight();
        Bitmap canvasBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas imageCanvas = new Canvas(canvasBitmap);

        Paint imagePaint = new Paint();
        imagePaint.setTextAlign(Paint.Align.CENTER);
        imagePaint.setTextSize(16);

        backgroundImage.draw(imageCanvas);
        imageCanvas.drawText(text, width / 2, height / 2, imagePaint);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { backgroundImage,
                new BitmapDrawable(canvasBitmap) });
        return layerDrawable;
    }

    /**
     * Removes this app's notifications of both kinds; the stored message and room lists stay, so
     * the next chat notification still lists earlier messages.
     */
    public static void cancelAllNotification() {
        NotificationManager notificationManager = (NotificationManager) sApplicationContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Invisible trampoline started from a notification tap that finishes at once. With a room id
     * it opens the splash screen when the app is in the background, or the chat screen directly
     * when it is in the foreground. Without extras it opens the splash screen. Both targets clear
     * the task.
     */
    public static class NotificationActivity extends Activity {
        public final static String EXTRA_GCM_TYPE = "EXTRA_GCM_TYPE";
        public final static String EXTRA_ROOM_ID = "EXTRA_ROOM_ID";
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if(getIntent().getExtras()!=null){
                String roomId = getIntent().getExtras().getString(EXTRA_ROOM_ID);
                boolean isRunning = FWApp.isAppInForeground();
                if(!isRunning){
                    Intent intent = new Intent(this, SplashingActivity.class);
                    intent.putExtra(EXTRA_ROOM_ID, roomId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }else{
                    Intent intent = new Intent(this, ChatActivity.class);
                    // The room id must be a decimal integer; a null or non-numeric id throws here.
                    intent.putExtra("EXTRA_GROUP_ID", Integer.parseInt(roomId));
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }else{
                Intent intent = new Intent(this, SplashingActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void finish() {
            super.finish();
            // Zero animations, so the trampoline's finish is not visible.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Appends one entry without any de-duplication or size limit, so the same message twice is
     * stored twice. The room id goes through addRoomList, which keeps it unique.
     */
    public static void addNewMessage(String roomID,String msg){
        String data = AppPref.getStringPref(FIXED_CHAT_NOTIFICATION);
        if(StringUtils.isNullOrEmpty(data)){
            data = roomID + FIXED_MSG_SEPARATOR + msg;
        }else{
            data = data + FIXED_SEPARATOR + roomID + FIXED_MSG_SEPARATOR + msg;
        }
        AppPref.setStringPref(FIXED_CHAT_NOTIFICATION, data);
        addRoomList(roomID);
    }

    /**
     * Returns {roomID, text} from the newest entry, or null when nothing is stored.
     */
    public static String[] getLastChat(){
        String data = AppPref.getStringPref(FIXED_CHAT_NOTIFICATION);
        String[] datalist = null;
        if(!StringUtils.isNullOrEmpty(data)){
            String[] dataSubList = data.split(FIXED_SEPARATOR);
            datalist = dataSubList[dataSubList.length-1].split(FIXED_MSG_SEPARATOR);
        }
        return datalist;
    }

    /**
     * Entries come back in stored order, oldest first.
     */
    public static String[] getMessageList(){
        String data = AppPref.getStringPref(FIXED_CHAT_NOTIFICATION);
        return data.split(FIXED_SEPARATOR);
    }
    public static int getTotalRoom(){
        String data = AppPref.getStringPref(FIXED_CHAT_NOTIFICATION_LIST);
        // Counts distinct rooms, since addRoomList never stores an id twice; returns 0 when the
        // list is empty.
        return StringUtils.isNullOrEmpty(data) ? 0 : data.split(FIXED_SEPARATOR).length;
    }

    /**
     * The first id becomes the whole string; later ids are appended only if isRoomIdInList finds
     * no case-insensitive match.
     */
    public static void addRoomList(String id) {
        String data = AppPref.getStringPref(FIXED_CHAT_NOTIFICATION_LIST);
        if(StringUtils.isNullOrEmpty(data)){
            data = id;
        }else{
            if(!isRoomIdInList(id)){
                data = data + FIXED_SEPARATOR + id;
            }
        }
        AppPref.setStringPref(FIXED_CHAT_NOTIFICATION_LIST, data);
    }

    /**
     * Drops every message from roomID and the room itself. If other rooms remain, it reposts the
     * chat notification aimed at the newest remaining entry, with the badge set to the remaining
     * message count. When no rooms remain, nothing is posted and the existing notification is left
     * alone here. The repost may also alert, subject to the ten-second throttle.
     */
    public static void clearMessage(String roomID){
        clearRoomListById(roomID);
        clearRoomMsgById(roomID);
        if(getTotalRoom()>0){
            String[] mLastChat = getLastChat();
            if (mLastChat!=null) {
                NotificationManager mNotificationManager = (NotificationManager) sApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
                PendingIntent contentIntent = getChatRoomIntent(mLastChat[0]);
                NotificationCompat.Builder mBuilder = getNotifBuilder(null, mLastChat[1], contentIntent);
                Notification n = mBuilder.build();
                n.number = getMessageList().length;
                n.defaults |= Notification.DEFAULT_LIGHTS;
                n.flags |= Notification.FLAG_AUTO_CANCEL;
                mNotificationManager.notify(NOTIFICATION_ID, n);
            }
        }
    }

    /**
     * Rebuilds the room list without ids equal to id, ignoring case; stores an empty string when
     * nothing is left or nothing was stored.
     */
    private static void clearRoomListById(String id) {
        String data = AppPref.getStringPref(FIXED_CHAT_NOTIFICATION_LIST);
        String newData = "";
        if(data!=null){
            String[] rooms = data.split(FIXED_SEPARATOR);
            for(String roomId : rooms) {
                if(!roomId.equalsIgnoreCase(id)) {
                    if (StringUtils.isNullOrEmpty(newData)) {
                        newData = roomId;
                    } else {
                        newData = newData + FIXED_SEPARATOR + roomId;
                    }
                }
            }
        }
        AppPref.setStringPref(FIXED_CHAT_NOTIFICATION_LIST, newData);
    }

    /**
     * Rebuilds the message list without entries whose room part equals id, ignoring case; the
     * other entries keep their order.
     */
    private static void clearRoomMsgById(String id) {
        String data = AppPref.getStringPref(FIXED_CHAT_NOTIFICATION);
        String newData = "";
        if(data!=null){
            String[] msgList = data.split(FIXED_SEPARATOR);

            for(String roomMsg : msgList) {
                String[] detailMsg = roomMsg.split(FIXED_MSG_SEPARATOR);
                if(!detailMsg[0].equalsIgnoreCase(id)) {
                    if (StringUtils.isNullOrEmpty(newData)) {
                        newData = roomMsg;
                    } else {
                        newData = newData + FIXED_SEPARATOR + roomMsg;
                    }
                }
            }
        }
        AppPref.setStringPref(FIXED_CHAT_NOTIFICATION, newData);
    }


    /**
     * Linear, case-insensitive scan over the stored room ids.
     */
    private static boolean isRoomIdInList(String id) {
        boolean isHas = false;
        String data = AppPref.getStringPref(FIXED_CHAT_NOTIFICATION_LIST);
        if(data!=null){
            String[] rooms = data.split(FIXED_SEPARATOR);
            for(String roomId : rooms) {
                if(roomId.equalsIgnoreCase(id)){
                    isHas = true;
                    break;
                }
            }
        }
        return isHas;
    }

}
