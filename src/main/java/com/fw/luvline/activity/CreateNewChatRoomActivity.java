/*
 * Shows a searchable, paged list of the user's friends with checkboxes and, from a menu action,
 * opens a chat with the ticked members. Each search change or scroll-triggered load calls
 * getFriendWithRefresh, whose JSON reply is parsed by SyncData off the main flow into the shared
 * SSListAdapter. Page 1 replaces the list and later pages append. Ticking a row stores the choice
 * on its ChatRoomSelectionItem, and createChatRoom later reads those flags. One selected member
 * goes through ChatRoomController to get a one-on-one room id. Several members are posted as a new
 * group room that also includes the current user.
 */
package com.fw.luvline.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.datamanager.ChatRoomController;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.EndlessScrollListener;
import com.fw.luvline.utils.SimpleBackgroundTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateNewChatRoomActivity extends BaseActionBarActivity implements SearchView.OnQueryTextListener, SearchView.OnCloseListener {
    private SSListAdapter mSSListAdapter;
    private ListView mListView;

    private SearchView mSearchView;
    /**
     * Kept non-null (null text becomes ""); sent as the last request parameter and compared
     * against the keyword captured by each request.
     */
    private String mKeyword = "";
    private EndlessScrollListener mEndlessScrollListener;

    @Override
    public int getContentView() {
        return R.layout.activity_addnewchatroom;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        updateActionBarTitle(getString(R.string.chatroom_addnew_chatroom), null);
    }

    @Override
    public void init() {
        setup();
    }

    private void setup() {
        mSSListAdapter = new SSListAdapter(this);
        mListView = (ListView) findViewById(R.id.listview);
        mSearchView = (SearchView) findViewById(R.id.search);
        mSearchView.setIconifiedByDefault(false);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnCloseListener(this);

        mListView.setAdapter(mSSListAdapter);
        // Scrolling further asks for the next page through the same request method, so scroll and
        // search results share one loading path.
        mEndlessScrollListener = new EndlessScrollListener(1) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                getFriendWithRefresh(page);
            }
        };
        mListView.setOnScrollListener(mEndlessScrollListener);
        // The first load uses page 1, so its result replaces whatever the adapter holds.
        getFriendWithRefresh(1);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the admin settings menu; its add-member item is what triggers createChatRoom.
        getMenuInflater().inflate(R.menu.chatroom_setting_menu_admin, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_chatroom_addnewmember:
                createChatRoom();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void createChatRoom() {
        if (mSSListAdapter.getCount() == 0)
            return;

        showLoadingDialog(true);
        final StringBuilder mStringBuilder = new StringBuilder();

        BaseApi.Api api = FWApi.Apis.newChatRoom;
        HashMap<String, String> params = new HashMap<>();
        // Post keys are positional: index 0 carries the access token, index 1 is the base of the
        // indexed member keys, and index 2 carries the room title.
        params.put(api.getPostKeyArray()[0], AppConfig.getAccessToken());
        String memberId = "";
        String memberName = "";
        int selectedCount = 0;
        for (int i = 0; i < mSSListAdapter.getCount(); i++) {
            ChatRoomSelectionItem item = mSSListAdapter.getItem(i);
            if (item.isSelected) {
                // Members get consecutive indexes in list order; with A and B ticked this yields
                // key[0]=A's id and key[1]=B's id.
                params.put(api.getPostKeyArray()[1] + "[" + selectedCount + "]", item.member_id);
                selectedCount++;
                // Only the last selected member is kept, which is enough because these values are
                // used only when exactly one member is selected.
                memberId = item.member_id;
                memberName = item.username;

                if (mStringBuilder.length() == 0)
                    mStringBuilder.append(item.username);
                else {
                    mStringBuilder.append(", " + item.username);
                }
            }
        }

        // The loading dialog was shown before the loop, so it is dismissed here when nothing was
        // ticked.
        if (selectedCount == 0) {
            showLoadingDialog(false);
            return;
        }
        // A single member goes to the one-on-one lookup instead of creating a room; the dialog is
        // dismissed there only on failure, while success finishes this activity.
        if (selectedCount == 1) {
            // create 1 on 1 chat
            createChatRoomWithOneUser(memberId, memberName);
        } else {

            // The title joins the usernames with commas, for example "Amy, Ben".
            final String chatTitle = mStringBuilder.toString();
            params.put(api.getPostKeyArray()[2], chatTitle);
            // The current user is added at index selectedCount, one past the last member; with two
            // picked that is key[2], so the creator is always in the room.
            params.put(api.getPostKeyArray()[1] + "[" + selectedCount + "]", AppConfig.sSelfMemberDetail.member_id);
            FWApi.get().postSpecialRequest(api
                    , params
                    , new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            showLoadingDialog(false);
                            try {
                                // On success the returned room_id opens a group chat titled with
                                // the joined names; otherwise only the server message is logged,
                                // since the dialog is already closed.
                                if (FWApi.isSuccess(response.getString("status"))) {
                                    l(response.toString());
                                    startChat(chatTitle, response.getInt("room_id"), true);
                                } else {
                                    AppLog.e(response.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    , new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showLoadingDialog(false);
                            showNetworkError();
                        }
                    });
        }
    }

    private void createChatRoomWithOneUser(final String memberId, final String memberName) {
        ChatRoomController.checkRoomIDWithTarget(memberId, new ChatRoomController.OnChatRoomListener() {
            @Override
            public void onSuccess(Object obj) {
                // The listener hands back the room id as a String; it must be numeric or parseInt
                // throws NumberFormatException.
                String strGroupId = (String) obj;
                int group_id = Integer.parseInt(strGroupId);
                startChat(memberName, group_id, false);

            }

            @Override
            public void onFail(Object obj) {
                AppLog.e((String) obj);
                showLoadingDialog(false);
            }
        });
    }

    /**
     * Passes only the group id and launches through startNewActivity rather than startActivity.
     */
    private void startChat(int groupid) {
        Intent mIntent = new Intent(this, ChatActivity.class);
        mIntent.putExtra("EXTRA_GROUP_ID", groupid);
        startNewActivity(mIntent);
        finish();
    }

    /**
     * Sends the room id, the display name and whether it is a group chat, then finishes so Back
     * does not return to the picker.
     */
    private void startChat(String name, int groupid, boolean isGroupChat) {
        Intent mIntent = new Intent(this, ChatActivity.class);
        mIntent.putExtra("EXTRA_GROUP_ID", groupid);
        mIntent.putExtra("EXTRA_CHAT_NAME", name);
        mIntent.putExtra("EXTRA_GROUP_CHAT", isGroupChat);
        startActivity(mIntent);
        finish();
    }

    /**
     * Returning false leaves SearchView's default close handling in place.
     */
    @Override
    public boolean onClose() {
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit does nothing extra because every text change already triggers a search.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        l("onQueryTextChange");
        mKeyword = TextUtils.isEmpty(newText) ? "" : newText;
        // Every keystroke restarts from page 1, and true marks the change as handled.
        return getFriendWithRefresh(1);
    }

    private boolean getFriendWithRefresh(final int page) {

        final BaseApi.Api api = FWApi.Apis.getFriendsWithKeywords;
        // The builder fills the endpoint's parameters in order: token, the fixed "luvline" value,
        // page number, then keyword.
        BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        paramValuesBuilder.add(AppConfig.getAccessToken())
                .add("luvline")
                .add(Integer.toString(page))
                .add(mKeyword);
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + paramValuesBuilder.createParamStringWithoutTimeMillis(api);
        l(url);
        // The keyword is captured when the request is built so the reply can be matched against
        // the search that asked for it.
        final String keyword = mKeyword;
        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stale replies are dropped: type "a" then "ab", and the "a" reply arriving late
                // no longer equals mKeyword, so it cannot overwrite the newer list.
                if (!keyword.equals(mKeyword))
                    return;
                try {
                    if (FWApi.isSuccess(response.getString("status"))) {
                        // An EMPTY_FRIEND reply starts no SyncData; on page 1 it clears the list.
                        if (!response.getString("msg").equalsIgnoreCase("EMPTY_FRIEND"))
                            new SyncData(CreateNewChatRoomActivity.this, page).execute(response.getJSONArray("list"));
                        else if (page == 1)
                            mSSListAdapter.clear();
                    } else {
                        AppLog.e(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                l("Network Error");
                showNetworkError();
            }
        });
        return true;
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        CheckBox cb;
        TextView txt;
        CircleImageView img;
    }

    /**
     * Gson fills these public fields from the list JSON by name; isSelected starts false and is
     * only set locally by the checkbox.
     */
    public static class ChatRoomSelectionItem {
        public boolean isSelected = false;
        public String member_id;
        public String username;
        public int id;
        public String profile_pic;
    }

    private class SyncData extends SimpleBackgroundTask<ArrayList<ChatRoomSelectionItem>> {
        /**
         * Decides in onSuccess whether the parsed page replaces the list (page 1) or is appended.
         */
        private int mCurrentPage = 1;

        private ArrayList<ChatRoomSelectionItem> parse(JSONArray json) {
            // An anonymous TypeToken subclass keeps the generic element type so Gson builds
            // ChatRoomSelectionItem objects rather than maps.
            Type type = new TypeToken<ArrayList<ChatRoomSelectionItem>>() {
            }.getType();
            return new Gson().fromJson(json.toString(), type);
        }

        private SyncData(Activity activity, int _currentPage) {
            super(activity);
            mCurrentPage = _currentPage;
        }

        @Override
        protected ArrayList<ChatRoomSelectionItem> onRun(Object... params) {
            // Expects the JSONArray passed to execute as its first argument.
            return parse((JSONArray) params[0]);
        }

        @Override
        protected void onSuccess(ArrayList<ChatRoomSelectionItem> result) {
            // Clearing before adding makes a new search or the first load replace rows instead of
            // appending to an old result.
            if (mCurrentPage == 1)
                mSSListAdapter.clear();
            mSSListAdapter.addAll(result);
        }
    }

    public class SSListAdapter extends ArrayAdapter<ChatRoomSelectionItem> {
        private Context mmContext;

        public SSListAdapter(Context context) {
            mmContext = context;
        }

        /**
         * Counts over every loaded item, not just the rows on screen, so ticked rows scrolled out
         * of view still count.
         */
        private int getCheckedAmount() {
            int count = 0;
            for (ChatRoomSelectionItem item : mItems) {
                if (item.isSelected)
                    count++;
            }
            return count;
        }

        private void updateActionbarTitle() {
            if (getActionBar() != null)
                getActionBar().setTitle(getString(R.string.chatroom_addnew_chatroom) + " (" + getCheckedAmount() + "/50)");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = LayoutInflater.from(mmContext).inflate(R.layout.view_select_chat_item, parent, false);

                viewHolder.txt = (TextView) convertView.findViewById(R.id.view_select_chat_item_txt);
                viewHolder.img = (CircleImageView) convertView.findViewById(R.id.view_select_chat_item_img);
                viewHolder.cb = (CheckBox) convertView.findViewById(R.id.view_select_chat_item_cb);
                // The listener is attached once per inflated row, so it reads its item from the
                // checkbox tag rather than a captured position, which would be wrong after
                // recycling.
                viewHolder.cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        ChatRoomSelectionItem element = (ChatRoomSelectionItem) viewHolder.cb.getTag();
                        element.isSelected = buttonView.isChecked();
                        notifyDataSetChanged();
                        updateActionbarTitle();
                    }
                });

                convertView.setTag(viewHolder);

                // The tag is set before binding so the listener, if setChecked fires it below,
                // updates this row's item.
                viewHolder.cb.setTag(mItems.get(position));

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
                // A recycled row must be retagged with its new item before setChecked runs, or the
                // old item's flag would be overwritten.
                viewHolder.cb.setTag(mItems.get(position));
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();

            ChatRoomSelectionItem result = mItems.get(position);

            holder.txt.setText(result.username);
            // Selected members are shown in green, other members in black.
            holder.txt.setTextColor(result.isSelected ? getResources().getColor(R.color.l_green) : getResources().getColor(R.color.black));
            holder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
            holder.img.setErrorImageResId(R.drawable.img_person_placeholder);
            holder.img.setImageUrl(result.profile_pic, VolleyImageLoaderHelper.get());
            // If this changes the box state it fires the listener, which writes the same value
            // back and refreshes the title.
            holder.cb.setChecked(result.isSelected);

            return convertView;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish so every exit, including the startChat paths, uses the leave
        // animation.
        setLeavePendingTransition();
    }

}
