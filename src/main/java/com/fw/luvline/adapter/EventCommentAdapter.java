/*
 * Shows event comments as rows with an avatar, a username and the comment text. append inserts
 * each new batch at the front and notifies. clear and replaceData change the list without
 * notifying, so the caller must call notifyDataSetChanged afterwards.
 */
package com.fw.luvline.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.model.EventCommentModel;
import com.fw.luvline.ui.CircleImageView;
import com.rockerhieu.emojicon.EmojiconTextView;

import java.util.ArrayList;

public class EventCommentAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<EventCommentModel> mData;
	
	public EventCommentAdapter(Context context){
		mContext = context;
		mData = new ArrayList<EventCommentModel>();
	}
	
	public void clear(){
		mData.clear();
	}
	public void append(ArrayList<EventCommentModel> d){
		// Inserting at index 0 keeps the batch's own order. For example, [c, d] followed by
		// append([a, b]) becomes [a, b, c, d].
		mData.addAll(0,d);
		notifyDataSetChanged();
	}
	public void replaceData(ArrayList<EventCommentModel>d){ 
		// The caller's list is stored as is, not copied, so later changes to it show through this
		// adapter.
		mData  = d;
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
		// The ID is the position, so it changes when items are inserted in front.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_party_notice_chat_list_item, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.txt_name = (TextView) convertView.findViewById(R.id.view_party_notice_chat_list_item_img_name);
			mViewHolder.img = (CircleImageView) convertView.findViewById(R.id.view_party_notice_chat_list_item_img);
			mViewHolder.txt = (EmojiconTextView) convertView.findViewById(R.id.view_party_notice_chat_list_item_img_txt);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
			// A recycled row drops its old image URL before the new one is set.
			mViewHolder.img.setImageUrl(null, VolleyImageLoaderHelper.get());
		}
		EventCommentModel data = (EventCommentModel) getItem(position);
		// The same placeholder drawable serves as the default, error and fallback image for every
		// row.
		mViewHolder.img.setImageUrl(data.getImage(), VolleyImageLoaderHelper.get());
		mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
		mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
		mViewHolder.img.setmDefaultImageResource(R.drawable.img_person_placeholder);
		
		mViewHolder.txt.setText(data.content);	
		mViewHolder.txt_name.setText(data.username);
		return convertView;
	}
	/**
	 * Holds the row's child views in the tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView txt_name;
		CircleImageView img;
		EmojiconTextView txt;
	}
	
}
