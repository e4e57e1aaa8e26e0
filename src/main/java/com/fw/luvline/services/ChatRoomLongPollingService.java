/*
 * Keeps a long-polling request open for the messages of one chat group, named by an int extra,
 * while the app is in the foreground, and writes each batch of returned messages into the chat
 * content provider. onStartCommand stops the service if the group id is absent. Otherwise it
 * registers a connectivity receiver and calls restartLongPolling, which sends the access token,
 * the group's stored last update date and the group id. A successful response goes to SyncData,
 * which deletes stored rows that share each message's device id, saves the first message's updated
 * date for the group, inserts the messages in one batch and schedules the next poll. Errors retry
 * after one second, a "timeout" status with a "refresh" message polls again at once, and losing
 * the network cancels the request until connectivity returns.
 */
package com.fw.luvline.services;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.FWApp;
import com.fw.luvline.Receiver.NetworkStateReceiver;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.model.Chat;
import com.fw.luvline.utils.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomLongPollingService extends Service {

    /**
     * Intent extra key for the group id. The value must be an int, because it is read with getInt.
     */
    public static final String EXTRA_CHAT_GROUPID = "EXTRA_CHAT_GROUPID";
    private final int DELAY_RECONNECT = 1000; // 1sec
    private Handler mHandler = new Handler();
    private ContentResolver mContentResolver;
    private boolean mRunning;
    private ChatRoomNetworkStateReceiver mChatRoomNetworkStateReceiver;
    private boolean isNetworkConnected = true;
    private Request<?> mRequest;
    /**
     * The group whose messages are polled. It is fixed on the first start, so later starts
     * carrying another id keep polling the first group.
     */
    private int mmGroupID;
    /**
     * Static; set true when a request is sent and cleared only on disconnect or destroy.
     */
    private static boolean sLongPollingRequestRunning;

    public static boolean sRequestingAdvertising = false;

    public ChatRoomLongPollingService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mRunning) {
            mRunning = true;

            // An intent with no extras, or one whose EXTRA_CHAT_GROUPID is missing and so reads as
            // the -1 default, stops the service before any request is set up.
            if (intent.getExtras() == null) {
                mRunning = false;
                stopSelf();
                return START_NOT_STICKY;
            }

            mmGroupID = intent.getExtras().getInt(EXTRA_CHAT_GROUPID, -1);

            if (mmGroupID == -1) {
                mRunning = false;
                stopSelf();
                return START_NOT_STICKY;
            }
            AppLog.e(EXTRA_CHAT_GROUPID + " : " + mmGroupID);
            mContentResolver = getContentResolver();
            startNetworkStateReceiver();
            restartLongPolling();
        }
        AppLog.e("ChatRoom Long Polling Service #start# ");
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppLog.e("ChatRoom Long Polling Service #stop# ");
        // The request and queued retry are dropped before the receiver goes, so no callback
        // re-enters restartLongPolling during teardown.
        stopHttpRequest();
        mHandler.removeCallbacks(mReconnectRunnable);
        sLongPollingRequestRunning = false;
        mRunning = false;
        stopNetworkStateReceiver();
        super.onDestroy();
    }

    private void stopHttpRequest(){
        // Cancels whatever request was sent last, without checking whether it already finished or
        // was cancelled.
        if(mRequest != null){
            mRequest.cancel();
        }
    }

    private void restartLongPolling(){

        AppLog.e("## ChatRoom Long Polling FWApp.isAppInForeground() : " + FWApp.isAppInForeground());

        // Outside the foreground the service stops itself, whether this call came from a start, a
        // retry or the receiver.
        if (!FWApp.isAppInForeground()) {
            stopSelf();
            return;
        }
        AppLog.e("## ChatRoom Long Polling isNetworkConnected : " + isNetworkConnected);

        // When offline, nothing is sent and no retry is queued; the receiver's isConnected
        // restarts the loop.
        if(isNetworkConnected){
            stopHttpRequest();

            sLongPollingRequestRunning = true;

            // The last update date is looked up with the group id passed as text, for example "42"
            // for group 42.
            String last_date = AppConfig.getLastUpdateDateChatRoom(mmGroupID+"");

            if(last_date == null) last_date = "";

            BaseApi.Api api = FWApi.Apis.getChat;
            BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
            // Values are positional: token, last date, then group id. For example, the first poll
            // of group 42 with no stored date sends the token, "" and "42".
            mBuilder.add(AppConfig.getAccessToken()).add(last_date).add(mmGroupID+"");

            AppLog.e("## ChatRoom Long Polling " + api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api));

            String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
            mRequest = FWApi.get().longpollingRequest(url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        // On success, the next poll waits for SyncData's onPostExecute, so the
                        // writes and the new date are in place before it is sent.
                        if (FWApi.isSuccess(response.getString("status"))) {
                            new SyncData(response.getJSONArray("list")).execute();
                        } else {
                            AppLog.e(response.getString("msg"));
                            // A failure status re-polls only when status is "timeout" and msg is
                            // "refresh", and then it polls at once without the delay. Any other
                            // failure status leaves no request or retry pending.
                            if(response.getString("status").equalsIgnoreCase("timeout") && response.getString("msg").equalsIgnoreCase("refresh"))
                                restartLongPolling();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        AppLog.ce(e.getMessage().toString());
                        restartRunnable();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Volley errors retry after DELAY_RECONNECT, which is one second here.
                    restartRunnable();
                }
            });
        }

    }

    private Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing itself first keeps duplicate postings from starting a second poll.
            mHandler.removeCallbacks(this);
            restartLongPolling();
        }
    };

    private void restartRunnable() {
        // Remove-then-post keeps at most one retry queued; the timer restarts from the latest
        // call.
        mHandler.removeCallbacks(mReconnectRunnable);
        mHandler.postDelayed(mReconnectRunnable, DELAY_RECONNECT);
    }

    /**
     * Checked by the connectivity receiver before it restarts polling.
     */
    public static boolean isRequestRunning() {
        return sLongPollingRequestRunning;
    }

    private class SyncData extends AsyncTask<Void, Void, Void> {

        private JSONArray mmJSONData;

        public SyncData(JSONArray data) {
            mmJSONData = data;
        }

        private ArrayList<Chat> parse(JSONArray json) {
            Gson gson = new Gson();
            // The TypeToken keeps the element type, so Gson builds Chat objects.
            Type type = new TypeToken<ArrayList<Chat>>() {
            }.getType();
            ArrayList<Chat> lst = gson.fromJson(json.toString(), type);
            return lst;
        }

        /**
         * Deletes stored chat rows whose device id equals the given one and returns how many were
         * removed. A null or empty id deletes nothing and returns 0, so messages without a device
         * id never remove rows.
         */
        private int checkDeviceIdInListAndDelRecord(String deviceID) {
            if (deviceID == null || TextUtils.isEmpty(deviceID)) {
                return 0;
            }
            return getContentResolver().delete(Chat_Content.ChatRoom.CONTENT_URI,
                    Chat_Content.ChatRoom.Columns.DEVICE_ID.getName() + " = ? ",
                    new String[] { deviceID });
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelled())
                return null;

            AppLog.e(mmJSONData.toString());

            ArrayList<Chat> data = parse(mmJSONData);

            // A null or empty list writes nothing and keeps the stored date; onPostExecute still
            // schedules the next poll.
            if (data == null || data.size() == 0) return null;

            // The deletes run one by one, outside the batch, so a row already stored under a
            // device id is replaced by the incoming message. If the batch later fails, those rows
            // stay deleted.
            for (Chat result : data) {
                checkDeviceIdInListAndDelRecord(result.device_id);
            }

            // The first message's updated date becomes this group's stored date and is saved
            // before the inserts run.
            AppConfig.setLastUpdateDateChatRoom(mmGroupID + "", data.get(0).updated_date);

            AppLog.e("SyncData start");
            final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            Uri uri = Chat_Content.ChatRoom.CONTENT_URI;

            for(Chat d : data){

                // Messages of type "msg" are stored with event_reply 1, overriding what the server
                // sent. type must be non-null here, because equalsIgnoreCase is called on it.
                if (d.type.equalsIgnoreCase("msg")) {
                    d.event_reply = 1;
                }

                batch.add(ContentProviderOperation.newInsert(uri)
                        .withValue(Chat_Content.ChatRoom.Columns.CHAT_HISTORY_ID.getName(), d.chat_history_id)
                        .withValue(Chat_Content.ChatRoom.Columns.TYPE.getName(), d.type)
                        .withValue(Chat_Content.ChatRoom.Columns.GROUP_ID.getName(), d.group_id)
                        .withValue(Chat_Content.ChatRoom.Columns.CONTENT.getName(), d.content)
                        .withValue(Chat_Content.ChatRoom.Columns.DEVICE_ID.getName(), d.device_id)
                        .withValue(Chat_Content.ChatRoom.Columns.IMAGE_ID.getName(), d.image_id)
                        .withValue(Chat_Content.ChatRoom.Columns.CREATE_DATE.getName(), d.create_date)
                        .withValue(Chat_Content.ChatRoom.Columns.MEMBER_ID.getName(), d.member_id)
                        .withValue(Chat_Content.ChatRoom.Columns.USERNAME.getName(), d.username)
                        .withValue(Chat_Content.ChatRoom.Columns.EVENT_REPLY.getName(), d.event_reply)
                        .withValue(Chat_Content.ChatRoom.Columns.UPDATED_DATE.getName(), d.updated_date)
                        .withValue(Chat_Content.ChatRoom.Columns.DELETED.getName(), d.deleted)
                        .withValue(Chat_Content.ChatRoom.Columns.EVENT_TITLE.getName(), d.event_title)
                        .withValue(Chat_Content.ChatRoom.Columns.DISPLAY_DATE.getName(), d.display_date)
                        .withValue(Chat_Content.ChatRoom.Columns.FEE.getName(), d.fee)
                        .withValue(Chat_Content.ChatRoom.Columns.VENUS.getName(), d.venus)
                        .withValue(Chat_Content.ChatRoom.Columns.EVENT_ID.getName(), d.event_id)
                        .withValue(Chat_Content.ChatRoom.Columns.IMAGE.getName(), d.image)
                        .withValue(Chat_Content.ChatRoom.Columns.FAST_IMAGE.getName(), d.fast_image)
                        .withValue(Chat_Content.ChatRoom.Columns.EVENT_IMAGE.getName(), d.event_image)
                        .withValue(Chat_Content.ChatRoom.Columns.PROFILE.getName(), d.profile)
                        .build());
            }

            // All inserts go in one provider batch, and observers of the chat URI are notified
            // once. Failures are only logged, so onPostExecute still schedules the next poll.
            try {
                mContentResolver.applyBatch("com.fw.luvline.provider.Chat_Provider", batch);
                mContentResolver.notifyChange(uri, null, false);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }

            AppLog.e("SyncData end");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Nothing is scheduled if the service was destroyed while the task ran.
            if (mRunning) {
                restartRunnable();
            }
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public SyncData execute() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
            } else {
                super.execute();
            }
            return this;
        }
    }

    private void startNetworkStateReceiver() {
        IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered only after a valid group id has been read, which is why the receiver can be
        // null at stop time.
        mChatRoomNetworkStateReceiver = new ChatRoomNetworkStateReceiver();
        registerReceiver(mChatRoomNetworkStateReceiver, networkIntentFilter);
    }

    private void stopNetworkStateReceiver() {
        // The receiver is never registered when the service stops for a missing group id
        if (mChatRoomNetworkStateReceiver == null) {
            return;
        }
        unregisterReceiver(mChatRoomNetworkStateReceiver);
        mChatRoomNetworkStateReceiver = null;
    }

    private class ChatRoomNetworkStateReceiver extends NetworkStateReceiver {

        @Override
        protected void isConnected(int NetworkType) {
            // A poll starts only while the running flag is clear, and isDisConnected clears it, so
            // a reconnect after a drop always polls again.
            isNetworkConnected = true;
            if (!isRequestRunning()) {
                restartLongPolling();
            }
        }

        @Override
        protected void isDisConnected() {
            // Offline: the request and the queued retry are dropped and the flag is cleared, so
            // the next connect starts a fresh poll.
            isNetworkConnected = false;
            stopHttpRequest();
            mHandler.removeCallbacks(mReconnectRunnable);
            sLongPollingRequestRunning = false;
        }
    }
}
