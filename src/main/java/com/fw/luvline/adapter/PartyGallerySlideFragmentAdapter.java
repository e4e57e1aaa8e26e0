/*
 * Pager adapter whose list of Images can be swapped at runtime, with one GalleryImageFragment per
 * entry. Each page receives its entry's small_path, its position and the path of every entry in
 * the list, with blurring turned off.
 */
package com.fw.luvline.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.fragments.GalleryImageFragment;
import com.fw.luvline.model.Images;

import java.util.ArrayList;

/**
 * 
 * 支援動態變更資料的 viewpager Adapter
 * 
 */
public class PartyGallerySlideFragmentAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Images> data;

	public PartyGallerySlideFragmentAdapter(FragmentManager fm, ArrayList<Images> d) {
		super(fm);
		data = d;
		showAllData();
	}
	public PartyGallerySlideFragmentAdapter(FragmentManager fm) {
		super(fm);
		data = new ArrayList<Images>();
	}
	/**
	 * Logs the id and path of each entry at error level. It runs once, from the constructor that
	 * takes a list.
	 */
	private void showAllData() {
		for (int i = 0; i < data.size(); i++) {
			AppLog.e("##(" + i + ")  : " + data.get(i).member_image_id + " , " + data.get(i).path);
		}
	}

	/**
	 * Only swaps the list reference; no change notification is sent from here.
	 */
	public void replaceData(ArrayList<Images> d) {
		data = d;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}

	/**
	 * Always returns false, so no page of this adapter is blurred.
	 */
	private boolean isBlur(int pos) {
		return false;
	}

	@Override
	public Fragment getItem(int position) {
		ArrayList<String> imgList = new ArrayList<String>();
		for (Images img : data) {
			imgList.add(img.path);
		}

		return GalleryImageFragment.newInstance(data.get(position).small_path, isBlur(position), position, imgList);
	}

}
