/*
 * Loads a list of members from the server and shows them in a pull-to-refresh grid, one cell per
 * member with photo, username, percent and like count. The first load runs in onActivityCreated,
 * and each later pull runs again through onRefreshStarted. getDataFromInternet sends the
 * access-token GET request. A successful list is handed to SyncFriendData, which parses it with
 * Gson and replaces the adapter's contents. Every path except a JSONException ends the refresh
 * indicator. Tapping a cell logs an analytics event and opens PersonDetailActivity for that
 * member.
 */
package com.fw.luvline.fragments.subfragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.fragments.BaseHomeActivityFragment;
import com.fw.luvline.model.FriendListItemModel;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.ui.HeaderGridView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.MixPanelHelper;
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

/**
 * Registered as the pull-to-refresh listener in onViewCreated, so each pull gesture calls
 * onRefreshStarted and reloads the whole grid.
 */
public class FragmentFindFriendRandom extends BaseHomeActivityFragment implements
        OnRefreshListener {

    private MenuItem menuItem;
    private SearchView mSearchView;
    private HeaderGridView mGridView;
    private FindFriendAllAdapter mFindFriendAllAdapter;
    private PullToRefreshLayout mPullToRefreshLayout;
    private ProgressBar mLoadingBar;
    private View mMainFocusContainer;
    private View mFeatureContainer;

    public static FragmentFindFriendRandom newInstance() {
        FragmentFindFriendRandom fragment = new FragmentFindFriendRandom();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater
                .inflate(R.layout.fragment_findfriend_all, container, false);
        mGridView = (HeaderGridView)v.findViewById(R.id.gridview);
        // Inflated with no parent view, and its features text container is hidden straight away.
        mMainFocusContainer = inflater.inflate(R.layout.view_friend_feature,
                null, false);
        mFeatureContainer = mMainFocusContainer.findViewById(R.id.features_txt_container);
        mFeatureContainer.setVisibility(View.GONE);
        mLoadingBar = (ProgressBar)v.findViewById(R.id.loading_bar);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPullToRefreshLayout = (PullToRefreshLayout)view
                .findViewById(R.id.ptr_layout);

        // We can now setup the PullToRefreshLayout
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this).setup(mPullToRefreshLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The grid view already exists from onCreateView, so the adapter can be attached here
        // before any data arrives; it starts empty.
        mFindFriendAllAdapter = new FindFriendAllAdapter(getActivity());
        mGridView.setAdapter(mFindFriendAllAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                FriendListItemModel data = (FriendListItemModel)parent
                        .getAdapter().getItem(position);
              // The analytics event is sent only when the helper exists and the tapped item is
              // non-null, so a missing helper never blocks opening the profile.
              if(MixPanelHelper.get()!=null&&data!=null)MixPanelHelper.get().event("FIND_FRIEND - ALL - OPEN USER",new MixPanelHelper.MixJsonBuilder().add("MEMBER_ID",data.member_id).add("UserName", data.username));
                
                if (data != null) {
                    Intent intent = new Intent(getActivity(),
                            PersonDetailActivity.class);
                    // PersonDetailActivity receives the member id under this extra key.
                    intent.putExtra("EXTRA_PEARSON_ITEM_ID", data.member_id);
                    getParent().startNewActivity(intent);
                }
            }

        });
        AppLog.e("start");
        // Initial load; every later reload comes from onRefreshStarted.
        getDataFromInternet();
    }

    private ArrayList<FriendListItemModel> parseFriendListItemModel(
            JSONArray json) {
        // The anonymous TypeToken subclass keeps the generic type ArrayList<FriendListItemModel>,
        // so Gson builds model objects rather than plain maps.
        Type type = new TypeToken<ArrayList<FriendListItemModel>>() {
        }.getType();
        Gson gson = new Gson();
        // The org.json array is turned back into text because Gson parses from a string here.
        return gson.fromJson(json.toString(), type);
    }

    private void getDataFromInternet() {
        BaseApi.Api api = FWApi.Apis.getRandomTarget;

        // The builder is sized by the API's parameter count and gets the access token as its only
        // value, which is appended to the base URL without a timestamp.
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis()
                + mBuilder.createParamStringWithoutTimeMillis(api);

        AppLog.e("url : " + url);
        FWApi.get().getJsonObjectRequest(url,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Three outcomes: success with msg EMPTY_RECORD only stops the spinner
                            // and keeps the current rows; any other success parses the list; a
                            // failure status logs msg and stops the spinner.
                            if (FWApi.isSuccess(response.getString("status"))) {
                                if (response.getString("msg").equalsIgnoreCase(
                                        "EMPTY_RECORD")) {
                                    mPullToRefreshLayout.setRefreshComplete();
                                }
                                else {

                                    // The JSONArray passed here is what onRun reads as its first
                                    // argument; the page number is always 0 from this call.
                                    new SyncFriendData(getActivity(), 0)
                                            .execute(response
                                                    .getJSONArray("list"));
                                }
                            }
                            else {
                                AppLog.e(response.getString("msg"));
                                mPullToRefreshLayout.setRefreshComplete();
                            }
                        } catch (JSONException e) {
                            // A missing status, msg or list key ends up here, where the stack
                            // trace is only printed.
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AppLog.e("Network Error");
                        // The spinner is stopped before the error is shown, so the user can pull
                        // again.
                        mPullToRefreshLayout.setRefreshComplete();
                        showNetworkError();
                    }
                });
    }

    /**
     * Grid adapter that reuses each cell's child views through a ViewHolder stored in the view
     * tag.
     */
    private class FindFriendAllAdapter extends ArrayAdapter<FriendListItemModel> {

        private Context mContext;

        public FindFriendAllAdapter(Context context) {
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = null;
            // A new cell is inflated only when no recycled view is offered; otherwise its holder
            // comes back from the tag set below.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(
                        R.layout.view_findfriend_all_item, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.img = (CircleImageView)convertView
                        .findViewById(R.id.view_findfriend_all_item_img);
                // The same placeholder is used while loading, on load error and as the default
                // image.
                mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
                mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
                mViewHolder.img.setmDefaultImageResource(R.drawable.img_person_placeholder);

                mViewHolder.txt = (TextView)convertView.findViewById(R.id.txt);
                mViewHolder.percentTxt = (TextView)convertView
                        .findViewById(R.id.percenttxt);
                mViewHolder.liketxt = (TextView)convertView
                        .findViewById(R.id.liketxt);
                convertView.setTag(mViewHolder);
            }
            else {
                mViewHolder = (ViewHolder)convertView.getTag();
            }

            FriendListItemModel data = getItem(position);
            if (data != null) {
                mViewHolder.img.setImageUrl(data.getImg(),
                        VolleyImageLoaderHelper.get());
                mViewHolder.txt.setText(data.username);
                // A percent of "0" shows as "--%", and "85" shows as "85%"; a like count of "0"
                // shows as "--".
                mViewHolder.percentTxt.setText((data.percent.equals("0") ? "--"
                        : data.percent) + "%");
                mViewHolder.liketxt
                        .setText(data.like.equals("0") ? "--" : data.like);
            }
            return convertView;
        }

        private class ViewHolder {
            CircleImageView img;
            TextView txt;
            TextView percentTxt;
            TextView liketxt;
        }

    }

    /**
     * Parses the server list and then swaps it into the grid; mCurrentPage is stored from the
     * constructor.
     */
    private class SyncFriendData extends
            SimpleBackgroundTask<ArrayList<FriendListItemModel>> {
        private int mCurrentPage;

        private SyncFriendData(Activity activity, int _CurrentPage) {
            super(activity);
            mCurrentPage = _CurrentPage;
        }

        @Override
        protected ArrayList<FriendListItemModel> onRun(Object... voids) {
            return parseFriendListItemModel((JSONArray)voids[0]);
        }

        @Override
        protected void onSuccess(ArrayList<FriendListItemModel> result) {
            // clear before addAll makes each load replace the grid instead of appending, and the
            // spinner is stopped only after the new rows are in.
            mFindFriendAllAdapter.clear();
            mFindFriendAllAdapter.addAll(result);
            mPullToRefreshLayout.setRefreshComplete();
        }

    };

    @Override
    public void onRefreshStarted(View view) {
        AppLog.e("onRefreshStarted");
        // A pull repeats the same full request as the first load.
        getDataFromInternet();

    }

}
