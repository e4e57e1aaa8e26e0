/*
 * Shows a paged grid of events from either the history or the bookmark list, picked by an int
 * extra on the launching intent. initView wires pull-to-refresh, the title, the adapter and an
 * endless-scroll listener, then requests page 1. getDataFromInternet builds a URL from the access
 * token and page number and sends a Volley request. A successful reply hands its JSON array to a
 * SyncData task, which parses it off the UI thread and then clears the adapter (page 1) or appends
 * to it. The response handler and the task share mSyncData, which holds the parse task still in
 * flight, or null.
 */
package com.fw.luvline.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etsy.android.grid.StaggeredGridView;
import com.fw.luvline.R;
import com.fw.luvline.adapter.PartyAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.model.Event;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.EndlessScrollListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PartyListActivity extends BaseActionBarActivity implements OnRefreshListener {

    /**
     * Stays -1 until initView reads the extra; afterwards getDataFromInternet loads bookmarks only
     * for 1 and history for any other value.
     */
    private int mEventType = -1;
    private int mCurrentPage = 1;
    private final int FIXED_PAGE_SIZE = 8;
    private PullToRefreshLayout mPullToRefreshLayout;
    private StaggeredGridView mGridView;
    private PartyAdapter mPartyAdapter;
    private EndlessScrollListener mEndlessScrollListener;
    /**
     * Set when a success response starts parsing, and reset to null by onPostExecute or when a
     * page-1 response cancels it.
     */
    private SyncData mSyncData;
    public static final String EXTRA_EVENT_TYPE = "EXTRA_EVENT_TYPE";

    @Override
    public int getContentView() {
        return R.layout.fragment_party;
    }

    /**
     * Values compared against the int passed under EXTRA_EVENT_TYPE.
     */
    public interface EVENT_TYPE {
        public int HISTORY = 0;
        public int BOOKMARK = 1;
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        // Without extras there is nothing to show
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }

        mPullToRefreshLayout = (PullToRefreshLayout) this.findViewById(R.id.ptr_layout);

        // Now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(this)
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);

        // Bundle.getInt returns 0 when the key is absent, so an intent with extras but no type
        // falls into the HISTORY branch below.
        mEventType = getIntent().getExtras().getInt(EXTRA_EVENT_TYPE);

        // The title shows history only for 0; every other value, including unknown ones, gets the
        // bookmark title.
        if (mEventType == EVENT_TYPE.HISTORY) {
            updateActionBarTitle(getString(R.string.party_history), null);
        } else {
            updateActionBarTitle(getString(R.string.party_bookmark), null);
        }

        mCurrentPage = 1;
        mEndlessScrollListener = new EndlessScrollListener(mCurrentPage) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
            }
        };

        mGridView = (StaggeredGridView) findViewById(R.id.grid_view);
        mPartyAdapter = new PartyAdapter(this);
        mGridView.setAdapter(mPartyAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog.e("StaggeredGridView : " + position);
                startPartyDetail((Event) parent.getAdapter().getItem(position));
            }
        });
        mCurrentPage = 1;
        // This listener replaces the one assigned above and is the one attached to the grid, so it
        // is the one whose onLoadMore fetches further pages.
        mEndlessScrollListener = new EndlessScrollListener(mCurrentPage) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                PartyListActivity.this.mCurrentPage = page;
                getDataFromInternet(PartyListActivity.this.mCurrentPage);
            }
        };
        mGridView.setOnScrollListener(mEndlessScrollListener);
        // Starts the first fetch; the grid fills later, when SyncData finishes on the UI thread.
        getDataFromInternet(mCurrentPage);
    }

    @Override
    public void init() {
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish() so the exit animation also applies to the early finish in
        // initView.
        overridePendingTransition(R.anim.stack_pop, R.anim.slide_out);

    }

    /**
     * Start party detail
     */
    private void startPartyDetail(Event partyEvent) {
        Intent mIntent = new Intent(this, EventDetailActivity.class);
        // Only the id and title are passed on; the detail screen gets no other Event fields from
        // this intent.
        mIntent.putExtra("EXTRA_EVENT_ITEM_ID", partyEvent.event_id);
        mIntent.putExtra("EXTRA_PARTY_ITEM_NAME", partyEvent.title);
        startNewActivity(mIntent);
    }

    /**
     * Get data from Internet
     */
    private void getDataFromInternet(final int page) {

        // Event type api
        BaseApi.Api api = null;

        // For example, mEventType 1 selects eventGetBookMark, while 0 or -1 selects
        // eventGetHistory.
        if (mEventType == EVENT_TYPE.BOOKMARK) {
            api = FWApi.Apis.eventGetBookMark;
        } else {
            api = FWApi.Apis.eventGetHistory;
        }

        // Create Param list
        final BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder();
        // Values are added in order: the token first, then the page number.
        mBuilder.add(AppConfig.getAccessToken());
        // Converts the page to a string, so page 3 is added as "3".
        mBuilder.add("" + page);

        // Create URL
        StringBuilder urlBuilder = new StringBuilder();
        // The request URL is the API's base URL followed directly by the parameter string built
        // from mBuilder.
        urlBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis());
        urlBuilder.append(mBuilder.createParamStringWithoutTimeMillis(api));

        AppLog.e("urlBuilder : " + urlBuilder.toString());

        // Volley delivers both callbacks on the main thread, so they can touch mSyncData and the
        // views without extra locking.
        FWApi.get().getJsonObjectRequest(urlBuilder.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only a success status is parsed. A missing "status" or "list" field
                            // throws JSONException, which is printed and ends the refresh.
                            if (FWApi.isSuccess(response.getString("status"))) {
                                // Cancel task
                                if (mSyncData != null && page == 1) {
                                    mSyncData.cancel(true);
                                    mSyncData = null;
                                }
                                // A page-1 response cancels any parse still running for an earlier
                                // response, since it replaces the whole list. A cancelled AsyncTask
                                // does not run onPostExecute, so old rows cannot follow a refresh.
                                // Later pages do not cancel; tasks run in order, so a pending page-1
                                // parse still clears old rows before the next page is appended.
                                mSyncData = new SyncData(page);
                                mSyncData.execute(response.getJSONArray("list"));
                            } else {
                                // For a non-success status the grid is left unchanged; only the
                                // spinner stops and the server's "msg" is logged.
                                mPullToRefreshLayout.setRefreshComplete();
                                AppLog.e(response.getString("msg"));
                            }
                        } catch (JSONException e) {
                            mPullToRefreshLayout.setRefreshComplete();
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The page counter is not rolled back here, so a later scroll continues
                        // from the page the endless listener last asked for.
                        AppLog.e("Network Error");
                        mPullToRefreshLayout.setRefreshComplete();
                        showNetworkError();
                    }
                });

    }

    /**
     * Sync data when data is received
     */
    private class SyncData extends AsyncTask<JSONArray, Void, ArrayList<Event>> {

        /**
         * Kept so onPostExecute can tell whether this result replaces the list or extends it.
         */
        private int mPage = 1;

        public SyncData(int page) {
            this.mPage = page;
        }

        /**
         * Create a Event object from Json Array string
         */
        private ArrayList<Event> parse(JSONArray json) {
            ArrayList<Event> mList;
            Type type = new TypeToken<ArrayList<Event>>() {
            }.getType();
            // The TypeToken keeps the element type, which generic erasure would otherwise lose, so
            // Gson builds Event objects; an empty array gives an empty list.
            mList = new Gson().fromJson(json.toString(), type);
            return mList;
        }

        @Override
        protected ArrayList<Event> doInBackground(JSONArray... params) {
            // Runs on a background thread; only the first array passed to execute is parsed.
            return parse(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Event> d) {
            // If first page need to clear old data
            if (mPage == 1) {
                // Runs on the UI thread. A page-1 result replaces everything, so a refresh drops
                // rows from every earlier page.
                mPartyAdapter.clear();
            }
            mPartyAdapter.addAll(d);
            mPullToRefreshLayout.setRefreshComplete();
            // With no task recorded, the next page-1 response has nothing to cancel.
            mSyncData = null;// Clear instance
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // The action bar's home button acts like the back key, which reaches the overridden
            // finish and its exit animation.
            case android.R.id.home:
                this.onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onRefreshStarted(View view) {
        // Resets both this counter and the scroll listener, so endless loading starts again after
        // page 1, whose result clears the grid.
        mCurrentPage = 1;
        mEndlessScrollListener.onReloadPage(mCurrentPage);
        getDataFromInternet(mCurrentPage);
    }
}
