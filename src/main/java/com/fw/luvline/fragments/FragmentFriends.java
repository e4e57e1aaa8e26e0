/*
 * Shows three friend tabs in a pager linked to a tab strip, and keeps the host's action bar title
 * set to the third navigation drawer entry. The adapter creates the three tab fragments once and
 * hands them out by index. Selecting a tab turns on the options menu of the fragment the pager
 * actually holds. The title is set both after setup and on every resume.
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
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.fw.luvline.R;
import com.fw.luvline.fragments.subfragments.FragmentFriendFacebook;
import com.fw.luvline.fragments.subfragments.FragmentFriendLuvline;
import com.fw.luvline.fragments.subfragments.FragmentFriendWeibo;
import com.fw.luvline.ui.NonSwipeViewPager;
import com.fw.luvline.utils.MixPanelHelper;

public class FragmentFriends extends BaseHomeActivityFragment implements View.OnClickListener {
    
    private MyAdapter mMyAdapter;
    private NonSwipeViewPager mViewPager;
    private PagerSlidingTabStrip tabs;
    
    private TextView mTextLuvline;
    private TextView mTextViewFacebook;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_friend, container, false);
    }

    /**
     * Titles and fragments share the same index order: 0 Luvline, 1 Facebook, 2 Weibo.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        private String TITLES[] = new String[]{getString(R.string.friend_tab_luvline), getString(R.string.friend_tab_facebook), getString(R.string.friend_tab_Weibo)};

        /**
         * Must equal TITLES length, or getPageTitle throws past index 2.
         */
        private int NUM_ITEMS = 3;

        /**
         * Built when the adapter is created; getItem returns these same instances and is called
         * only for positions the child FragmentManager has not restored.
         */
        private FragmentFriendLuvline mTabOneFragment = FragmentFriendLuvline.newInstance();
        private FragmentFriendFacebook mTabTwoFragment = FragmentFriendFacebook.newInstance();
        private FragmentFriendWeibo mTabThreeFragment = FragmentFriendWeibo.newInstance();

        public MyAdapter(FragmentManager fm) {
            super(fm);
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
                    return mTabTwoFragment;
                case 2:
                    return mTabThreeFragment;
                default:
                    return null;
            }

        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MixPanelHelper.get().homepage("FRIEND");
        tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        tabs.setTextColor(getResources().getColor(R.color.white));
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_host_default_textsize));
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.margin_common_four));
        mMyAdapter = new MyAdapter(getChildFragmentManager());
        mViewPager = (NonSwipeViewPager) getView().findViewById(R.id.vp);
        mViewPager.setPagingEnabled(true);
        mViewPager.setAdapter(mMyAdapter);
        
        mTextLuvline = (TextView) getView().findViewById(R.id.luvline);
        mTextLuvline.setOnClickListener(this);
        mTextViewFacebook = (TextView) getView().findViewById(R.id.fb);
        mTextViewFacebook.setOnClickListener(this);
        tabs.setViewPager(mViewPager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mMyAdapter.startUpdate(mViewPager);
                Object item = mMyAdapter.instantiateItem(mViewPager, position);
                mMyAdapter.finishUpdate(mViewPager);
                if (item instanceof Fragment)
                    ((Fragment) item).setHasOptionsMenu(true);
            }

        });
        updateActionBar();
        showLoadingDialog(false);
    }
    
    @Override
	public void onResume()
	{
		super.onResume();
		updateActionBar();
	}
    
    private void updateActionBar() {
    	// Skips the update when getParent returns null. Index 2 of nav_drawer_items is the third
    	// drawer entry.
    	if(getParent() != null) {
    		getParent().updateActionBarTitlewithPoints(this.getResources().getStringArray(R.array.nav_drawer_items)[2]);
    	}
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.luvline:
                break;
            case R.id.fb:
                break;
        }
    }
}
