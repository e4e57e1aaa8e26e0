/*
 * Lets the user pick friends to add to an existing chat group and posts the chosen ones to the
 * server. Friends come from a keyword search API one page at a time, either when the user scrolls
 * or when the search text changes. A background task drops anyone already in the group and turns
 * the rest into selectable items. Page 1 replaces the list and later pages append to it. Tapping a
 * checkbox records the choice on the item, and the menu action sends every selected member id. On
 * success the screen closes with RESULT_OK.
 */
package com.fw.luvline.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.EndlessScrollListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewChatMemberActivity extends BaseActionBarActivity implements
		SearchView.OnQueryTextListener, SearchView.OnCloseListener {
	/**
	 * Current search text. Each response is checked against it, so results for an older query are
	 * thrown away.
	 */
	private String mKeyword = "";

	public final static String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
	public final static String EXTRA_GROUP_MEMBER_IDS = "EXTRA_GROUP_MEMBER_IDS";
	private SSListAdapter mSSListAdapter;
	private String mGroupId;
	private ArrayList<Integer> mMemberIds;

	@Override
	public int getContentView() {
		return R.layout.activity_addnewchatroom;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		updateActionBarTitle(getString(R.string.chatroom_addnew_member), null);
		mGroupId = getIntent().getExtras().getString(EXTRA_GROUP_ID);
		// Both extras must be present: the group id is sent with the add request, and the member
		// id list is scanned for every search result row.
		mMemberIds = getIntent().getExtras().getIntegerArrayList(EXTRA_GROUP_MEMBER_IDS) ;
	}

	@Override
	public void init() {
		setup();
	}

	private void setup() {
		ListView mListView = (ListView) findViewById(R.id.listview);
		SearchView mSearchView = (SearchView) findViewById(R.id.search);
		mSearchView.setIconifiedByDefault(false);
		mSearchView.setOnQueryTextListener(this);
		mSearchView.setOnCloseListener(this);

		mSSListAdapter = new SSListAdapter(this);
		mListView.setAdapter(mSSListAdapter);
		// Scrolling near the end asks for a later page; because that page is not 1, its results
		// are appended to the list.
		mListView.setOnScrollListener(new EndlessScrollListener(1) {

			@Override
			public void onLoadMore(int page, int totalItemsCount) {
				getFriendWithRefresh(page);
			}
		});
		// The initial load uses page 1 and the empty keyword, so it fills the list from scratch.
		getFriendWithRefresh(1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.chatroom_setting_menu_admin, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean mReturn = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_chatroom_addnewmember:
			addnewMembers();
			break;

		default:
			mReturn = super.onOptionsItemSelected(item);
			break;
		}
		return mReturn;
	}

	/**
	 * Each selected item gets its own indexed key, and i counts only selected items, so the
	 * indexes have no gaps: if rows 0 and 3 are selected, they are sent as key[0] and key[1]. With
	 * nothing selected, the request still goes out carrying only the token and group id.
	 */
	private void addnewMembers() {
		showLoadingDialog(true);
		final BaseApi.Api api = FWApi.Apis.addMembers;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(api.getPostKeyArray()[0], AppConfig.getAccessToken());
		params.put(api.getPostKeyArray()[1], mGroupId);
		int i = 0;
		for (int j = 0; j < mSSListAdapter.getCount(); j++) {
			ChatRoomSelectionItem d = mSSListAdapter.getItem(j);
			if (d.isSelected) {
				params.put(api.getPostKeyArray()[2] + "[" + i + "]",
						d.member_id);
				AppLog.e("d.member_id added : " + d.member_id);
				i++;
			}
		}
		FWApi.get().postSpecialRequest(api, params,
				new Response.Listener<JSONObject>() {
					// A non-success status is only logged; the dialog is hidden and the screen
					// stays open with the selections intact.
					public void onResponse(JSONObject response) {
						showLoadingDialog(false);
						try {
							if (FWApi.isSuccess(response.getString("status"))) {
								l(response.toString());
								setResult(RESULT_OK);
								finish();
							} else {
								AppLog.e(response.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						showLoadingDialog(false);
						showNetworkError();
					}
				});
	}

	public class SSListAdapter extends ArrayAdapter<ChatRoomSelectionItem> {

		private Context mmContext;

		public SSListAdapter(Context context) {
			super();
			this.mmContext = context;
		}

		/**
		 * Counts selections across every loaded item, including rows that are not on screen.
		 */
		private int getCheckedAmount() {
			int amount = 0;
			for (ChatRoomSelectionItem result : mItems) {
				if (result.isSelected) {
					amount++;
				}
			}
			return amount;
		}

		private void updateActionbarTitle() {
			if (getActionBar() != null) {
				getActionBar().setTitle(
						getString(R.string.chatroom_addnew_chatroom) + " ("
								+ getCheckedAmount() + "/50)");
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(mmContext).inflate(
						R.layout.view_select_chat_item, parent, false);
				viewHolder.txt = (TextView) convertView
						.findViewById(R.id.view_select_chat_item_txt);
				viewHolder.img = (CircleImageView) convertView
						.findViewById(R.id.view_select_chat_item_img);
				viewHolder.cb = (CheckBox) convertView
						.findViewById(R.id.view_select_chat_item_cb);
				// The listener is attached once per inflated row. It reads the item from the
				// checkbox tag rather than from position, so a recycled row updates whichever item
				// it is currently showing.
				viewHolder.cb
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								ChatRoomSelectionItem element = (ChatRoomSelectionItem) viewHolder.cb
										.getTag();
								element.isSelected = buttonView.isChecked();
								updateActionbarTitle();
							}
						});
				convertView.setTag(viewHolder);
				// The tag must be set before setChecked further down, because that call can fire
				// the listener, and the listener writes to the tagged item.
				viewHolder.cb.setTag(mItems.get(position));
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				viewHolder.cb.setTag(mItems.get(position));
			}

			ViewHolder holder = (ViewHolder) convertView.getTag();
			ChatRoomSelectionItem result = mItems.get(position);

			holder.txt.setText(result.username);
			holder.txt
					.setTextColor(result.isSelected ? getResources().getColor(
							R.color.l_green) : getResources().getColor(
							R.color.black));
			holder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
			holder.img.setErrorImageResId(R.drawable.img_person_placeholder);
			holder.img.setImageUrl(result.profile_pic,
					VolleyImageLoaderHelper.get());
			// If this changes the checked state, the listener runs and writes the same value back
			// to the item, which also refreshes the title count.
			holder.cb.setChecked(result.isSelected);
			return convertView;
		}
	}

	/**
	 * Gson fills these fields from the JSON keys of the same names; isSelected starts false for
	 * each newly parsed row.
	 */
	public static class ChatRoomSelectionItem {
		public int id;
		public String member_id, username, profile_pic;
		public boolean isSelected = false;
	}

	static class ViewHolder {
		TextView txt;
		CircleImageView img;
		CheckBox cb;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		l("onQueryTextChange");
		// Null or empty input becomes the empty keyword, which searches without a filter.
		mKeyword = TextUtils.isEmpty(newText) ? "" : newText;
		return getFriendWithRefresh(1);
	}

	@Override
	public boolean onClose() {
		return false;
	}

	/**
	 * Always returns true, which tells the SearchView that the query change was handled.
	 */
	private boolean getFriendWithRefresh(final int page) {
		// call the API to do the search
		final BaseApi.Api api = FWApi.Apis.getFriendsWithKeywords;
		// The keyword is captured when the request is sent. If the user types "an" and then "ann"
		// before the "an" response arrives, that response no longer equals mKeyword and is
		// ignored.
		final String keyword = mKeyword;
		BaseApi.ParamValuesBuilder pvb = new BaseApi.ParamValuesBuilder(api.getParamCount());
		// Values are added in this order: token, the fixed string, page number, keyword.
		pvb.add(AppConfig.getAccessToken()).add("luvline")
				.add(Integer.toString(page)).add(mKeyword);
		String url = api.getApiUrlWithoutAppendCurrentTimeMillis()
				+ pvb.createParamStringWithoutTimeMillis(api);
		l(url);
		FWApi.get().getJsonObjectRequest(url,
				new Response.Listener<JSONObject>() {
					public void onResponse(JSONObject response) {
						if (!keyword.equals(mKeyword)) {
							return;
						}

						try {
							if (FWApi.isSuccess(response.getString("status"))) {
								// A success with EMPTY_FRIEND on page 1 empties the list; on later
								// pages it leaves the list as it is.
								if (!response.getString("msg")
										.equalsIgnoreCase("EMPTY_FRIEND")) {
									new SyncData(page)
											.execute(response
													.getJSONArray("list"));
								} else if (page == 1) {
									new SyncData(page).execute(new JSONArray());
								}
							} else {
								AppLog.e(response.getString("msg"));
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					public void onErrorResponse(VolleyError error) {
						// A network failure is only logged, so the list stays as it was.
						l("Network Error");
					}
				});
		return true;
	}

	private class SyncData extends
			AsyncTask<JSONArray, Void, ArrayList<ChatRoomSelectionItem>> {

		private final ArrayList<ChatRoomSelectionItem> parse(JSONArray array) {
			Type listType = new TypeToken<ArrayList<ChatRoomSelectionItem>>() {
			}.getType();
			return new Gson().fromJson(array.toString(), listType);
		}

		private int mCurrentPage;

		public SyncData(int page) {
			mCurrentPage = page;
		}

		/**
		 * Linear scan of the existing group member ids.
		 */
		private boolean isInsideTheList(int memberid) {
			for (int _memberid : mMemberIds) {
				if (_memberid == memberid) {
					return true;
				}
			}
			return false;
		}

		@Override
		protected ArrayList<ChatRoomSelectionItem> doInBackground(
				JSONArray... params) {
			ArrayList<ChatRoomSelectionItem> items = new ArrayList<ChatRoomSelectionItem>();
			try {
				for (int i = 0; i < params[0].length(); i++) {
					JSONObject d = params[0].getJSONObject(i);
					// Rows whose member_id is already in the group are skipped, so current members
					// never appear as choices.
					if (!isInsideTheList(Integer.parseInt(d
							.getString("member_id")))) {
						items.add(new Gson().fromJson(d.toString(),
								ChatRoomSelectionItem.class));
					}
				}
			} catch (JSONException e) {
				// keep the items parsed so far
			}

			return items;
		}

		@Override
		protected void onPostExecute(ArrayList<ChatRoomSelectionItem> result) {
			// Page 1 means a new query or the first load, so old rows are cleared; any other page
			// is appended.
			if (mCurrentPage == 1) {
				mSSListAdapter.clear();
			}
			mSSListAdapter.addAll(result);
		}
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.stack_pop, R.anim.slide_out);
	}
}
