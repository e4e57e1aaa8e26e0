/*
 * Shows a three-tab pager of friend lists and, while the search action is expanded, a search
 * result list over it. Each edit of the query resets the page to 1, bumps mSearchGeneration and
 * calls performSearch. performSearch sends a searchTarget request built from the access token,
 * query and page. SyncSearchData parses a non-empty reply off the UI thread and appends it to
 * SearchListAdapter. isSearching lets only one request run at a time, and the generation counter
 * drops replies to older queries. The fragment is also FeatureMeActivity's static listener: it
 * starts that activity after a content snapshot and passes an OK result on to the first tab.
 */
package com.fw.luvline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.fw.luvline.R;
import com.fw.luvline.activity.FeatureMeActivity;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.fragments.subfragments.FragmentFindFriendAll;
import com.fw.luvline.fragments.subfragments.FragmentFindFriendRandom;
import com.fw.luvline.fragments.subfragments.FragmentFindFriendTop;
import com.fw.luvline.model.MemberAbs;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.ui.NonSwipeViewPager;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.ContentSnapshotTask;
import com.fw.luvline.utils.EndlessScrollListener;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.SimpleBackgroundTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentFindFriend extends BaseHomeActivityFragment implements FeatureMeActivity.FeatureMeListener {

    private MenuItem menuItem;
    private SearchView mSearchView;
    private MyAdapter mMyAdapter;
    /**
     * Request code for FeatureMeActivity; onActivityResult acts only on results carrying it.
     */
    private final int FIXED_FEATUREME_CODE = 10130;
    private NonSwipeViewPager mViewPager;
    private PagerSlidingTabStrip tabs;
    private ListView mSearchListView;

    private SearchListAdapter mSearchListAdapter;
    private EndlessScrollListener mSearchEndlessScrollListener;

    /**
     * An empty query makes performSearch send nothing.
     */
    private String mCurrentQ = "";
    /**
     * Page numbers start at 1, and page 1 means a fresh query whose list is cleared first.
     */
    private int mCurrentSearchPageNumber = 1;

    /**
     * Stays true from the moment performSearch starts a request until its reply or parse is
     * handled, and performSearch returns at once while it is set.
     */
    private boolean isSearching = false;

    /**
     * Bumped on every query text change. Responses carrying an older value are ignored.
     */
    private int mSearchGeneration = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_findfriend, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        MixPanelHelper.get().homepage("FIND_FRIEND");
        // A static slot that holds one listener; onDestroy clears it only if it still points at
        // this instance.
        FeatureMeActivity.sFeatureMeListener = this;

        tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setTextColor(getResources().getColor(R.color.white));
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_host_default_textsize));
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.margin_common_four));
        mMyAdapter = new MyAdapter(getChildFragmentManager());
        mViewPager = (NonSwipeViewPager) getView().findViewById(R.id.vp);
        mViewPager.setPagingEnabled(true);
        mViewPager.setAdapter(mMyAdapter);
        tabs.setViewPager(mViewPager);

        // instantiateItem between startUpdate and finishUpdate returns the fragment the child
        // FragmentManager already holds for that position, adding it through getItem only if
        // absent. The options-menu flag therefore lands on the live tab.
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mMyAdapter.startUpdate(mViewPager);
                Object item = mMyAdapter.instantiateItem(mViewPager, position);
                mMyAdapter.finishUpdate(mViewPager);
                if (item instanceof Fragment)
                    ((Fragment) item).setHasOptionsMenu(true);
            }

        });

        // Search Objects

        mSearchListView = (ListView) getView().findViewById(R.id.search_listview);
        mSearchListAdapter = new SearchListAdapter(getActivity());
        mSearchListView.setAdapter(mSearchListAdapter);
        // The page number passed to onLoadMore is stored before performSearch runs. If a request
        // is already in flight, performSearch ignores the call.
        mSearchEndlessScrollListener = new EndlessScrollListener() {

            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                mCurrentSearchPageNumber = page;
                performSearch();
            }
        };
        mSearchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppLog.e("position : " + position);
                Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
                // The clicked row's MemberAbs supplies member_id under this extra key, spelled as
                // the receiving activity reads it.
                intent.putExtra("EXTRA_PEARSON_ITEM_ID", ((MemberAbs)parent.getAdapter().getItem(position)).member_id);
                getParent().startNewActivity(intent);
            }
        });
        mSearchListView.setOnScrollListener(mSearchEndlessScrollListener);
        showLoadingDialog(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getParent().updateActionBarTitle();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from FeatureMeActivity is handled, and only while tab 0 is showing;
        // otherwise it is ignored.
        if (requestCode == FIXED_FEATUREME_CODE && resultCode == Activity.RESULT_OK) {
            if (mViewPager.getCurrentItem() == 0) {
                mMyAdapter.startUpdate(mViewPager);
                // Looks up the tab the pager actually holds, which after a state restore is not
                // the adapter's mTab1 field. The cast holds because position 0 is always
                // FragmentFindFriendAll.
                Fragment tab = (Fragment) mMyAdapter.instantiateItem(mViewPager, 0);
                mMyAdapter.finishUpdate(mViewPager);
                ((FragmentFindFriendAll) tab).updateFeatureMe();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        // Another instance may have taken the static slot since, so only this fragment's own
        // reference is cleared.
        if (FeatureMeActivity.sFeatureMeListener == this) {
            FeatureMeActivity.sFeatureMeListener = null;
        }
        super.onDestroy();
    }

    /**
     * Titles and fragments share the same index order: 0 all, 1 top, 2 random.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        private String TITLES[] = new String[]{getString(R.string.findfriend_tab_all), getString(R.string.findfriend_tab_tops), getString(R.string.findfriend_tab_random)};

        /**
         * Must equal TITLES length; a count of 4 would make getPageTitle throw and getItem return
         * null.
         */
        private int NUM_ITEMS = 3;

        /**
         * Each tab is created once per adapter, and getItem returns the same instance every time.
         * onActivityResult looks up the pager's own tab 0, which may be a restored instance.
         */
        private FragmentFindFriendAll mTab1 = FragmentFindFriendAll.newInstance();
        private FragmentFindFriendTop mTab2 = FragmentFindFriendTop.newInstance();
        private FragmentFindFriendRandom mTab3 = FragmentFindFriendRandom.newInstance();

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return mTab1;
                case 1:
                    return mTab2;
                case 2:
                    return mTab3;
                default:
                    return null;
            }
        }

    }


    @Override
    public void showFeatureMe() {
        // A snapshot already running makes this call a no-op. FeatureMeActivity opens only from
        // onComplete, and a failed snapshot does nothing.
        if (!ContentSnapshotTask.isSnaping) {
            ContentSnapshotTask.makeSnapShot(getActivity(), new ContentSnapshotTask.OnContentSnapShotListener() {

                @Override
                public void onComplete() {
                    Intent intent = new Intent(getActivity(), FeatureMeActivity.class);
                    startActivityForResult(intent, FIXED_FEATUREME_CODE);
                    // overridePendingTransition(0, 0) turns off the transition animation for this
                    // launch.
                    getActivity().overridePendingTransition(0, 0);
                }
                
                @Override
                public void onFail() {
                }
            }, getView());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.friend_menu, menu);

        menuItem = menu.findItem(R.id.action_search);

        // Expanding shows the search list over the pager and collapsing hides and empties it. Both
        // reset the query and the page to 1.
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // The action view is fetched on every expand, and updateSearchView attaches the
                // hint, text colour and query listener to it.
                mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
                mSearchView.onActionViewExpanded();
                updateSearchView();
                mCurrentQ = "";
                mCurrentSearchPageNumber = 1;
                mSearchListView.setVisibility(View.VISIBLE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {

                mSearchView.onActionViewCollapsed();
                mSearchListView.setVisibility(View.GONE);
                mSearchListAdapter.clear();
                mCurrentQ = "";
                mCurrentSearchPageNumber = 1;
                getParent().invalidateOptionsMenu();
                return true;
            }
        });

    }

    @Override
    public void onDestroyOptionsMenu() {
        AppLog.e("onDestroyOptionsMenu");
        mSearchListView.setVisibility(View.GONE);
        mSearchListAdapter.clear();
        mCurrentQ = "";
        mCurrentSearchPageNumber = 1;
        super.onDestroyOptionsMenu();
    }

    private void updateSearchView() {
        // getString throws when the fragment is not attached, so setup is skipped while it is
        // detached or being removed.
        if (!isDetached() && !isRemoving()) {
            setSearchTextColour(mSearchView);
            mSearchView.setQueryHint(getString(R.string.search_target_hint));

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling; searches
                    // are driven only by text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Page 1 marks a fresh query, and the generation bump invalidates any reply
                    // still in flight. Clearing isSearching lets the new query through at once.
                    // Example: typing "ab" after "a" moves the generation from 1 to 2, so the
                    // reply for "a", tagged 1, is dropped.
                    mCurrentQ = mSearchView.getQuery().toString();
                    mCurrentSearchPageNumber = 1;
                    mSearchGeneration++;
                    isSearching = false;
                    performSearch();
                    return false;
                }
            });
        }
    }

    private void performSearch() {
        // Check-and-set gate on the UI thread; a second call while a request is pending does
        // nothing.
        if (!isSearching) {
            isSearching = true;
        } else {
            return;
        }
        // With an empty query no request is made, and isSearching stays set until the next text
        // change resets it.
        if (!TextUtils.isEmpty(mCurrentQ)) {
            // A page of 0 is treated as the first page.
            if (mCurrentSearchPageNumber == 0) {
                mCurrentSearchPageNumber = 1;
            }
            // Clears old rows before the request goes out, so a new query never shows the previous
            // results while it loads.
            if (mCurrentSearchPageNumber == 1) {
                mSearchListAdapter.clear();
                mSearchListAdapter.notifyDataSetChanged();
            }
            MixPanelHelper.get().event("FIND_FRIEND", "ALL", MixPanelHelper.SEARCH,
                    new MixPanelHelper.MixJsonBuilder().add(MixPanelHelper.KEYWORD, mCurrentQ));
            BaseApi.Api api = FWApi.Apis.searchTarget;
            // Values are added by position in this order: access token, query, then page as a
            // string.
            BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
            mBuilder.add(AppConfig.getAccessToken());
            mBuilder.add(mCurrentQ);
            mBuilder.add("" + mCurrentSearchPageNumber);
            String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
            // Captures the generation at send time so the callbacks can tell whether the query has
            // changed since.
            final int generation = mSearchGeneration;

            FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    // A stale reply is dropped without touching isSearching, because the text
                    // change that bumped the generation already reset it.
                    if (generation != mSearchGeneration) {
                        return;
                    }
                    try {
                        if (FWApi.isSuccess(response.getString("status"))) {
                            // An "EMPTY_RECORD" message, in any letter case, means nothing more to
                            // add. The list is left as is, which for page 1 means empty.
                            if (response.getString("msg").equalsIgnoreCase("EMPTY_RECORD")) {
                                isSearching = false;
                            } else {
                                // isSearching stays true here until SyncSearchData.onSuccess
                                // clears it.
                                new SyncSearchData(getActivity()).execute(response.getJSONArray("list"));
                            }
                        } else {
                            AppLog.e(response.getString("msg"));
                            isSearching = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isSearching = false;
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (generation != mSearchGeneration) {
                        return;
                    }
                    AppLog.e("Network Error");
                    showNetworkError();
                    // Clearing the flag lets a later scroll or edit send the request again.
                    isSearching = false;
                }
            });
        }
    }

    /**
     * onRun turns the reply's list array into MemberAbs objects in the background, and onSuccess
     * merges them into the adapter.
     */
    private class SyncSearchData extends SimpleBackgroundTask<ArrayList<MemberAbs>> {

        /**
         * The initializer runs when onResponse builds the task, after its generation check, so
         * this equals the request's generation.
         */
        private final int mGeneration = mSearchGeneration;

        private SyncSearchData(Activity activity) {
            super(activity);
        }

        @Override
        protected ArrayList<MemberAbs> onRun(Object... params) {
            return parseMemberAbs((JSONArray) params[0]);
        }

        private ArrayList<MemberAbs> parseMemberAbs(JSONArray json) {
            Type listType = new TypeToken<ArrayList<MemberAbs>>() {
            }.getType();
            // The array is re-serialised to a string for Gson, and the TypeToken supplies the
            // generic list type.
            return new Gson().fromJson(json.toString(), listType);
        }

        @Override
        protected void onSuccess(ArrayList<MemberAbs> result) {
            // If the query changed while parsing ran, the rows are discarded.
            if (mGeneration != mSearchGeneration) {
                return;
            }
            // Page 1 replaces the list so it holds only this query's first page; later pages
            // append.
            if (mCurrentSearchPageNumber == 1) {
                mSearchListAdapter.clear();
            }
            mSearchListAdapter.addAll(result);
            isSearching = false;
        }
    }

    /**
     * Rows reuse the view_select_chat_item layout with black text and the checkbox hidden.
     */
    private class SearchListAdapter extends ArrayAdapter<MemberAbs> {

        private LayoutInflater mInflater;

        public SearchListAdapter(Context ctx) {
            mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            SearchViewHolder viewHolder;

            // New rows inflate the layout and cache their views in the tag, and recycled rows read
            // the holder back.
            if (convertView == null) {
                viewHolder = new SearchViewHolder();
                convertView = mInflater.inflate(R.layout.view_select_chat_item, parent, false);
                viewHolder.txt = (TextView) convertView.findViewById(R.id.view_select_chat_item_txt);
                viewHolder.txt.setTextColor(getResources().getColor(R.color.black));
                viewHolder.img = (CircleImageView) convertView.findViewById(R.id.view_select_chat_item_img);
                viewHolder.cb = (CheckBox) convertView.findViewById(R.id.view_select_chat_item_cb);
                viewHolder.cb.setVisibility(View.GONE);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SearchViewHolder) convertView.getTag();
                // A recycled row first gets a null image URL, then the current member's URL is set
                // below.
                viewHolder.img.setImageUrl(null, VolleyImageLoaderHelper.get());
            }

            MemberAbs result = getItem(position);

            viewHolder.txt.setText(result.username);
            // The same placeholder shows while loading and when the image fails.
            viewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
            viewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
            viewHolder.img.setImageUrl(result.profile_pic, VolleyImageLoaderHelper.get());
            return convertView;
        }

        private class SearchViewHolder {
            TextView txt;
            CircleImageView img;
            CheckBox cb;
        }
    }
}
