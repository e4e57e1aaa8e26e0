/*
 * Shows a paged friend list from which the user picks who receives a gift, whose title, image, id
 * and fee arrive as intent extras. setup loads page 1 from the friends-with-keywords API. The
 * endless scroll listener asks for later pages, and submitting or collapsing the search reloads
 * page 1 with the new keyword. mCurrentPage and mKeyword are shared state read when each request
 * URL is built. The page is copied into the response handler so SyncData knows whether to replace
 * or append. Tapping a friend first snapshots the window, then opens the send screen for a result,
 * and a RESULT_OK reply closes this screen as well.
 */
package com.fw.luvline.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.text.TextUtils;
import android.view.Menu;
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
import com.fw.luvline.adapter.FriendAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.model.FriendListItemModel;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ContentSnapshotTask;
import com.fw.luvline.utils.EndlessScrollListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftChooseFriendActivity extends BaseActionBarActivity {

    /**
     * These keys both read the incoming gift and pass it on to GiftSendFriendActivity, so the two
     * screens must agree on them.
     */
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_IMG = "EXTRA_IMG";
    public static final String EXTRA_GIFT_ID = "EXTRA_GIFT_ID";
    public static final String EXTRA_FEE = "EXTRA_FEE";

    /**
     * Matched in onActivityResult to recognise the return from the send screen.
     */
    private final int REQUEST_SEND_GIFT_CODE = 133;
    private ListView mListView;
    private FriendAdapter mAdapter;

    private MenuItem menuItem;
    private SearchView mSearchView;
    private EndlessScrollListener mEndlessScrollListener;
    /**
     * The page the next getFriendList call asks for; it must be set before each call and is set to
     * 1 in setup.
     */
    private int mCurrentPage = 0;
    /**
     * Sent with every request as-is; it is empty when no search is active.
     */
    private String mKeyword = "";

    private String mGiftTitle;
    private String mGiftImgPath;
    private int mGiftId;
    private int mGiftFee;

    @Override
    public int getContentView() {
        return R.layout.activity_sendgift;
    }

    @Override
    public void initView(Bundle saveInstanceState) {

        // Without extras there is no gift to send, so the screen closes at once and setup never
        // runs. The overridden finish sets a pop animation, and the call after it replaces that
        // with none.
        if( getIntent().getExtras() == null ){
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        mGiftTitle = getIntent().getExtras().getString(EXTRA_TITLE);
        mGiftImgPath = getIntent().getExtras().getString(EXTRA_IMG);
        // getInt yields 0 when the key is absent, so a missing id or fee is passed on as 0.
        mGiftId = getIntent().getExtras().getInt(EXTRA_GIFT_ID);
        mGiftFee = getIntent().getExtras().getInt(EXTRA_FEE);
        setup();
    }

    @Override
    public void init() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful send closes the chooser; any other result leaves the user on the list.
        if( requestCode == REQUEST_SEND_GIFT_CODE){
            if( resultCode == RESULT_OK ){
                finish();
                overridePendingTransition(0, 0);
            }
        }
    }

    /**
     * Pages requested on scroll go through mCurrentPage, which the request reads and hands on to
     * SyncData's result handling.
     */
    private void setup(){
        mEndlessScrollListener = new EndlessScrollListener(1) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Storing the page before calling getFriendList is what makes the request ask for
                // it, since the URL reads mCurrentPage.
                mCurrentPage = page;
                getFriendList();
            }
        };

        mListView = (ListView)findViewById(R.id.listview);
        mAdapter = new FriendAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The cast relies on FriendAdapter returning FriendListItemModel items for each
                // position.
                showGiftSendFriendBeforeCaptureScreen(((FriendListItemModel) parent.getAdapter().getItem(position)));
            }
        });
        mListView.setOnScrollListener(mEndlessScrollListener);
        updateActionBar();
        // The initial load uses page 1, so SyncData replaces the list and scrolls to the top.
        mCurrentPage = 1;
        getFriendList();
    }

    private void showGiftSendFriendBeforeCaptureScreen(final FriendListItemModel target){
        // The send screen opens only after the snapshot of the root view completes; on failure a
        // log line is written and nothing opens.
        ContentSnapshotTask.makeSnapShot(this, new ContentSnapshotTask.OnContentSnapShotListener() {
            @Override
            public void onComplete() {
                showGiftSendFriend(target);
            }

            @Override
            public void onFail() {
                AppLog.e("Capture Screen Fail");
            }
        }, getWindow().getDecorView().getRootView());
        AppLog.e("size : " + ((ViewGroup)getWindow().getDecorView().getRootView()).getChildCount());
    }

    private void showGiftSendFriend(FriendListItemModel target){
        Intent intent = new Intent(this, GiftSendFriendActivity.class);
        intent.putExtra(EXTRA_TITLE, mGiftTitle);
        intent.putExtra(EXTRA_GIFT_ID, mGiftId);
        intent.putExtra(EXTRA_FEE, mGiftFee);
        intent.putExtra(EXTRA_IMG, mGiftImgPath);
        // The target keys are plain strings rather than constants, so the receiving screen must
        // use the same literals.
        intent.putExtra("EXTRA_TARGET_NAME", target.username);
        intent.putExtra("EXTRA_TARGET_ID", target.member_id);
        intent.putExtra("EXTRA_TARGET_IMAGE_PATH", target.getImg());
        // Started for a result so that onActivityResult can close this screen after a successful
        // send.
        startActivityForResult(intent, REQUEST_SEND_GIFT_CODE);
        overridePendingTransition(0, R.anim.stack_push);
    }

    private void updateActionBar(){
        updateActionBarTitlewithPoints(getString(R.string.invite_friend_friendlist));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.friend_menu, menu);

        menuItem = menu.findItem(R.id.action_search);
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {

                // mSearchView is only assigned when the item expands, so it stays null until then
                // and the query listener exists only after updateSearchView runs.
                mSearchView = (SearchView) menuItem.getActionView();
                updateSearchView();
                mSearchView.onActionViewExpanded();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {

                if( mSearchView != null ) {
                    closeKeyoboard(mSearchView);
                }
                // Collapsing clears the keyword and reloads page 1, which restores the unfiltered
                // list.
                mKeyword = "";
                mCurrentPage = 1;
                getFriendList();
                mSearchView.onActionViewCollapsed();
                invalidateOptionsMenu();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    private void updateSearchView(){

        this.setSearchTextColour(mSearchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                String keyword = mSearchView.getQuery().toString();
                // Empty submissions are ignored, leaving the previous keyword and list in place;
                // returning false lets the SearchView keep its default handling.
                if( !TextUtils.isEmpty(keyword) ) {
                    mKeyword = keyword;
                    mCurrentPage = 1;
                    getFriendList();
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
    }

    private void setSearchTextColour(SearchView searchView){

        // These framework view ids are looked up by name at runtime because they are not exposed
        // as public constants.
        int search_plate = searchView.getContext().getResources()
                .getIdentifier("android:id/search_plate", null, null);
        int search_mag_icon = searchView.getContext().getResources()
                .getIdentifier("android:id/search_mag_icon", null, null);
        int search_src_text = searchView.getContext().getResources()
                .getIdentifier("android:id/search_src_text", null, null);

        searchView.findViewById(search_plate).setBackgroundResource(
                R.drawable.apptheme_searchview_holo_light);
        EditText searchEditText = (EditText) searchView.findViewById(search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setCursorVisible(true);
        ImageView v = (ImageView) searchView.findViewById(search_mag_icon);
        v.setImageResource(R.drawable.btn_search);
    }

    @Override
    public void finish() {
        super.finish();
        // Every finish uses the pop animation unless a later overridePendingTransition call
        // replaces it, as in initView and onActivityResult.
        overridePendingTransition(R.anim.stack_pop, R.anim.slide_out);
    }

    private boolean getFriendList(){
        BaseApi.Api api = FWApi.Apis.getFriendsWithKeywords;
        BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        // The four values fill the API parameters in this order: token, app name, page as a
        // string, keyword. The builder was sized from getParamCount.
        paramValuesBuilder
                .add(AppConfig.getAccessToken())
                .add("luvline")
                .add(Integer.toString(mCurrentPage))
                .add(mKeyword);

        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + paramValuesBuilder.createParamStringWithoutTimeMillis(api);
        l(url);
        // Copying the page means the reply is handled for the page this request asked for, even if
        // mCurrentPage changes first. For example, if page 1 is requested and a scroll then sets
        // mCurrentPage to 2, the page 1 reply still clears and replaces the list.
        final int page = mCurrentPage;
        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if( FWApi.isSuccess(response.getString("status")) ) {
                        // An "EMPTY_FRIEND" reply has nothing to parse; on page 1 the adapter is
                        // cleared, otherwise it is left as it was.
                        if( !response.getString("msg").equalsIgnoreCase("EMPTY_FRIEND")) {
                            new SyncData(page).execute(response.getJSONArray("list"));
                        } else if( page == 1 ){
                            mAdapter.clearAll();
                            mAdapter.notifyDataSetChanged();
                        }
                    }else{
                        // A non-success status only logs the message, and the list stays
                        // unchanged; a missing key lands in the catch and is just printed.
                        AppLog.e(response.getString("msg"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors are only logged, with no change to the list and nothing shown to
                // the user.
                l("Network Error");
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch( item.getItemId()){
            case android.R.id.home:
                // The home (up) button behaves like back, so it also goes through the overridden
                // finish animation.
                onBackPressed();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Parses a friend array with Gson off the main thread, then applies the result to the adapter
     * on the main thread.
     */
    private class SyncData extends AsyncTask<JSONArray, Void, ArrayList<FriendListItemModel>> {

        private final int mPage;

        SyncData(int page){
            mPage = page;
        }

        private ArrayList<FriendListItemModel> parse(JSONArray json){
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // FriendListItemModel objects rather than generic maps.
            Type type = new TypeToken<ArrayList<FriendListItemModel>>(){}.getType();
            return new Gson().fromJson(json.toString(), type);
        }

        @Override
        protected ArrayList<FriendListItemModel> doInBackground(JSONArray... params) {
            return parse(params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<FriendListItemModel> res) {
            // mPage is the page captured when the request was made. Page 1
            // replaces the list and scrolls to the top, while later pages are appended.
            if( mPage == 1 ){
                mAdapter.clearAll();
            }
            mAdapter.appendData(res);
            mAdapter.notifyDataSetChanged();
            if( mPage == 1 ){
                // Only a fresh first page scrolls to the top, so appending later pages keeps the
                // user's scroll position.
                mListView.smoothScrollToPosition(0);
            }
        }
    }
}
