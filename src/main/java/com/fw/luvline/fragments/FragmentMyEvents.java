/*
 * Shows two event tabs in a pager linked to a tab strip, and sets the action bar title to the
 * sixth navigation drawer entry on every resume. The adapter overrides instantiateItem to write
 * back whichever fragment the child FragmentManager supplies. Because of that, getItem later
 * returns the live tab, and the page-change listener depends on this to turn on that tab's options
 * menu.
 */
package com.fw.luvline.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.astuetz.PagerSlidingTabStrip;
import com.fw.luvline.R;
import com.fw.luvline.fragments.subfragments.FragmentEventComing;
import com.fw.luvline.fragments.subfragments.FragmentEventEnded;
import com.fw.luvline.ui.NonSwipeViewPager;
import com.fw.luvline.utils.MixPanelHelper;

public class FragmentMyEvents extends BaseHomeActivityFragment implements View.OnClickListener {
    
    private MyAdapter mMyAdapter;
    private NonSwipeViewPager mViewPager;
    private PagerSlidingTabStrip tabs;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my_events, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MixPanelHelper.get().homepage("MY_EVENT");
        tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setTextColor(getResources().getColor(R.color.white));
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_host_default_textsize));
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.margin_common_four));
        mMyAdapter = new MyAdapter(getChildFragmentManager());
        mViewPager = (NonSwipeViewPager) getView().findViewById(R.id.vp);
        mViewPager.setPagingEnabled(true);
        mViewPager.setAdapter(mMyAdapter);
        // With only two pages, a limit of 3 keeps both tabs attached once created, so switching
        // never destroys either.
        mViewPager.setOffscreenPageLimit(3);

        tabs.setViewPager(mViewPager);

        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // For a page already instantiated, getItem returns the fragment instantiateItem
                // stored, which is the one the pager is showing.
                if (mMyAdapter.getItem(position) != null)
                    mMyAdapter.getItem(position).setHasOptionsMenu(true);
            }

        });

        showLoadingDialog(false);
    }
    
    @Override
	public void onResume()
	{
		super.onResume();
		// Index 5 of nav_drawer_items is the sixth drawer entry.
		updateActionBarWithPoint(this.getResources().getStringArray(R.array.nav_drawer_items)[5]);
	}

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    public class MyAdapter extends FragmentPagerAdapter {

        private String TITLES[] = new String[]{getString(R.string.my_event_coming), getString(R.string.my_event_ended)};

        /**
         * Must equal TITLES length, or getPageTitle throws past index 1.
         */
        private int NUM_ITEMS = 2;

        private FragmentEventComing mTabOneFragment = FragmentEventComing.newInstance();
        private FragmentEventEnded mTabThreeFragment = FragmentEventEnded.newInstance();

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                mTabOneFragment = (FragmentEventComing) fragment;
            } else if (position == 1) {
                mTabThreeFragment = (FragmentEventEnded) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return NUM_ITEMS;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {

            switch (position) {
                case 0:
                    return mTabOneFragment;
                case 1:
                    return mTabThreeFragment;
                default:
                    return null;
            }
        }
    }
}
