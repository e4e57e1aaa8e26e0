/*
 * Shows one chat room's messages and lets the user send text, emoji and images. Messages come from
 * a content provider through a CursorLoader whose row limit grows one page at a time as the list
 * reaches its top. Once the local rows run out, older history is fetched from the server with
 * Volley and written back into the provider. A long-polling service runs for the room while the
 * activity is resumed, and outgoing text is handed to a separate send service. Flags such as
 * isGetHistoryRunning, mCurrentLocalHistoryPage and mListScrollToEndAfterUpdate coordinate the
 * background tasks, the loaders and the adapter callbacks that restore the scroll position.
 */
package com.fw.luvline.activity;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.Listener.OnKeyboardVisibilityListener;
import com.fw.luvline.Listener.OnSendListener;
import com.fw.luvline.R;
import com.fw.luvline.adapter.ChatAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.NetworkHelper;
import com.fw.luvline.commonUtils.ScreenHelper;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.data.provider.Chat_Content.ChatRoom;
import com.fw.luvline.data.provider.Chat_Content.ChatRoomList;
import com.fw.luvline.datamanager.ChatRoomController;
import com.fw.luvline.model.Advertising;
import com.fw.luvline.model.Chat;
import com.fw.luvline.model.PersonModel;
import com.fw.luvline.services.ChatRoomLongPollingService;
import com.fw.luvline.services.ChatRoomSendMessageService;
import com.fw.luvline.ui.ExpandableLinearLayout;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.NotificationHelper;
import com.fw.luvline.utils.PicassoImageLoader;
import com.fw.luvline.utils.SimpleBackgroundTask;
import com.fw.luvline.utils.ViewPressAnimationEffectHelper;
import com.fw.luvline.utils.ViewPressEffectHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rockerhieu.emojicon.EmojiconEditText;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragment;
import com.rockerhieu.emojicon.emoji.Emojicon;
import com.squareup.picasso.Callback;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActionBarActivity implements
        View.OnClickListener, OnSendListener, OnKeyboardVisibilityListener,
        EmojiconGridFragment.OnEmojiconClickedListener,
        EmojiconsFragment.OnEmojiconBackspaceClickedListener,
        ChatAdapter.DataLoadListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Time of the last accepted send, or -1 before the first one; send() compares the current time
     * against it to throttle messages.
     */
    private long mLastSendMessageTimestamp = -1;

    /**
     * Public and static so other components can check whether a chat screen is in front; onResume
     * sets it and onPause clears it.
     */
    public static boolean isChatActivitForeground = false;

    /**
     * Static copy of the open room's group id, written in initView so code outside this instance
     * can read it.
     */
    public static int sChatRoomGroupID = 0;

    private int mChatRoomGroupID;
    /**
     * Other member of a one-to-one room, found by getChatRoomInfo as the first message sender that
     * is not the current user; 0 means none was found, which disables opening the profile and
     * sending gifts.
     */
    private int mTargetMember_Id;

    private String mChatRoomName;
    private String mChatRoomImg;

    /**
     * Request code for ChatSettingActivity; an OK result from that screen closes this chat.
     */
    private final int CHAT_SETTING_CODE = 520;
    private final int REQUEST_CODE_UPLOAD_IMAGE = 10101;
    public final static String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
    public final static String EXTRA_GROUP_CHAT = "EXTRA_GROUP_CHAT";
    public final static String EXTRA_CHAT_NAME = "EXTRA_CHAT_NAME";
    public final static String TRANSLATION_TITLE = "TRANSLATION_TITLE";
    public final static String TRANSLATION_IMG = "TRANSLATION_IMG";
    /**
     * Server "msg" value that means no older history exists; it is compared ignoring case in
     * requestHistoryFromInternet.
     */
    private final String NO_HISTORY = "NO_HISTORY";

    private ListView mListView;
    private Button mSend;
    private EmojiconEditText mInput;
    private View mEmojView;

    /**
     * Page value meaning the message loader runs with no LIMIT clause at all.
     */
    private static final int LOAD_PAGE_NO_LIMIT = -1;
    /**
     * Page size for local history; the loader limit is page × 20, so page 3 loads the newest 60
     * rows.
     */
    private static final int LOCAL_HISTORY_LOAD_LIMIT = 20;
    private int mCurrentLocalHistoryPage = 1;
    /**
     * Adapter count after the previous load, used to shift the scroll position by the number of
     * rows added above; it is -1 before the first load.
     */
    private int mLastDataListCount = -1;

    private ChatAdapter mAdapter;
    private OnSendListener mOnSendListener;

    private boolean isGroupChat = false;
    private boolean isGetHistoryRunning = false;
    private boolean isKeyboardOpened = false;
    private boolean isEmojOpened = false;
    private boolean isChatRoomBaned = false;
    /**
     * Set once the server answers NO_HISTORY; after that no further history request is sent.
     */
    private boolean mNoMoreHistoryAvailable;

    /**
     * When true, the next adapter load scrolls to the bottom. The history paths set it false so
     * that prepended older rows keep the user's place, and onAdapterDataLoadFinished sets it back
     * to true after every load.
     */
    private boolean mListScrollToEndAfterUpdate = false;

    /**
     * First visible position and the pixel top of its view, captured just before an adapter
     * refresh.
     */
    private int mLastViewItemIndex;
    private int mLastViewItemTop;

    private Handler mHandler = new Handler();
    /**
     * Clears the rate-limit error shown on the input; send() posts it FIXED_FREQUENCY_TIME after
     * an error is shown.
     */
    private Runnable mRemoveErrorInput = new Runnable() {
        @Override
        public void run() {
            mInput.setError(null);
        }
    };

    /**
     * Posted with a delay so the keyboard can close before the emoji panel appears; callers remove
     * it whenever the panel has to stay hidden.
     */
    private Runnable mShowEmojViewRunnable = new Runnable() {
        @Override
        public void run() {
            AppLog.d("Show Emoj View");
            mEmojView.setVisibility(View.VISIBLE);
            scrollToBottom();
        }
    };
    /**
     * Posted 500 ms after onResume and removed in onPause, so a pause before that delay ends
     * starts no polling service.
     */
    private Runnable mStartPollingRunnable = new Runnable() {
        @Override
        public void run() {
            startLongPollingService();
        }
    };
    private ExpandableLinearLayout mChatAdvExpandableLinearLayout;
    private ImageView mChat_adv_img;

    /**
     * Logs the chat-open event with the room id and name taken from the fields that initView and
     * getChatRoomInfo fill.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MixPanelHelper.get().event("CHAT",
                new MixPanelHelper.MixJsonBuilder()
                        .add("CHATROOM_ID", "" + mChatRoomGroupID)
                        .add("CHATROOM_NAME", mChatRoomName)
        );
    }

    @Override
    public int getContentView() {
        return R.layout.activity_chatroom;
    }

    /**
     * Reads the room id and group flag from the intent extras, clears that room's notification,
     * loads the room details from the provider and creates the adapter. The current user's
     * member_id must be numeric text, because Integer.parseInt throws on anything else.
     */
    @Override
    public void initView(Bundle savedInstanceState) {
        if (getIntent().getExtras() == null) {
            finish();
        }
        // Gives the action bar image the transition name TRANSLATION_IMG so a shared-element
        // transition into this screen targets it.
        ViewCompat.setTransitionName(mActionBarIMG, TRANSLATION_IMG);
        mChatRoomGroupID = getIntent().getExtras().getInt(EXTRA_GROUP_ID);
        isGroupChat = getIntent().getExtras().getBoolean(EXTRA_GROUP_CHAT);

        NotificationHelper.clearMessage(Integer.toString(mChatRoomGroupID));

        // Published before anything else runs so the static value matches this instance's room.
        sChatRoomGroupID = mChatRoomGroupID;
        getChatRoomInfo(Integer.toString(mChatRoomGroupID));
        setKeyboardListener(this);
        mAdapter = new ChatAdapter(this, isGroupChat, mChatRoomGroupID, this);
        mAdapter.setMyUserID(Integer.parseInt(AppConfig.sSelfMemberDetail.member_id));
    }

    /**
     * Builds the views, listeners and loaders, then wires the tap action on the action bar header.
     */
    @Override
    public void init() {
        setup();
        updateActionBar();
    }

    /**
     * Only one-to-one rooms make the header clickable; a tap opens the other member's profile and
     * is ignored when no target is known or the target is the current user.
     */
    private void updateActionBar() {
        if (!isGroupChat) {
            mActionBarIMGTXT_Container.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mTargetMember_Id != 0
                            && !Integer.toString(mTargetMember_Id).equalsIgnoreCase(AppConfig.getMyMemberId())) {
                        Intent intent = new Intent(ChatActivity.this,
                                PersonDetailActivity.class);
                        intent.putExtra("EXTRA_PEARSON_ITEM_ID", Integer.toString(mTargetMember_Id));
                        startNewActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Clears and re-inflates the menu on every prepare so the first item's visibility follows
     * isGroupChat and mChatRoomName, which change after creation; getChatRoomInfo calls
     * supportInvalidateOptionsMenu to trigger this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        _doMenuInvalidate(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        _doMenuInvalidate(menu);
        return true;
    }

    /**
     * The first menu item is hidden in group rooms and in the room whose name matches the literal
     * ignoring case; in every other room it is shown.
     */
    private void _doMenuInvalidate(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chatroom_activity, menu);
        if (isGroupChat
                || (mChatRoomName != null && mChatRoomName.equalsIgnoreCase("Luvline"))) {
            menu.getItem(0).setVisible(false);
        } else {
            menu.getItem(0).setVisible(true);
        }
    }

    /**
     * Gift first looks up the target's profile, settings opens ChatSettingActivity for a result,
     * and home behaves like back; ids not listed here go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = true;
        switch (item.getItemId()) {
            case R.id.action_chatroom_sendgift:
                _SendGift();
                break;

            case R.id.action_chatroom_setting:
                final Intent intent = new Intent(this, ChatSettingActivity.class);
                intent.putExtra("EXTRA_CHAT_GROUP_ID", mChatRoomGroupID);
                intent.putExtra("EXTRA_CHAT_GROUP_NAME",
                        mChatRoomName);
                intent.putExtra("EXTRA_CHAT_ROOM_IS_GROUPMSG",
                        isGroupChat);
                startNewActivityForResult(intent, CHAT_SETTING_CODE);
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                isHandled = super.onOptionsItemSelected(item);
                break;

        }
        return isHandled;
    }

    /**
     * Gifts work only in one-to-one rooms with a known target; the profile lookup supplies the
     * name and picture that the gift screen needs.
     */
    private void _SendGift() {
        if (!isGroupChat
                && mTargetMember_Id != 0) {
            getTargetUserInformation(Integer.toString(mTargetMember_Id));
        }
    }

    /**
     * Opens the gift screen only when the id and the name are both non-empty; the picture is
     * passed on as it is, even when empty.
     */
    private void _SendGiftNow(String mTargetid, String name, String profile_pic) {
        if (!StringUtils.isNullOrEmpty(mTargetid)
                && !StringUtils.isNullOrEmpty(name)) {
            Intent mGiftSendTargetActivityIntent = new Intent(this,
                    GiftSendTargetActivity.class);
            mGiftSendTargetActivityIntent.putExtra("EXTRA_MEMBER_ID",
                    mTargetid);
            mGiftSendTargetActivityIntent.putExtra("EXTRA_MEMBER_NAME",
                    name);
            mGiftSendTargetActivityIntent.putExtra("EXTRA_MEMBER_PIC",
                    profile_pic);
            startNewActivity(mGiftSendTargetActivityIntent);
        }
    }

    /**
     * Wires the ad area, emoji panel, camera, emoji and send buttons, the input and the list, then
     * starts the loaders. The send click reads mInput at click time, so assigning mInput after
     * that listener is set is fine.
     */
    private void setup() {
        mOnSendListener = this;

        mChatAdvExpandableLinearLayout = (ExpandableLinearLayout) findViewById(R.id.chat_adv_content);
        ViewGroup.LayoutParams lp = mChatAdvExpandableLinearLayout.getLayoutParams();
        // The ad container gets a fixed height from AppConfig before any ad arrives;
        // requestAdvertising expands it later.
        lp.height = AppConfig.getADVHeight();
        mChatAdvExpandableLinearLayout.setLayoutParams(lp);
        mChat_adv_img = (ImageView) findViewById(R.id.chat_adv_img);
        requestAdvertising();

        mEmojView = findViewById(R.id.emojicons);
        mEmojView.setVisibility(View.GONE);

        // The stored keyboard height exists only after the keyboard listener has seen the keyboard
        // open. Sizing the panel to it lets the panel take the space the keyboard used; otherwise
        // the layout's own height stays.
        if (AppConfig.getKeyboardyHeight() > 0) {
            ViewGroup.LayoutParams param = mEmojView.getLayoutParams();
            param.height = AppConfig.getKeyboardyHeight();
            mEmojView.setLayoutParams(param);
        }

        ImageButton mImg = (ImageButton) findViewById(R.id.chat_input_camera);
        mImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewImage();
            }
        });

        ImageButton mEmoj = (ImageButton) findViewById(R.id.chat_input_emoj);
        mEmoj.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLog.d("Show Emoj View");
                toggleEmoj();
            }
        });

        mSend = (Button) findViewById(R.id.chat_input_send);
        mSend.setTextColor(getResources().getColor(R.color.black));
        // Send starts disabled; SendButtonTextChangeListener enables it once the input holds
        // non-whitespace text.
        mSend.setEnabled(false);
        mSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent untrimmed; whitespace-only input never gets this far because
                // the watcher keeps the button disabled and hidden in that case.
                if (!TextUtils.isEmpty(mInput.
                        getText().
                        toString())) {
                    mOnSendListener.send(mInput.
                            getText().
                            toString());
                }
            }
        });

        mInput = (EmojiconEditText) findViewById(R.id.chat_input_text);

        ViewPressEffectHelper.attach(mSend);
        ViewPressAnimationEffectHelper.attachJumpEffect(mImg);
        ViewPressAnimationEffectHelper.attachJumpEffect(mEmoj);

        mInput.addTextChangedListener(new SendButtonTextChangeListener());
        // Giving the input focus hides the emoji panel so it does not stay open next to the
        // keyboard.
        mInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mEmojView.setVisibility(View.GONE);
                }
            }
        });

        mListView = (ListView) findViewById(R.id.chat_list_view);
        // onScroll fires repeatedly while the top row stays visible, so each call can start
        // another LoadMoreHistoryAsyncTask; server requests are still limited to one at a time by
        // isGetHistoryRunning.
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem == 0) {
                    loadMoreHistory();
                }
            }
        });

        mListView.setAdapter(mAdapter);
        // InitMsgLoaderTask counts the rows off the main thread to pick the first page limit, then
        // starts the message loader; the title loader starts at once.
        new InitMsgLoaderTask(this).execute();
        getSupportLoaderManager().restartLoader(LOADER_CHAT_TITLE, null, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHAT_SETTING_CODE
                && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Every finish path plays the pop and slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stack_pop, R.anim.slide_out);
    }

    /**
     * Reloads room details so a block set elsewhere hides the input, schedules the polling start
     * and reloads the title.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isChatActivitForeground = true;
        getChatRoomInfo(Integer.toString(mChatRoomGroupID));
        mHandler.postDelayed(mStartPollingRunnable, 500);

        getSupportLoaderManager().restartLoader(LOADER_CHAT_TITLE, null, this);
    }

    /**
     * Cancels a pending polling start before stopping the service, so polling cannot begin after
     * the screen is gone.
     */
    @Override
    protected void onPause() {
        super.onPause();
        isChatActivitForeground = false;
        mHandler.removeCallbacks(mStartPollingRunnable);
        stopLongPollingService();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ab_back_or_menu:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Removes a pending history retry so it does not run against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacks(mLoadHistoryRunnable);
        System.gc();
    }

    /**
     * When the keyboard opens, the list scrolls to the bottom and the emoji panel is hidden,
     * including any show still pending.
     */
    @Override
    public void onVisibilityChanged(boolean visible) {
        isKeyboardOpened = visible;
        if (visible) {
            scrollToBottom();
            mHandler.removeCallbacks(mShowEmojViewRunnable);
            mEmojView.setVisibility(View.GONE);
            isEmojOpened = false;
        }
    }

    /**
     * Throttles sending. The first send records the time; a later send within 1000 ms of the last
     * accepted one is rejected with an error that clears after 1000 ms. For example, after an
     * accepted send at t=5000 an attempt at 5600 is refused and leaves the timestamp alone, while
     * an attempt at 6000 goes through because the test uses strict less-than.
     */
    @Override
    public void send(String text) {
        if (!TextUtils.isEmpty(text)) {
            if (mLastSendMessageTimestamp == -1) {
                mLastSendMessageTimestamp = System.currentTimeMillis();
            } else if (System.currentTimeMillis()
                    - mLastSendMessageTimestamp < FIXED_FREQUENCY_TIME) {

                mInput.setError(getString(R.string.chatroom_submit_too_much));
                mHandler.removeCallbacks(mRemoveErrorInput);
                mHandler.postDelayed(mRemoveErrorInput, FIXED_FREQUENCY_TIME);

                return;
            } else {
                mLastSendMessageTimestamp = System.currentTimeMillis();
            }

            // The text was already captured in the parameter, so the input can be cleared before
            // the service is started.
            mInput.setText("");
            sendMessage(text);
            // A successful send also closes the emoji panel and cancels its pending show.
            if (isEmojOpened) {
                mHandler.removeCallbacks(mShowEmojViewRunnable);
                mEmojView.setVisibility(View.GONE);
                isEmojOpened = !isEmojOpened;
            }
        }
    }

    /**
     * The first back press closes an open emoji panel. When this activity is the root of its task,
     * it starts HomeActivity instead of leaving the task empty; otherwise it finishes after the
     * shared-element transition.
     */
    @Override
    public void onBackPressed() {
        AppLog.d("onBackPressed");
        if (isEmojOpened) {
            mHandler.removeCallbacks(mShowEmojViewRunnable);
            mEmojView.setVisibility(View.GONE);
            isEmojOpened = false;
        } else {
            if (isTaskRoot()) {
                AppLog.d(" onBackPressed isTaskRoot");
                Intent upIntent = new Intent(this, HomeActivity.class);
                startActivity(upIntent);
                finish();
                setLeavePendingTransition();
            } else {
                AppLog.d(" onBackPressed !isTaskRoot");
                ActivityCompat.finishAfterTransition(this);
                super.onBackPressed();
            }

        }
    }

    /**
     * Shows the send button enabled in orange for any non-whitespace text, and hides and disables
     * it otherwise; for example "  " trims to empty, so the button goes away.
     */
    private class SendButtonTextChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (s.toString().trim().length() > 0) {
                mSend.setEnabled(true);
                mSend.setTextColor(getResources().getColor(
                        R.color.l_orange));
                mSend.setVisibility(View.VISIBLE);
            } else {
                mSend.setEnabled(false);
                mSend.setTextColor(getResources().getColor(
                        R.color.black));
                mSend.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opening closes the keyboard first and shows the panel after a delay. The flag flips in both
     * branches, so it reflects the requested state even before the delayed runnable has run.
     */
    private void toggleEmoj() {

        if (isEmojOpened) {
            mHandler.removeCallbacks(mShowEmojViewRunnable);
            mEmojView.setVisibility(View.GONE);
        } else {
            if (isKeyboardOpened) {
                closeKeyoboard(mInput);
            }
            showEmojView();
        }
        isEmojOpened = !isEmojOpened;
    }

    private void showEmojView() {
        mHandler.postDelayed(mShowEmojViewRunnable, SHOW_EMOJ_MSG_DELAY_DURATION);
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(mInput);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(mInput, emojicon);
    }

    /**
     * Detects the soft keyboard by comparing the activity height with the visible window frame on
     * every global layout; a gap over 100 px counts as open. Only changes are reported. For
     * example, an activity height of 1920 and a visible frame of 1100 give 820, which counts as
     * open.
     */
    public final void setKeyboardListener(final OnKeyboardVisibilityListener listener) {

        final View activityRootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);

        activityRootView.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    // wasOpened starts false, so a first layout with the keyboard closed reports
                    // nothing; the Rect is reused on each pass.
                    private boolean wasOpened;
                    private final Rect r = new Rect();

                    @Override
                    public void onGlobalLayout() {
                        activityRootView.getWindowVisibleDisplayFrame(r);

                        int heightDiff = ScreenHelper.getActivityHeight(ChatActivity.this) - (r.bottom - r.top);
                        boolean isOpen = heightDiff > 100;
                        if (isOpen == wasOpened) {
                            return;
                        }
                        wasOpened = isOpen;

                        // Stores the largest gap seen so far as the keyboard height; the value
                        // only grows and later sizes the emoji panel.
                        if (AppConfig.getKeyboardyHeight() < heightDiff) {
                            AppConfig.setKeyboardHeight(heightDiff);
                        }

                        listener.onVisibilityChanged(isOpen);
                    }
                });

    }

    /**
     * Passes the room id to the polling service; onPause stops it.
     */
    private void startLongPollingService() {
        Intent intent = new Intent(this, ChatRoomLongPollingService.class);
        intent.putExtra("EXTRA_CHAT_GROUPID", mChatRoomGroupID);
        startService(intent);
    }

    private void stopLongPollingService() {
        stopService(new Intent(this, ChatRoomLongPollingService.class));
    }

    private static final int LOADER_MESSAGE = 0;
    private static final int LOADER_CHAT_TITLE = 1;

    /**
     * The message loader selects this room's rows that are not deleted and whose EVENT_REPLY is
     * not 2, newest first by history id. CursorLoader takes no limit argument, so LIMIT is
     * appended to the sort order: page 2 gives "... DESC LIMIT 40", and page -1 adds nothing.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> cursor = null;
        switch (id) {
            case LOADER_MESSAGE:
                l("Limit the Load Msg : " + (mCurrentLocalHistoryPage != LOAD_PAGE_NO_LIMIT ? (mCurrentLocalHistoryPage * LOCAL_HISTORY_LOAD_LIMIT) : "NO LIMIT"));
                String sortOrderClause = "";
                if (mCurrentLocalHistoryPage != LOAD_PAGE_NO_LIMIT) {
                    sortOrderClause = " LIMIT " + (mCurrentLocalHistoryPage * LOCAL_HISTORY_LOAD_LIMIT);
                }
                cursor = new CursorLoader(this, ChatRoom.CONTENT_URI,
                        ChatRoom.PROJECTION,
                        ChatRoom.Columns.GROUP_ID.getName() + " = ?" + " AND " +
                                ChatRoom.Columns.DELETED.getName() + " = ? AND " + ChatRoom.Columns.EVENT_REPLY.getName() + " != ? ",
                        new String[]{Integer.toString(mChatRoomGroupID), Integer.toString(0), Integer.toString(2)},
                        ChatRoom.Columns.CHAT_HISTORY_ID.getName() + " DESC " + sortOrderClause);
                break;

            // The title loader reads only the title and thumbnail of this room from the room list.
            case LOADER_CHAT_TITLE:
                cursor = new CursorLoader(this, ChatRoomList.CONTENT_URI,
                        new String[]{ChatRoomList.Columns.TITLE.getName(), ChatRoomList.Columns.THUMBNAIL.getName()},
                        ChatRoomList.Columns.GROUP_ID.getName() + "= ? "
                        , new String[]{Integer.toString(mChatRoomGroupID)}, null);
                break;
        }

        return cursor;
    }

    private int mmLastCursorCount = 0;

    /**
     * Message cursors go to the adapter. Title cursors are read and closed here: exactly one row
     * sets the name and image, and otherwise an existing name is shown without an image.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A cursor that is already closed is logged and ignored.
        if (cursor.isClosed()) {
            AppLog.i("## Cusror have closed");
        } else {
            AppLog.i("message on load finished, cursor count: " + cursor.getCount());
            // This counter is shared by both loaders and keeps the row count of the last
            // delivered cursor.
            mmLastCursorCount = cursor.getCount();
            switch (loader.getId()) {
                case LOADER_MESSAGE:
                    mAdapter.setDataCursor(cursor);
                    break;
                case LOADER_CHAT_TITLE:
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        mChatRoomName = cursor.getString(0);
                        mChatRoomImg = cursor.getString(1);

                        mActionBarIMGTXT_Container.setVisibility(View.VISIBLE);
                        mActionBarTXT.setText(mChatRoomName);
                        mActionBarIMG.setImageUrl(mChatRoomImg, VolleyImageLoaderHelper.get());

                    } else {
                        if (!StringUtils.isNullOrEmpty(mChatRoomName)) {
                            mActionBarTXT.setText(mChatRoomName);
                            mActionBarIMG.setVisibility(View.GONE);
                            mActionBarIMGTXT_Container.setVisibility(View.VISIBLE);
                        }
                    }
                    cursor.close();
            }
        }
    }

    /**
     * On reset the adapter is told to clear its task; the message cursor is not used after this.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (mAdapter != null) {
            mAdapter.clearTask();
        }
    }

    /**
     * Runs synchronous provider queries on the calling thread, which here is the main thread. It
     * reads the room title, IS_SINGLE (0 means group) and BLOCK (1 means banned), finds the target
     * member, falls back to the intent's name, and shows or hides the input area depending on the
     * ban.
     */
    private void getChatRoomInfo(String _chatroom_id) {
        Cursor cursor = getContentResolver()
                .query(Chat_Content.ChatRoomList.CONTENT_URI,
                        new String[]{Chat_Content.ChatRoomList.Columns.TITLE
                                .getName(), Chat_Content.ChatRoomList.Columns.IS_SINGLE
                                .getName(), Chat_Content.ChatRoomList.Columns.BLOCK
                                .getName()},
                        Chat_Content.ChatRoomList.Columns.GROUP_ID.getName()
                                + "= ? ", new String[]{_chatroom_id}, null);

        if (cursor != null) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                mChatRoomName = cursor.getString(0);
                isGroupChat = cursor.getInt(1) == 0 ? true : false;
                isChatRoomBaned = cursor.getInt(2) == 1 ? true : false;
            }
            cursor.close();

            supportInvalidateOptionsMenu();
        }

        // Walks the room's message rows and keeps the first member id that differs from the
        // current user's; member ids are compared as strings, ignoring case.
        Cursor mChatCursor = getContentResolver()
                .query(Chat_Content.ChatRoom.CONTENT_URI,
                        new String[]{Chat_Content.ChatRoom.Columns.MEMBER_ID
                                .getName()},
                        Chat_Content.ChatRoom.Columns.GROUP_ID.getName()
                                + "= ? ", new String[]{_chatroom_id}, null);
        if (mChatCursor != null) {
            if (mChatCursor.getCount() > 0) {
                mChatCursor.moveToFirst();
                for (int i = 0; i < mChatCursor
                        .getCount(); i++) {
                    if (!AppConfig
                            .getMyMemberId()
                            .equalsIgnoreCase(
                                    Integer.toString(mChatCursor
                                            .getInt(0)))) {
                        mTargetMember_Id = mChatCursor.getInt(0);
                        break;
                    }
                    mChatCursor.moveToNext();
                }
            }
            mChatCursor.close();
        }

        // The intent's name is used only when the provider gave none; this reads
        // getIntent().getExtras(), so extras are needed here.
        if (mChatRoomName == null
                || TextUtils.isEmpty(mChatRoomName)) {
            mChatRoomName = getIntent().getExtras().getString(EXTRA_CHAT_NAME);
        }

        if (isChatRoomBaned) {
            findViewById(R.id.chat_input).setVisibility(View.GONE);
        } else {
            findViewById(R.id.chat_input).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Counts every non-deleted row of the room, including rows the message loader leaves out by
     * EVENT_REPLY; the background tasks call it to decide paging.
     */
    private int getMsgCountInDatabase() {
        Cursor cursor = getContentResolver().query(ChatRoom.CONTENT_URI, new String[]{"count(*)"},
                ChatRoom.Columns.GROUP_ID.getName() + "= ? AND " +
                        ChatRoom.Columns.DELETED.getName() + "= ? ",
                new String[]{Integer.toString(mChatRoomGroupID), Integer.toString(0)},
                null);

        int count = 0;

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                count = cursor.getInt(0);
            }

            cursor.close();
        }

        return count;
    }

    /**
     * Hands the room id and text to ChatRoomSendMessageService; the activity does not wait for a
     * result.
     */
    private void sendMessage(String message) {
        Intent msgIntent = new Intent(this, ChatRoomSendMessageService.class);
        msgIntent.putExtra("EXTRA_CHATROOM_ID", mChatRoomGroupID);
        msgIntent.putExtra("EXTRA_MSG", message);
        startService(msgIntent);
    }

    /**
     * The chosen list position is passed as the camera-or-album choice, and the group id is passed
     * as a string to ChatImageUploadActivity.
     */
    private void addNewImage() {
        LuvlineDialogHelper.singleChoiceAlert(this, getString(R.string.choose_photo), null,
                getResources().getStringArray(R.array.choose_photo_list),
                new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        final Intent mIntent = new Intent(ChatActivity.this, ChatImageUploadActivity.class);
                        mIntent.putExtra("EXTRA_CAMERA_OR_ALBUM", position);
                        mIntent.putExtra("EXTRA_GROUP_ID", Integer.toString(mChatRoomGroupID));
                        startActivityForResult(mIntent, REQUEST_CODE_UPLOAD_IMAGE);
                        overridePendingTransition(0, 0);
                    }
                }, true);
    }

    /**
     * Last history id that was requested, kept so mLoadHistoryRunnable can retry the same request.
     */
    private int mLastMessageId;

    /**
     * Asks the server for messages older than last_chat_history_id in this room; the URL is built
     * without a timestamp parameter.
     */
    public void requestHistoryFromInternet(int last_chat_history_id) {
        // Only one server history request runs at a time. The flag is cleared by a failure status,
        // an unreadable response, a network error, or the insert task finishing.
        if (!isGetHistoryRunning) {
            isGetHistoryRunning = true;
            mLastMessageId = last_chat_history_id;
            if (!mNoMoreHistoryAvailable) {
                l("Request History : LastChatHistoryID : " + last_chat_history_id + " groupid " + mChatRoomGroupID);
                BaseApi.Api api = FWApi.Apis.getPrevChat;
                BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
                mBuilder.add(AppConfig.getAccessToken())
                        .add(Integer.toString(last_chat_history_id))
                        .add(Integer.toString(mChatRoomGroupID));
                String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);

                FWApi.get().getJsonObjectRequest(url,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                try {
                                    if (FWApi.isSuccess(response
                                            .getString("status"))) {
                                        // On success the running flag stays set until
                                        // InsertHistoryDataInToDatabase finishes writing the rows.
                                        new InsertHistoryDataInToDatabase(ChatActivity.this, response.getJSONArray("list")).execute();
                                    } else {
                                        AppLog.e(response.getString("msg"));

                                        if (NO_HISTORY.equalsIgnoreCase(response
                                                .getString("msg"))) {
                                            mNoMoreHistoryAvailable = true;
                                        }
                                        isGetHistoryRunning = false;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    isGetHistoryRunning = false;
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network error clears the flag and, unless the activity is
                                // finishing, retries through mLoadHistoryRunnable after 1500 ms.
                                isGetHistoryRunning = false;
                                if (!isFinishing()) {
                                    mHandler.postDelayed(mLoadHistoryRunnable, REQUEST_RETRY_DELAY);
                                }
                            }
                        });
            }
        }
    }

    /**
     * After a load, either scrolls to the bottom or keeps the same row in view by shifting the
     * saved index by the number of rows added. For example, first visible 0 at top -12 with 20
     * rows before and 40 now selects position 20 at -12. The scroll-to-end flag is then reset so
     * the next load, such as a new message, scrolls down.
     */
    @Override
    public void onAdapterDataLoadFinished() {
        AppLog.d("## onAdapterDataLoadFinished : " + mListScrollToEndAfterUpdate);
        if (mListScrollToEndAfterUpdate) {
            scrollToBottom();
        } else {
            if (mLastDataListCount != mAdapter.getCount()) {
                mListView.setSelectionFromTop(mLastViewItemIndex + mAdapter.getCount() - mLastDataListCount, mLastViewItemTop);
            }
        }
        mListScrollToEndAfterUpdate = true;
        mLastDataListCount = mAdapter.getCount();
    }

    /**
     * The adapter calls this before refreshing; if the list has no child yet, the top offset is 0.
     */
    @Override
    public void onAdapterDataPrepareRefresh() {
        mLastViewItemIndex = mListView.getFirstVisiblePosition();
        View v = mListView.getChildAt(0);
        mLastViewItemTop = (v == null) ? 0 : v.getTop();
    }

    private void loadMoreHistory() {
        new LoadMoreHistoryAsyncTask(this).execute();
    }

    /**
     * Decides off the main thread between paging in more local rows and asking the server. If the
     * database holds more rows than the current page shows, the page grows, and it switches to
     * unlimited once the page covers every row. With 55 rows, page 1 goes to page 2 (40 < 55), and
     * the next call goes to page 3, where 60 ≥ 55 makes it unlimited.
     */
    private class LoadMoreHistoryAsyncTask extends SimpleBackgroundTask<Void> {
        private int mLastChatHistoryId;

        private boolean mLoadHistoryFromDatabase = true;

        private LoadMoreHistoryAsyncTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Void onRun(Object... objects) {
            int totalCountInDatabase = getMsgCountInDatabase();
            if (totalCountInDatabase > mCurrentLocalHistoryPage * LOCAL_HISTORY_LOAD_LIMIT
                    && mCurrentLocalHistoryPage != LOAD_PAGE_NO_LIMIT) {
                mLoadHistoryFromDatabase = true;
                ++mCurrentLocalHistoryPage;
                if (mCurrentLocalHistoryPage * LOCAL_HISTORY_LOAD_LIMIT >= totalCountInDatabase) {
                    mCurrentLocalHistoryPage = LOAD_PAGE_NO_LIMIT;
                }
            } else {
                mLoadHistoryFromDatabase = false;
                if (mAdapter.getCount() > 0) {
                    // When position 0 holds null, the oldest shown id is taken from position 1.
                    if (mAdapter.getItem(0) == null) {
                        mLastChatHistoryId = ((Chat) mAdapter.getItem(1)).chat_history_id;
                    } else {
                        mLastChatHistoryId = ((Chat) mAdapter.getItem(0)).chat_history_id;
                    }
                } else {
                    // An empty list sends 0 as the last history id.
                    mLastChatHistoryId = 0;
                }
            }

            return null;
        }

        /**
         * Turns off scroll-to-end so the reloaded or inserted rows keep the user's place.
         */
        @Override
        protected void onSuccess(Void aVoid) {
            mListScrollToEndAfterUpdate = false;
            if (mLoadHistoryFromDatabase) {
                l("Load History from database");
                getSupportLoaderManager().restartLoader(LOADER_MESSAGE, null, ChatActivity.this);
            } else {
                requestHistoryFromInternet(mLastChatHistoryId);
            }
        }
    }

    /**
     * With 20 rows or fewer the loader starts unlimited and no page growth is needed later;
     * otherwise it starts at page 1, the newest 20 rows.
     */
    private class InitMsgLoaderTask extends SimpleBackgroundTask<Void> {

        private InitMsgLoaderTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Void onRun(Object... objects) {
            if (getMsgCountInDatabase() <= LOCAL_HISTORY_LOAD_LIMIT) {
                mCurrentLocalHistoryPage = LOAD_PAGE_NO_LIMIT;
            }
            return null;
        }

        @Override
        protected void onSuccess(Void aVoid) {
            getSupportLoaderManager().restartLoader(LOADER_MESSAGE, null, ChatActivity.this);
        }
    }

    /**
     * Parses the server list with Gson and inserts one row per chat in a single applyBatch call.
     * Failures are only logged, and onSuccess still clears the running flag, so a later request
     * can be made.
     */
    private class InsertHistoryDataInToDatabase extends SimpleBackgroundTask<Void> {
        private JSONArray mmJSONData;

        private InsertHistoryDataInToDatabase(Activity activity, JSONArray jsonArray) {
            super(activity);
            mmJSONData = jsonArray;
        }

        @Override
        protected Void onRun(Object... objects) {
            // A cancelled task skips the parse and the insert but still returns normally.
            if (!isCancelled()) {
                AppLog.e("Parse Data start");
                AppLog.e(mmJSONData.toString());
                ArrayList<Chat> data = parse(mmJSONData);
                if (data != null
                        && data.size() != 0) {
                    AppLog.e("SyncData start");
                    ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
                    Uri uri = ChatRoom.CONTENT_URI;

                    for (Chat d : data) {

                        // Rows of type "msg", matched ignoring case, are stored with event_reply
                        // 1.
                        if (d.type.equalsIgnoreCase("msg")) {
                            d.event_reply = 1;
                        }

                        batch.add(ContentProviderOperation.newInsert(uri).
                                withValue(ChatRoom.Columns.CHAT_HISTORY_ID.getName(), d.chat_history_id).
                                withValue(ChatRoom.Columns.TYPE.getName(), d.type).
                                withValue(ChatRoom.Columns.GROUP_ID.getName(), d.group_id).
                                withValue(ChatRoom.Columns.CONTENT.getName(), d.content).
                                withValue(ChatRoom.Columns.DEVICE_ID.getName(), d.device_id).
                                withValue(ChatRoom.Columns.IMAGE_ID.getName(), d.image_id).
                                withValue(ChatRoom.Columns.CREATE_DATE.getName(), d.create_date).
                                withValue(ChatRoom.Columns.MEMBER_ID.getName(), d.member_id).
                                withValue(ChatRoom.Columns.USERNAME.getName(), d.username).
                                withValue(ChatRoom.Columns.EVENT_REPLY.getName(), d.event_reply).
                                withValue(ChatRoom.Columns.UPDATED_DATE.getName(), d.updated_date).
                                withValue(ChatRoom.Columns.DELETED.getName(), d.deleted).
                                withValue(ChatRoom.Columns.EVENT_TITLE.getName(), d.event_title).
                                withValue(ChatRoom.Columns.DISPLAY_DATE.getName(), d.display_date).
                                withValue(ChatRoom.Columns.FEE.getName(), d.fee).
                                withValue(ChatRoom.Columns.VENUS.getName(), d.venus).
                                withValue(ChatRoom.Columns.EVENT_ID.getName(), d.event_id).
                                withValue(ChatRoom.Columns.IMAGE.getName(), d.image).
                                withValue(ChatRoom.Columns.FAST_IMAGE.getName(), d.fast_image).
                                withValue(Chat_Content.ChatRoom.Columns.EVENT_IMAGE.getName(), d.event_image).
                                withValue(Chat_Content.ChatRoom.Columns.PROFILE.getName(), d.profile)
                                .build());
                    }
                    try {
                        // The authority string must match the one the provider declares, or the
                        // batch fails.
                        getContentResolver().applyBatch("com.fw.luvline.provider.Chat_Provider", batch);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    } catch (OperationApplicationException e) {
                        e.printStackTrace();
                    }
                    AppLog.e("SyncData end");
                }
            }
            return null;
        }

        /**
         * Clears the running flag so the next scroll to the top may request more history.
         */
        @Override
        protected void onSuccess(Void aVoid) {
            mListScrollToEndAfterUpdate = false;
            isGetHistoryRunning = false;
        }

        /**
         * The TypeToken keeps the generic element type, so Gson builds Chat objects rather than
         * maps.
         */
        private ArrayList<Chat> parse(JSONArray json) {

            Type type = new TypeToken<ArrayList<Chat>>() {
            }.getType();
            return new Gson().fromJson(json.toString(), type);
        }
    }

    /**
     * Debounces scrolling: any pending scroll is removed and a new one is posted on the list after
     * 400 ms, so a burst of calls ends in one scroll.
     */
    private void scrollToBottom() {
        mListView.removeCallbacks(mScrollListToBottomRunnable);
        mListView.postDelayed(mScrollListToBottomRunnable, LIST_SCROLL_TO_BOTTOM_DELAY_DURATION);
    }

    /**
     * Minimum gap between accepted sends, in milliseconds.
     */
    private static final int FIXED_FREQUENCY_TIME = 1 * 1000;
    private static final int SHOW_EMOJ_MSG_DELAY_DURATION = 200;
    private static final int LIST_SCROLL_TO_BOTTOM_DELAY_DURATION = 400;
    private static final int LIST_SCROLL_DURATION = 100;

    /**
     * Scroll time per item; the total scroll duration grows with the distance.
     */
    private final int FIXED_MOVE_EACH_ITEM_DURATION = 160;
    /**
     * Smooth-scrolls to the last adapter item. The duration is the number of items below the last
     * visible one times 160 ms; for example, 50 items with 39 last visible give 10 × 160 = 1600
     * ms.
     */
    private Runnable mScrollListToBottomRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            if (mListView != null
                    && mAdapter != null) {
                int leftItemToMove = 0;
                int totalDuration = 0;
                int idx = 0;

                // When the last item is already visible the distance is 0, so the scroll takes no
                // time.
                leftItemToMove = (idx = (mAdapter.getCount() - 1)) - mListView.getLastVisiblePosition();
                totalDuration = leftItemToMove * FIXED_MOVE_EACH_ITEM_DURATION;

                mListView.smoothScrollToPositionFromTop(idx, 0, totalDuration);
            }
        }
    };

    /**
     * Fetches the target's profile and, on a success status, opens the gift screen with the
     * username and picture; a failure status or a network error is only logged.
     */
    private void getTargetUserInformation(String mTargetId) {
        if (mTargetId != null) {
            BaseApi.Api api = FWApi.Apis.getDetail;
            BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(
                    api.getParamCount());
            mBuilder.add(AppConfig.getAccessToken()).add(mTargetId);
            String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
            AppLog.e("urlBuilder : " + api.getApiUrlWithoutAppendCurrentTimeMillis());
            FWApi.get().getJsonObjectRequest(url,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                if (FWApi.isSuccess(response
                                        .getString("status"))) {
                                    final PersonModel targetUser = new Gson()
                                            .fromJson(
                                                    response.getString("person").toString(),
                                                    PersonModel.class);

                                    _SendGiftNow(mTargetId, targetUser.basic.username, targetUser.basic.profile_pic);
                                } else {
                                    AppLog.e(response.getString("msg"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AppLog.e("Network Error");
                        }

                    });
        }

    }

    /**
     * Retries the last history request once the network is available, checking again every 1500 ms
     * until then; onDestroy removes it.
     */
    private Runnable mLoadHistoryRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            if (NetworkHelper.isNetworkAvailable()) {
                requestHistoryFromInternet(mLastMessageId);
            } else {
                mHandler.postDelayed(this, REQUEST_RETRY_DELAY);
            }
        }
    };
    private static final int REQUEST_RETRY_DELAY = 1500;

    /**
     * On an ad result, loads the thumbnail with Picasso. Only after the image loads does it expand
     * the container, and only if the container is still GONE, then schedules a scroll to the
     * bottom after 700 ms (400 × 2 − 100) to account for the expansion. The click listener is
     * attached whether or not the image loads, and a failed ad request is ignored.
     */
    private void requestAdvertising() {
        AppLog.d("Request Advertising");
        ChatRoomController.getAdv(new ChatRoomController.OnChatRoomListener() {
            @Override
            public void onSuccess(Object obj) {
                Advertising adv = (Advertising) obj;
                AppLog.d("ADVERTISING : " + adv.thumbnail);
                PicassoImageLoader
                        .get()
                        .load(adv.thumbnail)
                        .placeholder(R.drawable.img_landing_placeholder).into(mChat_adv_img, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (mChatAdvExpandableLinearLayout.getVisibility() == View.GONE) {
                            mChatAdvExpandableLinearLayout.expand();
                            mListView.removeCallbacks(mScrollListToBottomRunnable);
                            mListView.postDelayed(mScrollListToBottomRunnable, LIST_SCROLL_TO_BOTTOM_DELAY_DURATION * 2 - 100);
                        }

                    }

                    @Override
                    public void onError() {

                    }
                });
                mChat_adv_img.setOnClickListener(new AdvImageClickListener(adv));
            }

            @Override
            public void onFail(Object obj) {

            }
        });
    }

    /**
     * Opens the ad through Advertising.start and plays the slide-in animation when that returns
     * true, or no animation otherwise.
     */
    private class AdvImageClickListener implements View.OnClickListener {

        private Advertising adv;

        public AdvImageClickListener(Advertising advertising) {
            adv = advertising;
        }

        @Override
        public void onClick(View v) {

            if (adv.start(v.getContext())) {
                overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
            } else {
                overridePendingTransition(0, 0);
            }
        }
    }
}
