/*
 * Lists the user's chat rooms that are not deleted, filtered by a title search, and when a room is
 * tapped asks the server to promote the stored event to that room. On success it opens the chat
 * and finishes the host activity; on failure it shows an error dialog chosen from the server's
 * message. A CursorLoader queries the chat room provider, and each finished cursor goes to the
 * adapter. The adapter copies the rows into ChatRoom objects on a background AsyncTask and swaps
 * them into its list on the main thread. The shared field mCurrentQ holds the search text: the
 * search view, page changes and searchQ update it and restart the loader, and onCreateLoader reads
 * it.
 */
package com.fw.luvline.fragments.subfragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.ChatActivity;
import com.fw.luvline.activity.InviteFriendActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.model.ChatRoom;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.DateHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback and as a page-change listener of InviteFriendActivity, so
 * switching pages clears the filter.
 */
public class FragmentInviteChatRoom extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        InviteFriendActivity.OnPageChangeListener {

    /**
     * Argument key under which newInstance stores the event id, read back in onCreate.
     */
    private static final String EXTRA_PARTY_ID = "EXTRA_PARTY_ID";

    /**
     * Loader id used both when restarting the loader and in the switches of onCreateLoader and
     * onLoadFinished.
     */
    private static final int URL_LOADER = 13795;
    private ListView mListView;
    private SearchView mSearchView;
    private MenuItem menuItem;
    /**
     * Current title filter; the empty default becomes the pattern "%%", which matches every
     * non-null title.
     */
    private String mCurrentQ = "";
    private InviteChatRoomListAdapter mAdapter;

    /**
     * Event id taken from the arguments; it is sent with every promotion request.
     */
    private String mEventId;

    /**
     * Puts the event id in the fragment arguments rather than a field, so the framework keeps it
     * when it recreates the fragment.
     */
    public static FragmentInviteChatRoom newInstance(String eventID) {
        FragmentInviteChatRoom mFrag = new FragmentInviteChatRoom();
        Bundle mArgs = new Bundle();
        mArgs.putString(EXTRA_PARTY_ID, eventID);
        mFrag.setArguments(mArgs);
        return mFrag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_common_listview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Left null if the argument is absent, and would then be sent as null in the promotion
        // request.
        mEventId = getArguments().getString(EXTRA_PARTY_ID, null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Done here rather than in onCreateView because it needs the inflated view from getView().
        mListView = (ListView) getView().findViewById(R.id.common_listview);
        mAdapter = new InviteChatRoomListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                AppLog.e("position : " + position);
                ChatRoom data = (ChatRoom) mAdapter.getItem(position);
                // A room whose is_single is 0 is treated as a group chat; the group id goes to the
                // request as a string and is parsed back to an int on success.
                sendEventPromotion(mEventId, "" + data.group_id, data.title, data.is_single == 0);
            }
        });
        // restartLoader replaces any existing loader, so the new query is always built from the
        // current mCurrentQ.
        getLoaderManager().restartLoader(URL_LOADER, null, this);

    }

    /**
     * Holds its own ChatRoom list, built from the loader's cursor, instead of binding the cursor
     * directly.
     */
    public class InviteChatRoomListAdapter extends BaseAdapter {

        SetDataCursorTask mSetDataCursorTask;
        /**
         * Today's date as yyyy-MM-dd in the device time zone, computed once when the adapter is
         * created.
         */
        String mTodayStr;
        Context mmContext;
        ArrayList<ChatRoom> mmData;

        public InviteChatRoomListAdapter(Context context) {
            super();
            mmContext = context;
            mmData = new ArrayList<ChatRoom>();
            mTodayStr = DateHelper.getStringFromDate(new Date(System.currentTimeMillis()),
                    "yyyy-MM-dd", TimeZone.getDefault());
        }

        /**
         * Cancels with interrupt. The copy loop checks isCancelled, and a cancelled AsyncTask
         * skips onPostExecute, so an older cursor's rows cannot overwrite a newer result.
         */
        public void clearTask() {
            if (mSetDataCursorTask != null) {
                mSetDataCursorTask.cancel(true);
            }

        }

        /**
         * Each new cursor cancels the previous copy task before starting a fresh one, so at most
         * one task finishes into the list per cursor change.
         */
        public void setDataCursor(Cursor data) {
            clearTask();
            mSetDataCursorTask = new SetDataCursorTask();
            mSetDataCursorTask.execute(data);

        }

        @Override
        public int getCount() {
            return mmData.size();
        }

        @Override
        public Object getItem(int position) {
            return mmData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mmContext).inflate(R.layout.view_friend_list_item, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.img = (CircleImageView) convertView.findViewById(R.id.friend_list_img);
                mViewHolder.txt = (TextView) convertView.findViewById(R.id.friend_list_txt);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
                // Resets the recycled row's image URL before the new row's URL is bound below.
                mViewHolder.img.setImageUrl(null, VolleyImageLoaderHelper.get());
            }

            ChatRoom data = (ChatRoom) getItem(position);
            mViewHolder.img.setImageUrl(data.thumbnail, VolleyImageLoaderHelper.get());
            mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
            mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
            mViewHolder.img.setmDefaultImageResource(R.drawable.img_person_placeholder);

            mViewHolder.txt.setText(data.title);

            return convertView;
        }

        /**
         * Converts a cursor into ChatRoom objects off the main thread; one instance runs once, for
         * one cursor.
         */
        private class SetDataCursorTask extends AsyncTask<Cursor, Void, Void> {

            /**
             * Filled only in the background and moved into mmData in onPostExecute, so the
             * adapter's visible list is changed only on the main thread.
             */
            private ArrayList<ChatRoom> mmTempList = new ArrayList<ChatRoom>();

            @Override
            protected Void doInBackground(Cursor... params) {
                Cursor data = params[0];
                // A null or empty cursor leaves the temporary list empty, so onPostExecute then
                // clears the displayed list.
                if (data != null && data.getCount() > 0) {
                    mmTempList.clear();
                    try {
                        data.moveToFirst();
                        do {
                            ChatRoom listItem = new ChatRoom();
                            listItem.group_id = data.getInt(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.GROUP_ID.getName()));
                            listItem.title = data.getString(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.TITLE.getName()));
                            listItem.updated_date = data.getString(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.UPDATED_DATE.getName()));
                            listItem.thumbnail = data.getString(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.THUMBNAIL.getName()));
                            listItem.content = data.getString(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.CONTENT.getName()));
                            listItem.read = data.getInt(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.READ.getName()));
                            listItem.is_single = data.getInt(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.IS_SINGLE.getName()));

                            mmTempList.add(listItem);
                        } while (data.moveToNext() && !isCancelled());
                    } catch (IllegalStateException | StaleDataException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Replaces the whole list rather than merging with it. For example, 3 shown rooms
                // and a cursor of 5 rows leave exactly those 5 rooms.
                mmData.clear();
                mmData.addAll(mmTempList);
                notifyDataSetChanged();
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public SetDataCursorTask execute() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    return (SetDataCursorTask) super.execute();
                return this;
            }

        }
    }

    /**
     * Public way to set the filter, matching what typing in the search view does; q must not be
     * null because length() is called on it.
     */
    public void searchQ(String q) {
        AppLog.e("searchQ : " + q);
        mCurrentQ = (q.length() == 0) ? "" : q;
        getLoaderManager().restartLoader(URL_LOADER, null, this);
    }

    private void startChat(String name, int groupid, boolean isGroupChat) {
        // Called from a network callback that may arrive after the fragment has been detached;
        // then no chat is started.
        if (!isAdded() || getActivity() == null)
            return;
        Intent mIntent = new Intent(getActivity(), ChatActivity.class);
        mIntent.putExtra("EXTRA_GROUP_ID", groupid);
        mIntent.putExtra("EXTRA_CHAT_NAME", name);
        mIntent.putExtra("EXTRA_GROUP_CHAT", isGroupChat);
        startActivity(mIntent);

        // Closes the host activity once the chat has been launched, so the invite screen is gone.
        if (getActivity() != null)
            getActivity().finish();

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader mVoteLoader = null;
        // Wraps the filter for a substring LIKE match. For example, "ab" becomes "%ab%" and
        // matches the titles "Tab" and "about".
        String sql_text = "%" + mCurrentQ + "%";
        switch (id) {
            case URL_LOADER:
                // Keeps rows whose DELETED column equals "0" and whose title matches, with the
                // most recently updated rooms first.
                mVoteLoader = new CursorLoader(getActivity(),
                        Chat_Content.ChatRoomList.CONTENT_URI,
                        Chat_Content.ChatRoomList.PROJECTION,
                        Chat_Content.ChatRoomList.Columns.DELETED.getName() + " = ? AND " +
                                Chat_Content.ChatRoomList.Columns.TITLE.getName() + " LIKE ?",
                        new String[]{Integer.toString(0), sql_text},
                        Chat_Content.ChatRoomList.Columns.UPDATED_DATE.getName() + " DESC");
                break;
        }
        // Returns null for any id other than URL_LOADER.
        return mVoteLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case URL_LOADER:
                int count = 0;
                if (data != null) {
                    count = data.getCount();
                }

                // Hands the cursor to the adapter, which reads it on a background task rather than
                // here.
                mAdapter.setDataCursor(data);


                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Sends three parameters in this order: access token, event id, group id. The order must match
     * how the eventPromotion api maps its parameters.
     */
    private void sendEventPromotion(String eventID, final String groupID, final String title, final boolean isGroupMsg) {
        BaseApi.Api api = FWApi.Apis.eventPromotion;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api
                .getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        mBuilder.add(eventID);
        mBuilder.add(groupID);
        FWApi.get()
                .postJsonObjectRequest(api, mBuilder.create(),
                        // Response
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                try {
                                    // On a success status, opens the chat using the title and chat
                                    // type captured when the row was tapped.
                                    if (FWApi.isSuccess(response.getString("status"))) {
                                        startChat(title, Integer.parseInt(groupID), isGroupMsg);

                                    } else {
                                        String errorMsg = response.getString("msg");
                                        AppLog.e(errorMsg);
                                        // Checked before getString and the dialog, both of which
                                        // need the fragment attached to an activity.
                                        if (!isAdded())
                                            return;
                                        // The server message is compared without regard to case:
                                        // FULL and END get their own text, and anything else gets
                                        // the general invite failure.
                                        if(errorMsg.equalsIgnoreCase("FULL")){
                                            showErrorDialog(getString(R.string.party_full));
                                        } else if(errorMsg.equalsIgnoreCase("END")){
                                            showErrorDialog(getString(R.string.party_expired));
                                        } else{
                                            showErrorDialog(getString(R.string.party_invite_fail));
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        },
                        // Error
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                AppLog.e("Network Error");
                                showNetworkError();
                            }
                        }

                );
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.friend_menu, menu);
        menuItem = menu.findItem(R.id.action_search);
        // The search view is set up only when the item expands and is reset when it collapses.
        MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Fetched at each expansion, so the listener and styling are applied to the action
                // view as it exists now.
                mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
                mSearchView.onActionViewExpanded();
                updateSearchView(mSearchView);
                return true;  // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // reload cursor
                mCurrentQ = "";
                performSearch();
                // Rebuilds the options menu, which runs onCreateOptionsMenu again and re-attaches
                // this listener.
                getActivity().invalidateOptionsMenu();
                return true;  // Return true to collapse action view
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPageChanged() {
        mCurrentQ = "";
        performSearch();
    }

    private void updateSearchView(SearchView searchView) {
        setSearchTextColour(mSearchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Returning false leaves submit handling to the SearchView; filtering has already
                // happened as each change was typed.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change restarts the loader, so the list follows each keystroke.
                mCurrentQ = newText;
                performSearch();
                return true;
            }

        });
    }

    private void performSearch() {
        // getLoaderManager needs an attached fragment, and page changes or collapses can arrive
        // when it is not attached.
        if (isAdded()) {
            getLoaderManager()
                    .restartLoader(URL_LOADER, null, this);
        }
    }

    protected void setSearchTextColour(SearchView searchView) {
        // The search plate, icon and text ids belong to the framework's SearchView layout and are
        // looked up by name at runtime.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        int searchIcon = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        int searchEdittext = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        searchView.findViewById(searchPlateId).setBackgroundResource(R.drawable.apptheme_searchview_holo_light);
        EditText editText = (EditText) searchView.findViewById(searchEdittext);
        editText.setTextColor(getResources().getColor(R.color.white));
        editText.setCursorVisible(true);
        // The dimension is read in pixels, so the size is applied with the pixel unit so it is not
        // scaled again.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_xxsmall));
        ImageView searchMagIcon = (ImageView) searchView.findViewById(searchIcon);
        searchMagIcon.setImageResource(R.drawable.btn_search);


    }

    /**
     * Caches the row's image and text views in the row's tag, so getView does not search for them
     * again on recycled rows.
     */
    static class ViewHolder {
        CircleImageView img;
        TextView txt;
    }

}
