/*
 * Turns a chat room's stored messages into list rows for an Android ListView. A Cursor passed to
 * setDataCursor is read on a background task into a list of Chat objects, with a null entry placed
 * before each new calendar day. The finished list replaces the adapter's data on the task's
 * success callback, with DataLoadListener hooks before and after. getView then reuses one inflated
 * layout for every row and shows just one section of it (a date header, text bubble, image, file
 * link, system notice, response notice or event card), chosen by the message type. Click listeners
 * on those sections open profile, event, gallery, web or external views through the owning
 * Activity.
 */
package com.fw.luvline.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.Listener.onApiResult;
import com.fw.luvline.R;
import com.fw.luvline.activity.EventDetailActivity;
import com.fw.luvline.activity.GalleryActivity;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.activity.WebViewActivity;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.model.Chat;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.ui.DynamicHeightImageView;
import com.fw.luvline.ui.ExpandableLinearLayout;
import com.fw.luvline.ui.ExpandableLinearLayout.OnExpandableLinearLayoutListener;
import com.fw.luvline.ui.FastImageImageView;
import com.fw.luvline.ui.RoundedLayout;
import com.fw.luvline.ui.TypeWriterTextView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.DateHelper;
import com.fw.luvline.utils.PicassoImageLoader;
import com.fw.luvline.utils.SimpleBackgroundTask;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONObject;

public class ChatAdapter extends BaseAdapter{

	//変数定義
	private boolean D = false;
	/**
	 * The constructor stores the same Activity here and in mmActivity. This one is used for
	 * inflating views, resources and strings; mmActivity is used to start activities and set their
	 * transition animations.
	 */
	private Context mmContext;
	private Activity mmActivity;
	/**
	 * Rows currently shown, in display order. A null entry is a date header. It is only replaced
	 * in SetDataCursorTask.onSuccess, so getView never reads a half-built list.
	 */
	private ArrayList<Chat> mmData = new ArrayList<Chat>();
	/**
	 * When true, rows for other members show their avatar and name; otherwise only the bubble's
	 * side and colour tell the two parties apart.
	 */
	private boolean isGroupMsgRoom = false;
	/**
	 * The one loading task that may still publish results. clearTask cancels it before a new
	 * cursor is loaded.
	 */
	private SetDataCursorTask mSetDataCursorTask;
	private int mRoomId;
	private DataLoadListener mDataLoadListener;
	/**
	 * Layout params shared by every row, so the sender label can be aligned left or right without
	 * allocating new params on each bind.
	 */
	private LinearLayout.LayoutParams mLeftLayoutParams;
	private LinearLayout.LayoutParams mRightLayoutParams;
	/**
	 * Compared with each message's member_id to decide whether the row is the user's own (right
	 * side) or another member's (left side). It stays 0 until setMyUserID is called.
	 */
	private int mmMyUserId = 0;
	
	/**
	 * The Activity serves as both context and launcher. The listener may be null, since both
	 * callbacks are null-checked before use.
	 */
	public ChatAdapter(Activity context, boolean isGroupMsgRoom, int roomId, DataLoadListener listener) {
		mmActivity = context;
		mmContext = context;
		mmData = new ArrayList<Chat>();
		mDataLoadListener = listener;
			
		this.isGroupMsgRoom = isGroupMsgRoom;
		mRoomId = roomId;

		setupLayoutParams();
	}
	private void setupLayoutParams(){
		
		mLeftLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mLeftLayoutParams.gravity = Gravity.LEFT;
		
		mRightLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		mRightLayoutParams.gravity = Gravity.RIGHT;
	}
	/**
	 * Values that getView compares case-insensitively with Chat.type to pick how a row is drawn. A
	 * type matching none of them leaves every section hidden.
	 */
	public static interface MSG_TYPE{
		
		String MSG 			= "msg";
		String FILE 		= "file";
		String IMAGE 		= "image";
		String SYSTEM 		= "system";
		String RESPONSE 	= "response";
		String EVENT 		= "event";
		String ADV 	= "advertising";
		
	}
	public void setMyUserID(int memberID){
		mmMyUserId = memberID;
	}
	/**
	 * Cancels and forgets any running load. Rows already published stay in place; only the pending
	 * result is dropped.
	 */
	public void clearTask(){
		if (mSetDataCursorTask != null) {
			mSetDataCursorTask.cancel(true);
			mSetDataCursorTask = null;
		}
	}
	/**
	 * Always cancels the previous load first. If two cursors arrive quickly, only the later one's
	 * rows reach the list, because each task fills its own temporary list and the older task is
	 * cancelled.
	 */
	public void setDataCursor(Cursor data){
		clearTask();
		mSetDataCursorTask = new SetDataCursorTask(mmActivity);
		mSetDataCursorTask.execute(data);
	}
	/**
	 * Reads the cursor off the UI thread into its own list, then swaps that list into mmData on
	 * success. Keeping mmTempList per task means a cancelled task's rows never mix with a newer
	 * load.
	 */
	private class SetDataCursorTask extends SimpleBackgroundTask<Void> {
		
		private ArrayList<Chat> mmTempList = new ArrayList<Chat>();
		private SetDataCursorTask(Activity activity) {
			super(activity);
		}
		@Override
		protected Void onRun(Object... params) {
			Cursor data = (Cursor) params[0];
			// A null, empty or closed cursor, or a cancelled task, leaves mmTempList empty. If
			// onSuccess still runs, the adapter then becomes empty.
			if(data != null && data.getCount()>0  && !data.isClosed() && !isCancelled()){
				mmTempList.clear();
				// Day of the row read just before this one, as yyyy-MM-dd. It starts empty so that
				// the first row with a date always gets a header.
				String mmLastMsgUpdated_date = "";
				try {
					// walk from the newest row backwards, inserting a null entry as a date header whenever the day changes
					data.moveToLast();
					do{
						Chat listItem = new Chat();
						// Each column is looked up by name on every row. The getInt columns (ids
						// and event_reply) become 0 when the stored value is null.
						listItem.chat_history_id = data.getInt(data.getColumnIndex(Chat_Content.ChatRoom.Columns.CHAT_HISTORY_ID.getName()));
						listItem.type =			data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.TYPE.getName()));
						listItem.content = 		data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.CONTENT.getName()));
						listItem.create_date = 	data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.CREATE_DATE.getName()));
						listItem.updated_date = data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.UPDATED_DATE.getName()));
						listItem.profile = 	data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.PROFILE.getName()));
						listItem.username = 		data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.USERNAME.getName()));
						listItem.fast_image = 		data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.FAST_IMAGE.getName()));
						listItem.event_image = 		data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.EVENT_IMAGE.getName()));
						listItem.fee = 		data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.FEE.getName()));
						listItem.venus = 		data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.VENUS.getName()));
						listItem.event_title = 		data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.EVENT_TITLE.getName()));
						listItem.member_id = 		data.getInt(data.getColumnIndex(Chat_Content.ChatRoom.Columns.MEMBER_ID.getName()));
						listItem.image = 		data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.IMAGE.getName()));
						listItem.display_date = 		data.getString(data.getColumnIndex(Chat_Content.ChatRoom.Columns.DISPLAY_DATE.getName()));
						listItem.event_id = 		data.getInt(data.getColumnIndex(Chat_Content.ChatRoom.Columns.EVENT_ID.getName()));
						listItem.event_reply = 		data.getInt(data.getColumnIndex(Chat_Content.ChatRoom.Columns.EVENT_REPLY.getName()));
						
						// Rows are grouped by day using their creation date in the device's
						// default time zone, so the same message can fall under a different header
						// on devices in other zones.
						String stringFromDate = "";
						if(listItem.create_date != null){
							stringFromDate = DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(listItem.create_date),"yyyy-MM-dd", TimeZone.getDefault());
						}else{
							stringFromDate = listItem.create_date;
						}
						// A header is added just before the first row of each new day in walk
						// order, so every null entry always has a real row right after it.
						// Example: walking rows dated day 2, day 2, day 1 gives header, row, row,
						// header, row. Rows with no create_date never start a header and stay with
						// the group before them.
						if(listItem.create_date != null && !mmLastMsgUpdated_date.equalsIgnoreCase(stringFromDate)){
							mmLastMsgUpdated_date = stringFromDate;
							mmTempList.add(null);
						}
						mmTempList.add(listItem);
					}while(!isCancelled() && !data.isClosed() && data.moveToPrevious());
				} catch (IllegalStateException | StaleDataException e) {
					// If the cursor is closed or invalidated mid-walk, the rows read so far stay
					// in mmTempList and are what onSuccess publishes.
					e.printStackTrace();
				}
				
			}
			return null;
		}

		@Override
		protected void onSuccess(Void result) {
			// The prepare callback runs before mmData changes and the finished callback runs after
			// notifyDataSetChanged, so a listener can capture list state before the swap and act
			// on the new rows after it.
			if(mDataLoadListener != null){
				mDataLoadListener.onAdapterDataPrepareRefresh();
			}
			mmData.clear();
			mmData.addAll(mmTempList);
			notifyDataSetChanged();
			
			if(mDataLoadListener != null){
				mDataLoadListener.onAdapterDataLoadFinished();
			}
			
		}
	}
	/**
	 * Callbacks around each data swap, both called on the task's success path in the order they
	 * are declared.
	 */
	public static interface DataLoadListener {
		public void onAdapterDataPrepareRefresh();
		public void onAdapterDataLoadFinished();
		
	}
	
	@Override
	public int getCount() {
		return mmData.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for date-header rows, so callers must check the result before casting it
		// and using its fields.
		return mmData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so item ids do not tell rows apart.
		return 0;
	}
	
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		
		// A new view is inflated only when there is none to recycle. Its subviews are looked up
		// once and kept in a ViewHolder stored as the view's tag.
		if (convertView == null) {
			
        	
        	convertView = LayoutInflater.from(mmContext).inflate(R.layout.view_chat_content_item, parent, false);
        	
        	mViewHolder = new ViewHolder();
           
        	
        	mViewHolder.chat_room_date = (TextView) convertView.findViewById(R.id.chat_room_date);
        	// image type
        	mViewHolder.chat_image_container =(LinearLayout) convertView.findViewById(R.id.chat_image_container);
        	
        	//announcement type
        	mViewHolder.chat_announcement_container =(LinearLayout) convertView.findViewById(R.id.chat_announcement_container);
        	mViewHolder.chat_msgbox_container =(LinearLayout) convertView.findViewById(R.id.chat_message_box_container);
        	mViewHolder.chat_party_container =(LinearLayout) convertView.findViewById(R.id.chat_party_container);
        	
        	mViewHolder.chat_image = (FastImageImageView) convertView.findViewById(R.id.chat_image);
        	// Placeholder shown by the message image until its own picture loads.
        	mViewHolder.chat_image.setmDefaultImageRes(R.drawable.img_landing_placeholder);
        	mViewHolder.chat_image_target_img = (CircleImageView) convertView.findViewById(R.id.chat_image_target_img);
        	mViewHolder.chat_image_time = (TextView) convertView.findViewById(R.id.chat_image_time);
        	mViewHolder.chat_image_target_name = (TextView) convertView.findViewById(R.id.chat_image_target_name);
        	
        	mViewHolder.chat_msg_target_img = (CircleImageView) convertView.findViewById(R.id.chat_msg_target_img);
        	mViewHolder.chat_msg = (LinearLayout)convertView.findViewById(R.id.chat_msg);
        	mViewHolder.chat_msg_txt = (EmojiconTextView) convertView.findViewById(R.id.chat_msg_txt);
        	mViewHolder.chat_msg_subtxt = (TypeWriterTextView) convertView.findViewById(R.id.chat_msg_subtxt);
        	mViewHolder.chat_txt_container = (LinearLayout)convertView.findViewById(R.id.chat_txt_container);
        	mViewHolder.chat_image_progressbar = (ProgressBar) convertView.findViewById(R.id.chat_image_progressbar);
        	mViewHolder.chat_msg_txt_container = (LinearLayout) convertView.findViewById(R.id.chat_msg_txt_container);
        	mViewHolder.chat_msg_time1 = (TextView) convertView.findViewById(R.id.chat_msg_time1);
        	mViewHolder.chat_msg_time2 = (TextView) convertView.findViewById(R.id.chat_msg_time2);
        	mViewHolder.chat_msg_icon_me = convertView.findViewById(R.id.chat_msg_icon_me);

        	
        	mViewHolder.chat_party_img = (DynamicHeightImageView) convertView.findViewById(R.id.chat_party_img);
        	mViewHolder.chat_party_title = (TextView) convertView.findViewById(R.id.chat_party_title);
        	mViewHolder.chat_party_datetime = (TextView) convertView.findViewById(R.id.chat_party_datetime);
        	mViewHolder.chat_party_fee = (TextView) convertView.findViewById(R.id.chat_party_fee);
        	mViewHolder.chat_party_btn_left = (Button) convertView.findViewById(R.id.chat_party_btn_left);
        	mViewHolder.chat_party_btn_right = (Button) convertView.findViewById(R.id.chat_party_btn_right);
        	mViewHolder.chat_party_pointer_containar= (LinearLayout) convertView.findViewById(R.id.chat_party_pointer_containar);
        	mViewHolder.chat_party_pointer_img = (ImageView) convertView.findViewById(R.id.chat_party_pointer_img);
        	mViewHolder.chat_party_target_img = (CircleImageView) convertView.findViewById(R.id.chat_party_target_img);
        	mViewHolder.chat_party_target_name = (TextView) convertView.findViewById(R.id.chat_party_target_name);
        	mViewHolder.chat_party_result_txt = (TextView) convertView.findViewById(R.id.chat_party_result_txt);
        	mViewHolder.chat_party_result_choose_container = (LinearLayout) convertView.findViewById(R.id.chat_party_result_choose_container);
        	
        	mViewHolder.chat_party_item_container = (LinearLayout) convertView.findViewById(R.id.chat_party_item_container);

        	
        	mViewHolder.chat_announcement = (TextView) convertView.findViewById(R.id.chat_announcement);
        	
        	mViewHolder.chat_adv_container= (RoundedLayout) convertView.findViewById(R.id.chat_adv_container);
        	mViewHolder.chat_adv_header= (RelativeLayout) convertView.findViewById(R.id.chat_adv_header);
        	mViewHolder.chat_adv_content= (ExpandableLinearLayout) convertView.findViewById(R.id.chat_adv_content);
        	mViewHolder.chat_adv_header_title= (TextView) convertView.findViewById(R.id.chat_adv_header_title);
        	mViewHolder.chat_adv_header_cursor= (ImageView) convertView.findViewById(R.id.chat_adv_header_cursor);
        	mViewHolder.chat_adv_img= (ImageView) convertView.findViewById(R.id.chat_adv_img);
        	mViewHolder.chat_adv_header_title_icon= (ImageView) convertView.findViewById(R.id.chat_adv_header_title_icon);
        	
    		

        	
           	
        	convertView.setTag(mViewHolder);
        }else {

			//ViewHolderキャッシュ利用
			mViewHolder = (ViewHolder) convertView.getTag();
			// A recycled row may still be loading an image or animating text for the row it showed
			// before. Both are cleared so that old content does not appear on this row.
			mViewHolder.chat_image.reset();
			mViewHolder.chat_msg_subtxt.removeAnimate();	
		}
        final Chat data = (Chat) getItem(position);

        mViewHolder.chat_room_date.setVisibility(View.GONE);
        mViewHolder.chat_announcement_container.setVisibility(View.GONE);
        mViewHolder.chat_msgbox_container.setVisibility(View.GONE);
        mViewHolder.chat_party_container.setVisibility(View.GONE);
        mViewHolder.chat_image_container.setVisibility(View.GONE);
        mViewHolder.chat_adv_container.setVisibility(View.GONE);
        
        if(D && data != null){
        	AppLog.i(" data : " + data.type);
        	AppLog.i(" data : " + data.content);
        }
        // Header rows have no data of their own. They show the day of the row after them, which
        // always exists because a header is only added in front of a row.
        if(data == null){
        	// date header: show the date of the following message
        	mViewHolder.chat_room_date.setText(DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(((Chat)getItem(position + 1)).create_date),"yyyy-MM-dd", TimeZone.getDefault()));
        	mViewHolder.chat_room_date.setVisibility(View.VISIBLE);
        }else{
        	// The type is matched case-insensitively, so "IMAGE" and "image" draw the same way.
        	if(data.type.equalsIgnoreCase(MSG_TYPE.IMAGE)){
        		showImage(mViewHolder, data);
        	}else if(data.type.equalsIgnoreCase(MSG_TYPE.MSG)){
        		showMsg(mViewHolder, data);
        	}else if(data.type.equalsIgnoreCase(MSG_TYPE.FILE)){
        		showFileMsg(mViewHolder, data);
        	}else if(data.type.equalsIgnoreCase(MSG_TYPE.SYSTEM)){
        		showSystemMsg(mViewHolder, data);
        	}else if(data.type.equalsIgnoreCase(MSG_TYPE.EVENT)){
        		showEvent(mViewHolder, data);
        	}else if(data.type.equalsIgnoreCase(MSG_TYPE.RESPONSE)){
        		showResponse(mViewHolder, data);
        	}else if(data.type.equalsIgnoreCase(MSG_TYPE.ADV)){
        	}
        }
		return convertView;
	}
	/**
	 * Loads the advertisement data on first use through Chat.getAdv, then draws it. On a failed
	 * fetch nothing is drawn and the ad container stays hidden.
	 */
	private void showAdvertising(final ViewHolder mViewHolder, final Chat data) {
		
		// adv
		if(data.advData == null){
			data.getAdv(new onApiResult(){

				@Override
				public void onResult(boolean isSuccess, Object result) {
					if(isSuccess){
						showAdv(mViewHolder, data);
					}
				}});
		}else{
			showAdv(mViewHolder, data);
		}
	}
	/**
	 * A file message reuses the announcement pill, showing the file's address from data.image as
	 * its text. Tapping it opens that address in WebViewActivity, wrapped in a web document viewer
	 * URL so the file can be shown in a page.
	 */
	private void showFileMsg(ViewHolder mViewHolder, final Chat data) {
		mViewHolder.chat_msgbox_container.setVisibility(View.GONE);
		mViewHolder.chat_party_container.setVisibility(View.GONE);
		mViewHolder.chat_image_container.setVisibility(View.GONE);
		
		mViewHolder.chat_announcement.setBackgroundResource(R.drawable.btn_lgray_button);
		mViewHolder.chat_announcement.setTextColor(mmContext.getResources().getColor(R.color.black));
		mViewHolder.chat_announcement.setText(data.image);
		mViewHolder.chat_announcement.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = data.image;
				WebViewActivity.startWebViewActivity(mmActivity, "http://docs.google.com/gview?embedded=true&url=" + url);
			}
		});
		mViewHolder.chat_announcement_container.setVisibility(View.VISIBLE);
	}
	/**
	 * Draws the ad card already expanded, with the white title, selected arrow, orange header and
	 * "on" logo. AdvClickListener changes the same four parts back and forth when the header is
	 * tapped.
	 */
	private void showAdv(final ViewHolder mViewHolder, final Chat data){

		mViewHolder.chat_adv_header_title.setText(data.advData.title);
		
		PicassoImageLoader.get().load(data.advData.thumbnail)
		.placeholder(R.drawable.img_landing_placeholder)
		.into(mViewHolder.chat_adv_img);
		
		PicassoImageLoader.get().load(data.advData.logo_on)
		.into(mViewHolder.chat_adv_header_title_icon);
		
		mViewHolder.chat_adv_container.setVisibility(View.VISIBLE);
		mViewHolder.chat_adv_header.setOnClickListener(new AdvClickListener(data, mViewHolder));
		// Only the ad image opens the ad's link; tapping the header toggles the card.
		mViewHolder.chat_adv_img.setOnClickListener(new AdvImageClickListener(data.advData.url));
		
		mViewHolder.chat_adv_content.expand();
		mViewHolder.chat_adv_header_title.setTextColor(mmContext.getResources().getColor(R.color.white));
		mViewHolder.chat_adv_header_cursor.setImageResource(R.drawable.ic_arrow_selected);
		mViewHolder.chat_adv_header.setBackgroundColor(mmContext.getResources().getColor(R.color.l_orange));
	}
	/**
	 * Image rows use the same side rule as text rows: the user's own image is right-aligned with
	 * its time on the left, while others' images are left-aligned with the time on the right.
	 */
	private void showImage(ViewHolder mViewHolder, final Chat data) {
		mViewHolder.chat_announcement_container.setVisibility(View.GONE);
		mViewHolder.chat_msgbox_container.setVisibility(View.GONE);
		mViewHolder.chat_party_container.setVisibility(View.GONE);
		
		// The spinner is shown on every bind and handed to chat_image below, which is responsible
		// for hiding it.
		mViewHolder.chat_image_progressbar.setVisibility(View.VISIBLE);

		if(isGroupMsgRoom){
			if(mmMyUserId == data.member_id){
				mViewHolder.chat_image_target_img.setVisibility(View.GONE);
				mViewHolder.chat_image_container.setGravity(Gravity.RIGHT);
				mViewHolder.chat_image_time.setGravity(Gravity.LEFT);
				mViewHolder.chat_image_target_name.setVisibility(View.GONE);
			}else{
				// The avatar's tag holds the profile URL it last showed. Placeholders are reset
				// only when the URL changes, so a recycled view showing the same person is not
				// reset again.
				String imgTag = (String) mViewHolder.chat_image_target_img.getTag();
				if(imgTag == null || !imgTag.equalsIgnoreCase(data.profile)){
					mViewHolder.chat_image_target_img.setDefaultImageResId(R.drawable.img_person_placeholder);
					mViewHolder.chat_image_target_img.setErrorImageResId(R.drawable.img_person_placeholder);
				}
				mViewHolder.chat_image_target_img.setTag(data.profile);
				mViewHolder.chat_image_target_img.setImageUrl(data.profile, VolleyImageLoaderHelper.get());
				mViewHolder.chat_image_target_img.setVisibility(View.VISIBLE);
				// Member ids are passed on as strings, because PersonDetailActivity receives its
				// id as a string extra.
				mViewHolder.chat_image_target_img.setOnClickListener(new GoPersonDetailListener(""+data.member_id));
				mViewHolder.chat_image_container.setGravity(Gravity.LEFT);
				mViewHolder.chat_image_time.setGravity(Gravity.RIGHT);
				mViewHolder.chat_image_target_name.setGravity(Gravity.LEFT);
				mViewHolder.chat_image_target_name.setVisibility(View.VISIBLE);
			}
		}else{
			// In a one-to-one room the other party is known, so avatar and name are hidden for
			// both sides.
			mViewHolder.chat_image_target_img.setVisibility(View.GONE);

			mViewHolder.chat_image_target_name.setVisibility(View.GONE);
			if(mmMyUserId == data.member_id){
				mViewHolder.chat_image_container.setGravity(Gravity.RIGHT);
				mViewHolder.chat_image_time.setGravity(Gravity.LEFT);
			}else{
				mViewHolder.chat_image_container.setGravity(Gravity.LEFT);
				mViewHolder.chat_image_time.setGravity(Gravity.RIGHT);
			}
		}
		// The name is set even when hidden, so the text is always current for whichever branch
		// shows it.
		mViewHolder.chat_image_target_name.setText(data.username);
		// Gets both the quick image and the full image, plus the spinner to manage while loading.
		mViewHolder.chat_image.setImageUrl(data.fast_image, data.image, mViewHolder.chat_image_progressbar);
		mViewHolder.chat_image.setOnClickListener(new GalleryShowListener(data.image));
		// Image rows show the update time, while text rows show the creation time.
		mViewHolder.chat_image_time.setText(DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(data.updated_date),"HH:mm", TimeZone.getDefault()));
        mViewHolder.chat_image_container.setVisibility(View.VISIBLE);
		
	}
	/**
	 * Toggles the ad card on each header tap. The expanded or collapsed state is read from the
	 * content's visibility at click time, not stored in the listener.
	 */
	private class AdvClickListener implements OnClickListener{
		private Chat data;
	    /**
	     * Runs after the collapse finishes, switching the header to its unselected look and "off"
	     * logo. It reads mViewHolder and data when called, and both are set in the constructor
	     * before any click can happen.
	     */
	    final private OnExpandableLinearLayoutListener collapseListener = new OnExpandableLinearLayoutListener() {

	        @Override
	        public void onCollapsed() {
	        	
	        	mViewHolder.chat_adv_header.setBackgroundResource(R.drawable.chat_adv_background_default);
	    		mViewHolder.chat_adv_header_title.setTextColor(mmContext.getResources().getColor(R.color.l_orange));
	    		mViewHolder.chat_adv_header_cursor.setImageResource(R.drawable.ic_arrow_unselected);

	    		PicassoImageLoader.get().load(data.advData.logo_off)
	    		.into(mViewHolder.chat_adv_header_title_icon);
	        }
	    };
		
		public AdvClickListener(Chat _data, ViewHolder mViewHolder){
			this.mViewHolder = mViewHolder;
			this.data = _data;
		}
		private ViewHolder mViewHolder;
		@Override
		public void onClick(View v) {
			if(mViewHolder.chat_adv_content.getVisibility() == View.VISIBLE){
				
				
				// Collapsing restyles the header only in the callback, after the content is
				// hidden; expanding restyles it at once.
				mViewHolder.chat_adv_content.collapse(collapseListener);
			}else{
				mViewHolder.chat_adv_content.expand();
				mViewHolder.chat_adv_header_title.setTextColor(mmContext.getResources().getColor(R.color.white));
				mViewHolder.chat_adv_header_cursor.setImageResource(R.drawable.ic_arrow_selected);
				mViewHolder.chat_adv_header.setBackgroundColor(mmContext.getResources().getColor(R.color.l_orange));
				PicassoImageLoader.get().load(data.advData.logo_on)
		    	.into(mViewHolder.chat_adv_header_title_icon);
			}
			
		}
		
	}
	/**
	 * Opens the ad URL with an ACTION_VIEW intent, so whichever installed app handles the link
	 * shows it. The transition is set to no animation.
	 */
	private class AdvImageClickListener implements OnClickListener{

		private String url;
		public AdvImageClickListener(String _url) {
			url = _url;
		}
		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
    		mmActivity.startActivity(intent);
    		mmActivity.overridePendingTransition(0, 0);
			
		}
		
	}
	/**
	 * Draws a text bubble. Own messages use the right-aligned bubble with white text; others use
	 * the left-aligned bubble with black text. The branches set visibility several times, and only
	 * the last call on each view counts.
	 */
	private void showMsg(ViewHolder mViewHolder, final Chat data) {
		mViewHolder.chat_announcement_container.setVisibility(View.GONE);
		mViewHolder.chat_party_container.setVisibility(View.GONE);
		mViewHolder.chat_image_container.setVisibility(View.GONE);
		mViewHolder.chat_msg_icon_me.setVisibility(View.INVISIBLE);
		if(isGroupMsgRoom){
			

			// In group rooms the sender label is shown unless the message is the user's own, which
			// hides it again below.
			mViewHolder.chat_msg_subtxt.setVisibility(View.VISIBLE);
			if(mmMyUserId == data.member_id){
				mViewHolder.chat_msg_icon_me.setVisibility(View.GONE);
				mViewHolder.chat_msg_time2.setVisibility(View.GONE);

				// INVISIBLE rather than GONE, so the space for the avatar is kept and own bubbles
				// line up the same way as others' bubbles.
				mViewHolder.chat_msg_target_img.setVisibility(View.INVISIBLE);
				mViewHolder.chat_msgbox_container.setGravity(Gravity.RIGHT);
				mViewHolder.chat_msg_txt_container.setBackgroundResource(R.drawable.chatbox_one_new);
				mViewHolder.chat_msg_txt.setTextColor(mmContext.getResources().getColor(R.color.white));
				mViewHolder.chat_msg_subtxt.setLayoutParams(mRightLayoutParams);
				mViewHolder.chat_msg_subtxt.setVisibility(View.GONE);
				mViewHolder.chat_msg_subtxt.setTextColor(mmContext.getResources().getColor(R.color.gray));
				mViewHolder.chat_txt_container.setGravity(Gravity.RIGHT);
				// Own messages show the time in chat_msg_time1 and others' messages in
				// chat_msg_time2, so the time sits on the far side of the bubble in each case.
				mViewHolder.chat_msg_time1.setText(DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(data.create_date),"HH:mm", TimeZone.getDefault()));
				mViewHolder.chat_msg_time1.setVisibility(View.VISIBLE);
				
			}else{
				mViewHolder.chat_msg_time1.setVisibility(View.GONE);

				String imgTag = (String) mViewHolder.chat_msg_target_img.getTag();
				if(imgTag == null || !imgTag.equalsIgnoreCase(data.profile)){
					mViewHolder.chat_msg_target_img.setDefaultImageResId(R.drawable.img_person_placeholder);
					mViewHolder.chat_msg_target_img.setErrorImageResId(R.drawable.img_person_placeholder);
				}
				mViewHolder.chat_msg_target_img.setTag(data.profile);
				mViewHolder.chat_msg_target_img.setImageUrl(data.profile, VolleyImageLoaderHelper.get());
				mViewHolder.chat_msg_target_img.setVisibility(View.VISIBLE);
				mViewHolder.chat_msg_target_img.setOnClickListener(new GoPersonDetailListener(""+data.member_id));
				
				mViewHolder.chat_msg_txt_container.setBackgroundResource(R.drawable.chatbox_two_new);
				mViewHolder.chat_msg_txt.setTextColor(mmContext.getResources().getColor(R.color.black));
				mViewHolder.chat_msgbox_container.setGravity(Gravity.LEFT);
				mViewHolder.chat_msg_subtxt.setText(data.username);
				mViewHolder.chat_msg_subtxt.setLayoutParams(mLeftLayoutParams);
				mViewHolder.chat_msg_subtxt.setTextColor(mmContext.getResources().getColor(R.color.l_green));
				mViewHolder.chat_txt_container.setGravity(Gravity.LEFT);
				mViewHolder.chat_msg_time2.setText(DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(data.create_date),"HH:mm", TimeZone.getDefault()));
				mViewHolder.chat_msg_time2.setVisibility(View.VISIBLE);
			}
		}else{
			// In one-to-one rooms no avatar or sender label is shown on either side; only bubble
			// side and colour tell the two parties apart.
			mViewHolder.chat_msg_target_img.setVisibility(View.GONE);
			mViewHolder.chat_msg_target_img.setVisibility(View.GONE);
			
			if(mmMyUserId == data.member_id){
				mViewHolder.chat_msg_icon_me.setVisibility(View.GONE);
				mViewHolder.chat_msg_subtxt.setVisibility(View.VISIBLE);
				mViewHolder.chat_msg_time2.setVisibility(View.GONE);
				mViewHolder.chat_msg_time1.setVisibility(View.GONE);

				mViewHolder.chat_msg_txt_container.setBackgroundResource(R.drawable.chatbox_one_new);
				mViewHolder.chat_msg_txt.setTextColor(mmContext.getResources().getColor(R.color.white));
				mViewHolder.chat_msg_subtxt.setVisibility(View.GONE);
				mViewHolder.chat_msgbox_container.setGravity(Gravity.RIGHT);
				mViewHolder.chat_msg_subtxt.setLayoutParams(mRightLayoutParams);
				mViewHolder.chat_msg_subtxt.setTextColor(mmContext.getResources().getColor(R.color.gray));
				mViewHolder.chat_txt_container.setGravity(Gravity.RIGHT);
				mViewHolder.chat_msg_time1.setText(DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(data.create_date),"HH:mm", TimeZone.getDefault()));
				mViewHolder.chat_msg_time1.setVisibility(View.VISIBLE);
				
			}else{
				mViewHolder.chat_msg_time1.setVisibility(View.GONE);
				mViewHolder.chat_msg_subtxt.setVisibility(View.GONE);
				mViewHolder.chat_msg_txt_container.setBackgroundResource(R.drawable.chatbox_two_new);
				mViewHolder.chat_msg_txt.setTextColor(mmContext.getResources().getColor(R.color.black));
				mViewHolder.chat_msgbox_container.setGravity(Gravity.LEFT);
				mViewHolder.chat_msg_subtxt.setText(data.username);
				mViewHolder.chat_msg_subtxt.setTextColor(mmContext.getResources().getColor(R.color.l_green));
				mViewHolder.chat_txt_container.setGravity(Gravity.LEFT);
				mViewHolder.chat_msg_time2.setText(DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(data.create_date),"HH:mm", TimeZone.getDefault()));
				mViewHolder.chat_msg_time2.setVisibility(View.VISIBLE);

			}
		}
		// If setting the content throws, the whole message box is hidden, so the row shows nothing
		// rather than a half-drawn bubble.
		try{

			mViewHolder.chat_msg_txt.setText(data.content);
			mViewHolder.chat_msgbox_container.setVisibility(View.VISIBLE);
		}catch(Exception e){
			mViewHolder.chat_msgbox_container.setVisibility(View.GONE);
			e.printStackTrace();
		}
		
	
	}
	/**
	 * System notices use the gray announcement pill with black text and no click action.
	 */
	private void showSystemMsg(ViewHolder mViewHolder, Chat data) {
		mViewHolder.chat_msgbox_container.setVisibility(View.GONE);
		mViewHolder.chat_party_container.setVisibility(View.GONE);
		mViewHolder.chat_image_container.setVisibility(View.GONE);
		mViewHolder.chat_announcement.setBackgroundResource(R.drawable.btn_lgray_button);
		mViewHolder.chat_announcement.setTextColor(mmContext.getResources().getColor(R.color.black));
		mViewHolder.chat_announcement.setText(data.content);
		mViewHolder.chat_announcement_container.setVisibility(View.VISIBLE);
	}
	/**
	 * Responses use the same announcement pill with a green background and white text.
	 */
	private void showResponse(ViewHolder mViewHolder, Chat data) {
		mViewHolder.chat_msgbox_container.setVisibility(View.GONE);
		mViewHolder.chat_party_container.setVisibility(View.GONE);
		mViewHolder.chat_image_container.setVisibility(View.GONE);
		mViewHolder.chat_announcement.setBackgroundResource(R.drawable.btn_green_button);
		mViewHolder.chat_announcement.setTextColor(Color.WHITE);
		mViewHolder.chat_announcement.setText(data.content);
		mViewHolder.chat_announcement_container.setVisibility(View.VISIBLE);
	}
	/**
	 * Draws an event card with image, title and venue, fee, date and a result line. Both the
	 * result line and the whole card open the event's detail screen.
	 */
	private void showEvent(ViewHolder mViewHolder, final Chat data) {
		mViewHolder.chat_msgbox_container.setVisibility(View.GONE);
		mViewHolder.chat_image_container.setVisibility(View.GONE);
		mViewHolder.chat_announcement_container.setVisibility(View.GONE);
		
		// Picasso rejects an empty path, so a null or empty image is swapped for a fixed address.
		// The swap is written back to data, so later binds of this row skip the check.
		if(StringUtils.isNullOrEmpty(data.event_image)){
			data.event_image = "http://www.dummysite12345678.com/";
		}

		// A height ratio of 0 is passed to the image view before each load on every bind.
		mViewHolder.chat_party_img.setHeightRatio(0);
		
		
		
		PicassoImageLoader.get().load(data.event_image)
		.placeholder(R.drawable.img_landing_placeholder)
		.into(mViewHolder.chat_party_img);
		
	    StringBuilder title = new StringBuilder();
	    if(!TextUtils.isEmpty(data.event_title)){
		    // Title and venue are HTML-escaped before being wrapped in font tags, so markup
		    // characters in user text show as plain text when Html.fromHtml parses the string.
		    title.append( "<font color=#000000>" + TextUtils.htmlEncode(data.event_title) + "</font>");
	    }
	    if(!TextUtils.isEmpty(data.venus)){
		    title.append( "<br><font color=#FFFFFF> @ " + TextUtils.htmlEncode(data.venus) + "</font>");
	    }
	    mViewHolder.chat_party_title.setText(Html.fromHtml(title.toString()));
		// Fee is shown as the localized label followed by " $" and the raw fee string,
		// unformatted.
		mViewHolder.chat_party_fee.setText(mmContext.getString(R.string.chatroom_party_fee) + " $" + data.fee);
		mViewHolder.chat_party_datetime.setText(mmContext.getString(R.string.chatroom_party_date) + " : " + data.display_date);
		
		// event_reply 1 means the user has joined, and the event's title is shown after the joined
		// label. Any other value, including 0 from a null column, shows the check-details prompt.
		// The choose-buttons container is hidden in both cases.
		if(data.event_reply == 1){
			mViewHolder.chat_party_result_txt.setText(mmContext.getString(R.string.chatroom_party_joined) + data.event_title);
			mViewHolder.chat_party_result_txt.setVisibility(View.VISIBLE);
			mViewHolder.chat_party_result_choose_container.setVisibility(View.GONE);
		}else{

			mViewHolder.chat_party_result_choose_container.setVisibility(View.GONE);
			mViewHolder.chat_party_result_txt.setText(mmContext.getString(R.string.chatroom_party_check_detail));
			mViewHolder.chat_party_result_txt.setVisibility(View.VISIBLE);
			
		}
		mViewHolder.chat_party_result_txt.setOnClickListener(new GoPartyDetailListener(data.event_id, data.event_title));

        // Own events point right and hide the avatar and name with INVISIBLE, keeping their space.
        // Others' events point left and show the sender's avatar and name.
        if(mmMyUserId == data.member_id){
        	mViewHolder.chat_party_item_container.setGravity(Gravity.RIGHT);
        	mViewHolder.chat_party_pointer_containar.setGravity(Gravity.RIGHT);
        	mViewHolder.chat_party_pointer_img.setImageResource(R.drawable.eventbox_pointer_right);
        	mViewHolder.chat_party_target_img.setVisibility(View.INVISIBLE);
        	mViewHolder.chat_party_target_name.setVisibility(View.INVISIBLE);
        }else{
        	mViewHolder.chat_party_item_container.setGravity(Gravity.LEFT);
        	mViewHolder.chat_party_pointer_containar.setGravity(Gravity.LEFT);
        	mViewHolder.chat_party_pointer_img.setImageResource(R.drawable.eventbox_pointer_left);
        	mViewHolder.chat_party_target_img.setDefaultImageResId(R.drawable.img_person_placeholder);
        	mViewHolder.chat_party_target_img.setErrorImageResId(R.drawable.img_person_placeholder);
        	
        	mViewHolder.chat_party_target_img.setImageUrl(data.profile, VolleyImageLoaderHelper.get());
			mViewHolder.chat_party_target_img.setVisibility(View.VISIBLE);
			mViewHolder.chat_party_target_img.setOnClickListener(new GoPersonDetailListener(""+data.member_id));
        	mViewHolder.chat_party_target_name.setText(data.username);
        	mViewHolder.chat_party_target_name.setVisibility(View.VISIBLE);
        }
		mViewHolder.chat_party_container.setOnClickListener(new GoPartyDetailListener(data.event_id, data.event_title));
        mViewHolder.chat_party_container.setVisibility(View.VISIBLE);
	}
	/**
	 * Opens PersonDetailActivity for one member, passing the id under the extra key that activity
	 * reads.
	 */
	private class GoPersonDetailListener implements OnClickListener {
		//ユーザー詳細情報

		private String mMemberId;

		public GoPersonDetailListener(String memberID) {
			mMemberId = memberID;
		}
		
		public void onClick(View v) {
			startTargetMemberProfile(mMemberId);
		}
		private void startTargetMemberProfile(String memberId){
			//パーソン詳細画面
			final Intent targetMemberIntent = new Intent(mmContext, PersonDetailActivity.class);
			targetMemberIntent.putExtra("EXTRA_PEARSON_ITEM_ID", memberId);
			mmActivity.startActivity(targetMemberIntent);
			mmActivity.overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
		}
	}
	/**
	 * Handles a join or decline choice for an event. Joining opens the event's detail screen;
	 * declining posts to the server and does not navigate.
	 */
	private class JoinPartyListener implements OnClickListener {
		//パーティ参加

		private boolean mmIsJoinParty = false;
		private int mmEventID, mmRoomID;

		public JoinPartyListener(boolean isJoinParty, int eventId, int roomId) {
			mmIsJoinParty = isJoinParty;
			mmEventID = eventId;
			mmRoomID = roomId;

		}
		@Override
		public void onClick(View v) {
			if(!mmIsJoinParty)
				reject();
			else
				join();
			
		}
		private void join(){
			//パーティの詳細にスタート
	        final Intent intent = new Intent(mmContext, EventDetailActivity.class);
	        intent.putExtra("EXTRA_EVENT_ITEM_ID", Integer.toString(mmEventID));
	        mmActivity.startActivity(intent);
	        mmActivity.overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
		}
		private void reject(){
			//断る

			final BaseApi.Api api = FWApi.Apis.rejectEvent;
			
			// Parameters are added in the order the rejectEvent API expects: access token, event
			// id, then room id, all as strings. The builder is sized from the API's parameter
			// count.
			final BaseApi.ParamValuesBuilder paramValuesBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
			paramValuesBuilder.add( AppConfig.getAccessToken())
			.add(Integer.toString(mmEventID))
			.add(Integer.toString(mmRoomID));
			
			FWApi.get().postJsonObjectRequest(
					api, paramValuesBuilder.create(),
					new Response.Listener<JSONObject>() {

						// The success response is ignored; only network errors are logged, so the
						// screen does not change either way.
						@Override
						public void onResponse(
								JSONObject response) {
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							AppLog.e( "Network Error");
				            AppLog.ce( "Network Error");
						}
					});
		}
		
	}
	/**
	 * Opens EventDetailActivity with the event id as a string and the event name as a second
	 * extra. Despite the helper's name, it opens an event and not a member profile.
	 */
	private class GoPartyDetailListener implements OnClickListener {
		private int mmEventID;
		private String mmEventName;
		public GoPartyDetailListener(int eventId, String eventName) {
			mmEventID = eventId;
			mmEventName = eventName;
		}
		
		public void onClick(View v) {
			startTargetMemberProfile(mmEventID);
		}
		private void startTargetMemberProfile(int eventId){
			//パーティの詳細にスタート
	        final Intent intent = new Intent(mmContext, EventDetailActivity.class);
	        intent.putExtra("EXTRA_EVENT_ITEM_ID", Integer.toString(eventId));
	        intent.putExtra("EXTRA_PARTY_ITEM_NAME", mmEventName);
	        mmActivity.startActivity(intent);
	        mmActivity.overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
		}
	}
	/**
	 * Opens GalleryActivity on a list holding this one image, with the first (and only) entry
	 * selected.
	 */
	private class GalleryShowListener implements OnClickListener {

		private ArrayList<String> mImageList = new ArrayList<String>();
		
		
		public GalleryShowListener(String imgPath) {
			mImageList.add(imgPath);
		}

		private void openGallery() {

			Intent mIntent = new Intent(mmContext, GalleryActivity.class);
			mIntent.putExtra("EXTRA_IMAGE_SELECT_NUM", 0);
			mIntent.putExtra("EXTRA_IMAGE", mImageList);
			// Started from the adapter's context, which is the owning Activity, so no new-task
			// flag is needed.
			mmContext.startActivity(mIntent);
		}
		
		@Override
		public void onClick(View v) {
			openGallery();
		}
	}
	
	/**
	 * Holds every subview of the shared row layout, so that getView looks them up once per
	 * inflated view. Only the fields of the section being drawn are set on each bind, so the rest
	 * keep values from earlier rows.
	 */
	static class ViewHolder {
		LinearLayout chat_msgbox_container;
		LinearLayout chat_party_container;
		
		TextView chat_room_date;
		
		/**
		 * Declared as a plain View because showMsg only changes its visibility.
		 */
		View chat_msg_icon_me;
		LinearLayout chat_msg;
		EmojiconTextView chat_msg_txt;
		TypeWriterTextView chat_msg_subtxt;
		LinearLayout chat_txt_container;
		CircleImageView chat_msg_target_img;
		LinearLayout chat_msg_txt_container;
		TextView chat_msg_time1;
		TextView chat_msg_time2;
		
		DynamicHeightImageView chat_party_img;
		TextView chat_party_title, chat_party_datetime,
		chat_party_fee;
		Button chat_party_btn_left, chat_party_btn_right;
		LinearLayout chat_party_pointer_containar;
		ImageView chat_party_pointer_img;
		CircleImageView chat_party_target_img;
		TextView chat_party_target_name, chat_party_result_txt;
		
		LinearLayout chat_party_result_choose_container;
		
		LinearLayout chat_party_item_container;
		
		// image type
		LinearLayout chat_image_container;
		/**
		 * Message image that loads a quick and a full image. It is reset whenever its row view is
		 * recycled.
		 */
		FastImageImageView chat_image;
		CircleImageView  chat_image_target_img;
		TextView chat_image_time;
		TextView chat_image_target_name;
		ProgressBar chat_image_progressbar;

		
		/**
		 * One pill shared by system, response and file rows. Its background, text colour and text
		 * are set again on each bind because they differ by type.
		 */
		LinearLayout chat_announcement_container;
		TextView chat_announcement;
		

		/**
		 * Advertisement card: a clickable header that toggles the expandable content holding the
		 * ad image.
		 */
		RoundedLayout chat_adv_container;
		RelativeLayout chat_adv_header;
		ExpandableLinearLayout chat_adv_content;
		TextView chat_adv_header_title;
		ImageView chat_adv_header_cursor;
		ImageView chat_adv_img;
		ImageView chat_adv_header_title_icon;
		
        
	}
}
