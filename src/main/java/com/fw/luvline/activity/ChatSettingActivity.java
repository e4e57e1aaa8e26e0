/*
 * Shows and edits the settings of one chat room, laid out either as a group room (member list with
 * header and footer) or as a one-to-one room. The flow runs one way: the room id from the starting
 * intent drives a detail fetch through ChatRoomController, SyncData turns the JSON into the shared
 * mChatDetail, the views are built on the first result, and initData refreshes them. User actions
 * (rename, change image, block toggle, leave, add or remove members) call the server and then
 * either patch mChatDetail in place or fetch again. A long-polling service runs only while the
 * screen is in the foreground.
 */
package com.fw.luvline.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.R;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.datamanager.ChatRoomController;
import com.fw.luvline.fragments.LuvLineDialogFragment;
import com.fw.luvline.services.ChatRoomListLongPollingService;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.ui.WrappedListView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.SimpleBackgroundTask;
import com.fw.luvline.utils.ViewPressEffectHelper;
import com.google.gson.Gson;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the dialog button listener: the FIXED_CONFIRM_* codes passed to
 * showMsgDialogWithOnClickListener come back to onPositive and onNegative to tell the two confirm
 * dialogs apart.
 */
public class ChatSettingActivity extends BaseActionBarActivity implements View.OnClickListener, LuvLineDialogFragment.OnButtonListener {

	/**
	 * Intent keys the caller must fill. initView reads the id as an int, the name as a String and
	 * the group flag as a boolean, so the caller has to put values of those types.
	 */
	public static final String EXTRA_CHAT_GROUP_ID = "EXTRA_CHAT_GROUP_ID";
	public static final String EXTRA_CHAT_GROUP_NAME = "EXTRA_CHAT_GROUP_NAME";
	public static final String EXTRA_CHAT_ROOM_IS_GROUP_MSG = "EXTRA_CHAT_ROOM_IS_GROUPMSG";
	private WrappedListView mListView;
	private TextView mChatTitle;
	private TextView mIndividualChatTitle;
	private CircleImageView mChatImg;
	private CircleImageView mChatImg2;
	private Button mBtnDelChatRoom;
	private Button mBtnBlock;
	private ChatDetail mChatDetail;
	private String mCurrentName;
	private boolean isGroupChat;
	/**
	 * Tag sent to InputTextActivity and compared case-insensitively when the result comes back, so
	 * that only a rename started here updates the title.
	 */
	private final String SpecialCallBackInput = "SpecialCallBackInput";

	/**
	 * Codes of the delete and block confirm dialogs. They only need to differ from each other.
	 */
	private final int FIXED_CONFIRM_DEL_CODE = 3367;
	private final int FIXED_CONFIRM_BLOCK_CODE = 3368;
	/**
	 * Request code for AddNewChatMemberActivity. An OK result with this code triggers a full
	 * refetch.
	 */
	private final int FIXED_ADD_NEW_MEMBER_CODE = 3366;
	
	/**
	 * Room id used by every server call. It is 0 if the extras exist but hold no id, because
	 * getInt defaults to 0.
	 */
	private int mCurrentId;
	private final int REQUEST_CODE_UPLOAD_IMAGE = 3323;

	@Override
	public int getContentView() {
		return R.layout.activity_chat_setting;
	}

	@Override
	public void initView(Bundle savedInstanceState) {
		updateActionBarTitle(getString(R.string.chatroom_setting_title), null);
		if (getIntent().getExtras() != null) {
			mCurrentId = getIntent().getExtras().getInt(EXTRA_CHAT_GROUP_ID);
			mCurrentName = getIntent().getExtras().getString(EXTRA_CHAT_GROUP_NAME);
			isGroupChat = getIntent().getExtras().getBoolean(EXTRA_CHAT_ROOM_IS_GROUP_MSG);
		} else {
			finish();
		}

	}

	@Override
	public void init() {
		getDataFromInternet();

	}

	@Override
	protected void onResume() {
		super.onResume();
		startLongPollingService();
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopLongPollingService();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.stack_pop, R.anim.slide_out);
	}

	/**
	 * Builds one of two layouts, chosen by isGroupChat, which by now holds the server's value.
	 * Both branches assign mBtnBlock and mBtnDelChatRoom, and SyncData uses mBtnBlock as the sign
	 * that setup has already run.
	 */
	private void setup() {
		LinearLayout mSettingIndividualContainer = (LinearLayout) findViewById(R.id.chatroom_individual_container);
		mListView = (WrappedListView) findViewById(R.id.chatroom_setting_listview);
		if (isGroupChat) {
			// setup for group message
			mListView.setVisibility(View.VISIBLE);
			// Header and footer are added to the list itself, so the room image, name and action
			// buttons scroll together with the members.
			View mHeader = LayoutInflater.from(this).inflate(R.layout.view_chatsetting_header, null, false);
			View mFooter = LayoutInflater.from(this).inflate(R.layout.view_chatsetting_footer, null, false);
			mSettingIndividualContainer.setVisibility(View.GONE);

			mChatImg = (CircleImageView) mHeader.findViewById(R.id.chatroom_setting_chatimg);
			mChatImg.setDefaultImageResId(R.drawable.img_person_placeholder);
			mChatImg.setErrorImageResId(R.drawable.img_person_placeholder);
			mChatTitle = (TextView) mHeader.findViewById(R.id.chatroom_setting_edittext_name);
			mChatTitle.setOnClickListener(this);
			TextView mEditImg = (TextView) mHeader.findViewById(R.id.chatroom_setting_btn_edit_img);
			ImageButton mEditName = (ImageButton) mHeader.findViewById(R.id.chatroom_setting_btn_edit_name);
			mChatImg.setOnClickListener(this);
			mEditImg.setOnClickListener(this);
			mEditName.setOnClickListener(this);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Positions count the header, so the item is read from the list's own adapter.
					// For the header and footer rows it yields null, which the check skips.
					Object item = parent.getAdapter().getItem(position);
					if (item != null) {
						startTargetMemberProfile(Integer.toString(((ChatMember) item).member_id));
					}

				}
			});

			mBtnBlock = (Button) mFooter.findViewById(R.id.chatroom_setting_btn_block);
			mBtnDelChatRoom = (Button) mFooter.findViewById(R.id.chatroom_setting_btn_del);

			mListView.addHeaderView(mHeader);
			mListView.addFooterView(mFooter);
		} else {
			// setup for individual message
			mSettingIndividualContainer.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mIndividualChatTitle = (TextView) findViewById(R.id.chatroom_setting_individual_edittext_name);
			ImageButton mTargetUser = (ImageButton) findViewById(R.id.chatroom_setting_individual_btn_target_member);
			mChatImg2 = (CircleImageView) findViewById(R.id.chatroom_setting_individual_chatimg);
			mChatImg2.setDefaultImageResId(R.drawable.img_person_placeholder);
			mChatImg2.setErrorImageResId(R.drawable.img_person_placeholder);
			mIndividualChatTitle.setOnClickListener(this);
			mChatImg2.setOnClickListener(this);
			mTargetUser.setOnClickListener(this);
			// The target-member button stays invisible; taps on the image and the title still open
			// the profile through onClick.
			mTargetUser.setVisibility(View.INVISIBLE);
			mBtnBlock = (Button) findViewById(R.id.chatroom_setting_btn_block);
			mBtnDelChatRoom = (Button) findViewById(R.id.chatroom_setting_btn_del);
		}

		// Press feedback and click handling are attached once here, for whichever layout supplied
		// the two buttons.
		ViewPressEffectHelper.attach(mBtnBlock);
		ViewPressEffectHelper.attach(mBtnDelChatRoom);
		mBtnBlock.setOnClickListener(this);
		mBtnDelChatRoom.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == InputTextActivity.FIXED_INPUT_TEXT_RESULT_CODE) {
				if (data.getStringExtra("EXTRA_SPECIAL_INTENT").equalsIgnoreCase(SpecialCallBackInput)) {
					String output_txt = data.getStringExtra("EXTRA_CALLBACL_TEXT");
					updateTitle(output_txt);
				}
			} else if (requestCode == FIXED_ADD_NEW_MEMBER_CODE) {
				getDataFromInternet();
			} else if (requestCode == REQUEST_CODE_UPLOAD_IMAGE) {

				mChatImg.setImageUrl(data.getExtras().getString("RETURN_IMAGE_URL"), VolleyImageLoaderHelper.get());
			}
		}
	}

	private void getDataFromInternet() {
		// The loading dialog is dismissed either in onFail below or at the end of initData after a
		// successful parse.
		showLoadingDialog(true);
		ChatRoomController.getChatRoomDetail(mCurrentId, new ChatRoomController.OnChatRoomListener() {

			@Override
			public void onSuccess(Object obj) {
				// Hands the JSON to SyncData, which parses it in onRun and touches views only in
				// onSuccess.
				syncData((JSONObject) obj);
			}

			@Override
			public void onFail(Object obj) {
				showLoadingDialog(false);
				showNetworkError();
			}
		});
	}

	private void syncData(JSONObject data) {
		new SyncData(this, data).execute();
	}

	/**
	 * Fills the views from mChatDetail on every successful fetch. The title falls back to the name
	 * from the intent when the server title is null or empty. The block label comes from
	 * chatroom_option[0] when block is 0 and from chatroom_option2[0] otherwise.
	 */
	private void initData() {
		if (!isGroupChat) {
			mChatImg2.setImageUrl(mChatDetail.roomInfo.thumbnail, VolleyImageLoaderHelper.get());
			mIndividualChatTitle.setText(!StringUtils.isNullOrEmpty(mChatDetail.roomInfo.title) ? mChatDetail.roomInfo.title : mCurrentName);
		} else {
			// A new adapter is made on each refresh, so its owner flag is recomputed from the
			// latest owner_id.
			MyAdapter mAdapter = new MyAdapter(this);
			mListView.setAdapter(mAdapter);
			mAdapter.appendData(mChatDetail.members);

			mChatImg.setImageUrl(mChatDetail.roomInfo.thumbnail == null ? "http://www.dummysite12345678.com/" : mChatDetail.roomInfo.thumbnail, VolleyImageLoaderHelper.get());
			mChatTitle.setText(!StringUtils.isNullOrEmpty(mChatDetail.roomInfo.title) ? mChatDetail.roomInfo.title : mCurrentName);
		}
		mBtnDelChatRoom.setText(R.string.chatroom_del_btn);
		if (mChatDetail.roomInfo.block == 0) {
			mBtnBlock.setText(getResources().getStringArray(R.array.chatroom_option)[0]);
		} else {
			mBtnBlock.setText(getResources().getStringArray(R.array.chatroom_option2)[0]);
		}
		AppLog.e("invalidateOptionsMenu");
		// Makes onCreateOptionsMenu run again now that mChatDetail exists, so the owner check for
		// the admin menu can pass.
		invalidateOptionsMenu();
		showLoadingDialog(false);
	}

	private void editChatRoomName(String content) {

		AppLog.e("editChatRoomName : " + content);
		Intent intent = new Intent(ChatSettingActivity.this, InputTextActivity.class);
		intent.putExtra("EXTRA_SPECIAL_INTENT", SpecialCallBackInput);
		intent.putExtra("EXTRA_TITLE", getString(R.string.chatroom_setting_title));
		intent.putExtra("EXTRA_ORGINAL_INPUT_TEXT", content);
		startActivityForResult(intent, InputTextActivity.FIXED_INPUT_TEXT_RESULT_CODE);
		overridePendingTransition(0, 0);
	}

	private void updateTitle(final String content) {
		// Posts the parameters in builder order: access token, new title, room id as a string.
		BaseApi.Api api = FWApi.Apis.updateGroupTitle;
		BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
		paramValuesBuilder.add(AppConfig.getAccessToken())
				.add(content)
				.add(mCurrentId + "");
		FWApi.get().postJsonObjectRequest(api, paramValuesBuilder.create(),
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						try {
							// The local title changes only when the response status counts as
							// success. A response without a status is logged and the display is
							// left unchanged.
							if (FWApi.isSuccess(response.getString("status"))) {
								mChatDetail.roomInfo.title = content;
								// An empty new title shows the original name again; for example ""
								// becomes mCurrentName.
								mChatTitle.setText(mChatDetail.roomInfo.title.length() > 0 ? mChatDetail.roomInfo.title : mCurrentName);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showNetworkError();
					}
				});
	}

	/**
	 * The current block value is sent as-is. On success the local flag is flipped instead of
	 * refetched: 1 becomes 0, and any other value becomes 1. The button label is then set from the
	 * new value.
	 */
	private void banChatRoom(final int mGroupID, int isBlocked) {
		ChatRoomController.banChatRoom(this, mGroupID, isBlocked, new ChatRoomController.OnChatRoomListener() {

			@Override
			public void onSuccess(Object obj) {
				if (mChatDetail.roomInfo.block == 1) {
					mChatDetail.roomInfo.block = 0;
				} else {
					mChatDetail.roomInfo.block = 1;
				}

				if (mChatDetail.roomInfo.block == 0) {
					mBtnBlock.setText(getResources().getStringArray(R.array.chatroom_option)[0]);
				} else {
					mBtnBlock.setText(getResources().getStringArray(R.array.chatroom_option2)[0]);
				}

			}

			@Override
			public void onFail(Object obj) {
				showNetworkError();
			}
		});

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		AppLog.e("onPrepareOptionsMenu");
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		AppLog.e("onCreateOptionsMenu");
		boolean eventHandled = false;
		if (mChatDetail != null && AppConfig.getMyMemberId().equalsIgnoreCase(Integer.toString(mChatDetail.roomInfo.owner_id)) && isGroupChat) {
			getMenuInflater().inflate(R.menu.chatroom_setting_menu_admin, menu);
			eventHandled = true;
		} else {
			eventHandled = super.onCreateOptionsMenu(menu);
		}
		return eventHandled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventHandled = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			eventHandled = true;
			break;
		case R.id.action_chatroom_addnewmember:
			Intent intent = new Intent(ChatSettingActivity.this, AddNewChatMemberActivity.class);
			intent.putExtra("EXTRA_GROUP_ID", "" + mCurrentId);
			// Passes the ids of the current members in list order along with the group id.
			intent.putExtra("EXTRA_GROUP_MEMBER_IDS", mChatDetail.getMemeberIds());
			startNewActivityForResult(intent, FIXED_ADD_NEW_MEMBER_CODE);
			eventHandled = true;
			break;
		default:
			eventHandled = super.onOptionsItemSelected(item);
			break;
		}
		return eventHandled;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ab_more:
			Intent intent = new Intent(ChatSettingActivity.this, AddNewChatMemberActivity.class);
			intent.putExtra("EXTRA_GROUP_ID", "" + mCurrentId);
			startNewActivityForResult(intent, FIXED_ADD_NEW_MEMBER_CODE);
			break;

		case R.id.chatroom_setting_individual_chatimg:
		case R.id.chatroom_setting_individual_edittext_name:
		case R.id.chatroom_setting_individual_btn_target_member:
			// In a one-to-one room the partner is taken as the first entry of members, so the
			// server's member order decides whose profile opens.
			if (mChatDetail.roomInfo.is_single == 1) {
				startTargetMemberProfile(Integer.toString(mChatDetail.members.get(0).member_id));
			} else {
				AppLog.e("It is not a single Chat Room");
			}
			break;
		case R.id.chatroom_setting_btn_block:
			// The dialog text follows the current state: block 1 shows the unblock message, and
			// any other value shows the block message.
			showMsgDialogWithOnClickListener(FIXED_CONFIRM_BLOCK_CODE, getString(R.string.chatroom_block_title), (mChatDetail.roomInfo.block == 1 ? getString(R.string.chatroom_block_msg2) : getString(R.string.chatroom_block_msg)),
					getString(R.string.confirm), getString(R.string.cancel));
			break;
		case R.id.chatroom_setting_btn_del:
			//leave chat room
			showMsgDialogWithOnClickListener(FIXED_CONFIRM_DEL_CODE, getString(R.string.chatroom_del_title), getString(R.string.chatroom_del_msg), getString(R.string.confirm), getString(R.string.cancel));
			break;
		case R.id.chatroom_setting_chatimg:
		case R.id.chatroom_setting_btn_edit_img:
			updateChatRoomImage();
			break;
		case R.id.chatroom_setting_edittext_name:
		case R.id.chatroom_setting_btn_edit_name:
			editChatRoomName(mChatTitle.getText().toString());
			break;
		default:
			break;
		}
	}

	@Override
	public void onPositive(int DialogCode, Dialog dialogFragment) {
		if (DialogCode == FIXED_CONFIRM_DEL_CODE) {
			delChatRoom(mCurrentId);
			dialogFragment.dismiss();
		} else if (DialogCode == FIXED_CONFIRM_BLOCK_CODE) {
			banChatRoom(mCurrentId, mChatDetail.roomInfo.block);
			dialogFragment.dismiss();
		}

	}

	@Override
	public void onNegative(int DialogCode, Dialog dialogFragment) {
		if (DialogCode == FIXED_CONFIRM_DEL_CODE) {
			dialogFragment.dismiss();
		} else if (DialogCode == FIXED_CONFIRM_BLOCK_CODE) {
			dialogFragment.dismiss();
		}

	}

	/**
	 * The local database row is removed only after the server delete succeeds. On a server failure
	 * nothing local changes.
	 */
	private void delChatRoom( final int chatroomId) {
		ChatRoomController.delteInternetChatRoom(chatroomId, new ChatRoomController.OnChatRoomListener() {

			@Override
			public void onSuccess(Object obj) {
				delChatRoomLocal(chatroomId);
			}

			@Override
			public void onFail(Object obj) {
				showNetworkError();
			}
		});
	}

	private void delChatRoomLocal(int mGroupID) {
		// RESULT_OK and finish happen only if the local delete reports success. Otherwise the
		// screen stays open and the error is just logged.
		if(ChatRoomController.deleteTheChatRoomLocalDatabase( this,  mGroupID)){
			setResult(RESULT_OK);
			finish();
		}else{
			AppLog.e("Del Local Chatroom database error");
		}
	}

	/**
	 * Bound to one member per row. getView creates a new one on every bind, so a recycled row
	 * never deletes a stale member.
	 */
	private class DelMemberListener implements View.OnClickListener {
		ChatMember mData;

		public DelMemberListener(ChatMember data) {
			mData = data;

		}

		@Override
		public void onClick(View v) {
			delMember();

		}

		private void delMember() {

			ChatRoomController.delMember(mCurrentId, mData.member_id, new ChatRoomController.OnChatRoomListener() {

				@Override
				public void onSuccess(Object obj) {

					// After a removal the whole detail is refetched, which rebuilds the adapter. A
					// message naming the removed member is shown as well.
					getDataFromInternet();
					showMsgDialog(getString(R.string.msg_title), "成功迫使" + mData.username + "離開");
				}

				@Override
				public void onFail(Object obj) {
					showNetworkError();

				}
			});
		}

	}

	private void updateChatRoomImage() {

		// The chosen position is mapped to a camera-or-album flag and sent with the room id. The
		// resulting URL arrives in onActivityResult under REQUEST_CODE_UPLOAD_IMAGE.
		LuvlineDialogHelper.singleChoiceAlert(this, getString(R.string.choose_photo), null, getResources().getStringArray(R.array.choose_photo_list), new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent mIntent = new Intent(ChatSettingActivity.this, ChatRoomSettingImageUploadActivity.class);
				// 0 opens the camera, 1 opens the album
				mIntent.putExtra("EXTRA_CAMERA_OR_ALBUM", position == 0 ? 0 : 1);
				mIntent.putExtra("EXTRA_CHATROOM_ID", mCurrentId);
				startActivityForResult(mIntent, REQUEST_CODE_UPLOAD_IMAGE);
				overridePendingTransition(0, 0);
			}
		}, true);
	}

	/**
	 * Lists the members of a group room. The constructor reads mChatDetail, so it must only be
	 * created after a successful parse, as initData does.
	 */
	private class MyAdapter extends BaseAdapter {

		private ArrayList<ChatMember> mData;
		private Context mContext;
		private boolean isOwner = false;

		public MyAdapter(Context context) {
			mContext = context;
			mData = new ArrayList<ChatMember>();

			isOwner = AppConfig.getMyMemberId().equalsIgnoreCase(Integer.toString(mChatDetail.roomInfo.owner_id));
		}

		/**
		 * Replaces the contents rather than appending: the list is cleared first, so calling it
		 * twice does not duplicate rows.
		 */
		public void appendData(ArrayList<ChatMember> data) {
			mData.clear();
			mData.addAll(data);
			notifyDataSetChanged();
		}

		public void clearAll() {
			mData.clear();
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			final ViewHolder mViewHolder;
			// A new row hides its delete button once for non-owners. A reused row first has its
			// image URL cleared, so the previous member's picture does not linger while the new
			// one loads.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.view_friend_list_item, parent, false);
				mViewHolder = new ViewHolder();
				mViewHolder.img = (CircleImageView) convertView.findViewById(R.id.friend_list_img);
				mViewHolder.txt = (TextView) convertView.findViewById(R.id.friend_list_txt);
				mViewHolder.lockImg = (ImageView) convertView.findViewById(R.id.friend_list_lock);
				mViewHolder.btnDel = (Button) convertView.findViewById(R.id.friend_list_invite);
				mViewHolder.btnDel.setText(R.string.del);
				if (!isOwner) {
					mViewHolder.btnDel.setVisibility(View.GONE);
				}
				convertView.setTag(mViewHolder);

			} else {
				mViewHolder = (ViewHolder) convertView.getTag();
				mViewHolder.img.setImageUrl(null, VolleyImageLoaderHelper.get());
			}
			ChatMember data = (ChatMember) getItem(position);

			if (data.block == 1) {
				mViewHolder.lockImg.setVisibility(View.VISIBLE);
			} else {
				mViewHolder.lockImg.setVisibility(View.GONE);
			}
			mViewHolder.img.setImageUrl(data.thumbnail, VolleyImageLoaderHelper.get());
			mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
			mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
			mViewHolder.img.setmDefaultImageResource(R.drawable.img_person_placeholder);
			// The owner's row gets a coloured admin suffix through Html.fromHtml. Other rows show
			// the plain username.
			if (mChatDetail.roomInfo.owner_id == data.member_id) {
				mViewHolder.txt.setText(Html.fromHtml(data.username + "<font color=#333333> (" + getString(R.string.chatroom_admin) + ")</font>"));
			} else {
				mViewHolder.txt.setText(data.username);
			}
			if (isOwner) {
				mViewHolder.btnDel.setOnClickListener(new DelMemberListener(data));
				// An owner sees the delete button on every row except their own, with member ids
				// compared as text.
				if(AppConfig.sSelfMemberDetail.member_id.equalsIgnoreCase( "" + data.member_id)){
					mViewHolder.btnDel.setVisibility(View.GONE);
				}else{
					mViewHolder.btnDel.setVisibility(View.VISIBLE);
				}
			}
			
			// Both the image and the name open the profile of the member bound in this pass.
			OnTargetUserClick mTargetClickListener = new OnTargetUserClick(Integer.toString(data.member_id));
			mViewHolder.img.setOnClickListener(mTargetClickListener);
			mViewHolder.txt.setOnClickListener(mTargetClickListener);
			
			return convertView;
		}
		
		private class OnTargetUserClick implements View.OnClickListener{
			private String mMemberId;
			public OnTargetUserClick(String memberID){
				mMemberId = memberID;
			}
			@Override
			public void onClick(View v) {
				startTargetMemberProfile(mMemberId);
			}
			
		}
	}

	/**
	 * Cached in the row's tag so that reused rows skip the findViewById lookups.
	 */
	static class ViewHolder {
		CircleImageView img;
		TextView txt;
		Button btnDel;
		ImageView lockImg;
	}

	/**
	 * Filled by Gson from the roomInfo object, so the field names must match the JSON keys.
	 * is_single 1 means a one-to-one room and 0 a group room; block is treated as 1 for blocked.
	 */
	private class RoomInfo {
		public int owner_id;
		public int block;
		public String title = "";
		public String thumbnail;
		public int is_single;
	}

	/**
	 * Members parsed from the members array. A row shows the lock icon only when block is 1.
	 */
	private class ChatMember {
		String username;
		String thumbnail;
		int member_id;
		int block;

		/**
		 * Sets block to 0, so a member built this way starts unblocked.
		 */
		public ChatMember(String username, String thumbnail, int memberId) {
			this.username = username;
			this.thumbnail = thumbnail;
			this.member_id = memberId;
			block = 0;
		}
	}

	/**
	 * Mirrors the top-level JSON: one roomInfo object and one members array.
	 */
	private class ChatDetail {
		RoomInfo roomInfo;
		ArrayList<ChatMember> members;

		/**
		 * Collects member ids in list order, for example members 7 and 12 give [7, 12].
		 */
		public ArrayList<Integer> getMemeberIds() {
			ArrayList<Integer> mData = new ArrayList<Integer>();
			for (ChatMember member : members) {
				mData.add(member.member_id);

			}
			return mData;
		}
	}

	/**
	 * Parses the fetched JSON in onRun and applies the result to the screen in onSuccess.
	 */
	private class SyncData extends SimpleBackgroundTask<Void> {

		JSONObject mData;

		private SyncData(Activity activity, JSONObject data) {
			super(activity);
			mData = data;
		}

		@Override
		protected Void onRun(Object... params) {
			// The JSONObject is turned back into a string so Gson can map it. The result replaces
			// mChatDetail, the shared state read by every UI method here.
			mChatDetail = new Gson().fromJson(mData.toString(), ChatDetail.class);
			return null;
		}

		@Override
		protected void onSuccess(Void result) {
			// The server's is_single value overrides the intent extra, so isGroupChat from the
			// caller only holds until the first fetch succeeds. Views are built here once, when
			// the first data arrives; initData runs again on every successful fetch.
			isGroupChat = mChatDetail.roomInfo.is_single == 0;
			if (mBtnBlock == null) {
				setup();
			}
			initData();
		}

	}

	/**
	 * Start and stop use the same service class, so onPause stops the instance that onResume
	 * started.
	 */
	private void startLongPollingService() {
		Intent intent = new Intent(this, ChatRoomListLongPollingService.class);
		startService(intent);
	}

	private void stopLongPollingService() {

		Intent intent = new Intent(this, ChatRoomListLongPollingService.class);
		this.stopService(intent);
	}
}
