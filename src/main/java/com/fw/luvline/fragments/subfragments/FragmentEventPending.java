/*
 * Shows a paged, pull-to-refresh list of pending events fetched from the eventGetPendingEvent
 * endpoint. getDataFromInternet requests one page at a time through Volley and passes the "list"
 * array of a successful response to a SyncData task. That task's onSuccess fills the shared
 * PartyAdapter, clearing it first for page 1 and appending for later pages. The initial load,
 * load-more from the scroll listener and pull-to-refresh all reuse that path, sharing mCurrentPage
 * and the refresh layout. Each response path shown here ends the refresh and hides the loading
 * dialog.
 */
package com.fw.luvline.fragments.subfragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.EventDetailActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.fragments.BaseHomeActivityFragment;
import com.fw.luvline.model.PendingEvent;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.EndlessScrollListener;
import com.fw.luvline.utils.SimpleBackgroundTask;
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

public class FragmentEventPending extends BaseHomeActivityFragment implements
		OnRefreshListener {

	private TextView mNoPartyEvent;
	private EndlessScrollListener mLoadMoreScrollListener;
	/**
	 * Last page asked for; the load-more callback advances it and onRefreshStarted resets it to 1.
	 */
	private int mCurrentPage = 1;
	private ListView mListView;
	private PullToRefreshLayout mPullToRefreshLayout;

	private PartyAdapter mPartyAdapter;

	/**
	 * Latest parse task, cleared to null in onSuccess; a later response overwrites it while any
	 * earlier task keeps running.
	 */
	private SyncData mSyncData;

	public static FragmentEventPending newInstance() {
		FragmentEventPending mInstance = new FragmentEventPending();
		return mInstance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mPullToRefreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.ptr_layout);
		// Makes every child of ptr_layout pullable and routes the gesture to onRefreshStarted on
		// this fragment.
		ActionBarPullToRefresh.from(getActivity()).allChildrenArePullable()
				.listener(this).setup(mPullToRefreshLayout);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The inflated view must contain ptr_layout, tv_no_party and listview, which onViewCreated
		// and onActivityCreated look up by id.
		View mRootView = inflater.inflate(R.layout.fragment_event_pending,
				null, false);

		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mNoPartyEvent = (TextView) getView().findViewById(R.id.tv_no_party);

		mListView = (ListView) getView().findViewById(R.id.listview);
		mPartyAdapter = new PartyAdapter();
		mListView.setAdapter(mPartyAdapter);
		// The page number reported by onLoadMore is stored in mCurrentPage and then requested, so
		// the SyncData built for that response appends rather than clears unless the page is 1.
		mLoadMoreScrollListener = new EndlessScrollListener(1) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				mCurrentPage = page;
				getDataFromInternet(mCurrentPage);
			}
		};

		// Position maps straight to the adapter item because no header views are added to this
		// list here.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startPartyDetail(mPartyAdapter.getItem(position));
			}
		});

		mListView.setOnScrollListener(mLoadMoreScrollListener);

		// The first request waits until the adapter and empty-state view are in place, since its
		// success path writes to both.
		getDataFromInternet(mCurrentPage);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		}
		return super.onOptionsItemSelected(item);
	}

	private class PartyAdapter extends ArrayAdapter<PendingEvent> {

		private class ViewHolder {
			CircleImageView img;
			TextView title, venus, display_date;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder mViewHolder;
			if (convertView == null) {
				LayoutInflater mInflater = LayoutInflater
						.from(getActivity());
				convertView = mInflater.inflate(
						R.layout.view_party_pending_listitem, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.img = (CircleImageView) convertView
						.findViewById(R.id.event_pending_img);
				mViewHolder.title = (TextView) convertView
						.findViewById(R.id.event_pending_title);
				mViewHolder.venus = (TextView) convertView
						.findViewById(R.id.event_pending_venus);
				mViewHolder.display_date = (TextView) convertView
						.findViewById(R.id.event_pending_date);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
			}
			PendingEvent mData = getItem(position);

			// Placeholder resources are applied on each bind, covering rows that are newly
			// inflated and rows reused from the ViewHolder tag.
			mViewHolder.img
					.setDefaultImageResId(R.drawable.img_person_placeholder);
			mViewHolder.img
					.setErrorImageResId(R.drawable.img_person_placeholder);
			mViewHolder.img
					.setmDefaultImageResource(R.drawable.img_person_placeholder);

			if (mData != null) {
				mViewHolder.img.setImageUrl(mData.thumbnail,
						VolleyImageLoaderHelper.get());
				mViewHolder.title.setText(mData.title);
				mViewHolder.venus.setText(mData.venus);
				mViewHolder.display_date.setText(mData.display_date);

			}

			return convertView;

		}
	}

	/**
	 * Opens EventDetailActivity for the tapped event, sending its id and title as extras and
	 * starting it through the parent's startNewActivity.
	 */
	protected void startPartyDetail(PendingEvent partyEvent) {
		Intent mIntent = new Intent(getParent(), EventDetailActivity.class);
		mIntent.putExtra("EXTRA_EVENT_ITEM_ID", partyEvent.event_id);
		mIntent.putExtra("EXTRA_PARTY_ITEM_NAME", partyEvent.title);
		getParent().startNewActivity(mIntent);
	}

	/**
	 * Parses one page of events and merges them into PartyAdapter; mPage, copied from the request,
	 * decides whether the merge replaces the list or extends it.
	 */
	private class SyncData extends
			SimpleBackgroundTask<ArrayList<PendingEvent>> {
		private int mPage = 1;

		private SyncData(Activity activity, int currentPage) {
			super(activity);
			mPage = currentPage;
		}

		/**
		 * The TypeToken keeps the generic element type so Gson builds PendingEvent objects rather
		 * than maps; an empty array gives an empty list.
		 */
		private ArrayList<PendingEvent> parse(JSONArray json) {

			Type type = new TypeToken<ArrayList<PendingEvent>>() {
			}.getType();
			ArrayList<PendingEvent> mPartyList = new Gson().fromJson(
					json.toString(), type);

			return mPartyList;

		}

		@Override
		protected ArrayList<PendingEvent> onRun(Object... args) {
			// The first execute argument has to be the JSONArray; any other type throws
			// ClassCastException here.
			return parse((JSONArray) args[0]);
		}

		@Override
		protected void onSuccess(ArrayList<PendingEvent> resultObj) {
			// Page 1 comes from a first load or a refresh, so existing rows are removed first. For
			// example, with pages 1 and 2 showing, a refresh leaves only the fresh page 1, while a
			// page 3 result is added after the current rows.
			if (mPage == 1) {
				mPartyAdapter.clear();
			}

			mPartyAdapter.addAll(resultObj);

            mPullToRefreshLayout.setRefreshComplete();
            // The check uses the adapter's total after merging, so an empty later page does not
            // bring back the empty message once earlier pages supplied rows.
            if (mPartyAdapter.getCount() == 0) {
                mNoPartyEvent.setVisibility(View.VISIBLE);
            } else {
                mNoPartyEvent.setVisibility(View.GONE);
            }

			mSyncData = null;
			showLoadingDialog(false);
		}

	}

	protected void getDataFromInternet(final int page) {
		BaseApi.Api mApi = FWApi.Apis.eventGetPendingEvent;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder();
		mBuilder.add(AppConfig.getAccessToken());
		mBuilder.add("" + page);

		StringBuilder urlBuilder = new StringBuilder();
		// The URL is the endpoint base plus the parameter string built from the access token and
		// page, both without the time-millis suffix.
		urlBuilder.append(mApi.getApiUrlWithoutAppendCurrentTimeMillis());

		urlBuilder.append(mBuilder.createParamStringWithoutTimeMillis(mApi));

		// Log only the endpoint; the parameters carry the access token
		AppLog.e("urlBuilder : " + mApi.getApiUrlWithoutAppendCurrentTimeMillis());

		FWApi.get().getJsonObjectRequest(urlBuilder.toString(),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject responseObject) {

						try {
							// Any missing "status", "list" or "msg" key throws JSONException and
							// goes to the catch; only a success status starts a parse task.
							if (FWApi.isSuccess(responseObject
									.getString("status"))) {

								// Each page gets its own parse task; an earlier one still running
								// is left to finish so its items are not lost.
								mSyncData = new SyncData(getActivity(), page);
								mSyncData.execute(responseObject
										.getJSONArray("list"));
							} else {
								// With no parse task started, this branch has to end the spinner
								// and refresh itself; the server's message goes only to the log.
								showLoadingDialog(false);
								mPullToRefreshLayout.setRefreshComplete();
								AppLog.e(responseObject.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							showLoadingDialog(false);
							mPullToRefreshLayout.setRefreshComplete();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// On a network error the refresh and dialog are ended before the common
						// network-error notice appears; current rows remain.
						AppLog.e("Network Error");
                        mPullToRefreshLayout.setRefreshComplete();
                        showLoadingDialog(false);
                        showNetworkError();

					}
				});
	}

	@Override
	public void onRefreshStarted(View view) {
		// A refresh resets paging to page 1, hands that page to the scroll listener, and fetches
		// it; its result clears the adapter before refilling.
		mCurrentPage = 1;
		mLoadMoreScrollListener.onReloadPage(mCurrentPage);
		getDataFromInternet(mCurrentPage);
	}
}
