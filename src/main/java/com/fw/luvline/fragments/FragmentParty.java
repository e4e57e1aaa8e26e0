/*
 * Shows a paged grid of events loaded from the server, with pull-to-refresh, endless-scroll paging
 * and a category/region filter dialog. When the activity is created it first requests the filter
 * lists and parses the category and location arrays in background tasks. It then requests page one
 * of events, whether the filter request succeeded or not. Each event page response is parsed by a
 * SyncData task, which clears the adapter for page 1 and appends for later pages. The current page
 * and the category and region ids are fields shared by the scroll listener, the refresh callback
 * and the dialog callback, and each list request reads them when it builds its URL.
 */
package com.fw.luvline.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.etsy.android.grid.StaggeredGridView;
import com.fw.luvline.R;
import com.fw.luvline.activity.EventDetailActivity;
import com.fw.luvline.activity.PartyListActivity;
import com.fw.luvline.adapter.PartyAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.datamanager.LogController;
import com.fw.luvline.model.CatFilter;
import com.fw.luvline.model.Event;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.EndlessScrollListener;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.SimpleBackgroundTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class FragmentParty extends BaseHomeActivityFragment implements
		OnRefreshListener, PartyCatDialogFragment.OnButtonListener {

	private StaggeredGridView mGridView;
	/**
	 * Request code passed to the filter dialog; onChoose checks it to recognise that dialog's
	 * answer.
	 */
	private final int FIXED_DIALOG_FILTER_CODE = 12345;

	private PullToRefreshLayout mPullToRefreshLayout;

	/**
	 * Server ids of the chosen region and category, sent with every list request; both stay 0
	 * until the user picks something in the dialog.
	 */
	private int mRegionFilter = 0;
	private int mCatFilter = 0;
	/**
	 * Page last requested. Refresh and filter changes reset it to 1, which makes SyncData replace
	 * the grid contents instead of appending.
	 */
	private int mCurrentPage = 1;

	private PartyAdapter mPartyAdapter;
	private EndlessScrollListener mLoadMoreScrollListener;

	private SyncData mSyncData;

	private ProgressBar mProgressBar;
	private TextView mNoPartyEvent;

	/**
	 * Parsed filter entries and their titles, kept in the same order so one dialog position
	 * indexes both. They are null until the background parsers have run.
	 */
	private ArrayList<CatFilter> mRegionFilters;
	private ArrayList<CatFilter> mCatFilters;
	private ArrayList<String> mEventRegionList;
	private ArrayList<String> mEventCatList;

	/**
	 * Dialog positions last chosen; they are passed back to the dialog as its initial selection
	 * and compared in onChoose.
	 */
	private int mCurrentCatPosition = 0;
	private int mCurrentRegionPosition = 0;

	/**
	 * elapsedRealtime when the last list request was built; the response handlers subtract it to
	 * log the load time.
	 */
	private long mLogLastTimestamp;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_party, container, false);
		v.findViewById(R.id.toolbar).setVisibility(View.GONE);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mPullToRefreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.ptr_layout);
		// Every child of the layout can start a pull, and this fragment receives onRefreshStarted.
		ActionBarPullToRefresh.from(getActivity())
				.allChildrenArePullable()
				.listener(this)
				.setup(mPullToRefreshLayout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		MixPanelHelper.get().homepage("EVENT");

		mProgressBar = (ProgressBar) getView().findViewById(R.id.progress);
		mNoPartyEvent = (TextView) getView().findViewById(R.id.tv_no_party);
		mGridView = (StaggeredGridView) getView()
				.findViewById(R.id.grid_view);

		mPartyAdapter = new PartyAdapter(getActivity());
		mGridView.setAdapter(mPartyAdapter);

		// onLoadMore stores the page number the listener asks for and fetches that page with the
		// current filters.
		mLoadMoreScrollListener = new EndlessScrollListener(1) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				mCurrentPage = page;
				getDataFromInternet(mCurrentPage);

			}
		};

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked item is read from the adapter as an Event and opened in the detail
				// screen.
				startPartyDetail((Event) parent.getAdapter().getItem(position));
			}
		});

		mGridView.setOnScrollListener(mLoadMoreScrollListener);

		// Loading the event list is chained after this request, so the first page is requested
		// only once the filter request has answered or failed.
		getCatFilterList();
	}


	@Override
	public void onResume() {
		super.onResume();
		updateActionBarWithPoint(getResources().getStringArray(
				R.array.nav_drawer_items)[4]);

	}

	/**
	 * Requests the category and location filter lists using the access token and hands each array
	 * to its own background parser. Both the response path and the error path end in
	 * getDataFromInternet.
	 */
	private void getCatFilterList() {

		BaseApi.Api api = FWApi.Apis.eventFilters;

		// 파라미터 빌더 생성함
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder();
		mBuilder.add(AppConfig.getAccessToken());

		// 생성된 파라미터를 조립하여 url 을 만듬
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis());
		urlBuilder.append(mBuilder.createParamStringWithoutTimeMillis(api));

		AppLog.e("urlBuilder : " + api.getApiUrlWithoutAppendCurrentTimeMillis());

		// 실제 네트워크를 통해 서버연결을 요청한다.
		FWApi.get().getJsonObjectRequest(urlBuilder.toString(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// A status the API does not treat as success skips the parsing, so the
							// filter fields stay null.
							if (FWApi.isSuccess(response.getString("status"))) {

								updateEventCatList(response
										.getJSONArray("cat_list"));

								updateEventRegionList(response
										.getJSONArray("location_list"));

							} else {
								AppLog.e(response.getString("msg"));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Runs on every server response, including a failed status or a JSON
						// error, so the event list still loads without filters. A network failure
						// of this request never reaches here; the error listener requests the list.
						getDataFromInternet(mCurrentPage);

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.e("Network Error");
						getDataFromInternet(mCurrentPage);
					}
				});
	}

	/**
	 * Parses the category array on a background task into CatFilter objects and a title list with
	 * the same order. onSuccess does nothing, and showFilter reads whatever these fields hold at
	 * the moment it runs.
	 */
	private void updateEventCatList(final JSONArray array) {
		new SimpleBackgroundTask<Void>(getActivity()) {

			private ArrayList<CatFilter> parse(JSONArray json) {
				Type type = new TypeToken<ArrayList<CatFilter>>() {
				}.getType();
				return (ArrayList<CatFilter>) new Gson().fromJson(
						json.toString(), type);
			}

			@Override
			protected Void onRun(Object... params) {
				JSONArray data = (JSONArray) params[0];
				mCatFilters = parse(data);

				mEventCatList = new ArrayList<String>();

				for (CatFilter d : mCatFilters) {
					mEventCatList.add(d.title);
				}
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
			}
		}.execute(array);
	}

	/**
	 * Same as the category parser, for the location array. The titles go to the dialog, and
	 * onChoose later reads location_id from the entry at the chosen position.
	 */
	private void updateEventRegionList(final JSONArray array) {
		new SimpleBackgroundTask<Void>(getActivity()) {

			private ArrayList<CatFilter> parse(JSONArray json) {
				Type type = new TypeToken<ArrayList<CatFilter>>() {
				}.getType();
				return (ArrayList<CatFilter>) new Gson().fromJson(
						json.toString(), type);
			}

			@Override
			protected Void onRun(Object... params) {
				JSONArray data = (JSONArray) params[0];
				mRegionFilters = parse(data);

				mEventRegionList = new ArrayList<String>();

				for (CatFilter d : mRegionFilters) {
					mEventRegionList.add(d.title);
				}
				return null;
			}

			@Override
			protected void onSuccess(Void result) {
			}
		}.execute(array);
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so that onCreateOptionsMenu is called and party_menu is inflated.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.party_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * History and saved items open the party list with type 0 and 1, and the filter item opens the
	 * dialog; all three return true. Any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = true;

		switch (item.getItemId()) {
		case R.id.action_history_party:
			startOtherParty(0);
			break;
		case R.id.action_saved_party:
			startOtherParty(1);
			break;
		case R.id.action_party_filter:
			showFilter();
			break;
		default:
			returnVal = super.onOptionsItemSelected(item);
			break;
		}

		return returnVal;
	}

	private void showFilter() {
		// 필터 팝업을 띄운다.
		if (!PartyCatDialogFragment.isShowing) {

			PartyCatDialogFragment.isShowing = true;

			final DialogFragment dialogFragment = PartyCatDialogFragment
					.newInstance(FIXED_DIALOG_FILTER_CODE,
							getString(R.string.party_filter_cat_title),
							mEventCatList, mEventRegionList,
							mCurrentCatPosition, mCurrentRegionPosition);

			// The show call is posted as a later main-thread message instead of running inside the
			// menu callback.
			Handler handler = new Handler(Looper.getMainLooper());

			handler.post(new Runnable() {
				@Override
				public void run() {
					dialogFragment.show(getChildFragmentManager(),
							"FILTER_DIALOG_FLAGMENT");
				}
			});
		}

	}

	private void startOtherParty(int type) {
		Intent intent = new Intent(getActivity(), PartyListActivity.class);
		// Type 0 is history and 1 is saved, as chosen in onOptionsItemSelected.
		intent.putExtra("EXTRA_EVENT_TYPE", type);

		getParent().startNewActivity(intent);

	}

	private void startPartyDetail(Event partyEvent) {
		Intent mIntent = new Intent(getParent(), EventDetailActivity.class);
		mIntent.putExtra("EXTRA_EVENT_ITEM_ID",
				partyEvent.event_id);
		mIntent.putExtra("EXTRA_PARTY_ITEM_NAME",
				partyEvent.title);
		getParent().startNewActivity(mIntent);
	}

	/**
	 * Requests one page of events with the token, page number, category id and region id, in that
	 * order. The progress bar stays visible until SyncData finishes or the request fails. The load
	 * time is logged on both success and error.
	 */
	private void getDataFromInternet(final int page) {


		mProgressBar.setVisibility(View.VISIBLE);

		BaseApi.Api api = FWApi.Apis.eventList;

		// 파라미터 빌더 생성함
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder();
		mBuilder.add(AppConfig.getAccessToken()).add("" + page)
				.add("" + mCatFilter).add("" + mRegionFilter);

		mLogLastTimestamp = SystemClock.elapsedRealtime();

		// 생성된 파라미터를 조립하여 url 을 만듬
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis());
		urlBuilder.append(mBuilder.createParamStringWithoutTimeMillis(api));

		AppLog.e("urlBuilder : " + api.getApiUrlWithoutAppendCurrentTimeMillis());

		// 실제 네트워크를 통해 서버연결을 요청한다.
		FWApi.get().getJsonObjectRequest(urlBuilder.toString(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							if (FWApi.isSuccess(response.getString("status"))) {
								// 서버에서 보내준 리스트 데이터를 처리한다.
								// Each page gets its own parse task; an earlier one still running
								// is left to finish so its items are not lost.
								mSyncData = new SyncData(getActivity(), page);
								mSyncData.execute(response.getJSONArray("list"));

							} else {

								// A failed status starts no SyncData, so the progress bar and the
								// refresh indicator are cleared here instead.
								mProgressBar.setVisibility(View.GONE);
								mPullToRefreshLayout.setRefreshComplete();
								AppLog.e(response.getString("msg"));
							}

						} catch (JSONException e) {
							e.printStackTrace();
							mProgressBar.setVisibility(View.GONE);
							mPullToRefreshLayout.setRefreshComplete();
						}

						// The time is logged even on a failed status and covers only the network
						// round trip, because parsing runs afterwards. Converting milliseconds to
						// milliseconds leaves the number unchanged; for example 350 stays 350.
						LogController.logSpeed(
								"PARTY_DETAIL_LOAD", TimeUnit.MILLISECONDS
										.toMillis(SystemClock.elapsedRealtime()
												- mLogLastTimestamp));
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						AppLog.e("Network Error");
						mProgressBar.setVisibility(View.GONE);
						mPullToRefreshLayout.setRefreshComplete();
						showNetworkError();
						LogController.logSpeed(
								"PARTY_DETAIL_LOAD", TimeUnit.MILLISECONDS
										.toMillis(SystemClock.elapsedRealtime()
												- mLogLastTimestamp));
					}
				});
	}

	@Override
	public void onRefreshStarted(View view) {
		// A pull restarts at page 1 with the current filters, so SyncData clears the grid before
		// adding items.
		mCurrentPage = 1;
		getDataFromInternet(mCurrentPage);

	}

	@Override
	public void onChoose(int dialogCode, int catPos, int regionPos,
			Dialog dialogFragment) {
		// Only the filter dialog's code is handled. Choosing the same positions as before sends no
		// request.
		if (dialogCode == FIXED_DIALOG_FILTER_CODE) { // Filter

			if (mCurrentCatPosition != catPos
					|| mCurrentRegionPosition != regionPos) {

				mCurrentCatPosition = catPos;
				mCurrentRegionPosition = regionPos;

				// Positions index the parsed lists in the same order as the titles shown in the
				// dialog; for example, catPos 2 picks the third CatFilter and its category_id.
				mCatFilter = mCatFilters.get(catPos).category_id;
				mRegionFilter = mRegionFilters.get(regionPos).location_id;
				mCurrentPage = 1;
				getDataFromInternet(mCurrentPage);
			}
		}
	}

	/**
	 * Background parser for one page of event JSON; the page it was created with decides whether
	 * the adapter is reset.
	 */
	private class SyncData extends SimpleBackgroundTask<ArrayList<Event>> {

		private int mPage = 1;

		private SyncData(Activity activity, int page) {
			super(activity);
			mPage = page;
		}

		private ArrayList<Event> parse(JSONArray json) {
			Type type = new TypeToken<ArrayList<Event>>() {
			}.getType();
			return (ArrayList<Event>) new Gson().fromJson(json.toString(), type);
		}

		@Override
		protected ArrayList<Event> onRun(Object... params) {

			JSONArray data = (JSONArray) params[0];

			return parse(data);
		}

		@Override
		protected void onSuccess(ArrayList<Event> result) {

			// Page 1 comes from the first load, a refresh or a filter change, so old items are
			// dropped. Later pages append, so page 3 adds to the items of pages 1 and 2.
			if (mPage == 1) {
				mPartyAdapter.clear();
			}

			mPartyAdapter.addAll(result);

			mPullToRefreshLayout.setRefreshComplete();

			// The empty-state text is shown only when the adapter holds no items after this page
			// is added.
			if (mPartyAdapter.getCount() == 0) {
				mNoPartyEvent.setVisibility(View.VISIBLE);
			} else {
				mNoPartyEvent.setVisibility(View.GONE);
			}

			mSyncData = null;
			mProgressBar.setVisibility(View.GONE);
		}
	}
}
