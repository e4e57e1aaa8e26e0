/*
 * Loads the signed-in user's notifications page by page and shows them in a pull-to-refresh list.
 * Each request sends the access token and a cursor id, mCurrentMidId. The JSON list is parsed off
 * the main thread by SyncData, which then fills NotificationAdapter and moves the cursor to the
 * last item received. A refresh resets the cursor to 0, which makes SyncData replace the list
 * instead of appending to it. Tapping a row opens either a member's detail screen or a gift
 * dialog, depending on the row's target.
 */
package com.fw.luvline.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.model.NotificationDataModel;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.DateHelper;
import com.fw.luvline.utils.LoadMoreScrollListener;
import com.fw.luvline.utils.MixPanelHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.sql.Date;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FragmentNotification extends BaseHomeActivityFragment implements LoadMoreScrollListener.onLoadMoreListener,OnRefreshListener {
    private PullToRefreshLayout mPullToRefreshLayout;
    private ListView mListView;
    private ProgressBar mProgressBar;
    private NotificationAdapter mNotificationAdapter;
    private LoadMoreScrollListener mLoadMoreScrollListener;

    /**
     * Paging cursor. It holds 0 for the first page, and after each parsed page it holds the
     * activity_id of that page's last item, so loadMore asks for the items that come after it.
     */
    private int mCurrentMidId = -1;
    /**
     * Page size that SyncData compares a parsed page against when it updates the load-more
     * listener.
     */
    private final int FIXED_PAGE_SIZE = 10;

    /**
     * Target values matched case-insensitively against NotificationDataModel.target. Rows with any
     * other target do nothing when tapped.
     */
    public interface TARGET_LIST {
        String member = "member";
        String gift = "gift";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_notification,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup viewGroup = (ViewGroup) view;
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        // Registers this fragment as the refresh listener, so a pull on any child view calls
        // onRefreshStarted.
        ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MixPanelHelper.get().homepage("NOTIFICATION");
        // The views are looked up here because the root view from onCreateView exists by now. The
        // adapter and listeners are attached before the first request so that its results have
        // somewhere to go.
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progress);
        mListView = (ListView) getView().findViewById(R.id.notification_pull_to_refresh_listview);
        mNotificationAdapter = new NotificationAdapter(getActivity());
        mListView.setAdapter(mNotificationAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * Callback method to be invoked when an item in this AdapterView has
             * been clicked.
             * <p/>
             * Implementers can call getItemAtPosition(position) if they need
             * to access the data associated with the selected item.
             *
             * @param parent   The AdapterView where the click happened.
             * @param view     The view within the AdapterView that was clicked (this
             *                 will be a view provided by the adapter)
             * @param position The position of the view in the adapter.
             * @param id       The row id of the item that was clicked.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                NotificationDataModel mNotificationDataModel = (NotificationDataModel) parent.getAdapter().getItem(position);
                if (mNotificationDataModel.target.equalsIgnoreCase(TARGET_LIST.member)) {
                    startPersonalDetail(mNotificationDataModel);
                } else if(mNotificationDataModel.target.equalsIgnoreCase(TARGET_LIST.gift)) {
                    showGiftDetail(mNotificationDataModel);
                }
            }
        });

        // The scroll listener calls loadMore when the list nears its end. The success path and the
        // error path both call setHasRequestMore(false) on it.
        mLoadMoreScrollListener = new LoadMoreScrollListener(this);
        mListView.setOnScrollListener(mLoadMoreScrollListener);

        // Cursor 0 marks a first-page load, so SyncData clears any rows already in the adapter.
        mCurrentMidId = 0;
        getDataFromInternet(mCurrentMidId);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBarWithPoint(getResources().getStringArray(R.array.nav_drawer_items)[0]);
    }

    private void startPersonalDetail(NotificationDataModel model){
        AppLog.e("target_id : "+model.target_id);
        Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
        // The id is turned into a string with "" + before it is passed, so the receiving activity
        // reads a String extra.
        intent.putExtra("EXTRA_PEARSON_ITEM_ID", "" +  model.target_id);
        getParent().startNewActivity(intent);
    }


    private void showGiftDetail(NotificationDataModel model) {
        // A static flag shared across instances blocks a second gift dialog while one is open. It
        // is set before show() so that a quick double tap cannot open two dialogs.
        if (!GiftDetailDialogFragment.isShowing) {
            GiftDetailDialogFragment.isShowing = true;
            GiftDetailDialogFragment site = GiftDetailDialogFragment.newInstance(model.extra.gift_id,model.extra.thumbnail, model.extra.title, model.extra.member_id, model.extra.profile_pic, model.extra.username, model.extra.create_date);
            site.show(getChildFragmentManager(), "LuvLineDialogFragment");
        }
    }

    /**
     * Builds the notification URL with the access token first and the cursor second, then sends a
     * Volley GET request. The progress bar is shown here. Every outcome, whether empty, failed
     * status, bad JSON, network error or parsed data, hides it again and ends the refresh
     * animation.
     */
    private void getDataFromInternet(final int mid_id){
        mProgressBar.setVisibility(View.VISIBLE);
        BaseApi.Api api = FWApi.Apis.getNotification ;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder();
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add("" + mid_id);

        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() +  mBuilder.createParamStringWithoutTimeMillis(api);
        // The cursor is recorded before the response arrives. A later loadMore therefore repeats
        // this id until SyncData moves the cursor forward.
        mCurrentMidId = mid_id;
        AppLog.e("url : "+url);
        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try{
                    if (FWApi.isSuccess(response.getString("status"))) {
                        AppLog.e(response.getString("msg"));
                        // A success with the empty-notification message leaves the list unchanged
                        // and only stops the indicators.
                        if(response.getString("msg").equalsIgnoreCase("EMPTY_NOITIFY")){
                            mPullToRefreshLayout.setRefreshComplete();
                            mProgressBar.setVisibility(View.GONE);
                        } else{
                            // The requested mid_id travels with the task so that onPostExecute
                            // knows whether this was a first page.
                            new SyncData(mid_id).execute(response.getJSONArray("list"));
                        }
                    } else {
                        AppLog.e(response.getString("msg"));
                        mPullToRefreshLayout.setRefreshComplete();
                        mProgressBar.setVisibility(View.GONE);
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                    mPullToRefreshLayout.setRefreshComplete();
                    mProgressBar.setVisibility(View.GONE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.e("Network Error");
                // On a network error the load-more flag is also reset, so the user can scroll to
                // trigger another attempt.
                showNetworkError();
                mPullToRefreshLayout.setRefreshComplete();
                mLoadMoreScrollListener.setHasRequestMore(false);
                mProgressBar.setVisibility(View.GONE);
            }
        });

    }


    @Override
    public void loadMore() {
        getDataFromInternet(mCurrentMidId);
    }

    @Override
    public void onRefreshStarted(View view) {
        // Pull-to-refresh restarts from the first page. The old rows stay visible until the new
        // page replaces them.
        mCurrentMidId = 0;
        getDataFromInternet(mCurrentMidId);
    }

    private class SyncData extends AsyncTask<JSONArray,Void,ArrayList<NotificationDataModel>> {
        private int mid_id;
        private SyncData(int mid_id){
            this.mid_id = mid_id;
        }

        private ArrayList<NotificationDataModel> parse(JSONArray jsonArray){
            // TypeToken keeps the generic element type, which erasure would otherwise drop, so
            // Gson builds NotificationDataModel objects instead of maps.
            Type type = new TypeToken<ArrayList<NotificationDataModel>>() {}.getType();
            return new Gson().fromJson(jsonArray.toString(), type);
        }

        @Override
        protected ArrayList<NotificationDataModel> doInBackground(JSONArray... params) {
            return parse(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<NotificationDataModel> datas) {
            // Only a first-page result clears the list. Later pages are appended after the
            // existing rows.
            if(mid_id == 0){
                mNotificationAdapter.clear();
            }
            // The new cursor is the last item's activity_id. For example, if a page ends with
            // activity_id 57, the next loadMore sends mid_id 57.
            mCurrentMidId = datas.get(datas.size()-1).activity_id;
            mNotificationAdapter.addAll(datas);
            mNotificationAdapter.notifyDataSetChanged();
            mPullToRefreshLayout.setRefreshComplete();
            // The flag is reset only when the page holds at least 10 items. A shorter page leaves
            // it as it was.
            if(datas.size() >= FIXED_PAGE_SIZE) {
                mLoadMoreScrollListener.setHasRequestMore(false);
            }
            mProgressBar.setVisibility(View.GONE);
        }
    }


    private class NotificationAdapter extends ArrayAdapter<NotificationDataModel>{
        private Context mContext ;
        private String mTotdayStr ;

        private NotificationAdapter(Context mContext){
            this.mContext = mContext;
            // "Today" is fixed once, when the adapter is created, and every row compares against
            // that same day string.
            mTotdayStr = DateHelper.getStringFromDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd", TimeZone.getDefault());
        }

        // Wraps every keyword occurrence in the message with a highlight color
        private String buildHtmlText(String txt,ArrayList<String> d){
            // Each keyword goes through a plain String.replace, so every occurrence is wrapped in
            // a font tag, including ones inside longer words. For example, the message "you got a
            // gift" with keyword "gift" ends with a wrapped "gift".
            String output = txt;
            for (int i = 0 ; i < d.size() ; i++){
                output = output.replace(d.get(i),"<font color='#00dabc'>" + d.get(i) + "</font>") ;
            }
            return output ;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if(convertView == null){
                convertView = LayoutInflater.from(mContext).inflate(R.layout.view_notification_list_item,parent,false);
                mViewHolder = new ViewHolder() ;
                mViewHolder.img = (CircleImageView) convertView.findViewById(R.id.notification_list_img);
                mViewHolder.txt = (TextView) convertView.findViewById(R.id.notification_list_txt);
                mViewHolder.date = (TextView) convertView.findViewById(R.id.notification_list_date);
                convertView.setTag(mViewHolder);
            }else{
                mViewHolder = (ViewHolder) convertView.getTag();
                // A recycled row first drops its previous URL so that the old image is not shown
                // while the new one loads.
                mViewHolder.img.setImageUrl(null, VolleyImageLoaderHelper.get());
            }

            NotificationDataModel data = getItem(position);

            mViewHolder.img.setImageUrl(data.getImgUrl(), VolleyImageLoaderHelper.get());
            // The same placeholder image is shown while loading, on error and as the default.
            mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
            mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
            mViewHolder.img.setmDefaultImageResource(R.drawable.img_person_placeholder);

            // Html.fromHtml turns the font tags from buildHtmlText into coloured spans.
            mViewHolder.txt.setText(Html.fromHtml(buildHtmlText(data.message,data.keyword)));

            //notification_list_date
            String date = DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(data.date), "yyyy-MM-dd", TimeZone.getDefault());
            // The raw date is parsed once for day-only text and once for full date-and-time text.
            // Both are formatted in the device's time zone.
            String dateView = DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(data.date),"yyyy-MM-dd HH:mm:ss",TimeZone.getDefault());

            // Today's entries show only the time part
            if(DateHelper.checkDate(mTotdayStr, date, "yyyy-MM-dd") == 0){
                // For today's rows the text is cut from the position of the first space in the raw
                // date. With the yyyy-MM-dd HH:mm:ss layout that position is 10, so the shown text
                // is " HH:mm:ss" with a leading space.
                mViewHolder.date.setText(dateView.substring(data.date.indexOf(" ")));
            }else{
                mViewHolder.date.setText(date);
            }


            return convertView;
        }
    }

    /**
     * Caches a row's three views via setTag, so getView looks them up only when it inflates a new
     * row.
     */
    static class ViewHolder{
        CircleImageView img ;
        TextView txt ;
        TextView date ;
    }
}
