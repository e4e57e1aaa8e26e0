/*
 * Shows the user's chat rooms in a searchable list that a CursorLoader reads from the local
 * chat-room-list content provider, and lets the user open, block or unblock, or delete a room.
 * Tapping a row opens ChatActivity with a shared-image transition. A long press shows an option
 * list, and the chosen room is kept in tempGroupID and tempIsBlock until the confirm dialog's
 * onPositive sends the block or delete request. A successful reply is written back to the
 * provider, and each write or search change restarts the same loader, so onLoadFinished gives the
 * fresh cursor to the adapter. A long-polling service runs only between onResume and onPause.
 */
package com.fw.luvline.fragments;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.ChatActivity;
import com.fw.luvline.activity.CreateNewChatRoomActivity;
import com.fw.luvline.adapter.ChatListAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.data.provider.Chat_Content.ChatRoomList;
import com.fw.luvline.model.ChatRoom;
import com.fw.luvline.services.ChatRoomListLongPollingService;
import com.fw.luvline.ui.hdoenhof.CircleImageView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.DateHelper;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.MixPanelHelper;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentChatRoom extends BaseHomeActivityFragment implements LoaderManager.LoaderCallbacks<Cursor>, LuvLineDialogFragment.OnButtonListener {

    /**
     * Loader ID used by every restartLoader call and checked in onCreateLoader and onLoadFinished;
     * any other ID gets a null loader and is ignored.
     */
    private final int URL_LOADER = 13794;
    /**
     * Codes passed to the confirm dialog and handed back to onPositive/onNegative to tell a delete
     * confirmation from a block confirmation.
     */
    private final int FIXED_CONFIRM_DEL_CODE = 3367;
    private final int FIXED_CONFIRM_BLOCK_CODE = 3368;
    /**
     * Room and block state saved when an option is picked, because the confirm callback receives
     * only the dialog code; a second long press before confirming overwrites them.
     */
    private int tempGroupID;
    private int tempIsBlock;
    private SearchView mSearchView;
    private ChatListAdapter mAdapter;
    private ProgressBar mProgressBar;
    private TextView mTextViewNoItems;
    /**
     * Current search text; an empty string turns into the pattern "%%" in onCreateLoader and so
     * matches every title.
     */
    private String mQText = "";
    /**
     * Row view of the last long-pressed item, which delChatRoom fades out; mFadedRow and mFadeAnim
     * hold that fade until restoreFadedRow undoes it.
     */
    private View mTempViewForDelItem;
    private View mFadedRow;
    private ObjectAnimator mFadeAnim;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chatroom, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MixPanelHelper.get().homepage("CHAT");
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progress);
        // The spinner stays visible until the view-ready callback has built the list.
        mProgressBar.setVisibility(View.VISIBLE);
        checkViewReady(getView(), new VIEW_CALLBACK() {
            @Override
            public void back() {
                // The list, adapter and loader are created only inside this callback, so mAdapter
                // and mTextViewNoItems stay null until it has run.
                _doCreateViewEvent();
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    private void _doCreateViewEvent() {
        mTextViewNoItems = (TextView) getView().findViewById(R.id.tv_no_items);
        final ListView mListView = (ListView) getView().findViewById(R.id.listview);
        mAdapter = new ChatListAdapter(getActivity());
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                AppLog.e("position : " + position);
                final ChatRoom data = (ChatRoom) mAdapter.getItem(position);
                // is_single == 0 marks a group room; the row's image view is the shared element
                // for the opening transition.
                startChat(data.title, data.group_id, data.is_single == 0, ((CircleImageView) view.findViewById(R.id.chatlist_item_img)), view.findViewById(R.id.chatlist_item_title));
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                final ChatRoom data = (ChatRoom) mAdapter.getItem(position);
                // Kept so a later confirmed delete can fade this exact row.
                mTempViewForDelItem = view;
                showChatEditOption(data.group_id, data.block);
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            }
        });

        // Toggles the "no items" label on each data change: a cursor with 0 rows shows it, 1 or
        // more hides it.
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mAdapter.getCount() <= 0) {
                    mTextViewNoItems.setVisibility(View.VISIBLE);
                } else {
                    mTextViewNoItems.setVisibility(View.GONE);
                }
            }
        });
        // restartLoader instead of initLoader, so a recreated view always queries again with the
        // current mQText.
        getLoaderManager().restartLoader(URL_LOADER, null, this);
    }

    private void showChatEditOption(final int groupID, final int isBlock) {
        // A blocked room (isBlock == 1) gets the second option array. Position 0 always means
        // block or unblock, and any other position means delete.
        LuvlineDialogHelper.singleChoiceAlert(getActivity(), null, null, isBlock == 1 ? getResources().getStringArray(R.array.chatroom_option2) : getResources().getStringArray(R.array.chatroom_option), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                if (position == 0) {
                    tempGroupID = groupID;
                    tempIsBlock = isBlock;
                    // The message text also depends on block state, so the user sees an unblock
                    // wording for an already blocked room.
                    showMsgDialogWithOnClickListener(FIXED_CONFIRM_BLOCK_CODE, getString(R.string.chatroom_block_title), isBlock == 1 ? getString(R.string.chatroom_block_msg2) : getString(R.string.chatroom_block_msg), getString(R.string.confirm), getString(R.string.cancel));
                } else {
                    tempGroupID = groupID;
                    tempIsBlock = isBlock;
                    showMsgDialogWithOnClickListener(FIXED_CONFIRM_DEL_CODE, getString(R.string.chatroom_del_title), getString(R.string.chatroom_del_msg), getString(R.string.confirm), getString(R.string.cancel));
                }
            }
        }, true);
    }

    private void startChat(final String name, final int groupid, final boolean isGroupChat, CircleImageView imgview, View txtView) {
        final Intent mIntent = new Intent(getActivity(), ChatActivity.class);
        mIntent.putExtra("EXTRA_GROUP_ID", groupid);
        mIntent.putExtra("EXTRA_CHAT_NAME", name);
        mIntent.putExtra("EXTRA_GROUP_CHAT", isGroupChat);
        // The image is the shared element under the transition name "TRANSLATION_IMG"; the
        // ChatActivity layout has to use the same name for the animation to connect.
        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getParent(), imgview, "TRANSLATION_IMG");
        ActivityCompat.startActivity(getParent(), mIntent, options.toBundle());
        // Adds slide animations on top of the scene transition; this needs the parent activity, so
        // startChat must run only while the fragment is attached.
        getParent().overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
    }

    private void updateActionBar() {
        // The null check guards calls made while the fragment is not attached to its home
        // activity; index 1 of the drawer items is this screen's title.
        if (getParent() != null) {
            getParent().updateActionBarTitlewithPoints(getResources().getStringArray(R.array.nav_drawer_items)[1]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and the search and add-room items do
        // not appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateActionBar();
        // The service is started on every resume and stopped on every pause, so room list polling
        // runs only while this screen is in front.
        startLongPollingService();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopLongPollingService();
    }

    private void startLongPollingService() {
        Intent intent = new Intent(getActivity(), ChatRoomListLongPollingService.class);
        getActivity().startService(intent);
    }

    private void stopLongPollingService() {
        getActivity().stopService(new Intent(getActivity(), ChatRoomListLongPollingService.class));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chatroom_menu, menu);
        MenuItemCompat.setOnActionExpandListener(menu.findItem(R.id.action_search_chatroom), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // mSearchView is set only on expand; the collapse handler relies on an expand
                // having happened first.
                mSearchView = (SearchView) item.getActionView();
                mSearchView.onActionViewExpanded();
                updateSearchView();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                mSearchView.onActionViewCollapsed();
                // Rebuilds the menu after the search field collapses.
                getParent().invalidateOptionsMenu();
                return true;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_addchatroom: {
                final Intent intent = new Intent(getActivity(), CreateNewChatRoomActivity.class);
                getParent().startNewActivity(intent);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void updateSearchView() {
        // Redefine the color of the text inside the search field
        setSearchTextColour(mSearchView);
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke restarts the loader, so onCreateLoader builds a new LIKE pattern
                // from this text.
                mQText = newText;
                refreshFromDatabase();
                return true;
            }
        });
    }

    private void refreshFromDatabase() {
        getLoaderManager().restartLoader(URL_LOADER, null, FragmentChatRoom.this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Wraps the query for a substring match: typing "ab" gives "%ab%", which matches titles
        // such as "Tabby". The text is passed as a bound argument, not joined into the SQL.
        final String sql_text = "%" + mQText + "%";
        Loader<Cursor> cursorLoader = null;
        switch (i) {
            case URL_LOADER:
                cursorLoader = new CursorLoader(getActivity(),
                        ChatRoomList.CONTENT_URI,
                        ChatRoomList.PROJECTION,
                        ChatRoomList.Columns.DELETED.getName() + "= ? AND " + ChatRoomList.Columns.TITLE.getName() + " LIKE ?",
                        new String[]{Integer.toString(0), sql_text},
                        ChatRoomList.Columns.UPDATED_DATE.getName() + " DESC");
                break;
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case URL_LOADER:
                mAdapter.setDataCursor(cursor);
                // The row that was faded may be reused by the list for another item once the new
                // cursor is set, so its alpha is reset to keep rows visible.
                restoreFadedRow();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * isBlocked is the room's current state; the same request is used to block and to unblock.
     */
    private void banChatRoom(final int mGroupID, final int isBlocked) {
        final BaseApi.Api api = FWApi.Apis.blockGroup;
        final BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken()).add("" + mGroupID);
        // The resolver is taken before the asynchronous call, so the reply can still write to the
        // provider if the fragment is no longer attached.
        final ContentResolver resolver = getActivity().getContentResolver();

        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        final ContentValues mContentValues = new ContentValues();
                        // Toggles the stored flag: current 1 (blocked) writes 0, and current 0
                        // writes 1. The local row changes only after the server reports success.
                        mContentValues.put(Chat_Content.ChatRoomList.Columns.BLOCK.getName(), isBlocked == 1 ? 0 : 1);
                        mContentValues.put(Chat_Content.ChatRoomList.Columns.UPDATED_DATE.getName(), DateHelper.getStringFromDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()));
                        // Matches every list row with this group ID; the provider change is
                        // expected to reload the list through its cursor.
                        resolver.update(ChatRoomList.CONTENT_URI, mContentValues, ChatRoomList.Columns.GROUP_ID.getName() + " = ?", new String[]{"" + mGroupID});
                    } else {
                        // A server refusal is only logged; the local block state stays as it was.
                        AppLog.e(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failure leaves local data unchanged and only shows an error.
                showNetworkError();
            }
        });

    }

    private void delChatRoom(final int mGroupID) {
        final BaseApi.Api api = FWApi.Apis.deleteGroup;
        final BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken()).add("" + mGroupID);
        final ContentResolver resolver = getActivity().getContentResolver();

        // The fade starts before the server replies; it takes 500 ms to reach full transparency.
        // A failed request restores the row.
        if (mTempViewForDelItem != null) {// fade the row out before its cursor entry is removed from the adapter
            // Animates alpha from its current value to 0 on the long-pressed row.
            ObjectAnimator anim = ObjectAnimator.ofFloat(mTempViewForDelItem, View.ALPHA, 0f);
            anim.setDuration(500);
            anim.start();
            // Saved so that any failure path, or the next load, can cancel the fade and restore
            // full opacity.
            mFadedRow = mTempViewForDelItem;
            mFadeAnim = anim;
        }

        FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(final JSONObject response) {
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        delChatRoomLocal(resolver, mGroupID);
                    } else {
                        final String errormsg = response.getString("msg");
                        // "NOT_MEMBER" is handled like success: the room is removed locally, since
                        // the server reports the user is no longer in it.
                        if(errormsg.equalsIgnoreCase("NOT_MEMBER")){
                            delChatRoomLocal(resolver, mGroupID);
                        } else {
                            // Any other refusal brings the row back, because nothing was deleted.
                            restoreFadedRow();
                        }
                        AppLog.e(errormsg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply without "status" or "msg" is also treated as failure, and the row is
                    // restored.
                    restoreFadedRow();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showNetworkError();
                restoreFadedRow();
            }
        });
    }

    /**
     * Clears the fade references and does nothing if there is no fade, so it can be called from
     * both the load callback and the failure paths.
     */
    private void restoreFadedRow() {
        if (mFadeAnim != null) {
            // Cancelling first keeps a running animation from setting alpha again after it is
            // reset below.
            mFadeAnim.cancel();
            mFadeAnim = null;
        }
        if (mFadedRow != null) {
            mFadedRow.setAlpha(1f);
            mFadedRow = null;
        }
    }

    /**
     * Soft-deletes the list entry (DELETED = 1, which the loader filters out) and hard-deletes the
     * room's rows from the ChatRoom table for this group ID.
     */
    private void delChatRoomLocal(final ContentResolver resolver, final int mGroupID) {
        final ContentValues mContentValues = new ContentValues();
        mContentValues.put(Chat_Content.ChatRoomList.Columns.DELETED.getName(), 1);
        mContentValues.put(Chat_Content.ChatRoomList.Columns.UPDATED_DATE.getName(), DateHelper.getStringFromDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss", TimeZone.getDefault()));
        resolver.update(ChatRoomList.CONTENT_URI, mContentValues, ChatRoomList.Columns.GROUP_ID.getName() + " = ?", new String[]{"" + mGroupID});
        resolver.delete(Chat_Content.ChatRoom.CONTENT_URI, Chat_Content.ChatRoom.Columns.GROUP_ID.getName() + " = ?", new String[]{"" + mGroupID});
        // Tells observers of the list URI that it changed, in case they depend on it beyond this
        // fragment's own loader.
        resolver.notifyChange(ChatRoomList.CONTENT_URI,null);
        // The reply can come after the fragment is detached; getLoaderManager is then skipped, and
        // the data change is picked up on the next load.
        if (isAdded()) {
            getLoaderManager().restartLoader(URL_LOADER, null, this);
        }
    }

    protected void showMsgDialogWithOnClickListener(final int dialogcode, final String title, final String message, final String pos, final String neg) {
        // A static flag shared across instances means only one confirm dialog shows at a time; a
        // call while one is open is dropped.
        if (!LuvLineDialogFragment.isShowing) {
            LuvLineDialogFragment.isShowing = true;
            LuvLineDialogFragment.newInstance(dialogcode, title, message, pos, neg)
                    .show(getChildFragmentManager(), "LuvLineDialogFragment");
        }
    }

    @Override
    public void onPositive(int DialogCode, Dialog dialogFragment) {
        if(DialogCode == FIXED_CONFIRM_DEL_CODE){
            // Uses the room saved when the option was chosen; the request starts before the dialog
            // is dismissed.
            delChatRoom(tempGroupID);
            dialogFragment.dismiss();
        }else if(DialogCode == FIXED_CONFIRM_BLOCK_CODE) {
            // Passes the pre-toggle block state; banChatRoom inverts it after a successful reply.
            banChatRoom(tempGroupID,tempIsBlock);
            dialogFragment.dismiss();
        }
    }

    @Override
    public void onNegative(int DialogCode, Dialog dialogFragment) {
        // Cancelling just closes the dialog; the saved room fields are left as they are and are
        // overwritten by the next option choice.
        if(DialogCode == FIXED_CONFIRM_DEL_CODE){
            dialogFragment.dismiss();
        }else if(DialogCode == FIXED_CONFIRM_BLOCK_CODE){
            dialogFragment.dismiss();
        }
    }
}
