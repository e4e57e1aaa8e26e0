package com.fw.luvline.utils;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * A PagerAdapter of plain views: subclasses build each page in getView and give getCount; pages
 * are added to the pager when needed and removed when it lets them go.
 */
public abstract class ViewPagerAdapter extends PagerAdapter {

    /**
     * Builds the page at position, not yet attached to pager.
     */
    public abstract View getView(int position, ViewPager pager);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(position, (ViewPager) container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
