/*
 * Shows the member's Facebook friends in a paged, searchable list, and lets the member open a
 * friend's profile or send app invites. Every load goes through getDataFromInternet. With no
 * stored Facebook token it only shows a connect button; otherwise it requests one page from the
 * server, and SyncData parses the JSON list off the main thread and appends it to the adapter.
 * Paging, search, refresh and Facebook login all feed that one loader and share
 * mCurrentPageNumber, mCurrentQ, isSearching and mRequestSeq. Logging in first links the token
 * with the server, and only a successful link rebuilds the menu and reloads page one.
 */
package com.fw.luvline.fragments.subfragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.fw.luvline.R;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.adapter.FBFriendAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.fragments.BaseHomeActivityFragment;
import com.fw.luvline.model.FriendListItemFBModel;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.EndlessScrollListener;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.ViewPressEffectHelper;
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

public class FragmentFriendFacebook extends BaseHomeActivityFragment implements FBFriendAdapter.FBInviteListener, OnRefreshListener{

	/**
	 * Page last requested; 1 means the list is cleared and loaded from the start.
	 * getDataFromInternet reads this field to decide on clearing, so callers set it before
	 * calling.
	 */
	private int mCurrentPageNumber = 1;
	/**
	 * Keyword sent with each friends request; empty means no filter.
	 */
	private String mCurrentQ = "";

	private PullToRefreshLayout mPullToRefreshLayout;
	private FBFriendAdapter mFriendAdapter;
	private ProgressBar mProgressBar;

	/**
	 * True while a request or its parsing is in progress. getDataFromInternet returns early while
	 * it is set, so scrolling can't stack page loads; searchQ clears it to force a new request.
	 */
	private boolean isSearching = false;
	/**
	 * Numbers each friends request. Replies whose number is not the latest are ignored.
	 */
	private int mRequestSeq = 0;
	private SearchView mSearchView;
	private ImageView mFacebookConnect;

	private CallbackManager callbackManager;

	private MenuItem menuItem;
	private ListView mListView;
	private EndlessScrollListener mEndlessScrollListener;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment FragmentFriendFacebook.
	 */
	public static FragmentFriendFacebook newInstance() {
		FragmentFriendFacebook fragment = new FragmentFriendFacebook();
		return fragment;
	}
	public FragmentFriendFacebook() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_facebookfriend_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ViewGroup viewGroup = (ViewGroup) view;

		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

		// We need to set up the PullToRefreshLayout manually
		ActionBarPullToRefresh.from(getActivity())
				.allChildrenArePullable()
				.listener(this)
				.setup(mPullToRefreshLayout);
		// The refresh gesture is disabled right after setup, so onRefreshStarted only runs if
		// something enables it again.
		mPullToRefreshLayout.setEnabled(false);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created here so it exists before onActivityCreated registers the login callback with it
		// and before onActivityResult forwards results to it.
		callbackManager = CallbackManager.Factory.create();
		setHasOptionsMenu(true);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		/** Progress **/
		mProgressBar = (ProgressBar) getView().findViewById(R.id.progress);
		mFacebookConnect = (ImageView) getView().findViewById(R.id.fb_connect);
		mListView = (ListView) getView().findViewById(R.id.pull_refresh_list);
		mFriendAdapter = new FBFriendAdapter(getActivity());
		mFriendAdapter.setFBInviteListener(this);
		mListView.setAdapter(mFriendAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FriendListItemFBModel data = (FriendListItemFBModel) parent.getAdapter().getItem(position);
				// Rows for app members that have a member id open their profile; every other row
				// opens the app invite dialog.
				if(data.is_app_user && !StringUtils.isNullOrEmpty(data.member_id)) {
					AppLog.e("position : " + position);
					Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
					intent.putExtra("EXTRA_PEARSON_ITEM_ID", data.member_id);
					getParent().startNewActivity(intent);
				}else {
					suggestFriend(data.uid);
				}
			}
		});
		// The listener reports the next page number, which is stored first because
		// getDataFromInternet reads mCurrentPageNumber for clearing.
		mEndlessScrollListener = new EndlessScrollListener(1) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				mCurrentPageNumber = page;
				getDataFromInternet(mCurrentPageNumber);
			}
		};
		mListView.setOnScrollListener(mEndlessScrollListener);
		mCurrentPageNumber = 1;
		// The first load runs on creation; without a stored token it only shows the connect
		// button.
		getDataFromInternet(mCurrentPageNumber);
		/** Detect auth completion of Facebook callback */
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// The token goes to the server before it is stored locally; linkFacebook's
						// reply arrives asynchronously, so the token is stored by the time its
						// success path reloads friends and checks it.
						linkFacebook(loginResult.getAccessToken().getToken());
						AppConfig.setFBAccessToken(loginResult.getAccessToken().getToken());
					}

					@Override
					public void onCancel() {
					}

					@Override
					public void onError(FacebookException e) {
					}
				});
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding is needed for the LoginManager callback above to fire, since login is started
		// from this fragment.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	public void searchQ(String q) {
		AppLog.e("searchQ : " + q);
		mCurrentPageNumber = 1;
		// Reloads when the stored keyword is empty or differs ignoring case. For example, stored
		// "Ann" and new "ann" sends nothing, while stored "" and new "" reloads page one.
		if(mCurrentQ.equalsIgnoreCase("") || !mCurrentQ.equalsIgnoreCase(q)) {
			mCurrentQ = (q.length() == 0) ? "" : q;
			// Clearing the flag lets a search start even while an older page request is pending;
			// that older reply is then dropped by the sequence check.
			isSearching = false;
			getDataFromInternet(mCurrentPageNumber);
		}
	}

	private void suggestFriend(String id) {
		String appLinkUrl = "http://invite.example/appinstall";
		// When the dialog cannot be shown, nothing happens.
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
					.setApplinkUrl(appLinkUrl)
					.build();
			AppInviteDialog.show(this, content);
		}
	}

	private void getDataFromInternet(int page) {
		// Without a stored token no request is made; the connect button starts login, and any
		// refresh spinner is stopped.
		if (AppConfig.getFBAccessToken() == null) {
			mFacebookConnect.setVisibility(View.VISIBLE);
			ViewPressEffectHelper.attach(mFacebookConnect);
			mFacebookConnect.setOnClickListener(new FacebookConnect());
			mPullToRefreshLayout.setRefreshing(false);
		} else {
			mFacebookConnect.setVisibility(View.GONE);
			if(isSearching) {
				return;
			}
			isSearching = true;
			// Example: request A gets 1; a search clears isSearching and request B gets 2; when A
			// replies, 1 != 2, so A is ignored.
			final int seq = ++mRequestSeq;
			// Clearing before the reply empties the list at once for a new search or reload.
			if (mCurrentPageNumber == 1) {
				mFriendAdapter.clearAll();
			}
			mProgressBar.setVisibility(View.VISIBLE);
			BaseApi.Api api = FWApi.Apis.getFBFriendsWithKeywords;
			BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
			// Five values in this order: app access token, "facebook", page as text, Facebook
			// token, current keyword.
			mBuilder.add(AppConfig.getAccessToken()).add("facebook").add(page + "").add(AppConfig.getFBAccessToken())
					.add(mCurrentQ);
			String url = api.getApiUrlWithoutAppendCurrentTimeMillis()
					+ mBuilder.createParamStringWithoutTimeMillis(api);
			FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject jsonObject) {
					// Stale replies return without touching isSearching or the progress bar, which
					// now belong to the newer request.
					if (seq != mRequestSeq) {
						return;
					}
					try {
						if (FWApi.isSuccess(jsonObject.getString("status"))) {
							// No friends: the page-one list was already cleared before the
							// request, so it stays empty and only the loading state is reset.
							if (jsonObject.getString("msg").equalsIgnoreCase("EMPTY_FRIEND")) {
								mPullToRefreshLayout.setRefreshComplete();
								isSearching = false;
								mProgressBar.setVisibility(View.GONE);
							} else {
								// The request's number is passed on so the parsed result can be
								// dropped if a newer request starts meanwhile.
								new SyncData(seq).execute(jsonObject.getJSONArray("list"));
							}

						} else {
							AppLog.e(jsonObject.getString("msg"));
							// The server reports no linked social account, so the connect button
							// is shown again.
							if(jsonObject.getString("msg").equalsIgnoreCase("NO_SOCIAL")) {
								mFacebookConnect.setVisibility(View.VISIBLE);
								ViewPressEffectHelper.attach(mFacebookConnect);
								mFacebookConnect.setOnClickListener(new FacebookConnect());
								setHasOptionsMenu(true);
							}
							isSearching = false;
							mProgressBar.setVisibility(View.GONE);
						}
					} catch (JSONException e) {
						// A missing field ends the load like a failure, so later loads are not
						// blocked by isSearching.
						e.printStackTrace();
						isSearching = false;
						mProgressBar.setVisibility(View.GONE);
					}

				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError volleyError) {
					AppLog.e("Network Error");
					// Logged before the sequence check, so failures of stale requests are still
					// logged.
					if (seq != mRequestSeq) {
						return;
					}
					isSearching = false;
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	private BaseHomeActivityFragment getCurrentFramgnet() {
		return this;
	}

	private void linkFacebook(String fbToken) {
		BaseApi.Api api = FWApi.Apis.linkSocial;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api
				.getParamCount());
		mBuilder.add(AppConfig.getAccessToken());
		mBuilder.add(fbToken);
		FWApi.get().postJsonObjectRequest(api, mBuilder.create(), new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					if (FWApi.isSuccess(jsonObject.getString("status"))) {
						// The menu was cleared while there was no token: build it again.
						getParent().invalidateOptionsMenu();
						// The token is now linked, so the list restarts from page one.
						mCurrentPageNumber = 1;
						getDataFromInternet(mCurrentPageNumber);
					}else {
						AppLog.e(jsonObject.getString("msg"));
						String error = jsonObject.getString("msg");
						// Both messages show the same dialog text.
						if( error .equalsIgnoreCase("MORE_ONE_ACCOUNT")) {
							LuvlineDialogHelper.dialogMsg(getActivity(),R.string.error_email_exist);
						}else if( error .equalsIgnoreCase("ACCOUNT_USED")) {
							LuvlineDialogHelper.dialogMsg(getActivity(),R.string.error_email_exist);
						}

						// On any refusal the token is dropped and the Facebook session logged out,
						// so the next load shows the connect button again.
						AppConfig.setFBAccessToken(null);
						callFacebookLogout(getActivity());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {
				showNetworkError();
				// A network failure is handled like a refusal.
				AppConfig.setFBAccessToken(null);
				callFacebookLogout(getActivity());
			}
		});
	}
	@Override
	public void invite(String uid) {
		suggestFriend(uid);
	}
	/** Option Menu **/
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// With no token the menu is emptied; a successful link calls invalidateOptionsMenu, so
		// this runs again and inflates the search and share menu.
		if (AppConfig.getFBAccessToken() == null) {
			menu.clear();
		}else {
			inflater.inflate(R.menu.menu_search_with_share, menu);
			menuItem = menu.findItem(R.id.action_search);
			MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {
				// Called when SearchView is expanding
				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
					mSearchView.onActionViewExpanded();
					updateSearchView(mSearchView);
					return true;
				}

				// Called when SearchView is collapsing
				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					mSearchView.onActionViewCollapsed();
					// Closing the search reloads the unfiltered list and rebuilds the menu.
					searchQ("");
					getParent().invalidateOptionsMenu();
					return true;
				}
			});
			super.onCreateOptionsMenu(menu, inflater);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.action_sms:
				shareToFriend();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}
	private void shareToFriend(){
		Intent intent2 = new Intent();
		intent2.setAction(Intent.ACTION_SEND);
		intent2.setType("text/plain");
		// The text is the current member's username directly followed by the share_msg string.
		intent2.putExtra(Intent.EXTRA_TEXT, AppConfig.sSelfMemberDetail.username + getString(R.string.share_msg));
		startActivity(Intent.createChooser(intent2, getString(R.string.share_title)));
	}
	private void updateSearchView(SearchView v) {

		setSearchTextColour(mSearchView);

		// Set search listener
		mSearchView.setOnQueryTextListener(
				new SearchView.OnQueryTextListener() {
					/** called when user click the submit
					 * button in the keyboard **/
					@Override
					public boolean onQueryTextSubmit(String query) {
						// Only submitting searches; onQueryTextChange does nothing. Returning
						// false keeps the SearchView's default submit handling.
						searchQ(mSearchView.getQuery().toString());
						return false;
					}

					/** It will be called when the query
					 * in the searchview changes **/
					@Override
					public boolean onQueryTextChange(String newText) {
						return false;
					}
				}
		);
	}

	private class FacebookConnect implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Passing the fragment makes the login result arrive in this fragment's
			// onActivityResult.
			LoginManager.getInstance().logInWithReadPermissions(getCurrentFramgnet(),
					AppConfig.sFacebookPermissionList);
		}
	}

	@Override
	public void onRefreshStarted(View view) {
		// A refresh always restarts at page one, and is ignored while isSearching is set.
		mCurrentPageNumber=1;
		getDataFromInternet(mCurrentPageNumber);
	}
	/**
	 * Parses one page of friends with Gson on a background thread, then updates the list on the
	 * main thread.
	 */
	private class SyncData extends AsyncTask<JSONArray, Void, ArrayList<FriendListItemFBModel>> {

		private final int mSeq;

		SyncData(int seq) {
			mSeq = seq;
		}

		private ArrayList<FriendListItemFBModel> parse(JSONArray json) {
			// The TypeToken keeps the generic list type, which a plain class literal can't
			// express.
			Type type = new TypeToken<ArrayList<FriendListItemFBModel>>() {}.getType();
			return  new Gson().fromJson(json.toString(), type);
		}
		@Override
		protected ArrayList<FriendListItemFBModel> doInBackground(JSONArray... params) {
			return parse(params[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<FriendListItemFBModel> d) {
			// Checked again because a newer request can start while this page is being parsed.
			if (mSeq != mRequestSeq) {
				return;
			}

			// A page-one reply replaces the adapter's rows; later pages only append.
			if (mCurrentPageNumber == 1) {
				mFriendAdapter.clearAll();
			}
			mFriendAdapter.appendData(d);
			mPullToRefreshLayout.setRefreshComplete();
			isSearching = false;
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
