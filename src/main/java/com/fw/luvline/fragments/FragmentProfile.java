/*
 * Shows the signed-in member's profile as three tabs in a pager with a sliding tab strip. The
 * pager adapter is built only when AppConfig.sSelfMemberDetail is non-null, either when the
 * activity is created or after CommonController.getBasicInfo reports success on resume. The
 * adapter creates its child fragments up front and keeps them in a vector, so activity results can
 * be forwarded to them by tab index.
 */
package com.fw.luvline.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.fw.luvline.R;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.datamanager.CommonController;
import com.fw.luvline.fragments.subfragments.FragmentProfile_Detail;
import com.fw.luvline.fragments.subfragments.FragmentProfile_Gallery;
import com.fw.luvline.fragments.subfragments.FragmentProfile_know;
import com.fw.luvline.ui.NonSwipeViewPager;
import com.fw.luvline.utils.AppConfig;

import java.util.Vector;

public class FragmentProfile extends BaseHomeActivityFragment implements
		View.OnClickListener {

	public static final int REQUEST_CODE_UPLOAD_IMAGE = 576;


	private PagerSlidingTabStrip tabs;
	private NonSwipeViewPager mViewPager;
	private MyAdapter mMyAdapter;

	private TextView mHeaderLeft;
	private TextView mHeaderMid;
	private TextView mHeaderRight;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_person_details, container,
				false);
		return v;
	}


	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mHeaderLeft = (TextView) getView().findViewById(
				R.id.profile_header_left);
		mHeaderMid = (TextView) getView().findViewById(
				R.id.profile_header_mid);
		mHeaderRight = (TextView) getView().findViewById(
				R.id.profile_header_right);
		mHeaderLeft.setOnClickListener(this);
		mHeaderMid.setOnClickListener(this);
		mHeaderRight.setOnClickListener(this);

		tabs = (PagerSlidingTabStrip) getView().findViewById(
				R.id.tabs);
		tabs.setTextColor(getResources().getColor(R.color.white));
		tabs.setTextSize(getResources().getDimensionPixelSize(
				R.dimen.tab_host_default_textsize));
		tabs.setIndicatorHeight(getResources().getDimensionPixelSize(
				R.dimen.margin_common_four));
		mViewPager = (NonSwipeViewPager) getView().findViewById(R.id.vp);
		mViewPager.setPagingEnabled(true);
		initAdapter();

	}

	/**
	 * Builds the adapter only once member detail is present, because MyAdapter's constructor reads
	 * its member_id. Both onActivityCreated and the resume callback call this, and each call
	 * creates a new adapter with new child fragments.
	 */
	private void initAdapter() {
		if (AppConfig.sSelfMemberDetail != null) {
			mMyAdapter = new MyAdapter(getChildFragmentManager());
			mViewPager.setAdapter(mMyAdapter);
			tabs.setViewPager(mViewPager);
			tabs.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					AppLog.e("vv position : " + position);

					// instantiateItem, wrapped in startUpdate and finishUpdate, returns the
					// fragment for the selected page. That fragment then has its options menu
					// enabled so its items appear.
					mMyAdapter.startUpdate(mViewPager);
					Object item = mMyAdapter.instantiateItem(mViewPager, position);
					mMyAdapter.finishUpdate(mViewPager);
					if (item instanceof Fragment) {
						((Fragment) item).setHasOptionsMenu(true);
					}

				}
			});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		updateActionBar();

		// If member detail is still missing at resume, it is fetched and the tabs are built on
		// success; failure leaves the pager empty.
		if (AppConfig.sSelfMemberDetail == null) {
			CommonController
					.getBasicInfo(new CommonController.OnApiListener() {
						@Override
						public void onSuccess(Object obj) {
							initAdapter();
						}

						@Override
						public void onFail(Object obj) {

						}
					});
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results that arrive before the adapter exists are dropped.
		if (mMyAdapter == null) {
			return;
		}
		if (resultCode == REQUEST_CODE_UPLOAD_IMAGE) {
			if (resultCode == Activity.RESULT_OK) {
				if (mMyAdapter.getCurrentFragment(2) != null) {
					mMyAdapter.getCurrentFragment(2).onActivityResult(
							requestCode, resultCode, data);
				}
			}

		}
		// The result is also forwarded to the fragment on the visible tab.
		if (mMyAdapter.getCurrentFragment(mViewPager.getCurrentItem()) != null) {

			mMyAdapter.getCurrentFragment(mViewPager.getCurrentItem())
					.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	private void updateActionBar() {
		// getParent can be null, for example while detached, and the title is set only when a host
		// is present.
		if (getParent() != null) {
			getParent().updateActionBarTitle(
					"Luvline",
					null);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnVal = false;
		switch (item.getItemId()) {

		}
		// No item is handled here, so every selection goes to the superclass.
		returnVal = super.onOptionsItemSelected(item);

		return returnVal;
	}

	/**
	 * Fixed three-page adapter whose fragments are created in the constructor in tab order.
	 * getItem returns those same instances, and titles come from myprofile_tabs by position.
	 */
	private class MyAdapter extends FragmentPagerAdapter {
		private int NUM_ITEMS = 3;
		private String[] mTitles = getResources().getStringArray(
				R.array.myprofile_tabs);

		private Vector<BaseFragment> mCurrentFragment = new Vector<BaseFragment>();

		public MyAdapter(FragmentManager fm) {
			super(fm);
			mCurrentFragment.add(FragmentProfile_Detail
					.newInstance(AppConfig.sSelfMemberDetail.member_id));
			mCurrentFragment.add(FragmentProfile_know.newInstance());
			mCurrentFragment.add(FragmentProfile_Gallery.newInstance());
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTitles[position];
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		/**
		 * Returns the stored instance at that tab index; Vector.get throws for an index outside 0
		 * to 2.
		 */
		public BaseFragment getCurrentFragment(int pos) {
			return mCurrentFragment.get(pos);
		}

		@Override
		public Fragment getItem(int position) {
			return mCurrentFragment.get(position);
		}

	}
}
