/*
 * Shows received gifts in a three-column grid and opens a detail dialog when a cell is tapped.
 * With no member id it loads the current user's received gifts; with one it loads that member's.
 * onActivityCreated wires the adapter, the item clicks and an endless-scroll listener, then
 * requests page 1. Each request passes its page explicitly. A successful response either handles
 * EMPTY_RECORD directly, clearing the grid on page 1, or hands the "list" array to the SyncData
 * AsyncTask. SyncData parses the array in doInBackground and merges it into the adapter in
 * onPostExecute. Pull-to-refresh resets the page and the scroll listener, then fetches page 1
 * again.
 */
package com.fw.luvline.fragments.subfragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.fragments.BaseHomeActivityFragment;
import com.fw.luvline.fragments.GiftDetailDialogFragment;
import com.fw.luvline.model.GiftReceived;
import com.fw.luvline.ui.FastImageImageView;
import com.fw.luvline.ui.HeaderGridView;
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

/**
 * Registers itself as the pull-to-refresh listener in onViewCreated.
 */
public class FragmentGiftReceived extends BaseHomeActivityFragment implements OnRefreshListener {

    /**
     * Argument keys shared by the newInstance factories and onCreate.
     */
    private static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";
    private static final String EXTRA_MEMBER_NAME = "EXTRA_MEMBER_NAME";
    private static final String EXTRA_MEMBER_PIC = "EXTRA_MEMBER_PIC";
    /**
     * A non-null mMemberId selects the targetReceivedGift API; null selects the current user's
     * receivedGift API.
     */
    private String mMemberId = null;
    private String mMemberName = null;
    private String mMemberPic = null;
    /**
     * A 1-based page; the scroll listener updates it and onActivityCreated and onRefreshStarted
     * reset it to 1.
     */
    private int mCurrentPageNumber = 1;
    private PullToRefreshLayout mPullToRefreshLayout;
    private HeaderGridView mGridView;
    private GiftAdapter mGiftAdapter;
    private EndlessScrollListener mEndlessScrollListener;
    private View mLoadMoreContainer;

    public FragmentGiftReceived() {
    }

    /**
     * No arguments, so mMemberId stays null and the current user's own received gifts are loaded.
     */
    public static FragmentGiftReceived newInstance() {
        FragmentGiftReceived fragment = new FragmentGiftReceived();
        return fragment;
    }

    /**
     * Only the member id is stored, so mMemberName and mMemberPic stay null after onCreate.
     */
    public static FragmentGiftReceived newInstance(final String memberid) {
        FragmentGiftReceived fragment = new FragmentGiftReceived();
        Bundle args = new Bundle();
        args.putString(EXTRA_MEMBER_ID, memberid);
        fragment.setArguments(args);
        return fragment;
    }

    public static FragmentGiftReceived newInstance(final String memberid, final String mMemberName, final String mMemberPic) {
        FragmentGiftReceived fragment = new FragmentGiftReceived();
        Bundle args = new Bundle();
        args.putString(EXTRA_MEMBER_ID, memberid);
        args.putString(EXTRA_MEMBER_NAME, mMemberName);
        args.putString(EXTRA_MEMBER_PIC, mMemberPic);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Uses the same layout as the gift-buy screen, which must contain ptr_layout, gridview and
        // bottom_loadmore_container.
        return inflater.inflate(R.layout.fragment_gift_detail, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the no-argument factory was used.
        if (getArguments() != null) {
            mMemberId = getArguments().getString(EXTRA_MEMBER_ID, null);
            mMemberName = getArguments().getString(EXTRA_MEMBER_NAME, null);
            mMemberPic = getArguments().getString(EXTRA_MEMBER_PIC, null);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Find the PullToRefreshLayout
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

        // Give the PullToRefreshLayout the ActionBarPullToRefresh helper
        ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getView() is non-null here because onCreateView returned the inflated layout and
        // onViewCreated has already run.
        mLoadMoreContainer = getView().findViewById(R.id.bottom_loadmore_container);

        mGridView = (HeaderGridView) getView().findViewById(R.id.gridview);
        mGiftAdapter = new GiftAdapter(getActivity());
        mGridView.setAdapter(mGiftAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog.e("position : " + position);
                GiftReceived giftReceived = (GiftReceived) parent.getAdapter().getItem(position);
                // Padding cells that fill the last row have no item
                if (giftReceived != null) {
                    showGiftDetail(giftReceived);
                }
            }

        });

        // Starts the listener at page 1, matching the first request made below.
        mEndlessScrollListener = new EndlessScrollListener(1) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                mCurrentPageNumber = page;
                getDataFromInternet(mCurrentPageNumber);
            }
        };
        mGridView.setOnScrollListener(mEndlessScrollListener);

        // The first fetch uses page 1, so its result replaces whatever the adapter holds.
        mCurrentPageNumber = 1;
        getDataFromInternet(mCurrentPageNumber);
    }

    /**
     * GiftDetailDialogFragment.isShowing is shared static state; this method only sets it to true,
     * so while it stays true no further dialog opens from here.
     */
    private void showGiftDetail(GiftReceived model) {
        if (!GiftDetailDialogFragment.isShowing) {
            GiftDetailDialogFragment.isShowing = true;
            GiftDetailDialogFragment
                    .newInstance(model.gift_id, model.thumbnail, model.title, model.member_id, model.profile_pic, model.username, model.create_date)
                    .show(getChildFragmentManager(), "LuvLineDialogFragment");
        }
    }

    /**
     * The page is sent as given, and the same page is handed to SyncData for parsing.
     */
    private void getDataFromInternet(final int page) {

        // The same page value is used both in the URL and for SyncData, so the grid is merged for
        // the page actually requested.
        toggleBottomLoadMore(true);

        BaseApi.ParamValuesBuilder mBuilder;
        BaseApi.Api api = null;
        // Both branches add the access token and then the page; the target branch adds the member
        // id as a third value.
        if (mMemberId == null) {
            api = FWApi.Apis.receivedGift;
            mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
            mBuilder.add(AppConfig.getAccessToken());
            mBuilder.add(Integer.toString(page));
        } else {
            api = FWApi.Apis.targetReceivedGift;
            mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
            mBuilder.add(AppConfig.getAccessToken());
            mBuilder.add(Integer.toString(page));
            mBuilder.add(mMemberId);
        }


        // Construct the API parameters
        final String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
        AppLog.e("url : " + url);
        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Only a success status reaches the list handling; any other status logs msg
                    // and ends the refresh.
                    if (FWApi.isSuccess(response.getString("status"))) {

                        // A success status with EMPTY_RECORD means there is nothing to add. The
                        // refresh indicator stops, and an empty first page empties the list.
                        if (response.getString("msg").equalsIgnoreCase("EMPTY_RECORD")) {
                            // clearAll does not notify, so notifyDataSetChanged is called
                            // explicitly for the grid to show it empty; for example, a refresh of
                            // a list that has become empty.
                            if (page == 1) {
                                mGiftAdapter.clearAll();
                                mGiftAdapter.notifyDataSetChanged();
                            }
                            mPullToRefreshLayout.setRefreshComplete();
                            toggleBottomLoadMore(false);
                        } else {
                            // SyncData is given the page of this request, which decides
                            // whether the list is cleared.
                            new SyncData(page).execute(response.getJSONArray("list"));
                        }
                    } else {
                        // On a failure status the current grid is left unchanged.
                        AppLog.e(response.getString("msg"));
                        mPullToRefreshLayout.setRefreshComplete();
                        toggleBottomLoadMore(false);
                    }
                } catch (JSONException e) {
                    // A missing status, msg or list ends up here, and the indicator is still
                    // stopped.
                    e.printStackTrace();
                    mPullToRefreshLayout.setRefreshComplete();
                    toggleBottomLoadMore(false);
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley's error callback shows the shared network-error message and stops the
                // refresh indicator.
                AppLog.e("Network Error");
                showNetworkError();
                mPullToRefreshLayout.setRefreshComplete();
                toggleBottomLoadMore(false);
            }
        });

    }

    private void toggleBottomLoadMore(boolean isShow) {
        boolean isDoThis = false;
        if (isDoThis) {
            if (isShow) {
                mLoadMoreContainer.setVisibility(View.VISIBLE);
            } else {
                mLoadMoreContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when the user has initiated a refresh by pulling.
     */
    @Override
    public void onRefreshStarted(View view) {
        // Reset the page, restart the scroll listener at 1, then fetch; the page-1 result clears
        // the old grid.
        mCurrentPageNumber = 1;
        mEndlessScrollListener.onReloadPage(mCurrentPageNumber);
        getDataFromInternet(mCurrentPageNumber);
    }

    /**
     * Holds the received gifts and pads the count to a full row of three, so trailing cells return
     * null items.
     */
    private class GiftAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<GiftReceived> mData;

        public GiftAdapter(final Context context) {
            mContext = context;
            mData = new ArrayList<GiftReceived>();
        }

        /**
         * Does not notify; callers either append right after or call notifyDataSetChanged
         * themselves.
         */
        public void clearAll() {
            mData.clear();
        }

        public void appendData(ArrayList<GiftReceived> d) {
            mData.addAll(d);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // For example, 4 gifts give 4 % 3 = 1, so 4 + 2 = 6 cells; 3 gifts give 3, and an
            // empty list gives 0.
            return (mData.size() % 3 == 0) ? mData.size() : mData.size() + (3 - (mData.size() % 3));
        }

        @Override
        public Object getItem(int position) {
            // Returns null for padding positions, which the click handler and getView both check.
            return (position >= mData.size()) ? null : mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = null;
            if (null == convertView) {
                // A fresh cell gets a holder stored as its tag, and img_landing_placeholder as its
                // default image.
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_gift_item, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.img = (FastImageImageView) convertView.findViewById(R.id.view_img);
                mViewHolder.img.setmDefaultImageRes(R.drawable.img_landing_placeholder);
                mViewHolder.txt = (TextView) convertView.findViewById(R.id.txt);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
                // A recycled cell drops its previous image URL before the new data is bound.
                mViewHolder.img.setImageUrl(null);
            }

            GiftReceived data = (GiftReceived) getItem(position);
            // Padding cells hide the image entirely but keep the text's space with INVISIBLE.
            if (data == null) {
                mViewHolder.img.setVisibility(View.GONE);
                mViewHolder.txt.setVisibility(View.INVISIBLE);
            } else {
                mViewHolder.img.setImageUrl(data.thumbnail);
                mViewHolder.txt.setText(data.title);
                mViewHolder.img.setVisibility(View.VISIBLE);
                mViewHolder.txt.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

    }

    static class ViewHolder {
        FastImageImageView img;
        TextView txt;
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, so
     * adapter and view changes happen only in onPostExecute.
     */
    private class SyncData extends AsyncTask<JSONArray, Void, ArrayList<GiftReceived>> {

        /**
         * Final and fixed at construction, so the page the merge uses cannot change after the
         * request.
         */
        private final int mPage;

        SyncData(int page) {
            mPage = page;
        }

        /**
         * The TypeToken supplies the generic list type so Gson builds GiftReceived elements.
         */
        private ArrayList<GiftReceived> parse(JSONArray json) {
            Type type = new TypeToken<ArrayList<GiftReceived>>() {
            }.getType();
            return new Gson().fromJson(json.toString(), type);
        }

        @Override
        protected ArrayList<GiftReceived> doInBackground(JSONArray... params) {
            // params[0] is the "list" array passed to execute in the response handler.
            return parse(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<GiftReceived> d) {
            // The page is the one the request was made for. Only a value of
            // 1 replaces the list, and any other value appends.
            if (mPage == 1) {
                mGiftAdapter.clearAll();
            }
            // appendData notifies the grid, which also covers the clear done just above.
            mGiftAdapter.appendData(d);
            mPullToRefreshLayout.setRefreshComplete();
            toggleBottomLoadMore(false);
        }
    }
}
