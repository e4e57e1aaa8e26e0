package com.fw.luvline.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.utils.AppConfig;

import java.util.ArrayList;

public class MenuAdapter extends BaseAdapter {
	static class ViewHolder {
		ImageView img;
		TextView txt;
		TextView notify;
		View sline;

	}

	public static class MenuModel {
		public String text;
		public int imgRes;
		public boolean isDark = false;
		public boolean isSelected = false;
		public HomeActivity.MENU_TAB tab;

		public MenuModel(String txt, int res, boolean _isDark) {
			text = txt;
			imgRes = res;
			isDark = _isDark;
		}
	}

	private ArrayList<MenuModel> mData;
	private Context mContext;
	private TypedArray navMenuIcons;
	private String[] navMenuTitles;

	public MenuAdapter(Context context) {
		mContext = context;
		mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		init();
	}

	/**
	 * Builds one model per title. The row at the last icon index is dark, so titles and icons are
	 * expected to be the same length.
	 */
	private void init() {
		mData = new ArrayList<MenuModel>();
		navMenuTitles = mContext.getResources().getStringArray(R.array.nav_drawer_items);
		navMenuIcons = mContext.getResources().obtainTypedArray(R.array.nav_drawer_icons);
		for (int i = 0; i < navMenuTitles.length; i++) {
			mData.add(new MenuModel(navMenuTitles[i], navMenuIcons.getResourceId(i, 0), (navMenuIcons.length() - 1 == i ? true : false)));

		}
		// Recycling must come after the loop, because navMenuIcons is not read afterwards.
		navMenuIcons.recycle();
	}

	/**
	 * pos is 1-based: pos 1 selects row 0. A pos of 0 or less clears every selection without
	 * calling notifyDataSetChanged, so the change shows only on the next redraw.
	 */
	public void setSelected(int pos) {
		for (MenuModel sp : mData) {
			sp.isSelected = false;
		}
		if (pos - 1 >= 0) {
			mData.get(pos - 1).isSelected = true;
			notifyDataSetChanged();
		}
	}

	private LayoutInflater mLayoutInflater;

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {

		return mData == null ? null : mData.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.view_menu, parent, false);
			mViewHolder = new ViewHolder();
			mViewHolder.img = (ImageView) convertView.findViewById(R.id.menu_img);
			mViewHolder.txt = (TextView) convertView.findViewById(R.id.menu_txt);
			mViewHolder.notify = (TextView) convertView.findViewById(R.id.menu_notify);
			mViewHolder.sline = convertView.findViewById(R.id.menu_sperate_line);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}

		MenuModel data = (MenuModel) getItem(position);
		// The badge is hidden first because a recycled row may still show one from another
		// position.
		mViewHolder.notify.setVisibility(View.GONE);
		mViewHolder.img.setImageResource(data.imgRes);
		mViewHolder.txt.setText(data.text);
		// Row 1 shows the message count and row 0 the activity count. Counts of 10 or more show as
		// "9+".
		if (position == 1 && AppConfig.sMsgCount != 0) {
			mViewHolder.notify.setText(AppConfig.sMsgCount >= 10 ? "9+" : "" + AppConfig.sMsgCount);
			mViewHolder.notify.setVisibility(View.VISIBLE);
		}
		if (position == 0 && AppConfig.sActCount != 0) {
			mViewHolder.notify.setText(AppConfig.sActCount >= 10 ? "9+" : "" + AppConfig.sActCount);
			mViewHolder.notify.setVisibility(View.VISIBLE);
		}
		if (data.isDark) {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.menu_dark_bg));
		} else {
			convertView.setBackgroundColor(mContext.getResources().getColor(R.color.menu_lighter_bg));
		}
		if (data.isSelected) {
			mViewHolder.img.setSelected(true);
			mViewHolder.txt.setSelected(true);
		} else {
			mViewHolder.img.setSelected(false);
			mViewHolder.txt.setSelected(false);
		}
		// The separator line is hidden on the last two rows.
		if (position == getCount() - 1 || position == getCount() - 2) {
			mViewHolder.sline.setVisibility(View.GONE);
		}
		return convertView;
	}
}
