/*
 * Lets the user invite people to an event through two tabs, a chat-room list and a friend list,
 * both built around the event id that must arrive in the launching intent. initView reads that id,
 * or closes the activity when the intent has no extras. setup then builds a pager adapter that
 * creates both tab fragments with the id and links the pager to the tab strip. Search text is
 * routed to whichever tab is showing. The adapter hands back the same two fragment instances on
 * every lookup and tells the other tab its page changed.
 */
package com.fw.luvline.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;

import com.astuetz.PagerSlidingTabStrip;
import com.fw.luvline.R;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.fragments.subfragments.FragmentInviteChatRoom;
import com.fw.luvline.fragments.subfragments.FragmentInviteFriendLuvline;
import com.fw.luvline.ui.NonSwipeViewPager;

public class InviteFriendActivity extends BaseActionBarActivity implements
        View.OnClickListener {

    /**
     * Intent extra key for the event id that initView reads and both tab fragments are created
     * with.
     */
    public static final String EXTRA_EVENT_ID = "EXTRA_EVENT_ID";

    private PagerSlidingTabStrip tabs;
    private SearchView mSearchView;
    public interface OnPageChangeListener {
        public void onPageChanged();
    }

    private NonSwipeViewPager mViewPager;

    boolean isSearchViewOpened = false;

    private String mCurrentEventId;

    /**
     * Built once in setup. searchQ and the page listener also call its getItem to reach the live
     * fragments, so each of those calls also fires onPageChanged on the other tab.
     */
    private MyAdapter mMyAdapter;

    @Override
    public int getContentView() {
        return R.layout.activity_invitefriend;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        showDefaultActionBar();
        // With no extras there is no event id to invite to, so the activity closes and skips
        // reading the id.
        if(getIntent().getExtras() == null ){
            finish();
            return;
        }
        // Yields null if the extras lack this key, and that null is what both tab fragments are
        // then created with.
        mCurrentEventId = getIntent().getExtras().getString(EXTRA_EVENT_ID);

    }

    @Override
    public void init() {
        setup();

    }

    private void setup() {
        updateActionBarTitle((getString(R.string.party_invite_ppl)), null);
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabs.setTextColor(getResources().getColor(R.color.white));
        tabs.setTextSize(getResources().getDimensionPixelSize(R.dimen.tab_host_default_textsize));
        tabs.setIndicatorHeight(getResources().getDimensionPixelSize(R.dimen.margin_common_four));
        mViewPager = (NonSwipeViewPager) findViewById(R.id.vp);
        mViewPager.setPagingEnabled(true);
        // The adapter's field initializers create both fragments from mCurrentEventId at this
        // point, so the id must already be read before setup runs.
        mMyAdapter = new MyAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mMyAdapter);

        // The tab strip takes its tab count and titles from the adapter, so it is linked only
        // after setAdapter.
        tabs.setViewPager(mViewPager);
        tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // Only positions 0 and 1 give a fragment and any other position gives null.
                // Selecting tab 1, for example, fires onPageChanged on the chat-room tab and turns
                // on the options menu of the friend-list tab.
                if(mMyAdapter.getItem(position) != null) {

                    mMyAdapter.getItem(position).setHasOptionsMenu(true);
                }
            };
        });

    }

    private void searchQ(String q){
        int currentPage = mViewPager.getCurrentItem();

        // Page 0 is the chat-room tab and every other page is the friend-list tab, matching the
        // positions in MyAdapter.getItem.
        if(currentPage == 0){
            ((FragmentInviteChatRoom)mMyAdapter.getItem(currentPage)).searchQ(q);
        }else{
            ((FragmentInviteFriendLuvline)mMyAdapter.getItem(currentPage)).searchQ(q);
        }


    }

    private void showDefaultActionBar() {
        isSearchViewOpened = false;

    }

    private void showSearchActionBar() {
        isSearchViewOpened = true;

        mSearchView = (SearchView) findViewById(R.id.actionbar_search);

        ImageButton mBackC = (ImageButton) findViewById(R.id.ab_back_or_menu);


        mBackC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchViewBackPressed();
            }
        });

        setSearchTextColour(mSearchView);

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Reads the query from the view rather than the callback argument. It searches on
                // every keystroke and returns false so the SearchView keeps its default handling.
                searchQ(mSearchView.getQuery().toString());
                return false;
            }
        });

    }



    private void searchViewBackPressed() {

        // Hides the keyboard tied to the search view before the flag is reset to the default bar
        // state.
        closeKeyoboard(mSearchView);
        showDefaultActionBar();
    }

    private void setSearchTextColour(SearchView searchView){

        // These are the platform's own SearchView child ids, resolved by name because the app
        // cannot refer to them as R constants.
        int search_plate = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        int search_mag_icon = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        int search_src_text = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);

        searchView.findViewById(search_plate).setBackgroundResource(R.drawable.apptheme_searchview_holo_light);
        EditText searchEditText = (EditText) searchView.findViewById(search_src_text);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setCursorVisible(true);
        ImageView img = (ImageView) searchView.findViewById(search_mag_icon);
        img.setImageResource(R.drawable.btn_search);

    }


    /**
     * Fixed two-tab adapter. Titles and fragments are built once per adapter, and getItem returns
     * those same instances instead of new ones.
     */
    public class MyAdapter extends FragmentStatePagerAdapter {
        private String[] TITLES = {getString(R.string.invite_friend_chatroom),
                getString(R.string.invite_friend_friendlist)};
        /**
         * Two, one per title, and getPageTitle indexes TITLES by the same positions.
         */
        private int NUM_ITEMS = TITLES.length;

        /**
         * Both fragments are created the moment the adapter is constructed, each with the event id
         * as it stands then.
         */
        private FragmentInviteChatRoom mTabOneFragment = FragmentInviteChatRoom
                .newInstance(mCurrentEventId);
        private FragmentInviteFriendLuvline  mTabTwoFragment = FragmentInviteFriendLuvline
                .newInstance(mCurrentEventId);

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

        @Override
        public Fragment getItem(int position) {
            BaseFragment mFrag = null;
            // Each branch first notifies the tab being left and then returns the tab being shown.
            switch (position) {
                case 0:
                    mTabTwoFragment.onPageChanged();
                    mFrag = mTabOneFragment;
                    break;
                case 1:
                    mTabOneFragment.onPageChanged();
                    mFrag = mTabTwoFragment;
                    break;
            }

            return mFrag;

        }

    }


    @Override
    public void onClick(View view) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/home acts like the back key. Any other item goes to the superclass and its result is
        // returned.
        boolean mResult = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                mResult = super.onOptionsItemSelected(item);
                break;
        }

        return mResult;


    }

}
