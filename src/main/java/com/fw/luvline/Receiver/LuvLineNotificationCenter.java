package com.fw.luvline.Receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The app's in-process broadcast hub. Events are sent through LocalBroadcastManager, so they
 * never leave the app; a screen receives them between onResume and onPause through a
 * LuvlineReceiver, which also hears the system's connectivity changes.
 */
public class LuvLineNotificationCenter {

    /**
     * The member's own profile or points changed: refresh them.
     */
    public static final String ACTION_PERSONAL_INFO = "PERSONAL_INFO";

    /**
     * The member's own photo changed.
     */
    public static final String ACTION_PERSONAL_PIC = "PERSONAL_PIC";

    /**
     * A chat message arrived by push. The Intent carries EXTRA_GCM_CHATROOM_ID (int) and
     * EXTRA_GCM_MSG (String).
     */
    public static final String ACTION_GCM_MSG = "ACTION_NOTIFICATION_GCM";
    public static final String EXTRA_GCM_CHATROOM_ID = "ACTION_NOTIFICATION_GCM_CHATROOM_ID";
    public static final String EXTRA_GCM_MSG = "ACTION_NOTIFICATION_GCM_MSG";

    private LuvLineNotificationCenter() {
    }

    public interface OnLuvlineListener {
        void updatePersonalInfo();

        void updatePersonalPic();

        void isConnected(int networkType);

        void isDisConnected();

        void GCMMsgReceived(Intent intent);
    }

    /**
     * Turns each event into the matching OnLuvlineListener call.
     */
    public static class LuvlineReceiver extends NetworkStateReceiver {

        private final OnLuvlineListener mListener;

        public LuvlineReceiver(OnLuvlineListener listener) {
            mListener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                super.onReceive(context, intent);
            } else if (ACTION_PERSONAL_INFO.equals(action)) {
                mListener.updatePersonalInfo();
            } else if (ACTION_PERSONAL_PIC.equals(action)) {
                mListener.updatePersonalPic();
            } else if (ACTION_GCM_MSG.equals(action)) {
                mListener.GCMMsgReceived(intent);
            }
        }

        @Override
        protected void isConnected(int networkType) {
            mListener.isConnected(networkType);
        }

        @Override
        protected void isDisConnected() {
            mListener.isDisConnected();
        }
    }

    /**
     * Starts delivering events to the receiver: the app's own through LocalBroadcastManager, the
     * connectivity changes through the context.
     */
    public static void onResume(Context context, LuvlineReceiver receiver) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_PERSONAL_INFO);
        filter.addAction(ACTION_PERSONAL_PIC);
        filter.addAction(ACTION_GCM_MSG);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Stops what onResume started.
     */
    public static void onPause(Context context, LuvlineReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unregisterReceiver(receiver);
    }

    /**
     * Sends an event that carries no data, for example ACTION_PERSONAL_INFO.
     */
    public static void notify(Context context, String action) {
        notify(context, new Intent(action));
    }

    /**
     * Sends the Intent to every receiver registered in this process with LocalBroadcastManager
     * for its action.
     */
    public static void notify(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
