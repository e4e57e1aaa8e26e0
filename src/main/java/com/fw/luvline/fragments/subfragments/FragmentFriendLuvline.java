/*
 * Shows a paged, searchable list of friends loaded from a server, with pull-to-refresh, endless
 * scrolling and a share action. Every load goes through getDataFromInternet, which sends a Volley
 * GET for one page and the current query. A non-empty reply is parsed off the main thread by
 * SyncData and put into FriendAdapter. Three fields are shared by all paths: isSearching lets only
 * one request run at a time, and mCurrentPageNumber and mCurrentQ describe what is shown. searchQ
 * and onRefreshStarted restart at page 1, and any reply whose query no longer equals mCurrentQ is
 * dropped.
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
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.adapter.FriendAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.fragments.BaseHomeActivityFragment;
import com.fw.luvline.model.FriendListItemModel;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.EndlessScrollListener;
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

public class FragmentFriendLuvline extends BaseHomeActivityFragment implements
		OnRefreshListener {

	private TextView mTextViewNoItems;
	private ProgressBar mProgressBar;
	private PullToRefreshLayout mPullToRefreshLayout;
	private ListView mListView;
	private FriendAdapter mFriendAdapter;
	private EndlessScrollListener mEndlessScrollListener;

	/**
	 * The last page asked for, counted from 1; page 1 replaces the rows and higher pages append to
	 * them.
	 */
	private int mCurrentPageNumber = 1;
	/**
	 * The query sent with every request, empty when no search text is typed; replies are matched
	 * against it to drop stale ones.
	 */
	private String mCurrentQ = "";
	private int MAX_ITEM_FROM_INTERNET = 10;
	/**
	 * True from the moment a request is sent until a reply for the current query has been handled.
	 */
	private boolean isSearching = false;
	
	private SearchView mSearchView;
	private MenuItem menuItem;

	public static FragmentFriendLuvline newInstance() {
		FragmentFriendLuvline fragmentFriendLuvline = new FragmentFriendLuvline();
		return fragmentFriendLuvline;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_friend_list, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Registering this fragment as the listener makes a pull on any child call
		// onRefreshStarted.
		mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

		ActionBarPullToRefresh.from(getActivity())
				.allChildrenArePullable()
				.listener(this)
				.setup(mPullToRefreshLayout);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// These views are looked up here and not in onViewCreated; getDataFromInternet shows
		// mProgressBar, so no load may start before this point.
		mProgressBar = (ProgressBar) getView().findViewById(R.id.progress);
		mTextViewNoItems = (TextView) getView().findViewById(R.id.tv_no_items);
		mListView = (ListView) getView().findViewById(R.id.pull_refresh_list);
		mFriendAdapter = new FriendAdapter(getActivity());
		mListView.setAdapter(mFriendAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View view,
					final int position, final long id) {
				
				Intent i = new Intent(getActivity(), PersonDetailActivity.class);
				// The clicked row's model is taken from the adapter, and its member_id is passed
				// under the key as it stands.
				i.putExtra("EXTRA_PEARSON_ITEM_ID", ((FriendListItemModel)parent.getAdapter().getItem(position)).member_id);
				getParent().startNewActivity(i);
			}
		});

		mCurrentPageNumber = 1;
		// EndlessScrollListener supplies the next page number to load as the list is scrolled,
		// starting from page 1.
		mEndlessScrollListener = new EndlessScrollListener(mCurrentPageNumber) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				// While a request is in flight its reply may replace the rows, so this page is
				// asked for again once they are there instead of being skipped.
				if (isSearching) {
					onReloadPage(mCurrentPageNumber);
					return;
				}
				mCurrentPageNumber = page;
				getDataFromInternet(mCurrentPageNumber);
			}
		};
		mListView.setOnScrollListener(mEndlessScrollListener);

		// The first load of page 1 runs only once the adapter and scroll listener are in place.
		mCurrentPageNumber = 1;
		getDataFromInternet(mCurrentPageNumber);

		
	}

	public void searchQ(String Q) {
		
		AppLog.e("searchQ : " + Q);
		
		// Clearing isSearching forces a new request even if one is still pending, so an older
		// reply can still arrive; it is ignored once the query has changed.
		mCurrentPageNumber = 1;
		// An empty Q is stored as empty and a null Q throws here, before any request is made.
		mCurrentQ = Q.length() == 0 ? "": Q;
		isSearching = false;
		// The scroll listener is told that page 1 is current again, so it counts later pages from
		// the new result.
		mEndlessScrollListener.onReloadPage(mCurrentPageNumber);
		getDataFromInternet(mCurrentPageNumber);
	}

	private void getDataFromInternet(final int pageNumber) {

		// Only one request runs at a time; while isSearching is true this call does nothing, so
		// every reply path below for the current query must clear it again.
		if (isSearching == false) {
			isSearching = true;
			// The query is captured at send time so each callback can check it. For example, if
			// the user types "a" and then "ab", the reply for "a" finds mCurrentQ equal to "ab"
			// and returns.
			final String query = mCurrentQ;

			mProgressBar.setVisibility(View.VISIBLE);
			BaseApi.Api api = FWApi.Apis.getFriendsWithKeywords;
			BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
			// The parameters go in this order: access token, "luvline", the page number as text,
			// and the query; the builder is sized by api.getParamCount().
			mBuilder.add(AppConfig.getAccessToken()).add("luvline").add(""+pageNumber).add(mCurrentQ);

			String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
			AppLog.e(url);
			FWApi.get().getJsonObjectRequest(url,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(final JSONObject jsonObject) {
							if (!query.equals(mCurrentQ)) {
								return;
							}
							try {
								// A missing "status", "msg" or "list" key throws JSONException,
								// which the catch below handles by ending the refresh and the
								// spinner.
								if (FWApi.isSuccess(jsonObject.getString("status"))) {

									// the server reports an empty page with a message instead of a list
									if(jsonObject.getString("msg").equalsIgnoreCase("EMPTY_FRIEND")){
										// an empty first page (a search without a match) empties the list
										if (pageNumber == 1) {
											mFriendAdapter.clearAll();
											mFriendAdapter.notifyDataSetChanged();
										}
										mPullToRefreshLayout.setRefreshComplete();
										// The "no items" label depends on the whole adapter, so an
										// empty page 3 keeps the earlier rows and leaves the label
										// hidden.
										if (mFriendAdapter.getCount() <= 0) {
											mTextViewNoItems.setVisibility(View.VISIBLE);
										} else {
											mTextViewNoItems.setVisibility(View.GONE);
										}
										isSearching = false;
										mProgressBar.setVisibility(View.GONE);
										
									} else{
										// isSearching stays true here and is cleared only in
										// SyncData.onPostExecute, so no further page is asked for
										// while parsing runs.
										new SyncData(pageNumber, query).execute(new JSONArray[]{jsonObject.getJSONArray("list")});
									}
									
								} else {

									// On a failure status the rows are left unchanged and only the
									// loading indicators end.
									AppLog.e(jsonObject.getString("msg"));
									mPullToRefreshLayout.setRefreshComplete();
									isSearching = false;
									mProgressBar.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								mPullToRefreshLayout.setRefreshComplete();
								isSearching = false;
								mProgressBar.setVisibility(View.GONE);
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// A network error for a replaced query is ignored, because the newer
							// request still owns the indicators and the isSearching flag.
							if (!query.equals(mCurrentQ)) {
								return;
							}
							AppLog.e("Network Error");
							mPullToRefreshLayout.setRefreshComplete();
							isSearching = false;
							mProgressBar.setVisibility(View.GONE);
						}
					}
			);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this call, onCreateOptionsMenu would never run for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_search_with_share, menu);

		menuItem = menu.findItem(R.id.action_search);

		MenuItemCompat.setOnActionExpandListener(menuItem, new MenuItemCompat.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionExpand(final MenuItem item) {
				// The action view is fetched on each expand, so mSearchView is null until the
				// first expand; onMenuItemActionCollapse relies on an expand having happened
				// first.
				mSearchView = (SearchView) MenuItemCompat.getActionView(menuItem);
				mSearchView.onActionViewExpanded();

				updateSearchView(mSearchView);

				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				mSearchView.onActionViewCollapsed();
				// Invalidating the parent's menu rebuilds it, which calls onCreateOptionsMenu
				// again and sets a new expand listener.
				getParent().invalidateOptionsMenu();
				return true; // Return true to collapse action view
			}
		});

		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_sms:
				// The SMS item opens a share chooser rather than sending anything directly.
				shareToFriend();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void shareToFriend() {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		// The text is the user's own username followed by share_msg, so
		// AppConfig.sSelfMemberDetail must be set before this runs.
		sendIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.sSelfMemberDetail.username + getString(R.string.share_msg));
		startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
	}

	private void updateSearchView(SearchView searchView) {
		setSearchTextColour(mSearchView);

		// use this method for search process
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				
				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				
				// Every keystroke, including clearing the field, starts a new search from page 1.
				// Submitting returns false, which leaves the default handling in place.
				searchQ(mSearchView.getQuery().toString());
				return false;
			}
		});
	}

	@Override
	public void onRefreshStarted(View view) {
		// A pull clears the gate the same way searchQ does but keeps mCurrentQ, so the current
		// search reloads from page 1.
		mCurrentPageNumber = 1;
		isSearching = false;	
		mEndlessScrollListener.onReloadPage(mCurrentPageNumber);
		getDataFromInternet(mCurrentPageNumber);
	}
	
	/**
	 * Gson parsing runs in doInBackground and the result is applied on the main thread; each task
	 * keeps the page and query of the request that produced its data.
	 */
	private class SyncData extends AsyncTask<JSONArray, Void, ArrayList<FriendListItemModel>> {

		private final int mPageNumber;
		private final String mQuery;

		SyncData(int pageNumber, String query) {
			mPageNumber = pageNumber;
			mQuery = query;
		}

		private ArrayList<FriendListItemModel> parse(final JSONArray jsonArrayFriendListModels) {
	        
	        Type type = new TypeToken<ArrayList<FriendListItemModel>>(){}.getType();
	        // Gson turns each element of the array into a FriendListItemModel by matching JSON
	        // keys to field names.
	        ArrayList<FriendListItemModel> workers = new Gson().fromJson(jsonArrayFriendListModels.toString(), type);
	        
	        return workers;
	    }

		@Override
		protected ArrayList<FriendListItemModel> doInBackground(JSONArray... params) {
			return parse(params[0]);
		}

		@Override
		protected void onPostExecute(ArrayList<FriendListItemModel> list) {
			AppLog.e("## SyncData " + list.size());
			// The query is checked again here because the user may type while parsing runs, after
			// the response listener has already passed its own check.
			if (!mQuery.equals(mCurrentQ)) {
				return;
			}
			// The page number is the one the request was made for; page 1
			// replaces the list, later pages append to it.
			if (mPageNumber == 1) {
				mFriendAdapter.clearAll();
			}
			mFriendAdapter.appendData(list);
			mPullToRefreshLayout.setRefreshComplete();
			if (mFriendAdapter.getCount() <= 0) {
				mTextViewNoItems.setVisibility(View.VISIBLE);
			} else {
				mTextViewNoItems.setVisibility(View.GONE);
			}
			isSearching = false;
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
