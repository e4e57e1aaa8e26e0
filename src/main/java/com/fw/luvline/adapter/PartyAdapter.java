/*
 * Fills a list of Event rows. Each row shows a picture loaded by URL through Volley at the event's
 * height ratio, the title, and a colored line with the remaining time plus the people quota when
 * one is set. Row views are recycled through a ViewHolder stored as the view's tag. Every field is
 * therefore set again on each call, so a reused row keeps no values from its previous event.
 */
package com.fw.luvline.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.model.Event;
import com.fw.luvline.ui.DynamicHeightNetworkImageView;
import com.fw.luvline.utils.ArrayAdapter;

public class PartyAdapter extends ArrayAdapter<Event> {
	/**
	 * Caches the three child views of one row, so findViewById runs only when a row is first
	 * inflated.
	 */
	private class ViewHolder {
		TextView mEventTitle;
		TextView mEventAbs;
		DynamicHeightNetworkImageView mEventPic;
	}

	private Context mContext;

	public PartyAdapter(Context mContext) {
		super(null);
		this.mContext = mContext;
	}

	/**
	 * Counts below 365 are shown as days, and larger counts as whole years. For example, 200 gives
	 * 200 with the day label, and 800 gives 2 with the year label.
	 */
	private String getRemaining(int remind_day) {

		return ((remind_day / 365) < 1 ? remind_day % 365 + mContext.getString(R.string.daytxt) : Math.abs(remind_day / 365) + mContext.getString(R.string.year));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.view_party_item, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.mEventTitle = (TextView) convertView.findViewById(R.id.party_title);
			mViewHolder.mEventAbs = (TextView) convertView.findViewById(R.id.party_abs);
			mViewHolder.mEventPic = (DynamicHeightNetworkImageView) convertView.findViewById(R.id.party_img);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		Event data = getItem(position);
		mViewHolder.mEventPic.setHeightRatio(data.ratio);
		mViewHolder.mEventPic.setDefaultImageResId(R.drawable.img_landing_placeholder);
		mViewHolder.mEventPic.setErrorImageResId(R.drawable.img_landing_placeholder);
		mViewHolder.mEventPic.setImageUrl(data.thumbnail, VolleyImageLoaderHelper.get());
		mViewHolder.mEventTitle.setText(data.title);
		// A quota of zero leaves the quota part out of the line entirely.
		String s = (data.people_number == 0) ? "" : (" " + mContext.getString(R.string.quota) + ":" + data.people_number + mContext.getString(R.string.human));
		mViewHolder.mEventAbs.setText(Html.fromHtml("<font color='#00dabc'>" + mContext.getString(R.string.remaining) + getRemaining(data.remind_day) + s + "</html>"));
		return convertView;
	}
}
