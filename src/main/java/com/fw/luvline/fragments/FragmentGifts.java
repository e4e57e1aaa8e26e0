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
import com.fw.luvline.fragments.subfragments.FragmentGiftBuy;
import com.fw.luvline.fragments.subfragments.FragmentGiftReceived;
import com.fw.luvline.utils.MixPanelHelper;

/**
 * Gifts screen of the drawer, with two tabs: the gift shop (categories to send from, no target
 * member chosen yet) and the gifts the member has received.
 */
public class FragmentGifts extends BaseHomeActivityFragment {

    private MyAdapter mMyAdapter;
    private ViewPager mViewPager;
    private PagerSlidingTabStrip tabs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gifts, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MixPanelHelper.get().homepage("GIFTS");
        tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setTextColor(getResources().getColor(R.color.white));
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_host_default_textsize));
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.margin_common_four));
        mMyAdapter = new MyAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) getView().findViewById(R.id.vp);
        mViewPager.setAdapter(mMyAdapter);
        // Both tabs stay created when off-screen, so switching back does not reload them.
        mViewPager.setOffscreenPageLimit(2);
        tabs.setViewPager(mViewPager);

        showLoadingDialog(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is index 7 of nav_drawer_items, the gifts row of the drawer.
        updateActionBarWithPoint(getResources().getStringArray(R.array.nav_drawer_items)[7]);
    }

    public class MyAdapter extends FragmentPagerAdapter {

        /**
         * Order must match the positions in getItem.
         */
        private String TITLES[] = new String[]{getString(R.string.gifts_tab_buy), getString(R.string.bought_gift_tab_received)};

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return TITLES[position];
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // No target member: the category screen lets the member choose a friend.
                    return FragmentGiftBuy.newInstance();
                case 1:
                    // No member id: the list is the member's own received gifts.
                    return FragmentGiftReceived.newInstance();
                default:
                    return null;
            }
        }
    }
}
