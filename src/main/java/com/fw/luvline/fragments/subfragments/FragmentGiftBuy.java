/*
 * Shows gift categories in a three-column grid, loads them page by page from the gift-category
 * API, and opens a category in GiftCategoryActivity when a cell is tapped. onCreate reads an
 * optional target member id, name and picture from the arguments. onActivityCreated wires the
 * adapter, the item clicks and an endless-scroll listener, then requests page 1. Each request
 * builds its URL from the access token and mCurrentPageNumber. A successful, non-empty response
 * hands its "list" array to SyncData, which parses it and, in onSuccess, clears the adapter for
 * page 1 before appending. The scroll listener, the pull-to-refresh handler and the request
 * builder all share mCurrentPageNumber.
 */
package com.fw.luvline.fragments.subfragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.activity.BaseActionBarActivity;
import com.fw.luvline.activity.GiftCategoryActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.fragments.BaseHomeActivityFragment;
import com.fw.luvline.model.GiftCategory;
import com.fw.luvline.ui.FastImageImageView;
import com.fw.luvline.ui.HeaderGridView;
import com.fw.luvline.utils.AppConfig;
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

/**
 * Implements OnRefreshListener so that onViewCreated can register the fragment itself as the
 * pull-to-refresh listener.
 */
public class FragmentGiftBuy extends BaseHomeActivityFragment implements OnRefreshListener {

	/**
	 * Argument keys that newInstance writes and onCreate reads back, so both sides must use the
	 * same constants.
	 */
	private static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";
	private static final String EXTRA_MEMBER_NAME = "EXTRA_MEMBER_NAME";
	private static final String EXTRA_MEMBER_PIC = "EXTRA_MEMBER_PIC";
	/**
	 * Stays null unless the three-argument newInstance was used, and is forwarded unchanged to
	 * GiftCategoryActivity as the target member.
	 */
	private String mMemberId = null;
	private String mMemberName = null;
	private String mMemberPic = null;
	
	/**
	 * A 1-based page number. The scroll listener sets it, onActivityCreated and onRefreshStarted
	 * reset it to 1, and getDataFromInternet reads it into the request.
	 */
	private int mCurrentPageNumber = 1;
	
	private PullToRefreshLayout mPullToRefreshLayout;
	private HeaderGridView mGridView;
	private GiftAdapter mGiftAdapter;
	private EndlessScrollListener mEndlessScrollListener;
	private View mLoadMoreContainer;

	public FragmentGiftBuy() {
	}

	/**
	 * Sets no arguments bundle, so getArguments() is null in onCreate and all three member fields
	 * stay null.
	 */
	public static FragmentGiftBuy newInstance() {
		FragmentGiftBuy fragment = new FragmentGiftBuy();
		return fragment;
	}
	
	/**
	 * The parameters named mMemberName and mMemberPic are plain local values that shadow the
	 * fields; they are only stored in the bundle here.
	 */
	public static FragmentGiftBuy newInstance(final String memberid,final String mMemberName,final String mMemberPic) {
        FragmentGiftBuy fragment = new FragmentGiftBuy();
        Bundle args = new Bundle();
        args.putString(EXTRA_MEMBER_ID, memberid);
        args.putString(EXTRA_MEMBER_NAME, mMemberName);
        args.putString(EXTRA_MEMBER_PIC, mMemberPic);
        fragment.setArguments(args);
        return fragment;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout must provide ptr_layout, gridview and bottom_loadmore_container, because
		// later lifecycle methods look up all three by id.
		return inflater.inflate(R.layout.fragment_gift_detail, container,
				false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Passing null as the getString default leaves any missing key as null rather than an
		// empty string.
		if (getArguments() != null) {
			mMemberId = getArguments().getString(EXTRA_MEMBER_ID, null);
			mMemberName = getArguments().getString(EXTRA_MEMBER_NAME, null);
			mMemberPic = getArguments().getString(EXTRA_MEMBER_PIC, null);
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Find the PullToRefreshLayout
		mPullToRefreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.ptr_layout);

		// Give the PullToRefreshLayout the ActionBarPullToRefresh helper
		ActionBarPullToRefresh.from(getActivity())
				.allChildrenArePullable()
				.listener(this).setup(mPullToRefreshLayout);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This runs after onViewCreated, so mPullToRefreshLayout is already set before the first
		// request can answer.
		mLoadMoreContainer = getView().findViewById(
				R.id.bottom_loadmore_container);

		mGridView = (HeaderGridView) getView().findViewById(
				R.id.gridview);
		mGiftAdapter = new GiftAdapter(getActivity());
		mGridView.setAdapter(mGiftAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppLog.e("position : " + position);
				// getItem returns null for the padding cells that fill the last row, which the
				// check below skips.
				GiftCategory data = (GiftCategory) parent.getAdapter()
						.getItem(position);
				if (data != null) {
					showGiftCatList(data.gift_category_id,data.title);
				}
			}

		});

		// Starts counting from mCurrentPageNumber, which still holds its initial 1 here;
		// onLoadMore stores the page it is given before fetching.
		mEndlessScrollListener = new EndlessScrollListener(mCurrentPageNumber) {
			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				mCurrentPageNumber = page;
				AppLog.e("loadMore , " + mCurrentPageNumber);
				getDataFromInternet();
			}
		};
		mGridView.setOnScrollListener(mEndlessScrollListener);

		// Resetting to 1 means the first response reaches SyncData with page 1 and replaces the
		// list.
		mCurrentPageNumber = 1;
		getDataFromInternet();
	}

	/**
	 * The cast below requires a host activity of type BaseActionBarActivity, or it throws
	 * ClassCastException.
	 */
	private void showGiftCatList(int catId, String title) {
		Intent intent = new Intent(getActivity(), GiftCategoryActivity.class);
		intent.putExtra("EXTRA_GIFT_CAT_ID", catId);
		intent.putExtra("EXTRA_GIFT_CAT_NAME", title);
		intent.putExtra("EXTRA_TARGET_MEMBER_ID", mMemberId);
        intent.putExtra("EXTRA_TARGET_MEMBER_NAME", mMemberName);
        intent.putExtra("EXTRA_TARGET_MEMBER_IMG_PATH", mMemberPic);
		((BaseActionBarActivity) getActivity()).startNewActivity(intent);
	}

	private void getDataFromInternet() {

		toggleBottomLoadMore(true);

		BaseApi.Api api = FWApi.Apis.getGiftCategory;
		BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());

		// Values are added in order: access token first, then page number, into a builder sized by
		// the API's parameter count.
		mBuilder.add(AppConfig.getAccessToken());
		mBuilder.add(Integer.toString(mCurrentPageNumber));
		// Copies the page so the response handler uses the page of this request even if scrolling
		// changes the field meanwhile.
		final int page = mCurrentPageNumber;

		// Construct the API parameters
		final String url = api.getApiUrlWithoutAppendCurrentTimeMillis()
				+ mBuilder.createParamStringWithoutTimeMillis(api);
		AppLog.e("url : " + url);
		FWApi.get()
				.getJsonObjectRequest(url,
						new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject response) {
								try {
									if (FWApi
											.isSuccess(response
													.getString("status"))) {

										// An empty result only stops the indicators and leaves the
										// current grid as it is.
										if (response
												.getString("msg")
												.equalsIgnoreCase(
														"EMPTY_RECORD")) {
											mPullToRefreshLayout
													.setRefreshComplete();
											toggleBottomLoadMore(false);
										} else {
											// The page is the one this request was made for, so a
											// later change to mCurrentPageNumber cannot change
											// whether this result clears the list.
											new SyncData(getActivity(),
													page)
													.execute(response
															.getJSONArray("list"));
										}
									} else {
										// A failure status logs the server's msg and ends the
										// refresh so the indicator does not stay on.
										AppLog.e(response
												.getString("msg"));
										mPullToRefreshLayout
												.setRefreshComplete();
										toggleBottomLoadMore(false);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									mPullToRefreshLayout.setRefreshComplete();
									toggleBottomLoadMore(false);
								}

							}

						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								AppLog.e("Network Error");
								showNetworkError();
								mPullToRefreshLayout.setRefreshComplete();
								toggleBottomLoadMore(false);
							}
						});

	}

	private void toggleBottomLoadMore(boolean isShow) {
		boolean isDoThis = false;
		if (isDoThis) {
			if (isShow) {
				mLoadMoreContainer.setVisibility(View.VISIBLE);
			} else {
				mLoadMoreContainer.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Called when the user has initiated a refresh by pulling.
	 */
	@Override
	public void onRefreshStarted(View view) {
		// The order matters: reset the page, restart the scroll listener at page 1, then fetch, so
		// the page-1 response clears the old grid.
		mCurrentPageNumber = 1;
		mEndlessScrollListener.onReloadPage(mCurrentPageNumber);
		getDataFromInternet();
	}

	/**
	 * Holds the parsed categories and reports a count padded up to a full row of three.
	 */
	private class GiftAdapter extends BaseAdapter {

		private Context mContext;
		private ArrayList<GiftCategory> mData;

		public GiftAdapter(final Context context) {
			mContext = context;
			mData = new ArrayList<GiftCategory>();
		}

		/**
		 * Does not notify the grid; onSuccess calls appendData right after, and that call
		 * notifies.
		 */
		public void clearAll() {
			mData.clear();
		}

		public void appendData(ArrayList<GiftCategory> d) {
			mData.addAll(d);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Rounds up to a multiple of three, for example 7 items gives 7 % 3 = 1, so 7 + 2 = 9
			// cells; 9 stays 9, and an empty list gives 0.
			return (mData.size() % 3 == 0) ? mData.size() : mData.size()
					+ (3 - (mData.size() % 3));
		}

		@Override
		public Object getItem(int position) {
			// Positions past the real data are padding cells and yield null.
			return (position >= mData.size()) ? null : mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mViewHolder = null;
			// A new cell is inflated and its holder stored as the tag; a recycled cell clears its
			// previous image URL before the new one is set.
			if (null == convertView) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.view_gift_item, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.img = (FastImageImageView) convertView
						.findViewById(R.id.view_img);
				mViewHolder.img
						.setmDefaultImageRes(android.R.color.transparent);
				mViewHolder.txt = (TextView) convertView.findViewById(R.id.txt);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
				mViewHolder.img.setImageUrl(null);
			}

			GiftCategory data = (GiftCategory) getItem(position);
			// In padding cells the image is GONE and the text INVISIBLE, so the text keeps its
			// space in the row.
			if (data == null) {
				AppLog.d("## Gift Image : null ");
				mViewHolder.img.setVisibility(View.GONE);
				mViewHolder.txt.setVisibility(View.INVISIBLE);
			} else {
				mViewHolder.img.setImageUrl(data.thumbnail);
				AppLog.d("## Gift Image : " + data.thumbnail);
				mViewHolder.txt.setText(data.title);
				mViewHolder.img.setVisibility(View.VISIBLE);
				mViewHolder.txt.setVisibility(View.VISIBLE);
			}
			return convertView;
		}

	}

	static class ViewHolder {
		FastImageImageView img;
		TextView txt;
	}

	/**
	 * Parses a page of categories and merges it into the adapter for the page it was created with.
	 */
	private class SyncData extends
			SimpleBackgroundTask<ArrayList<GiftCategory>> {

		private int mCurrentPage = 0;

		/**
		 * The TypeToken carries the generic list type so Gson can build GiftCategory elements.
		 */
		private ArrayList<GiftCategory> parse(JSONArray json) {
			Type type = new TypeToken<ArrayList<GiftCategory>>() {
			}.getType();
			return new Gson().fromJson(json.toString(), type);
		}

		private SyncData(Activity activity, int page) {
			super(activity);
			mCurrentPage = page;
		}

		@Override
		protected ArrayList<GiftCategory> onRun(Object... params) {
			// params[0] is the "list" JSONArray that the response handler passes to execute.
			return parse((JSONArray) params[0]);
		}

		@Override
		protected void onSuccess(ArrayList<GiftCategory> result) {
			// Page 1 replaces the grid; any other page appends to it.
			if (mCurrentPage == 1) {
				mGiftAdapter.clearAll();
			}
			mGiftAdapter.appendData(result);
			mPullToRefreshLayout.setRefreshComplete();
			toggleBottomLoadMore(false);
		}
	}
}
