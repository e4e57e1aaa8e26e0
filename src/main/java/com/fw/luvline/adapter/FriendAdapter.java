/*
 * Lists friends as rows with an avatar and a username, using the same row layout as the Facebook
 * friend list but without binding an invite button. appendData adds to the end and notifies.
 * clearAll and replaceData do not notify, so the caller must call notifyDataSetChanged afterwards.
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
import com.fw.luvline.model.FriendListItemModel;
import com.fw.luvline.ui.CircleImageView;

import java.util.ArrayList;

public class FriendAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<FriendListItemModel> mData;
	public FriendAdapter(Context context){
		mContext = context;
		mData = new ArrayList<FriendListItemModel>();
	}
	
	public void appendData(ArrayList<FriendListItemModel> d){
		mData.addAll(d);
		notifyDataSetChanged();
	}
	/**
	 * Empties the list without notifying; a list view still showing rows can ask for positions
	 * that no longer exist until notified.
	 */
	public void clearAll(){ mData.clear();}
	public void replaceData(ArrayList<FriendListItemModel>d){
		// Stores the caller's list itself, not a copy.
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
		// The ID is the position, so it is not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_friend_list_item, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.img = (CircleImageView) convertView.findViewById(R.id.friend_list_img);
			mViewHolder.txt = (TextView) convertView.findViewById(R.id.friend_list_txt);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
			// A recycled row drops its old image URL so the previous friend's avatar is not shown
			// while the new one loads.
			mViewHolder.img.setImageUrl(null, VolleyImageLoaderHelper.get());
		}
		FriendListItemModel data = (FriendListItemModel) getItem(position);
		mViewHolder.img.setImageUrl(data.getImg(), VolleyImageLoaderHelper.get());
		// The same placeholder drawable is set as the default, error and fallback image.
		mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
		mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
		mViewHolder.img.setmDefaultImageResource(R.drawable.img_person_placeholder);
		
		mViewHolder.txt.setText(data.username);	
		return convertView;
	}
	/**
	 * Holds the row's child views in the tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		CircleImageView img;
		TextView txt;
	}
}
