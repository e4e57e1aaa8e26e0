/*
 * Keeps a long-polling request open for the chat room list while the app is in the foreground, and
 * copies each batch of returned rooms into the chat content provider. onStartCommand starts
 * polling once: it registers a connectivity receiver and calls restartLongPolling, which sends the
 * access token and the last stored update date. A successful response hands its list to SyncData.
 * SyncData parses the list off the main thread, saves the first room's updated date for the next
 * request, inserts the rows in one batch and then schedules the next poll. Failure statuses, bad
 * JSON and Volley errors retry after a short delay through mReconnectRunnable, and losing the
 * network cancels the request and any queued retry until connectivity returns.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.FWApp;
import com.fw.luvline.Receiver.NetworkStateReceiver;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.model.ChatRoom;
import com.fw.luvline.utils.AppConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatRoomListLongPollingService extends Service {

    private static final String TAG = ChatRoomListLongPollingService.class.getSimpleName();
    /**
     * Delay in milliseconds that restartRunnable passes to postDelayed before the next poll.
     */
    private static final int DELAY_RECONNECT = 1500;
    /**
     * Created when the service object is constructed, which is on the main thread, so posted
     * reconnect runnables run on the main thread too.
     */
    private Handler mHandler = new Handler();
    private ContentResolver mContentResolver;
    /**
     * Set on the first start so that repeated startService calls neither open a second poll nor
     * register the receiver twice. Cleared in onDestroy so that a SyncData task finishing late
     * schedules nothing.
     */
    private boolean mRunning;
    private ChatRoomNetworkStateReceiver mChatRoomNetworkStateReceiver;
    /**
     * Starts true so the first poll goes out before any connectivity broadcast arrives; the
     * receiver updates it after that.
     */
    private boolean isNetworkConnected = true;
    private Request<?> mRequest;
    /**
     * Static, so it can be read through isRequestRunning without an instance. It is set true
     * whenever a request is sent and cleared only on disconnect or destroy, so it stays true
     * across retries.
     */
    private static boolean sLongPollingRequestRunning;

    public ChatRoomListLongPollingService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mRunning) {
            mRunning = true;
            mContentResolver = getContentResolver();
            startNetworkStateReceiver();
            restartLongPolling();
        }
        AppLog.e("ChatRoomList Long Polling Service #start# ");
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service by
        // itself, so polling resumes only when something starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        AppLog.e("ChatRoomList Long Polling Service #stop# ");
        // The open request and any queued retry are dropped before the receiver is unregistered,
        // so no callback restarts polling during teardown.
        stopHttpRequest();
        mHandler.removeCallbacks(mReconnectRunnable);
        sLongPollingRequestRunning = false;
        mRunning = false;
        stopNetworkStateReceiver();
        super.onDestroy();
    }

    private void stopHttpRequest(){
        // A request that is already cancelled is skipped; a cancelled Volley request delivers to
        // neither listener.
        if(mRequest != null && !mRequest.isCanceled()){
            mRequest.cancel();
        }
    }

    private void restartLongPolling(){
        AppLog.e("restartLongPolling ");
        // Polling runs only while the app is in the foreground. A retry or reconnect that fires
        // after the app has gone to the background stops the whole service instead of sending a
        // request.
        if (!FWApp.isAppInForeground()) {
            stopSelf();
            return;
        }
        // While offline, nothing is sent and no retry is queued; the receiver's isConnected
        // restarts polling when the network returns.
        if (!isNetworkConnected) {
            return;
        }
        // Cancels any request still open, so at most one poll is outstanding.
        stopHttpRequest();

        sLongPollingRequestRunning = true;

        String last_date = AppConfig.getLastUpdateDateChatRoomList();

        // A missing date is sent as an empty string, so the builder always receives two positional
        // values: the token first, then the date.
        if(last_date == null) last_date = "";

        BaseApi.Api api = FWApi.Apis.getChatRoom;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken()).add(last_date);


        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
        AppLog.e("## new LongPolling " + url);
        mRequest = FWApi.get().longpollingRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // On success, the next poll is scheduled only after SyncData has finished
                    // writing, from its onPostExecute. A failure status or malformed JSON retries
                    // after DELAY_RECONNECT.
                    if (FWApi.isSuccess(response.getString("status"))) {
                        new SyncData(response.getJSONArray("list")).execute();
                    } else {
                        AppLog.e(response.getString("msg"));
                        restartRunnable();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    restartRunnable();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley error schedules a retry after the delay rather than polling again at
                // once.
                restartRunnable();
            }
        });
    }

    private Runnable mReconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Removing itself first clears any other posting of this runnable, so only this run
            // calls restartLongPolling.
            mHandler.removeCallbacks(this);
            restartLongPolling();
        }
    };

    private void restartRunnable() {
        // Removing before posting keeps at most one retry queued, so several failures in a row
        // still lead to a single poll 1500 ms after the last one.
        mHandler.removeCallbacks(mReconnectRunnable);
        mHandler.postDelayed(mReconnectRunnable, DELAY_RECONNECT);
    }

    /**
     * Read by the connectivity receiver so it does not start a second poll while one is marked
     * running.
     */
    public static boolean isRequestRunning() {
        return sLongPollingRequestRunning;
    }

    /**
     * Applies every insert in one provider batch, then notifies observers of the URI once instead
     * of once per row. Failures are only logged, so the caller still goes on to schedule the next
     * poll.
     */
    private void pushToDB(Uri uri, ArrayList<ContentProviderOperation> batch){
        AppLog.i("Merge solution ready. Applying batch update");
        try {
            mContentResolver.applyBatch("com.fw.luvline.provider.Chat_Provider", batch);
            mContentResolver.notifyChange(uri, null, false);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        }
    }

    private class SyncData extends AsyncTask<Void, Void, Void> {

        private JSONArray mmJSONData;

        public SyncData(JSONArray data) {
            mmJSONData = data;
        }

        private ArrayList<ChatRoom> parse(JSONArray json) {
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // ChatRoom objects.
            Type type = new TypeToken<ArrayList<ChatRoom>>() {
            }.getType();
            ArrayList<ChatRoom> lst = gson.fromJson(json.toString(), type);
            return lst;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (isCancelled())
                return null;

            AppLog.e("Parse Data start");
            AppLog.e(mmJSONData.toString());
            ArrayList<ChatRoom> data = parse(mmJSONData);

            // A null or empty list leaves the stored date and the table untouched; onPostExecute
            // still schedules the next poll.
            if (data == null || data.size() == 0) return null;

            // The first room's updated date is stored before the inserts run, so it is kept even
            // if the batch later fails.
            AppConfig.setLastUpdateDateChatRoomList(data.get(0).updated_date);

            AppLog.e("SyncData start");
            final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
            Uri uri = Chat_Content.ChatRoomList.CONTENT_URI;

            // Each room becomes a plain insert, and nothing is deleted first, so how rows already
            // stored are handled depends on the provider.
            for(ChatRoom d : data){
                batch.add(ContentProviderOperation.newInsert(uri)
                        .withValue(Chat_Content.ChatRoomList.Columns.GROUP_ID.getName(), d.group_id)
                        .withValue(Chat_Content.ChatRoomList.Columns.OWNER_ID.getName(), d.owner_id)
                        .withValue(Chat_Content.ChatRoomList.Columns.TITLE.getName(), d.title)
                        .withValue(Chat_Content.ChatRoomList.Columns.IS_SINGLE.getName(), d.is_single)
                        .withValue(Chat_Content.ChatRoomList.Columns.IMAGE_ID.getName(), d.image_id)
                        .withValue(Chat_Content.ChatRoomList.Columns.BLOCK.getName(), d.block)
                        .withValue(Chat_Content.ChatRoomList.Columns.READ.getName(), d.read)
                        .withValue(Chat_Content.ChatRoomList.Columns.CREATE_DATE.getName(), d.create_date)
                        .withValue(Chat_Content.ChatRoomList.Columns.CONTENT.getName(), d.content)
                        .withValue(Chat_Content.ChatRoomList.Columns.TYPE.getName(), d.type)
                        .withValue(Chat_Content.ChatRoomList.Columns.USERNAME.getName(), d.username)
                        .withValue(Chat_Content.ChatRoomList.Columns.UPDATED_DATE.getName(), d.updated_date)
                        .withValue(Chat_Content.ChatRoomList.Columns.DELETED.getName(), d.deleted)
                        .withValue(Chat_Content.ChatRoomList.Columns.STATUS.getName(), d.status)
                        .withValue(Chat_Content.ChatRoomList.Columns.THUMBNAIL.getName(), d.thumbnail)
                        .build());
            }

            pushToDB(uri, batch);

            AppLog.e("SyncData end");
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the write. The mRunning check stops a task that
            // outlives onDestroy from queuing another poll.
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
        AppLog.e("## startNetworkStateReceiver  ");
        IntentFilter networkIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        mChatRoomNetworkStateReceiver = new ChatRoomListLongPollingService.ChatRoomNetworkStateReceiver();
        // Stays registered for the whole life of the service and is removed only by
        // stopNetworkStateReceiver in onDestroy.
        registerReceiver(mChatRoomNetworkStateReceiver, networkIntentFilter);
    }

    private void stopNetworkStateReceiver() {
        AppLog.e("## stopNetworkStateReceiver  ");
        unregisterReceiver(mChatRoomNetworkStateReceiver);
        mChatRoomNetworkStateReceiver = null;
    }

    private class ChatRoomNetworkStateReceiver extends NetworkStateReceiver {

        @Override
        protected void isConnected(int NetworkType) {
            AppLog.e("## Network Type : " + NetworkType);
            // A poll starts only if none is marked running. After a disconnect that is always the
            // case, because isDisConnected clears the flag.
            isNetworkConnected = true;
            if (!isRequestRunning()) {
                restartLongPolling();
            }
        }

        @Override
        protected void isDisConnected() {
            AppLog.e("## Network Type isDisConnected");
            // Going offline cancels the open request, drops any queued retry and clears the
            // running flag, so the next connect event starts a fresh poll.
            isNetworkConnected = false;
            stopHttpRequest();
            mHandler.removeCallbacks(mReconnectRunnable);
            sLongPollingRequestRunning = false;
        }
    }

}
