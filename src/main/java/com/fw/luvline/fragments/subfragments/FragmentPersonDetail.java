/*
 * Shows one person's profile. onCreate reads the person id from the fragment arguments.
 * onActivityCreated looks up the views and sends a GET request carrying the access token and that
 * id. On a successful status, the "person" JSON goes to SyncData, which parses it with Gson off
 * the main thread. SyncData then fills in the name and distance lines and appends up to four
 * section views to the content container, in the order type_1 to type_4.
 */
package com.fw.luvline.fragments.subfragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.model.PersonModel;
import com.fw.luvline.ui.NonSwipeViewPager;
import com.fw.luvline.ui.WrappedGridView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.DateHelper;
import com.fw.luvline.utils.PersonGoodAtHelper;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPersonDetail extends BaseFragment {

	/**
	 * Argument key: newInstance stores the person id under it and onCreate reads it back.
	 */
	public static final String EXTRA_PEARSON_ITEM_ID = "EXTRA_PEARSON_ITEM_ID";

	/**
	 * Stays null if the arguments lack the key, and then getDataFromInternet sends no request and
	 * the layout stays empty.
	 */
	private String mId = null;
	/**
	 * Set only in onPostExecute, after parsing, so it is null before any response arrives.
	 */
	private PersonModel mPearsonData;

	private NonSwipeViewPager mViewPager;
	private TextView mName;
	private TextView mDistinct;
	private LinearLayout mDataContainer;
	private LayoutInflater mInflater;

	/**
	 * Builds a new fragment whose arguments hold the id; the instance it is called on is not
	 * changed.
	 */
	public FragmentPersonDetail newInstance(String id) {
		FragmentPersonDetail detail = new FragmentPersonDetail();
		Bundle b = new Bundle();
		b.putString(EXTRA_PEARSON_ITEM_ID, id);
		detail.setArguments(b);
		return detail;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_person_deatil_about,
				container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments() must be non-null here, so the fragment has to be created through
		// newInstance or given equivalent arguments.
		mId = getArguments().getString(EXTRA_PEARSON_ITEM_ID);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept so that addContainer and addImageContainer can inflate section rows after the
		// response arrives.
		mInflater = LayoutInflater.from(getActivity());
		setup();
	}

	private void setup() {
		// The views are looked up before the request is sent, because the response path writes
		// into them.
		mViewPager = (NonSwipeViewPager) getView().findViewById(R.id.gallery);
		mName = (TextView) getView().findViewById(R.id.findfriend_top_item_name);
		mDistinct = (TextView) getView().findViewById(R.id.findfriend_top_item_distance);
		mDataContainer = (LinearLayout) getView().findViewById(R.id.detail_content_container);
		getDataFromInternet();
	}

	private void getDataFromInternet() {
		if (mId != null) {
			BaseApi.Api api = FWApi.Apis.getDetail;

			StringBuilder urlBuilder = new StringBuilder();
			// The URL takes the form base?key0=token&key1=id; for example, id "42" gives
			// ...&key1=42. Both keys come from the API's post-key array, in that order.
			urlBuilder.append(api.getApiUrlWithoutAppendCurrentTimeMillis());
			urlBuilder.append("?").append(
					api.getPostKeyArray()[0] + "=" + AppConfig.getAccessToken());
			urlBuilder.append("&").append(
					api.getPostKeyArray()[1] + "=" + mId);
			// The current millis go after a "#", so they sit outside the query string and change
			// the URL on each call.
			urlBuilder.append("#").append(System.currentTimeMillis());
			// The full URL carries the access token, so only the endpoint is logged
			AppLog.e("urlBuilder : " + api.getApiUrlWithoutAppendCurrentTimeMillis());
			FWApi.get().getJsonObjectRequest(urlBuilder.toString(),
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// A missing "status", "msg" or "person" key throws JSONException,
								// which is printed, and no view is changed.
								if (FWApi.isSuccess(response
										.getString("status"))) {
									// Only the "person" object is handed to the task.
									new SyncData().execute(response
											.getJSONObject("person"));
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
							AppLog.e("Network Error");
							showNetworkError();
						}
					});
		}
	}

	private void setupPearsonInfo() {
		// Shows the raw distinct value followed by a fixed kilometre label.
		mDistinct.setText(mPearsonData.basic.distinct + "公里(距離)");
		mName.setText(mPearsonData.basic.username + ", "
				+ mPearsonData.basic.age);
	}

	/**
	 * Maps a section type to its header text: "1" is status, "2" is about, "3" is good-at and "4"
	 * is like; any other value gets an empty header.
	 */
	private String getHeader(String type) {
		if (type.equalsIgnoreCase("1")) {
			return getResources().getString(R.string.person_status);
		} else if (type.equalsIgnoreCase("2")) {
			return getResources().getString(R.string.person_about);
		} else if (type.equalsIgnoreCase("3")) {
			return getResources().getString(R.string.person_goodat);
		} else if (type.equalsIgnoreCase("4")) {
			return getResources().getString(R.string.person_like);
		}
		return "";
	}

	/**
	 * Inflates one text section. A null birthday hides the secondary header text, and the edit
	 * icon is always hidden because this screen is read-only.
	 */
	private void addContainer(String type, String birthday, String content) {
		View view = mInflater.inflate(
				R.layout.view_person_content_item, null, false);
		View headerView = view.findViewById(R.id.header);
		((TextView) headerView.findViewById(R.id.txt1)).setText(getHeader(type));
		if (birthday == null) {
			((TextView) headerView.findViewById(R.id.txt2)).setVisibility(View.GONE);
		} else {
			((TextView) headerView.findViewById(R.id.txt2)).setText(birthday);
		}
		((TextView) view.findViewById(R.id.content)).setText(content);
		headerView.findViewById(R.id.img_edit).setVisibility(View.GONE);
		mDataContainer.addView(view);
	}

	/**
	 * Builds the good-at section. PersonGoodAtHelper turns the char_list strings into models with
	 * a text and an icon, and these fill the grid.
	 */
	private void addImageContainer(String type, ArrayList<String> img) {
		View view = mInflater.inflate(
				R.layout.view_person_content_item_gridview, null, false);
		View headerView = view.findViewById(R.id.header);

		((TextView) headerView.findViewById(R.id.txt1)).setText(getHeader(type));
		((TextView) headerView.findViewById(R.id.txt2)).setVisibility(View.GONE);

		WrappedGridView mGridView = (WrappedGridView) view.findViewById(R.id.gv);

		PersonGoodAtHelper.getList(getActivity(), img);

		IconTextAdapter adp = new IconTextAdapter(getActivity(),
				R.layout.view_person_like_icontxt, PersonGoodAtHelper.getList(
						getActivity(), img));
		mGridView.setAdapter(adp);
		mDataContainer.addView(view);
	}

	private class IconTextAdapter extends
			ArrayAdapter<PersonGoodAtHelper.PersonGoodAtModel> {

		private LayoutInflater mLayoutInflater;

		public IconTextAdapter(Context context, int res,
				List<PersonGoodAtHelper.PersonGoodAtModel> items) {
			super(context, res, items);
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row reads the txt and icon resource of the model at that position.
			View row = mLayoutInflater.inflate(R.layout.view_person_like_icontxt, parent, false);
			TextView item = (TextView) row.findViewById(R.id.txt);
			item.setText(getItem(position).txt);
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
			icon.setImageResource(getItem(position).icon);

			return row;
		}
	}

	/**
	 * Parses the person JSON on a background thread, then builds the sections on the main thread
	 * in onPostExecute.
	 */
	private class SyncData extends AsyncTask<JSONObject, Void, PersonModel> {

		private PersonModel parse(JSONObject jsonObject) {
			Gson g = new Gson();
			PersonModel m = g.fromJson(jsonObject.toString(), PersonModel.class);
			return m;
		}

		@Override
		protected PersonModel doInBackground(JSONObject... params) {
			// Only the first parameter is parsed.
			return parse(params[0]);
		}

		/**
		 * Turns a birthday string into month and day text. Calendar.MONTH counts from zero, so a
		 * March 7 timestamp gives MONTH 2, which becomes "3" + month label + "7" + day label.
		 */
		private String getMpnthDay(String dateSimpleInfo) {
			long time = DateHelper.getTimeStamp(dateSimpleInfo);
			Calendar calendar = Calendar.getInstance(Locale.TAIWAN);
			calendar.setTimeInMillis(time);
			String monthDay = (calendar
					.get(Calendar.MONTH) + 1)
					+ getResources().getString(R.string.month) + ""
					+ calendar
							.get(Calendar.DATE)
					+ getResources().getString(R.string.daytxt);
			return monthDay;
		}

		/**
		 * The parsed model and its basic block must be present; only detail and its four sections
		 * are checked for null. Nothing is shown once the fragment has left its activity.
		 */
		@Override
		protected void onPostExecute(PersonModel d) {
			if (!isAdded()) {
				return;
			}
			mPearsonData = d;
			setupPearsonInfo();

			// Sections are added in type order, so the screen shows status, about, good-at and
			// like from top to bottom, skipping any section that is null.
			if(mPearsonData.detail != null){

				if (mPearsonData.detail.type_1 != null) {
					// Only the status section gets a secondary header, which is the person's
					// birthday formatted as month and day.
					addContainer(mPearsonData.detail.type_1.type,
							getMpnthDay(mPearsonData.basic.birthday),
							mPearsonData.detail.type_1.content);
				}
				if (mPearsonData.detail.type_2 != null) {
					addContainer(mPearsonData.detail.type_2.type, null,
							mPearsonData.detail.type_2.content);
				}
				if (mPearsonData.detail.type_3 != null) {
					addImageContainer(mPearsonData.detail.type_3.type,
							mPearsonData.detail.type_3.char_list);
				}
				if (mPearsonData.detail.type_4 != null) {
					addContainer(mPearsonData.detail.type_4.type, null,
							mPearsonData.detail.type_4.content);
				}
			}
		}
	}

}
