/*
 * Lists Facebook friends with an avatar, a name and an invite button. A tap on the button passes
 * that friend's uid to the registered FBInviteListener. appendData adds to the end and notifies.
 * clearAll and replaceData do not notify, so the caller must call notifyDataSetChanged afterwards.
 */
package com.fw.luvline.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.commonUtils.StringUtils;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.model.FriendListItemFBModel;
import com.fw.luvline.ui.CircleImageView;

import java.util.ArrayList;

public class FBFriendAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<FriendListItemFBModel> mData;
	public FBFriendAdapter(Context context){
		mContext = context;
		mData = new ArrayList<FriendListItemFBModel>();
	}
	
	/**
	 * Optional; invite taps made while no listener is set are ignored.
	 */
	private FBInviteListener mFBInviteListener;
	public void setFBInviteListener(FBInviteListener l){
		mFBInviteListener = l;
	}
	/**
	 * Receives the uid of the friend whose invite button was tapped.
	 */
	public interface FBInviteListener{
		public void invite(String uid);
	}
	
	public void appendData(ArrayList<FriendListItemFBModel> d){
		mData.addAll(d);
		notifyDataSetChanged();
	}
	public void clearAll(){ mData.clear();}
	/**
	 * Stores the caller's list itself, so later changes to it show through this adapter.
	 */
	public void replaceData(ArrayList<FriendListItemFBModel>d){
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
			mViewHolder.btnInvite = (Button) convertView.findViewById(R.id.friend_list_invite);
			convertView.setTag(mViewHolder);
		}else{
			mViewHolder = (ViewHolder) convertView.getTag();
			// A recycled row drops its old image URL before the new one is set.
			mViewHolder.img.setImageUrl(null, VolleyImageLoaderHelper.get());
		}
		FriendListItemFBModel data = (FriendListItemFBModel) getItem(position);
		mViewHolder.img.setImageUrl(data.profile_pic, VolleyImageLoaderHelper.get());
		mViewHolder.img.setDefaultImageResId(R.drawable.img_person_placeholder);
		mViewHolder.img.setErrorImageResId(R.drawable.img_person_placeholder);
		mViewHolder.img.setmDefaultImageResource(R.drawable.img_person_placeholder);
		
		mViewHolder.txt.setText(data.username);	
		// Members already using the app need no invite
		if(data.is_app_user && !StringUtils.isNullOrEmpty(data.member_id)){
			// Both checks must pass: a friend flagged as an app user but with an empty member_id
			// still gets the button.
			mViewHolder.btnInvite.setVisibility(View.GONE);
		}else{
			mViewHolder.btnInvite.setVisibility(View.VISIBLE);
			// A new listener is attached on every bind, so a recycled row's button always carries
			// the uid of the friend it now shows.
			mViewHolder.btnInvite.setOnClickListener(new OnInviteListener(data.uid));
		}
		return convertView;
	}
	
	/**
	 * Captures the uid at bind time but looks up mFBInviteListener at click time, so a listener
	 * set after binding still receives taps.
	 */
	private class OnInviteListener implements View.OnClickListener{
		private String mUid;
		private OnInviteListener(String uid){
			mUid = uid;
		}
		@Override
		public void onClick(View v) {
			if(mFBInviteListener!=null){
				mFBInviteListener.invite(mUid);
			}
		}
		
	}
	static class ViewHolder {
		CircleImageView img;
		TextView txt;
		Button btnInvite;
	}
}
