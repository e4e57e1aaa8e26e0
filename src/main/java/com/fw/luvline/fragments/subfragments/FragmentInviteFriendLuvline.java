/*
 * Shows a paged, searchable list of friends from the server and turns a tapped friend into an
 * event invitation followed by a chat. A list request carries the access token, the type
 * "luvline", a page number and the query; SyncData parses the reply off the main thread and fills
 * FriendAdapter, then re-arms LoadMoreScrollListener, whose loadMore call asks for the next page.
 * mCurrentQ and mCurrentPageNumber are shared by every path: a submitted search, a collapsed
 * search box and a host page change all reset to page 1. A tap looks up the member's group id,
 * posts the event promotion with it, and on success opens ChatActivity and closes the host
 * activity.
 */
package com.fw.luvline.fragments.subfragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.ChatActivity;
import com.fw.luvline.activity.InviteFriendActivity;
import com.fw.luvline.adapter.FriendAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.model.FriendListItemModel;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.LoadMoreScrollListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives scroll-driven load-more calls from LoadMoreScrollListener and page-switch calls from
 * InviteFriendActivity, and answers both by requesting friend pages.
 */
public class FragmentInviteFriendLuvline extends BaseFragment implements LoadMoreScrollListener.onLoadMoreListener,
        InviteFriendActivity.OnPageChangeListener {

    /**
     * Argument key for the event id; onCreate copies it into mEventId, and each invitation sends
     * it as the event in sendEventPromotion.
     */
    private static final String EXTRA_PARTY_ID = "EXTRA_PARTY_ID";

    private ListView mListView;
    private FriendAdapter mFriendAdapter;
    private SearchView mSearchView;

    private MenuItem menuItem;

    /**
     * Next page to request: 1 for a new search, and page + 1 after each non-empty page arrives.
     */
    private int mCurrentPageNumber = 1;
    /**
     * Query of the list on screen, empty for no keyword; list replies are kept only while their
     * own query still equals this value.
     */
    private String mCurrentQ = "";
    private String mEventId;

    public static FragmentInviteFriendLuvline newInstance(String eventID) {
        FragmentInviteFriendLuvline f = new FragmentInviteFriendLuvline();
        Bundle b = new Bundle();
        b.putString(EXTRA_PARTY_ID, eventID);
        f.setArguments(b);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_listview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Expects the fragment to be built by newInstance; without arguments, getArguments returns
        // null and this line throws.
        mEventId = getArguments().getString(EXTRA_PARTY_ID, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The view returned by onCreateView already exists here, so the list can be found and
        // wired up.
        mListView = (ListView) getView().findViewById(R.id.common_listview);
        mFriendAdapter = new FriendAdapter(getActivity());
        mListView.setAdapter(mFriendAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // member_id drives the room lookup and username becomes the chat title passed
                // through to startChat.
                FriendListItemModel data = (FriendListItemModel) parent.getAdapter().getItem(position);
                checkRoomIDWithTarget(data.member_id, data.username);
            }
        });
        mCurrentPageNumber = 1;
        // On first creation mCurrentQ is empty, so this loads page 1 of all friends.
        getDataFromInternet("luvline", mCurrentQ, mCurrentPageNumber);
    }


    public void searchQ(String q)
    {
        AppLog.e("searchQ : " + q);
        // q must not be null, since length() is called on it; an empty query stays an empty
        // string.
        mCurrentQ = q.length() == 0 ? "" : q;
        mCurrentPageNumber = 1;
        getDataFromInternet("luvline", mCurrentQ, mCurrentPageNumber);
    }

    /**
     * The values are added in the order token, type, page, query, and that order must match the
     * API's parameter list; for example page 3 is sent as the string "3".
     */
    private void getDataFromInternet(String type, final String q, final int page)
    {
        BaseApi.Api api = FWApi.Apis.getFriendsWithKeywords;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(type);
        mBuilder.add("" + page);
        mBuilder.add(q);
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
        AppLog.e("urlBuilder : " + url);
        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // q was captured when this request was made. If the user searched "an" and then
                // "ann", a late reply for "an" is dropped here so it cannot overwrite the newer
                // list.
                if (!q.equals(mCurrentQ))
                {
                    return;
                }
                try
                {
                    // Any status that FWApi.isSuccess rejects is only logged and the list stays as
                    // it was; a missing key raises JSONException, which is printed and also leaves
                    // the list unchanged.
                    if (FWApi.isSuccess(response.getString("status")))
                    {
                        if (response.getString("msg").equalsIgnoreCase("EMPTY_FRIEND"))
                        {
                            // Once the server reports no more friends, the scroll listener is
                            // removed so scrolling stops asking for pages. It is attached again
                            // when a new search brings a page. On page 1 the list is emptied.
                            mListView.setOnScrollListener(null);
                            if (page == 1)
                            {
                                mFriendAdapter.clearAll();
                                mFriendAdapter.notifyDataSetChanged();
                            }
                        } else
                        {
                            // The counter moves past the page that just arrived, so load-more
                            // asks for the following page.
                            mCurrentPageNumber = page + 1;
                            // page travels with the task so that onPostExecute knows whether to
                            // replace the rows or append them.
                            new SyncData(page).execute(response.getJSONArray("list"));
                        }
                    } else
                    {
                        AppLog.e(response.getString("msg"));
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                AppLog.e("Network Error");
                // mCurrentPageNumber is not advanced on failure, so a later loadMore asks for the
                // same page again.
                showNetworkError();
            }
        });
    }

    /**
     * Turns a JSON array of friends into model objects on a background thread, then updates the
     * adapter on the main thread.
     */
    private class SyncData extends AsyncTask<JSONArray, Void, ArrayList<FriendListItemModel>>
    {

        /**
         * Page number this batch belongs to; only page 1 clears the adapter.
         */
        private int mPage = 1;

        public SyncData(int page)
        {
            mPage = page;
        }

        private ArrayList<FriendListItemModel> parse(JSONArray json)
        {
            // The anonymous TypeToken subclass keeps the generic type, so Gson builds
            // FriendListItemModel objects instead of untyped maps.
            Type type = new com.google.gson.reflect.TypeToken<ArrayList<FriendListItemModel>>()
            {
            }.getType();
            return new Gson().fromJson(json.toString(), type);
        }

        @Override
        protected ArrayList<FriendListItemModel> doInBackground(JSONArray... params)
        {
            // Only the first array passed to execute is parsed.
            return parse(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<FriendListItemModel> d)
        {
            // A first page means a new search, so old rows are dropped. Later pages are only
            // appended. Load-more is armed again for the page after this one.
            if (mPage == 1)
            {
                mFriendAdapter.clearAll();
            }
            mFriendAdapter.appendData(d);
            setLoadMoreListener();
        }
    }

    private void setLoadMoreListener()
    {
        // Each call installs a fresh listener that replaces any earlier one on the list.
        mListView.setOnScrollListener(new LoadMoreScrollListener(this));
    }

    @Override
    public void loadMore()
    {
        // the counter has already moved past the page that arrived last
        getDataFromInternet("luvline", mCurrentQ, mCurrentPageNumber);
    }

    /**
     * Sends the token and the member id. A successful reply's integer group_id is passed on as a
     * string with isGroupMsg false, so the resulting chat is opened as a one-to-one chat.
     */
    private void checkRoomIDWithTarget(String targetMemberID, final String targetMemberName)
    {
        BaseApi.Api api = FWApi.Apis.searchByMember;
        BaseApi.ParamValuesBuilder builder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        builder.add(AppConfig.getAccessToken()).add(targetMemberID);
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + builder.createParamStringWithoutTimeMillis(api);
        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    String msg = response.getString("msg");
                    if (FWApi.isSuccess(response.getString("status")))
                    {
                        int group_id = response.getInt("group_id");
                        sendEventPromotion(mEventId, Integer.toString(group_id), targetMemberName, false);
                    } else
                    {
                        AppLog.e(msg);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

            }
        });
    }

    /**
     * Posts the token, event id and group id. On success it opens the chat; otherwise the server's
     * msg selects the dialog: "FULL" shows party_full, "END" shows party_expired, and any other
     * value shows party_invite_fail.
     */
    private void sendEventPromotion(String eventID, final String groupID, final String title, final boolean isGroupMsg)
    {
        BaseApi.Api api = FWApi.Apis.eventPromotion;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(eventID);
        mBuilder.add(groupID);
        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                try
                {
                    if (FWApi.isSuccess(response.getString("status")))
                    {
                        // groupID was produced by Integer.toString from the lookup reply, so
                        // parsing it back yields the same int.
                        startChat(title, Integer.parseInt(groupID), isGroupMsg);
                    } else
                    {
                        String errorMsg = response.getString("msg");
                        AppLog.e(errorMsg);
                        // getString and the dialogs need an attached fragment, so a reply that
                        // arrives after detaching is only logged.
                        if (!isAdded())
                            return;
                        if (errorMsg.equalsIgnoreCase("FULL"))
                        {
                            showErrorDialog(getString(R.string.party_full));
                        } else if (errorMsg.equalsIgnoreCase("END"))
                        {
                            showErrorDialog(getString(R.string.party_expired));
                        } else
                        {
                            showErrorDialog(getString(R.string.party_invite_fail));
                        }
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                AppLog.e("Network Error");
                showNetworkError();
            }
        });
    }

    private void startChat(String name, int groupid, boolean isGroupChat)
    {
        // The reply may arrive after the fragment has left its activity; in that case there is
        // nothing to start the chat from.
        if (!isAdded() || getActivity() == null)
            return;
        Intent mIntent = new Intent(getActivity(), ChatActivity.class);
        mIntent.putExtra("EXTRA_GROUP_ID", groupid);
        mIntent.putExtra("EXTRA_CHAT_NAME", name);
        mIntent.putExtra("EXTRA_GROUP_CHAT", isGroupChat);
        startActivity(mIntent);
        if (getActivity() != null)
        {
            // The invite screen closes once the chat starts, so pressing back from the chat does
            // not return to it.
            getActivity().finish();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.friend_menu, menu);

        menuItem = menu.findItem(R.id.action_search);
        // On expand, the search view is fetched and styled and its query listener is installed. On
        // collapse, the query is cleared, page 1 of all friends is reloaded and the menu is
        // rebuilt.
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener()
        {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item)
            {
                // The action view only exists once the item is inflated, so it is fetched on each
                // expand.
                mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
                mSearchView.onActionViewExpanded();
                updateSearchView(mSearchView);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)
            {
                mCurrentQ = "";
                performSearch();
                getActivity().invalidateOptionsMenu();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Switching pages in the host activity drops any keyword and reloads the unfiltered first
     * page.
     */
    @Override
    public void onPageChanged()
    {
        mCurrentQ = "";
        performSearch();
    }

    /**
     * Searches run only on submit; typing changes nothing because onQueryTextChange does no work.
     */
    private void updateSearchView(final SearchView v)
    {
        setSearchTextColour(mSearchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                mCurrentQ = query;
                performSearch();
                // Returning false lets SearchView carry out its default submit action as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                return true;
            }
        });
    }

    /**
     * Every new search goes through here, so it always starts again from the first page.
     */
    private void performSearch()
    {
        mCurrentPageNumber = 1;
        searchQ(mCurrentQ);
    }

    /**
     * Finds the platform search view's internal plate, icon and text field through their
     * "android:id/..." resource names, then applies the app's background, white text, text size
     * and search icon. If a name cannot be resolved, getIdentifier returns 0, the view lookup
     * finds nothing and the calls that follow throw.
     */
    protected void setSearchTextColour(SearchView searchView)
    {
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);

        int searchIcon = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        // the edittext of the searchview
        int searchEdittext = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);

        searchView.findViewById(searchPlateId).setBackgroundResource(R.drawable.apptheme_searchview_holo_light);

        EditText searchEditText = (EditText) searchView.findViewById(searchEdittext);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setCursorVisible(true);
        // getDimensionPixelSize already gives pixels, so the size is applied as COMPLEX_UNIT_PX to
        // avoid being scaled a second time.
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_xxsmall));

        ImageView searchIconImage = (ImageView) searchView.findViewById(searchIcon);
        searchIconImage.setImageResource(R.drawable.btn_search);
    }
}
