/*
 * Serves a pager of gallery images, with one CircleGalleryImageFragment per Images entry. Only the
 * first entry and purchased entries are viewable. Those are shown by their org source, while every
 * other entry shows its path source blurred. Each page also receives the list of viewable org
 * sources and its own index within that list.
 */
package com.fw.luvline.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.fw.luvline.fragments.CircleGalleryImageFragment;
import com.fw.luvline.model.Images;

import java.util.ArrayList;

public class GallerySlideFragmentAdapter extends FragmentStatePagerAdapter {
	private ArrayList<Images>data;
	/**
	 * The constructor sets this to true, and it is passed unchanged to every page fragment.
	 */
	private boolean canBuy=false;

	public GallerySlideFragmentAdapter(FragmentManager fm,ArrayList<Images>data) {
		super(fm);
		this.data=data;
		canBuy=true;

	}

	public ArrayList<Images> getDataSource(){
		return data;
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
	 * A page is blurred when its entry is not purchased and it is not at position 0, so the first
	 * image is always clear.
	 */
	private boolean isBlur(int pos){
		return (!data.get(pos).isPurchase()&&pos!=0)?true:false;
	}

	@Override
	public Fragment getItem(int index) {
		// p becomes the page's position among the viewable images, and stays 0 for a blurred page.
		// For example, if only entries 0 and 2 are viewable, index 2 gives an imgList of two org
		// sources and a p of 1.
		ArrayList<String> imgList=new ArrayList<String>();
		int p=0;
		int k=0;
		for(int j=0;j<data.size();j++){
			if(data.get(j).isPurchase()||j==0){
				imgList.add(data.get(j).org);
				if(index==j)
					p=k;
				k++;
			}
		}
		return CircleGalleryImageFragment.newInstance(data.get(index).member_image_id, (!data.get(index).isPurchase()&&index!=0)?data.get(index).path:data.get(index).org, isBlur(index),p,imgList, canBuy);

	}

}
