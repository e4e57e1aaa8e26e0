/*
 * Shows a pull-to-refresh grid of members loaded page by page from the getTarget API, topped by a
 * header holding a slide-in label and a horizontal strip of featured members from getFeatureMe.
 * onCreateView builds the grid and its header, onViewCreated wires pull-to-refresh to this
 * fragment, and onActivityCreated creates both adapters, attaches the paging scroll listener to
 * the grid and requests the feature strip. Grid pages are parsed by SyncFriendData, which replaces
 * the rows for page 1 and appends for later pages. A refresh resets the paging listeners to page 1
 * and reloads both lists. Tapping a member in the grid or the strip opens PersonDetailActivity
 * with that member id.
 */
package com.fw.luvline.fragments.subfragments;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.FeatureMeActivity;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.fragments.BaseHomeActivityFragment;
import com.fw.luvline.model.FriendListItemModel;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.ui.FastImageImageView;
import com.fw.luvline.ui.HeaderGridView;
import com.fw.luvline.utils.AnimationListenerHelper;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.BEndlessScrollListener;
import com.fw.luvline.utils.EndlessScrollListener;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.SimpleBackgroundTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FragmentFindFriendAll extends BaseHomeActivityFragment implements OnRefreshListener {

    private ProgressBar mLoadingBar;
    private HeaderGridView mGridView;
    private PullToRefreshLayout mPullToRefreshLayout;
    private FindFriendAllAdapter mFindFriendAllAdapter;
    private FriendFeatureAdapter mFriendFeatureAdapter;
    private HListView mFeatureListView;
    private View mFeatureListViewHeader;
    private View mFeatureContainer;
    private View mMainFocusContainer;
    /**
     * Start delay in milliseconds before the feature label slides in.
     */
    private final int FIXED_FEATURE_DELAY_DURATION = 250;
    /**
     * Length in milliseconds of the slide-in animation.
     */
    private final int FIXED_FEATURE_DURATION = 250;
    /**
     * Page most recently asked for by mEndlessScrollListener or by a refresh; a refresh sets it to
     * 1.
     */
    private int mCurrentPageNumber = 0;
    /**
     * Attached to the grid in onActivityCreated; its onLoadMore requests the page it reports
     * through getDataFromInternet.
     */
    private BEndlessScrollListener mBEndlessScrollListener;
    private EndlessScrollListener mEndlessScrollListener;

    public FragmentFindFriendAll() {
    }

    public static FragmentFindFriendAll newInstance() {
        return new FragmentFindFriendAll();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_findfriend_all, container, false);
        mGridView = (HeaderGridView) v.findViewById(R.id.gridview);
        // Inflated with no parent because it becomes the grid's header row at the addHeaderView
        // call below.
        mMainFocusContainer = inflater.inflate(R.layout.view_friend_feature, null, false);
        mFeatureContainer = mMainFocusContainer.findViewById(R.id.features_txt_container);
        // INVISIBLE rather than GONE keeps the label in layout, so it gets a real width that the
        // global layout listener in onActivityCreated waits for before it starts the slide-in.
        mFeatureContainer.setVisibility(View.INVISIBLE);
        mFeatureListView = (HListView) mMainFocusContainer.findViewById(R.id.hListView);
        mFeatureListView.setVerticalScrollBarEnabled(false);
        mFeatureListView.setHorizontalScrollBarEnabled(false);
        // spacer header, its width is set once the feature container has been laid out
        mFeatureListViewHeader = new View(getActivity());
        mFeatureListView.addHeaderView(mFeatureListViewHeader);
        mFeatureListView.setChoiceMode(HListView.CHOICE_MODE_MULTIPLE);
        mFeatureListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is shifted by one because of the spacer header, which opens nothing
                if (position < 1) {
                    return;
                }
                // Example: tapping the first featured member gives position 1, which reads adapter
                // item 0.
                final FriendListItemModel data = mFriendFeatureAdapter.getItem(position - 1);
                Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
                intent.putExtra("EXTRA_PEARSON_ITEM_ID", data.member_id);
                getParent().startNewActivity(intent);
            }
        });
        // The header is added here, before onActivityCreated sets the grid's adapter.
        mGridView.addHeaderView(mMainFocusContainer);

        mFeatureContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeatureMeActivity();
            }
        });

        mLoadingBar = (ProgressBar) v.findViewById(R.id.loading_bar);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        // With every child pullable, a pull anywhere in the layout starts a refresh, which calls
        // onRefreshStarted on this fragment.
        ActionBarPullToRefresh.from(getActivity())
                .allChildrenArePullable()
                .listener(this)
                .setup(mPullToRefreshLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both adapters are built here, once the activity exists, because each inflates its rows
        // from the activity context.
        mFriendFeatureAdapter = new FriendFeatureAdapter(getActivity());
        mFindFriendAllAdapter = new FindFriendAllAdapter(getActivity());
        mGridView.setAdapter(mFindFriendAllAdapter);
        mGridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the grid's own adapter, so the position counts the header
                // row; the null checks below skip taps that have no member behind them.
                final FriendListItemModel data = (FriendListItemModel) parent.getAdapter().getItem(position);
                // The analytics event is sent only when the MixPanel helper is set up.
                if (MixPanelHelper.get() != null && data != null) {
                    MixPanelHelper.MixJsonBuilder builder = new MixPanelHelper.MixJsonBuilder();
                    MixPanelHelper.get().event("FIND_FRIEND - ALL - OPEN USER", builder.add("MEMBER_ID", data.member_id).add("UserName", data.username));
                }
                if (data != null) {
                    Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
                    intent.putExtra("EXTRA_PEARSON_ITEM_ID", data.member_id);
                    getParent().startNewActivity(intent);
                }
            }
        });

        mBEndlessScrollListener = new BEndlessScrollListener(new BEndlessScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                AppLog.e("onLoadMore");
                getDataFromInternet(page);
            }
        });

        // Its onLoadMore stores the page in mCurrentPageNumber before requesting it;
        // onRefreshStarted also resets its page.
        mEndlessScrollListener = new EndlessScrollListener(1) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                mCurrentPageNumber = page;
                AppLog.e("loadMore , " + mCurrentPageNumber);
                getDataFromInternet(mCurrentPageNumber);
            }
        };
        mGridView.setOnScrollListener(mBEndlessScrollListener);

        mFeatureListView.setAdapter(mFriendFeatureAdapter);
        // Waits for the first layout that gives the label a non-zero width, then removes itself,
        // so the slide-in and spacer sizing run only once.
        mFeatureContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if (mFeatureContainer.getWidth() > 0) {
                    mFeatureContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // slide the feature label in from the left
                    mFeatureContainer.setX(-mFeatureContainer.getWidth());
                    // Moves the label from one full width off the left edge back to x = 0, with a
                    // 250 ms delay and a 250 ms bounce; the strip stays hidden during the slide
                    // and is shown when it ends.
                    mFeatureContainer.animate().x(0).setDuration(FIXED_FEATURE_DURATION).setStartDelay(FIXED_FEATURE_DELAY_DURATION)
                            .setInterpolator(new BounceInterpolator())
                            .setListener(new AnimationListenerHelper.WithStartActionListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                    mFeatureContainer.setVisibility(View.VISIBLE);
                                    mFeatureListView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                    super.onAnimationEnd(animator);
                                    mFeatureListView.setVisibility(View.VISIBLE);
                                }
                            });

                    ViewGroup.LayoutParams params = mFeatureListViewHeader.getLayoutParams();
                    // Example: a label 300 px wide and a margin of 16 px give a spacer of 150 + 16
                    // = 166 px, so the first featured member starts 166 px into the strip.
                    params.width = mFeatureContainer.getWidth() / 2 + getResources().getDimensionPixelSize(R.dimen.margin_common_two);
                    mFeatureListViewHeader.setLayoutParams(params);
                    mFeatureListViewHeader.requestLayout();
                }
            }
        });
        AppLog.e("start");
        // Only the feature strip is requested here.
        getFeatureMe();
    }

    private ArrayList<FriendListItemModel> parseFriendListItemModel(JSONArray json) {
        // The TypeToken keeps the generic element type, so Gson builds FriendListItemModel objects
        // from the JSONArray's text instead of plain maps.
        Type type = new TypeToken<ArrayList<FriendListItemModel>>() {
        }.getType();
        return new Gson().fromJson(json.toString(), type);
    }

    /**
     * Requests the featured members with the access token as the only parameter, and refills the
     * strip on success. A failed status stops the refresh indicator; a JSONException is only
     * printed.
     */
    private void getFeatureMe() {

        BaseApi.Api api = FWApi.Apis.getFeatureMe;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        // The URL is built without the time-in-millis value the API helper can append.
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
        AppLog.e("url : " + url);

        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        try {
                            if (FWApi.isSuccess(jsonObject.getString("status"))) {
                                //got data list
                                // Clearing first makes a reload replace the strip instead of
                                // appending to it.
                                mFriendFeatureAdapter.clear();
                                // EMPTY_RECORD leaves the strip empty after the clear above.
                                if (!jsonObject.getString("msg").equalsIgnoreCase("EMPTY_RECORD")) {
                                    mFriendFeatureAdapter.addAll(parseFriendListItemModel(jsonObject.getJSONArray("list")));
                                }
                            } else {
                                AppLog.e(jsonObject.getString("msg"));
                                mPullToRefreshLayout.setRefreshComplete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        AppLog.e("Network Error");
                        // Unlike getDataFromInternet's error handler, this does not stop the
                        // refresh indicator.
                        showNetworkError();
                    }
                });
    }

    // loads one page of the friend list (getTarget)
    private void getDataFromInternet(final int page) {
        // The token is added first and the page second, for example page 2 asks for the second
        // page.
        BaseApi.Api api = FWApi.Apis.getTarget;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(Integer.toString(page));//page
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
        AppLog.e("url : " + url);

        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {

                        try {
                            if (FWApi.isSuccess(jsonObject.getString("status"))) {
                                //got data list
                                if (jsonObject.getString("msg").equalsIgnoreCase("EMPTY_RECORD")) {
                                    // An empty page 1 means the list itself is now empty, so the
                                    // grid is cleared; an empty later page leaves the rows already
                                    // shown.
                                    if (page == 1) {
                                        mFindFriendAllAdapter.clear();
                                    }
                                    //end the pull-to-refresh
                                    mPullToRefreshLayout.setRefreshComplete();
                                } else {
                                    //update list view
                                    new SyncFriendData(getActivity(), page).execute(jsonObject.getJSONArray("list"));
                                }
                            } else {
                                AppLog.e(jsonObject.getString("msg"));
                                // A failed status only stops the refresh indicator and leaves the
                                // grid unchanged.
                                mPullToRefreshLayout.setRefreshComplete();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        AppLog.e("Network Error");
                        mPullToRefreshLayout.setRefreshComplete();
                        showNetworkError();
                    }
                });
    }


    @Override
    public void onRefreshStarted(View view) {

        mCurrentPageNumber = 1;
        mBEndlessScrollListener.reset();
        mEndlessScrollListener.onReloadPage(mCurrentPageNumber);
        AppLog.e("onRefreshStarted");
        getDataFromInternet(mCurrentPageNumber);
        getFeatureMe();
    }

    /**
     * Turns one page's JSONArray into models through SimpleBackgroundTask, then applies them to
     * the grid for the page it was created with.
     */
    private class SyncFriendData extends SimpleBackgroundTask<ArrayList<FriendListItemModel>> {
        private int mCurrentPage;

        private SyncFriendData(Activity activity, int _CurrentPage) {
            super(activity);
            mCurrentPage = _CurrentPage;
        }

        @Override
        protected ArrayList<FriendListItemModel> onRun(Object... data) {
            // data[0] is the "list" array handed to execute() in getDataFromInternet.
            return parseFriendListItemModel((JSONArray) data[0]);
        }

        @Override
        protected void onSuccess(ArrayList<FriendListItemModel> list) {

            // Page 1 replaces the grid contents, which makes a refresh drop the old rows; other
            // pages append.
            if (mCurrentPage == 1) {
                mFindFriendAllAdapter.clear();
            }
            mFindFriendAllAdapter.addAll(list);

            //end the pull-to-refresh
            mPullToRefreshLayout.setRefreshComplete();
        }
    }

    /**
     * Grid adapter that recycles item views and keeps their child views in a ViewHolder stored as
     * the view's tag.
     */
    private class FindFriendAllAdapter extends ArrayAdapter<FriendListItemModel> {
        private Context mContext;

        public FindFriendAllAdapter(Context context) {
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View resultView = null;
            ViewHolder mViewHolder;
            // Without a recycled view, a new item is inflated with the person placeholder set for
            // the default, error and initial image, and its holder is cached in the tag.
            if (convertView == null) {
                resultView = LayoutInflater.from(mContext).inflate(R.layout.view_findfriend_all_item, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.img = (CircleImageView) resultView.findViewById(R.id.view_findfriend_all_item_img);
                mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
                mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
                mViewHolder.img.setmDefaultImageResource(R.drawable.img_person_placeholder);
                mViewHolder.txt = (TextView) resultView.findViewById(R.id.txt);
                mViewHolder.percentTxt = (TextView) resultView.findViewById(R.id.percenttxt);
                mViewHolder.liketxt = (TextView) resultView.findViewById(R.id.liketxt);
                resultView.setTag(mViewHolder);
            } else {
                resultView = convertView;
                mViewHolder = (ViewHolder) resultView.getTag();
            }

            final FriendListItemModel data = getItem(position);
            if (data != null) {

                // The image is loaded through the shared Volley image loader; the placeholders set
                // above cover loading and failure.
                mViewHolder.img.setImageUrl(data.getImg(), VolleyImageLoaderHelper.get());
                mViewHolder.txt.setText(data.username);
                // A percent of "0" is shown as "--%", for example "75" becomes "75%"; a like count
                // of "0" becomes "--".
                mViewHolder.percentTxt.setText((data.percent.equals("0") ? "--" : data.percent) + "%");
                mViewHolder.liketxt.setText(data.like.equals("0") ? "--" : data.like);
            }

            return resultView;
        }

        private class ViewHolder {

            CircleImageView img;
            TextView txt;
            TextView percentTxt;
            TextView liketxt;
        }
    }

    /**
     * Public entry point that reloads the feature strip without touching the grid.
     */
    public void updateFeatureMe() {
        getFeatureMe();
    }

    /**
     * Adapter for the horizontal feature strip; the spacer header sits in front of its rows, so
     * the strip's click positions are one higher than its item indexes.
     */
    private class FriendFeatureAdapter extends ArrayAdapter<FriendListItemModel> {

        private Context mContext;

        public FriendFeatureAdapter(Context context) {
            mContext = context;
        }

        @Override
        public long getItemId(int position) {
            // The row position serves as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View resultView = null;
            FeatureViewHolder mViewHolder;
            // A recycled view that is a LinearLayout is not reused; a fresh item is inflated
            // instead, and only other recycled views have their FeatureViewHolder read from the
            // tag.
            if (convertView == null || convertView instanceof LinearLayout) {
                resultView = LayoutInflater.from(mContext).inflate(R.layout.view_feature_item, parent, false);
                mViewHolder = new FeatureViewHolder();
                mViewHolder.img = (FastImageImageView) resultView.findViewById(R.id.view_img);
                mViewHolder.img.setmDefaultImageRes(R.drawable.img_landing_placeholder);
                mViewHolder.txt = (TextView) resultView.findViewById(R.id.txt);

                resultView.setTag(mViewHolder);
            } else {
                resultView = convertView;
                mViewHolder = (FeatureViewHolder) resultView.getTag();
                // The recycled view's image is cleared first, so the previous member's picture is
                // dropped before the new URL is set.
                mViewHolder.img.setImageUrl(null);
            }

            final FriendListItemModel data = getItem(position);
            if (data != null) {

                mViewHolder.img.setImageUrl(data.getImg());
                mViewHolder.txt.setText(data.username);
            }
            return resultView;
        }

        private class FeatureViewHolder {
            FastImageImageView img;
            TextView txt;
        }
    }

    /**
     * Opens the feature-me flow through FeatureMeActivity's static listener, but only when
     * AppConfig.sFeatureModels is not null.
     */
    private void showFeatureMeActivity() {

        if (AppConfig.sFeatureModels != null) {
            FeatureMeActivity.sFeatureMeListener.showFeatureMe();
        }
    }
}
