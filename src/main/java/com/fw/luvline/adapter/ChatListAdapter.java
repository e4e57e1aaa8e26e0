/*
 * Backs a chat-room list: setDataCursor copies cursor rows into ChatRoom objects on a background
 * AsyncTask, then on the UI thread replaces the whole list and notifies observers. Starting a new
 * load cancels the previous task, and a cancelled AsyncTask skips onPostExecute, so only the
 * latest unfinished load publishes. getView binds the title, a date label, the thumbnail, the last
 * content line, and a badge that is either a block icon or an unread dot. The date label shows a
 * time of day when the room's create date equals the day captured when the adapter was built, and
 * the full day otherwise.
 */
package com.fw.luvline.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.StaleDataException;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.model.ChatRoom;
import com.fw.luvline.ui.hdoenhof.CircleImageView;
import com.fw.luvline.utils.DateHelper;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.sql.Date;
import java.util.ArrayList;
import java.util.TimeZone;

public class ChatListAdapter extends BaseAdapter {
	private Context mmContext;
	private ArrayList<ChatRoom> mmData;
	/**
	 * Today's day string is computed once in the constructor, so an adapter kept past midnight
	 * still compares against the day it was created.
	 */
	private String mTodayStr;
	
	public ChatListAdapter(Context mContext){
		mmContext = mContext;
		mmData = new ArrayList<ChatRoom>();
		mTodayStr = DateHelper.getStringFromDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd", TimeZone.getDefault());
	}
	
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Calling onChanged right after registration makes a newly attached list refresh at once
		// instead of waiting for the next notifyDataSetChanged.
		super.registerDataSetObserver(observer);
		observer.onChanged();
	}
	
	
	/**
	 * The most recently started load task, or null before the first load.
	 */
	private SetDataCursorTask mSetDataCursorTask;
	public void clearTask(){
		if(mSetDataCursorTask != null){
			// Cancel with interrupt; the loop also checks isCancelled after each row, and a
			// cancelled task never reaches onPostExecute.
			mSetDataCursorTask.cancel(true);
		}
	}
	
	/**
	 * The cursor is read on a background thread and is not closed here; the caller keeps ownership
	 * of it.
	 */
	public void setDataCursor(Cursor data){
		clearTask();
		mSetDataCursorTask = new SetDataCursorTask();
		mSetDataCursorTask.execute(data);
	}
	

	private class SetDataCursorTask extends AsyncTask<Cursor, Void, Void>{
		/**
		 * Rows are collected in this task's own list so that mmData is only changed on the UI
		 * thread.
		 */
		private ArrayList<ChatRoom> mmTempList = new ArrayList<ChatRoom>();

		@Override
		protected Void doInBackground(Cursor... params) {
			Cursor data = params[0];
			// A null or empty cursor leaves the temp list empty, and onPostExecute then clears the
			// adapter.
			if(data!=null && data.getCount()>0){
				mmTempList.clear();
				try{
					data.moveToFirst();
					// The do-while loop reads the current row before moving, so the first row is
					// included. It stops after the last row, or after the current row once the
					// task is cancelled.
					do {
						ChatRoom listItem = new ChatRoom();
						// Column indexes are looked up by name for each row.
						listItem.group_id = data.getInt(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.GROUP_ID.getName()));
						listItem.title = data.getString(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.TITLE.getName()));
						listItem.create_date = data.getString(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.CREATE_DATE.getName()));
						listItem.updated_date = data.getString(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.UPDATED_DATE.getName()));
						listItem.thumbnail = data.getString(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.THUMBNAIL.getName()));
						listItem.content = data.getString(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.CONTENT.getName()));
						listItem.read = data.getInt(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.READ.getName()));
						listItem.is_single = data.getInt(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.IS_SINGLE.getName()));
						listItem.block = data.getInt(data.getColumnIndex(Chat_Content.ChatRoomList.Columns.BLOCK.getName()));
						
						mmTempList.add(listItem);
						if(!data.moveToNext() || isCancelled()){
							break;
						}
						
					} while (true);
					
				}catch(IllegalStateException | StaleDataException e){
					// If the cursor is closed or invalidated mid-read, the rows read so far are
					// kept and still published by onPostExecute.
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mmData.clear();
			mmData.addAll(mmTempList);
			// mmData is replaced in full, not merged, before observers are told.
			notifyDataSetChanged();
		}
		
	}
	
	@Override
	public int getCount() {
		return mmData.size();
	}

	@Override
	public Object getItem(int position) {
		return mmData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if(convertView == null){
			convertView = LayoutInflater.from(mmContext).inflate(R.layout.view_chatlist_item, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.title = (TextView) convertView.findViewById(R.id.chatlist_item_title);
			mViewHolder.date = (TextView) convertView.findViewById(R.id.chatlist_item_date);
			mViewHolder.img = (CircleImageView) convertView.findViewById(R.id.chatlist_item_img);
			mViewHolder.txt = (EmojiconTextView) convertView.findViewById(R.id.chatlist_item_subtxt);
			mViewHolder.chatlist_item_unread = (ImageView) convertView.findViewById(R.id.chatlist_item_unread);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
			// A recycled row drops its previous image URL so the old thumbnail does not stay
			// visible while the new one loads.
			mViewHolder.img.setImageUrl(null, VolleyImageLoaderHelper.get());
		}
		ChatRoom data = (ChatRoom) getItem(position);
		
		mViewHolder.title.setText(data.title);
		// create_date is parsed to a timestamp and reduced to a yyyy-MM-dd string in the default
		// time zone.
		String date = DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(data.create_date), "yyyy-MM-dd", TimeZone.getDefault());
		int mDateCompareOutputResult = DateHelper.checkDate(date, mTodayStr, "yyyy-MM-dd");
		// A checkDate result of 0 is treated as the same day. A room created today shows only its
		// time, such as "14:05"; any other day shows yyyy-MM-dd.
		if(mDateCompareOutputResult == 0){
			mViewHolder.date.setText(DateHelper.getStringFromDate(DateHelper.getTimeStampYMDHMS(data.create_date), "HH:mm", TimeZone.getDefault()));
		}else{
			mViewHolder.date.setText(date);
		}
		String imgTag = (String) mViewHolder.img.getTag();
		// Placeholders are reset only when the row has no tag yet or its tag differs, ignoring
		// case, from this room's thumbnail URL.
		if(imgTag==null || !imgTag.equalsIgnoreCase(data.thumbnail)){
			mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
			mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
		}
		// The tag records the URL for the comparison on the next bind of this view.
		mViewHolder.img.setTag(data.thumbnail);
		mViewHolder.img.setImageUrl(data.thumbnail, VolleyImageLoaderHelper.get());
		mViewHolder.txt.setText(data.content);
		// A blocked room always shows the badge with the block icon, whatever its read flag is.
		if(data.block==1){
			mViewHolder.chatlist_item_unread.setVisibility(View.VISIBLE);
			mViewHolder.chatlist_item_unread.setImageResource(R.drawable.btn_block_s);
		}else{
			// The circle image is set again because a recycled row may still carry the block icon.
			// The dot is hidden only when read equals 1.
			mViewHolder.chatlist_item_unread.setImageResource(R.drawable.circle);
			if(data.read==1)
				mViewHolder.chatlist_item_unread.setVisibility(View.GONE);
			else
				mViewHolder.chatlist_item_unread.setVisibility(View.VISIBLE);
		}
		// Only a view whose alpha is 0 fades in, over 500 ms; views that are already visible are
		// left alone.
		if(convertView.getAlpha()==0)
			convertView.animate().alpha(1.0f).setDuration(500).setInterpolator(new AccelerateDecelerateInterpolator());
		return convertView;
	}

	/**
	 * Caches the row's child views in the view tag so a recycled row skips findViewById.
	 */
	static class ViewHolder {
		TextView title;
		TextView date;
		CircleImageView img;
		EmojiconTextView txt;
		ImageView chatlist_item_unread;
	}
	
}
