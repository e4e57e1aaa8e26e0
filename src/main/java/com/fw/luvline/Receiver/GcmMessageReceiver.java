package com.fw.luvline.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fw.luvline.FWApp;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.utils.NotificationHelper;

/**
 * Receives the push messages GCM delivers to the device that GCMHelper registered. A message of a
 * chat room (EXTRA_GROUP_ID and EXTRA_MESSAGE) goes to the screen in front as
 * ACTION_GCM_MSG, which shows the in-app banner, or with no screen in front becomes the chat
 * notification that opens the room. A message without a room is the general notification, which
 * NotificationHelper posts only while the app is in the background.
 */
public class GcmMessageReceiver extends BroadcastReceiver {

    /**
     * The message's data keys: the chat room id (digits) and the text to show.
     */
    public static final String EXTRA_GROUP_ID = "group_id";
    public static final String EXTRA_MESSAGE = "message";

    @Override
    public void onReceive(Context context, Intent intent) {
        String roomId = intent.getStringExtra(EXTRA_GROUP_ID);
        String msg = intent.getStringExtra(EXTRA_MESSAGE);
        AppLog.e("## push message : " + roomId + " , " + msg);
        if (StringUtils.isNullOrEmpty(roomId)) {
            NotificationHelper.sendNotification(msg);
        } else if (FWApp.isAppInForeground()) {
            Intent chat = new Intent(LuvLineNotificationCenter.ACTION_GCM_MSG);
            chat.putExtra(LuvLineNotificationCenter.EXTRA_GCM_CHATROOM_ID, Integer.parseInt(roomId));
            chat.putExtra(LuvLineNotificationCenter.EXTRA_GCM_MSG, msg);
            LuvLineNotificationCenter.notify(context, chat);
        } else {
            NotificationHelper.sendChatRoomNotification(roomId, msg);
        }
    }
}
