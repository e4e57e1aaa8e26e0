package com.fw.luvline.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.astuetz.PagerSlidingTabStrip;
import com.fw.luvline.R;
import com.fw.luvline.fragments.subfragments.FragmentPartyDetail;
import com.fw.luvline.fragments.subfragments.FragmentPartyNotice;
import com.fw.luvline.fragments.subfragments.FragmentPartyParticpant;
import com.fw.luvline.utils.MixPanelHelper;

/**
 * One event's page with three tabs: the details (join, save, invite), the notice with its comment
 * thread, and the participants. The event id comes from EXTRA_EVENT_ITEM_ID and the toolbar shows
 * EXTRA_PARTY_ITEM_NAME.
 */
public class EventDetailActivity extends BaseActionBarActivity {

    public static final String EXTRA_EVENT_ITEM_ID = "EXTRA_EVENT_ITEM_ID";
    public static final String EXTRA_PARTY_ITEM_NAME = "EXTRA_PARTY_ITEM_NAME";

    private PagerSlidingTabStrip tabs;
    private ViewPager mViewPager;
    private MyAdapter mMyAdapter;

    private String mEventId;
    private String mEventName;

    @Override
    public int getContentView() {
        return R.layout.activity_event_detail;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        MixPanelHelper.get().page(MixPanelHelper.PAGE.EVENT_DETAIL);
        // Without extras there is no event to show. init() still runs after this, so it checks
        // mEventId before building the tabs.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        mEventId = getIntent().getExtras().getString(EXTRA_EVENT_ITEM_ID);
        // Chat invitations open this screen without a name.
        mEventName = getIntent().getExtras().getString(EXTRA_PARTY_ITEM_NAME);
    }

    @Override
    public void init() {
        if (mEventId == null) {
            return;
        }
        updateActionBarTitle(mEventName != null ? mEventName : getString(R.string.event_detail_title), null);

        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setTextColor(getResources().getColor(R.color.white));
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_host_default_textsize));
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.margin_common_four));

        mViewPager = (ViewPager) findViewById(R.id.vp);
        mMyAdapter = new MyAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mMyAdapter);
        // All three tabs stay alive, so the comment box and the loaded lists survive tab switches.
        mViewPager.setOffscreenPageLimit(2);
        tabs.setViewPager(mViewPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // FragmentPartyDetail starts the apply screen through this activity (request 10030), so
        // the result arrives here and is handed to it; it reloads the event on RESULT_OK. Results
        // of requests a fragment started itself (fragment index in the upper 16 bits) have already
        // been routed by the support library.
        if ((requestCode >> 16) == 0) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof FragmentPartyDetail) {
                    fragment.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        setLeavePendingTransition();
    }

    public class MyAdapter extends FragmentPagerAdapter {

        /**
         * Order must match the positions in getItem.
         */
        private String TITLES[] = new String[]{getString(R.string.event_detail_tab_about),
                getString(R.string.event_detail_tab_notice), getString(R.string.event_detail_tab_participant)};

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
                    return FragmentPartyDetail.newInstance(mEventId);
                case 1:
                    return FragmentPartyNotice.newInstance(mEventId);
                case 2:
                    return FragmentPartyParticpant.newInstance(mEventId);
                default:
                    return null;
            }
        }
    }
}
