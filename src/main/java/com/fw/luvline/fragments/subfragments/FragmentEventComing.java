/*
 * Shows a paged, pull-to-refresh list of coming events fetched from the server and opens an
 * event's detail screen on tap. getDataFromInternet builds the request URL from the access token
 * and page number; a successful response hands its "list" array to a SyncData task, which parses
 * it with Gson and then replaces (page 1) or appends to the adapter's items. Later pages are
 * requested by the endless scroll listener, while a pull refresh resets to page 1. Each failure
 * path ends the refresh indicator and hides the loading dialog.
 */
package com.fw.luvline.fragments.subfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.EventDetailActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.fragments.BaseHomeActivityFragment;
import com.fw.luvline.model.PendingEvent;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.EndlessScrollListener;
import com.fw.luvline.utils.SimpleBackgroundTask;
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

public class FragmentEventComing extends BaseHomeActivityFragment
        implements OnRefreshListener {

    private PullToRefreshLayout mPullToRefreshLayout;

    private ListView mListView;

    private PartyAdapter mPartyAdapter;

    private EndlessScrollListener mLoadMoreScrollListener;

    private SyncData mSyncData;

    private TextView mNoPartyEvent;

    /**
     * Last page requested; starts at 1 and is reset to 1 by a refresh.
     */
    private int mCurrentPage = 1;

    public static FragmentEventComing newInstance() {
        return new FragmentEventComing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs before onActivityCreated, so this layout exists before the first
        // request, whose callbacks call setRefreshComplete on it.
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        // We can now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                // Mark all children as pullable
                .allChildrenArePullable()
                // We need to set the listener, using the class itself
                .listener(this)
                        // And finally setup the PullToRefreshLayout
                .setup(mPullToRefreshLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_event_pending, null, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mNoPartyEvent = (TextView) getView().findViewById(R.id.tv_no_party);
        mListView = (ListView) getView().findViewById(R.id.listview);
        mPartyAdapter = new PartyAdapter();
        mListView.setAdapter(mPartyAdapter);
        // The scroll listener calls onLoadMore with the page it wants; the page is stored in
        // mCurrentPage and fetched.
        mLoadMoreScrollListener = new EndlessScrollListener(1) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                mCurrentPage = page;
                getDataFromInternet(mCurrentPage);
            }
        };

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A null item is ignored by startPartyDetail.
                startPartyDetail(mPartyAdapter.getItem(position));
            }
        });
        mListView.setOnScrollListener(mLoadMoreScrollListener);
        // Initial load of page 1 when the fragment is created.
        getDataFromInternet(mCurrentPage);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    protected void startPartyDetail(PendingEvent partyEvent) {
        if (partyEvent != null) {
            // getParent() serves both as the Intent's Context and as the one that starts the
            // activity; the event id and title travel as extras under fixed keys.
            Intent mIntent = new Intent(getParent(), EventDetailActivity.class);
            mIntent.putExtra("EXTRA_EVENT_ITEM_ID", partyEvent.event_id);
            mIntent.putExtra("EXTRA_PARTY_ITEM_NAME", partyEvent.title);
            getParent().startNewActivity(mIntent);
        }
    }

    protected void getDataFromInternet(final int page) {
        BaseApi.Api api = FWApi.Apis.eventGetComingEvent;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder();
        // Values are added by position, access token first and page second, with no names attached
        // here.
        mBuilder.add(AppConfig.getAccessToken());
        // Concatenation turns the int into its decimal string, e.g. 3 becomes "3".
        mBuilder.add("" + page);
        StringBuilder urlBuilder = new StringBuilder();
        // The URL is the API base followed by the parameter string, both built by the variants
        // without the time-millis suffix.
        urlBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis());
        urlBuilder.append(mBuilder.createParamStringWithoutTimeMillis(api));
        // Log only the base URL; the parameters carry the access token
        AppLog.e("urlBuilder : " + api.getApiUrlWithoutAppendCurrentTimeMillis());
        FWApi.get().getJsonObjectRequest(urlBuilder.toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only a success status leads to parsing; otherwise the server's "msg" is
                    // logged and the loading UI is cleared.
                    if (FWApi.isSuccess(response.getString("status"))) {
                        {
                            // Each page gets its own parse task; an earlier one still running
                            // is left to finish so its items are not lost.
                            // The task keeps its own page number because mCurrentPage can change
                            // before it finishes.
                            mSyncData = new SyncData(getActivity(), page);
                            mSyncData.execute(response.getJSONArray("list"));
                        }
                    } else {
                        showLoadingDialog(false);
                        mPullToRefreshLayout.setRefreshComplete();
                        AppLog.e(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showLoadingDialog(false);
                    mPullToRefreshLayout.setRefreshComplete();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures clear both indicators before showing the error, so the list
                // does not stay in a loading state.
                AppLog.e("Network Error");
                showLoadingDialog(false);
                mPullToRefreshLayout.setRefreshComplete();
                showNetworkError();
            }
        });
    }

    @Override
    public void onRefreshStarted(View view) {
        // Refresh restarts at page 1 and tells the scroll listener about the reset before
        // fetching.
        mCurrentPage = 1;
        mLoadMoreScrollListener.onReloadPage(mCurrentPage);
        getDataFromInternet(mCurrentPage);
    }

    private class PartyAdapter extends ArrayAdapter<PendingEvent> {

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_party_pending_listitem, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.img = (CircleImageView) convertView.findViewById(R.id.event_pending_img);
                mViewHolder.title = (TextView) convertView.findViewById(R.id.event_pending_title);
                mViewHolder.venus = (TextView) convertView.findViewById(R.id.event_pending_venus);

                mViewHolder.display_date = (TextView) convertView.findViewById(R.id.event_pending_date);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            PendingEvent data = getItem(position);
            // Placeholders are set on every bind, before the URL, so a reused row starts from the
            // placeholder images.
            mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
            mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
            mViewHolder.img.setmDefaultImageResource(R.drawable.img_person_placeholder);
            if (data != null) {
                mViewHolder.img.setImageUrl(data.thumbnail, VolleyImageLoaderHelper.get());
                mViewHolder.title.setText(data.title);
                mViewHolder.venus.setText(data.venus);
                mViewHolder.display_date.setText(data.display_date);
            }
            return convertView;
        }

        private class ViewHolder {
            CircleImageView img;
            TextView title, venus, display_date;
        }
    }

    private class SyncData extends SimpleBackgroundTask<ArrayList<PendingEvent>> {
        /**
         * Page this task's result belongs to; onSuccess uses it to choose between replacing and
         * appending.
         */
        private int mPage = 1;

        private SyncData(Activity activity, int page) {
            super(activity);
            this.mPage = page;
        }

        private ArrayList<PendingEvent> parse(JSONArray json) {
            // The anonymous TypeToken subclass captures the generic type ArrayList<PendingEvent>,
            // which a plain class literal cannot express, so Gson builds PendingEvent objects.
            Type type = new TypeToken<ArrayList<PendingEvent>>() {
            }.getType();
            return new Gson().fromJson(json.toString(), type);
        }

        @Override
        protected ArrayList<PendingEvent> onRun(Object... params) {
            // params[0] is the JSONArray passed to execute in onResponse.
            return parse((JSONArray) params[0]);
        }

        @Override
        protected void onSuccess(ArrayList<PendingEvent> list) {
            // Page 1 replaces the items, so a refresh does not duplicate rows. Example: page 1
            // with 10 items then page 2 with 10 gives 20 rows; a refresh returning 10 gives 10
            // again.
            if (mPage == 1) {
                mPartyAdapter.clear();
            }
            mPartyAdapter.addAll(list);
            mPullToRefreshLayout.setRefreshComplete();
            // The empty-state text shows only when the adapter holds nothing after the update,
            // e.g. page 1 returning an empty list.
            if (mPartyAdapter.getCount() == 0) {
                mNoPartyEvent.setVisibility(View.VISIBLE);
            } else {
                mNoPartyEvent.setVisibility(View.GONE);
            }
            // Drops the reference to the finished task.
            mSyncData = null;
            showLoadingDialog(false);
        }
    }
}
