/*
 * Lists the gifts of one category, fetched page by page from the gift API, with pull-to-refresh
 * and load-more on scroll. The category id and name and an optional target member come from the
 * intent extras. getData requests the current page, SyncData parses the JSON list with Gson off
 * the main thread, and the rows then replace the adapter's contents for page 1 or are appended for
 * later pages. Tapping a gift either sends it to the given member or, with no member, opens a
 * friend picker when the user has enough points.
 */
package com.fw.luvline.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.model.Gift;
import com.fw.luvline.ui.FastImageImageView;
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

public class GiftCategoryActivity extends BaseActionBarActivity implements  View.OnClickListener, OnRefreshListener {

    private PullToRefreshLayout mPullToRefreshLayout;
    public static final String EXTRA_GIFT_CAT_ID = "EXTRA_GIFT_CAT_ID";
    public static final String EXTRA_GIFT_CAT_NAME = "EXTRA_GIFT_CAT_NAME";
    /**
     * When this extra is present, taps go straight to sending the gift to this member; when it is
     * absent, the user picks a friend instead.
     */
    public static final String EXTRA_TARGET_MEMBER_ID = "EXTRA_TARGET_MEMBER_ID";
    public static final String EXTRA_TARGET_MEMBER_NAME = "EXTRA_TARGET_MEMBER_NAME";
    public static final String EXTRA_TARGET_MEMBER_IMG_PATH = "EXTRA_TARGET_MEMBER_IMG_PATH";
    /**
     * Page to request next, starting at 1. Load-more increments it, refresh resets it, and a
     * failed later page rolls it back.
     */
    private int mCurrentPage = 1;
    private ListView mListview;
    private String mTargetMemberId;
    private String mTargetMemberName;
    private String mTargetMemberImgPath;
    private EndlessScrollListener mEndlessScrollListener;
    private GiftAdapter mGiftAdapter;
    private int mGiftCatID;
    private String mGiftCatName;
    private final int FIXED_MAX_NUMBER_GET_FROM_INTERNET = 10;


    @Override
    public int getContentView() {
        return R.layout.activity_giftcategory;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        // The category and target come only from the extras, so without them there is nothing to
        // load.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        mPullToRefreshLayout = (PullToRefreshLayout)findViewById(R.id.ptr_layout);
        ActionBarPullToRefresh.from(this)
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);

        mGiftCatID = getIntent().getExtras().getInt(EXTRA_GIFT_CAT_ID);
        mGiftCatName = getIntent().getExtras().getString(EXTRA_GIFT_CAT_NAME);
        mTargetMemberId = getIntent().getExtras().getString(EXTRA_TARGET_MEMBER_ID);
        mTargetMemberName = getIntent().getExtras().getString(EXTRA_TARGET_MEMBER_NAME);
        mTargetMemberImgPath = getIntent().getExtras().getString(EXTRA_TARGET_MEMBER_IMG_PATH);

        updateActionBar();
        setup();

        // Reset here so the first request always asks for page 1, which clears the adapter when
        // its result arrives.
        mCurrentPage = 1;
        getData();
    }

    @Override
    public void init() {

    }

    private void setup() {
        mListview = (ListView) findViewById(R.id.cat_gift_pull_to_refresh_listview);
        mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Gift data = (Gift) parent.getAdapter().getItem(position);
                // A null target id means the screen was opened without a member.
                if (mTargetMemberId!=null)
                {
                    showGiftSendFriend(data);
                }
                else
                {
                    chooseFriendSendGift(data);
                }
            }
        });
        mGiftAdapter = new GiftAdapter(this);
        mListview.setAdapter(mGiftAdapter);
        // Each onLoadMore call advances mCurrentPage and requests that page.
        mEndlessScrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                AppLog.e("## On Load More");
                mCurrentPage++;
                getData();
            }
        };
        mListview.setOnScrollListener(mEndlessScrollListener);
    }

    private void chooseFriendSendGift(Gift data)
    {
        // Points are stored as a string and compared as an int with the gift's fee. If the user
        // has fewer points, nothing happens, which matches the gray price shown in getView.
        // Example: with 50 points, a gift with a fee of 80 does nothing when tapped.
        if (Integer.parseInt(AppConfig.getCurrentPoint()) >= data.fee) {
            Intent intent = new Intent(this, GiftChooseFriendActivity.class);
            intent.putExtra("EXTRA_TITLE", data.title);
            intent.putExtra("EXTRA_GIFT_ID", data.gift_id);
            intent.putExtra("EXTRA_FEE", data.fee);
            intent.putExtra("EXTRA_IMG", data.thumbnail);
            startNewActivity(intent);
        }
    }

    /**
     * Unlike chooseFriendSendGift, this path opens the send screen without checking points.
     */
    private void showGiftSendFriend(Gift data) {
        Intent intent = new Intent(this, GiftSendFriendActivity.class);
        intent.putExtra("EXTRA_TITLE", data.title);
        intent.putExtra("EXTRA_GIFT_ID", data.gift_id);
        intent.putExtra("EXTRA_FEE", data.fee);
        intent.putExtra("EXTRA_IMG", data.thumbnail);
        intent.putExtra("EXTRA_TARGET_NAME", mTargetMemberName);
        intent.putExtra("EXTRA_TARGET_ID", mTargetMemberId);
        intent.putExtra("EXTRA_TARGET_IMAGE_PATH", mTargetMemberImgPath);
        startActivity(intent);
        overridePendingTransition(0, R.anim.stack_push);
    }

    private void updateActionBar() {
        updateActionBarTitlewithPoints(mGiftCatName);
    }

    private void getData() {
        final BaseApi.Api api = FWApi.Apis.getGift;
        // The page is captured now because mCurrentPage can change before the response arrives,
        // and both the error listener and SyncData compare against this captured value.
        final int page = mCurrentPage;
        // Parameters are added in the order access token, page, category id.
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken())
                .add(mCurrentPage + "")
                .add(mGiftCatID + "");
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
        AppLog.e("url : " + url);
        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        // An EMPTY_RECORD message means the page has no gifts, so only the refresh
                        // indicator is stopped and the list keeps its rows.
                        if (!response.getString("msg").equalsIgnoreCase("EMPTY_RECORD")) {
                            (new SyncData(page)).execute(response.getJSONArray("list"));
                        } else { // else hide loading more bar.
                            mPullToRefreshLayout.setRefreshComplete();
                        }
                    } else {
                        AppLog.e(response.getString("msg"));
                        mPullToRefreshLayout.setRefreshComplete();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mPullToRefreshLayout.setRefreshComplete();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.e("getGift error : " + error);
                // A failed later page is rolled back so that the next load-more asks for it again.
                // Example: if page 3 fails while mCurrentPage is 3, it returns to 2; if a refresh
                // reset it to 1 in the meantime, it is left alone. Page 1 is never decremented.
                if (page > 1 && mCurrentPage == page) {
                    mCurrentPage--;
                }
                mPullToRefreshLayout.setRefreshComplete();
                showNetworkError();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void finish() {
        super.finish();
        setLeavePendingTransition();
    }

    @Override
    public void onRefreshStarted(View view) {
        // Goes back to page 1 for both this activity and the scroll listener, so load-more counts
        // from the start again. The page-1 result then clears the old rows.
        mCurrentPage = 1;
        mEndlessScrollListener.onReloadPage(mCurrentPage);
        getData();
    }

    private class GiftAdapter extends BaseAdapter {

        private ArrayList<Gift> mData;
        private Context mContext;

        public GiftAdapter(Context context) {
            this.mContext = context;
            mData = new ArrayList<Gift>();
        }

        /**
         * Does not notify the list; appendData, called right after it in SyncData, sends the
         * single change notification.
         */
        public void clearAll() {
            mData.clear();
        }

        public void appendData(ArrayList<Gift> d) {
            mData.addAll(d);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                // Inflate
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_gift_cat_list_item, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.img = (FastImageImageView) convertView.findViewById(R.id.bought_gift_img);
                mViewHolder.img.setmDefaultImageRes(R.drawable.img_landing_placeholder);
                mViewHolder.title = (TextView) convertView.findViewById(R.id.bought_gift_title);
                mViewHolder.price = (TextView) convertView.findViewById(R.id.bought_gift_price);
                convertView.setTag(mViewHolder);
            } else {
                // ViewHolder Pattern
                mViewHolder = (ViewHolder) convertView.getTag();
                // A recycled row still carries the previous gift's image, so resetting the URL
                // clears it before the new thumbnail is set.
                mViewHolder.img.setImageUrl(null);
            }
            // Bind data
            Gift data = (Gift) getItem(position);
            mViewHolder.img.setImageUrl(data.thumbnail);
            mViewHolder.title.setText(data.title);

            // The price is gray when the user's points are below the fee and orange otherwise, the
            // same test chooseFriendSendGift applies before opening the friend picker.
            if (Integer.parseInt(AppConfig.getCurrentPoint()) < data.fee) {
                mViewHolder.price.setBackgroundResource(R.drawable.btn_gray_button);
            } else {
                mViewHolder.price.setBackgroundResource(R.drawable.btn_orange_button);
            }
            mViewHolder.price.setText(data.fee + " " + getString(R.string.point_value));
            return convertView;
        }
    }

    static class ViewHolder {
        FastImageImageView img;
        TextView title;
        TextView price;
        public ViewHolder() {
        }
    }
    /**
     * Parses one page of the response off the main thread and merges it into the adapter in
     * onPostExecute.
     */
    private class SyncData extends AsyncTask<JSONArray, Void, ArrayList<Gift>> {
        private final int mPage;

        SyncData(int page) {
            mPage = page;
        }

        private ArrayList<Gift> parse(JSONArray json) {
            // The TypeToken keeps the generic ArrayList<Gift> type, which a plain class literal
            // would lose to erasure.
            Type type = new TypeToken<ArrayList<Gift>>() {
            }.getType();
            return new Gson().fromJson(json.toString(), type);
        }

        @Override
        protected ArrayList<Gift> doInBackground(JSONArray... params) {
            return parse(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<Gift> d) {
            // mPage is the page the request was sent for. Page 1 replaces the list; later pages
            // append to it. A later page from before a reload is dropped.
            if (mPage > mCurrentPage)
                return;
            if (mPage == 1)
                mGiftAdapter.clearAll();
            mGiftAdapter.appendData(d);
            mPullToRefreshLayout.setRefreshComplete();
        }
    }
}
