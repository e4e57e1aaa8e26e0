/*
 * Supplies one CircleGalleryImageFragment per gallery image, each created with the image path and
 * the member id. The page count is the list size. The list is held by reference, so it must not
 * change without the pager being notified.
 */
package com.fw.luvline.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fw.luvline.fragments.CircleGalleryImageFragment;
import com.fw.luvline.model.Images;

import java.util.ArrayList;

public class FindFriendTopGallerySlideAdapter extends FragmentStatePagerAdapter {
	
	private ArrayList<Images> data;
	private String mMemberID;

	public FindFriendTopGallerySlideAdapter(FragmentManager fm, String memberId, ArrayList<Images> memberGalleryImage) {
		super(fm);
		this.data = memberGalleryImage;
		mMemberID = memberId;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
	}
	
	// The first image and purchased images show the original, others the preview path
	private String getImagePath(int position){
		// Position 0 always uses org. Any other position uses org only if purchased, and path
		// otherwise. For example, an unpurchased image at position 2 yields path.
		return (!data.get(position).isPurchase() && position!=0)?data.get(position).path:data.get(position).org;
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is built each time the pager asks for a page that is not held in saved
		// state.
		return CircleGalleryImageFragment.newInstance(getImagePath(position), mMemberID);
	}
}
