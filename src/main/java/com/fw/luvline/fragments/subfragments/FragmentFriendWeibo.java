/*
 * Shows the signed-in user's mutual Weibo friends in a list, marking those already registered as
 * members and offering an invite button for the rest. When no valid stored token exists, a connect
 * image starts Weibo SSO authorization; the new token is linked to the member account on the
 * server, saved, and the list is then loaded. Loading goes through getFriendWithRefresh, which
 * pages the friends API by a cursor, appends users to the adapter, then asks the server which of
 * those ids are members so getView can hide their invite buttons. The isRunning, hasMore and
 * nextCursor fields are shared by the scroll listener, pull-to-refresh and the request callbacks
 * so that only one request runs at a time.
 */
package com.fw.luvline.fragments.subfragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.datamanager.MemberController;
import com.fw.luvline.fragments.BaseHomeActivityFragment;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.utils.AccessTokenKeeper;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.EndlessScrollListener;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.google.gson.Gson;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.FriendshipsAPI;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FragmentFriendWeibo extends BaseHomeActivityFragment implements OnRefreshListener {
    /**
     * Read again from AccessTokenKeeper before each load, so it follows whatever token is
     * currently saved.
     */
    private Oauth2AccessToken mWeiboAccessToken;

    private FriendshipsAPI mWeiboFriendRequest;

    private ListView mListView;

    private WeiboAdapter mWeiboAdapter;
    private EndlessScrollListener mEndlessScrollListener;
    private PullToRefreshLayout mPullToRefreshLayout;

    /**
     * Set when a friends request starts and cleared by the callbacks; while it is true,
     * getFriendWithRefresh returns at once, so scroll and refresh triggers that overlap are
     * dropped.
     */
    private boolean isRunning = false;
    /**
     * Cleared when a page comes back shorter than FIXED_MAX_COUNT; the scroll listener then stops
     * asking for more pages.
     */
    private boolean hasMore = true;
    /**
     * Cursor sent to the friends API; it goes up by one after each full page and is reset to 0 on
     * refresh or after the last page.
     */
    private int nextCursor = 0;
    private ImageView mFacebookConnect;
    private ProgressBar mProgress;

    /**
     * Ids the server reported as registered members, compared case-insensitively by isLuvlineUser;
     * ids are appended on each load and the list is never cleared.
     */
    private ArrayList<String> registerdList;
    private AuthInfo mWeiboAuth;
    private SsoHandler mSsoHandler;

    /**
     * Page size sent to the API and the threshold for deciding that another page may exist.
     */
    private final int FIXED_MAX_COUNT = 50;

    public static FragmentFriendWeibo newInstance() {
        FragmentFriendWeibo fragment = new FragmentFriendWeibo();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_facebookfriend_list, container, false);
        mListView = (ListView) v.findViewById(R.id.pull_refresh_list);
        mFacebookConnect = (ImageView) v.findViewById(R.id.fb_connect);
        mProgress = (ProgressBar) v.findViewById(R.id.progress);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewGroup viewGroup = (ViewGroup) view;
        mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);
        // All children can trigger a pull, and pulls are reported to this fragment's
        // onRefreshStarted.
        ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable().listener(this).setup(mPullToRefreshLayout);
        mPullToRefreshLayout.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the host calls this fragment's options-menu callbacks, including
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before initData runs, because getView reads it for every row.
        registerdList = new ArrayList<String>();
        // 创建微博实例
        mWeiboAuth = new AuthInfo(getActivity(), AppConfig.getWeiboAppKey(getActivity()), getString(R.string.weibo_app_url), "all");
        mSsoHandler = new SsoHandler(getActivity(), mWeiboAuth);
        initData();
    }

    /**
     * Chooses between the two screen states: with a valid saved token the list, adapter and paging
     * listener are set up and the first page is requested; without one only the connect image is
     * shown. It runs again after a successful link, which switches the screen to the list state.
     */
    private void initData() {
        mWeiboAccessToken = AccessTokenKeeper.readAccessToken(getActivity());
        if (mWeiboAccessToken != null && mWeiboAccessToken.isSessionValid()) {
            mFacebookConnect.setVisibility(View.GONE);
            mWeiboAdapter = new WeiboAdapter();
            mListView.setAdapter(mWeiboAdapter);
            // The listener is built with 0 as its constructor argument; its onLoadMore only
            // requests another page while hasMore is true, and getFriendWithRefresh(false) keeps
            // the current cursor.
            mEndlessScrollListener = new EndlessScrollListener(0) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (hasMore) {
                        getFriendWithRefresh(false);
                    }
                }
            };
            mListView.setOnScrollListener(mEndlessScrollListener);
            getFriendWithRefresh(true);
        } else {
            mFacebookConnect.setVisibility(View.VISIBLE);
            mFacebookConnect.setImageResource(R.drawable.ic_weibo_logo);
            mFacebookConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestWeiboInformation();
                }
            });
        }
    }

    /**
     * Runs SSO authorization, then links the returned uid and token to the member account on the
     * server. The token is saved only when the server reports success; on a server-side refusal
     * the saved token is cleared. Cancel, SDK errors and an invalid token all end in the same
     * network-error message.
     */
    private void requestWeiboInformation() {
        mSsoHandler.authorize(new WeiboAuthListener() {

            @Override
            public void onComplete(Bundle values) {
                mWeiboAccessToken = Oauth2AccessToken.parseAccessToken(values);
                if (mWeiboAccessToken.isSessionValid()) {
                    MemberController.linkWeiboWithWBToken(mWeiboAccessToken.getUid(), mWeiboAccessToken.getToken(), new MemberController.CallBack() {
                        @Override
                        public void onSuccess(JSONObject result) {
                            try {
                                if (FWApi.isSuccess(result.getString("status"))) {
                                    AccessTokenKeeper.writeAccessToken(getActivity(), mWeiboAccessToken);
                                    // The parent is told that Weibo is now linked before initData
                                    // reloads this screen with the saved token.
                                    getParent().checkWeibo(null);
                                    initData();
                                } else {
                                    String error = result.getString("msg");
                                    // Both known refusal codes show the same message resource; any
                                    // other msg shows nothing, and in every refusal case the
                                    // stored token is cleared.
                                    if (error.equalsIgnoreCase("MORE_ONE_ACCOUNT")) {
                                        LuvlineDialogHelper.dialogMsg(getActivity(), R.string.error_email_exist);
                                    } else if (error.equalsIgnoreCase("ACCOUNT_USED")) {
                                        LuvlineDialogHelper.dialogMsg(getActivity(), R.string.error_email_exist);
                                    }
                                    AccessTokenKeeper.clear(getActivity());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFail(VolleyError error) {
                            AppLog.e("Network Error");
                            showNetworkError();
                        }
                    });
                } else {
                    AppLog.e("Network Error");
                    showNetworkError();
                }
            }

            @Override
            public void onWeiboException(WeiboException e) {
                AppLog.e("Network Error");
                showNetworkError();
                e.printStackTrace();
            }

            @Override
            public void onCancel() {
                AppLog.e("Network Error");
                showNetworkError();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
        case R.id.action_sms:
            shareToFriend();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Shares plain text made of the member's username followed by the share_msg string, through a
     * system chooser titled share_title.
     */
    private void shareToFriend() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.sSelfMemberDetail.username + getString(R.string.share_msg));
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
    }

    @Override
    public void onRefreshStarted(View view) {
        // Pull-to-refresh restarts paging from the first page; getFriendWithRefresh(true) also
        // resets the cursor and clears the adapter when the response arrives.
        nextCursor = 0;
        getFriendWithRefresh(true);
    }

    /**
     * Invites by screen name, not id, through the parent; nothing happens if the parent is null.
     */
    private void inviteFriend(WeiboUser target) {
        if (getParent() != null) {
            getParent().shareToWeibo(target.screen_name);
        }
    }

    private void fetchDataFromNetwork() {
        getFriendWithRefresh(true);
    }

    /**
     * Linear scan; with an empty registered list every id gives false, so every row shows an
     * invite button.
     */
    private boolean isLuvlineUser(String userid) {
        for (String string : registerdList) {
            if (string.equalsIgnoreCase(userid))
                return true;
        }
        return false;
    }

    /**
     * A refresh, or an empty adapter, resets the cursor to 0 and hasMore to true, so the first
     * page is requested again. The request is made only when the reloaded token is valid.
     */
    private void getFriendWithRefresh(boolean isRefresh) {
        if (isRunning)
            return;
        isRunning = true;
        if (isRefresh || mWeiboAdapter.getCount() == 0) {
            nextCursor = 0;
            hasMore = true;
        }
        mProgress.setVisibility(View.VISIBLE);
        mWeiboAccessToken = AccessTokenKeeper.readAccessToken(getActivity());
        AppLog.d("mWeiboAccessToken valid " + mWeiboAccessToken.isSessionValid());
        if (mWeiboAccessToken != null && mWeiboAccessToken.isSessionValid()) {
            mPullToRefreshLayout.setRefreshing(true);
            mWeiboFriendRequest = new FriendshipsAPI(getActivity(), AppConfig.getWeiboAppKey(getActivity()), mWeiboAccessToken);
            // Asks for up to FIXED_MAX_COUNT mutual friends of the token's uid, starting at
            // nextCursor; the uid string must parse as a long.
            mWeiboFriendRequest.bilateral(Long.parseLong(mWeiboAccessToken.getUid()), FIXED_MAX_COUNT, nextCursor, new RequestListener() {

                @Override
                public void onComplete(String jsonBody) {
                    try {
                        WeiboFreind mJsonObject = new Gson().fromJson(jsonBody, WeiboFreind.class);
                        // A full page means there may be another one
                        if (mJsonObject.users.size() >= FIXED_MAX_COUNT) {
                            nextCursor++;
                            hasMore = true;
                        } else {
                            nextCursor = 0;
                            hasMore = false;
                        }

                        ArrayList<String> idList = new ArrayList<String>();
                        for (WeiboUser weiboUser : mJsonObject.users) {
                            idList.add(weiboUser.id);
                        }

                        // Ids joined with commas, for example "11,22,33", as the single argument
                        // of the membership check; no users gives an empty string.
                        final String checkIds = TextUtils.join(",", idList);
                        // The adapter is cleared only now that the response is in hand, so a
                        // failed refresh keeps the rows already shown.
                        if (isRefresh) {
                            mWeiboAdapter.clear();
                        }
                        mWeiboAdapter.addAll(mJsonObject.users);

                        // Users are added before this check returns; when it succeeds,
                        // notifyDataSetChanged redraws the rows so members lose their invite
                        // buttons.
                        MemberController.checkUserExist(checkIds, "weibo", new MemberController.CallBack() {
                            @Override
                            public void onSuccess(JSONObject resultJson) {
                                try {
                                    // Registered ids are stored and the list redrawn only when the
                                    // status is a success and the list is non-empty; in every case
                                    // the finally block clears isRunning and ends the refresh
                                    // indicator.
                                    if (FWApi.isSuccess(resultJson.getString("status")) && resultJson.getJSONArray("list").length() != 0) {
                                        for (int i = 0; i < resultJson.getJSONArray("list").length(); i++) {
                                            registerdList.add(resultJson.getJSONArray("list").getString(i));
                                        }
                                        isRunning = false;
                                        mWeiboAdapter.notifyDataSetChanged();
                                        mPullToRefreshLayout.setRefreshing(false);
                                        mProgress.setVisibility(View.GONE);
                                    }
                                } catch (JSONException e) {
                                    isRunning = false;
                                    mProgress.setVisibility(View.GONE);
                                } finally {
                                    isRunning = false;
                                    mPullToRefreshLayout.setRefreshComplete();
                                    mProgress.setVisibility(View.GONE);
                                }
                            }

                            @Override
                            public void onFail(VolleyError error) {
                                mPullToRefreshLayout.setRefreshComplete();
                                isRunning = false;
                                mProgress.setVisibility(View.GONE);
                            }
                        });

                    } catch (Exception e) {
                        isRunning = false;
                        e.printStackTrace();
                    } finally {
                        // This runs as soon as the membership check has been sent, so the
                        // indicator and progress bar are hidden before that check's callback
                        // arrives, while isRunning stays true until the callback runs.
                        mPullToRefreshLayout.setRefreshComplete();
                        mProgress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onWeiboException(WeiboException e) {
                    mPullToRefreshLayout.setRefreshComplete();
                    isRunning = false;
                    mProgress.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Gson fills these fields from the response by matching their names to the JSON keys, so
     * renaming a field stops it from being filled.
     */
    private class WeiboFreind {
        public int total_number;
        public ArrayList<WeiboUser> users;
    }

    private class WeiboUser {
        public String id;
        public String profile_image_url;
        public String screen_name;
    }

    /**
     * Rows are recycled through a ViewHolder kept in each view's tag.
     */
    private class WeiboAdapter extends ArrayAdapter<WeiboUser> {
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_friend_list_item, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.img = (CircleImageView) convertView.findViewById(R.id.friend_list_img);
                mViewHolder.txt = (TextView) convertView.findViewById(R.id.friend_list_txt);
                mViewHolder.btnInvite = (Button) convertView.findViewById(R.id.friend_list_invite);
                convertView.setTag(mViewHolder);
            } else {
                // A recycled row still carries the previous user's image URL; clearing it first
                // keeps the old picture from showing while the new one loads.
                mViewHolder = (ViewHolder) convertView.getTag();
                // Clear previous loaded images
                mViewHolder.img.setImageUrl(null, VolleyImageLoaderHelper.get());
            }

            WeiboUser data = getItem(position);
            mViewHolder.img.setImageUrl(data.profile_image_url, VolleyImageLoaderHelper.get());
            mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
            mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
            mViewHolder.img.setmDefaultImageResource(R.drawable.img_person_placeholder);
            mViewHolder.txt.setText(data.screen_name);
            // Membership is looked up on every bind, so the redraw that follows the membership
            // check updates rows already on screen.
            if (!isLuvlineUser(data.id)) {
                mViewHolder.btnInvite.setVisibility(View.VISIBLE);
                // A fresh listener is bound on each call, so a recycled button always invites the
                // user shown in its row.
                mViewHolder.btnInvite.setOnClickListener(new OnInviteListener(data));
            } else {
                mViewHolder.btnInvite.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class OnInviteListener implements View.OnClickListener {
            private WeiboUser mUid;

            private OnInviteListener(WeiboUser uid) {
                mUid = uid;
            }

            @Override
            public void onClick(View v) {
                inviteFriend(mUid);
            }
        }

        class ViewHolder {
            CircleImageView img;
            TextView txt;
            Button btnInvite;
        }
    }
}
