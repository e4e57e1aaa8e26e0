/*
 * Shows a set of questions as two linked pagers: a header strip of icon-and-text pages, and a
 * content pager with one FragmentQuestion per question. The header texts come from a string array
 * and the icons from a parallel typed array; the number of content pages is the length of the text
 * array. Scrolling the header, by swipe or with the left and right arrows, moves the content pager
 * to the same index and updates the page counter. The content pager's own paging is switched off.
 */
package com.fw.luvline.fragments.subfragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.commonUtils.ScreenHelper;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.ui.NonSwipeViewPager;
import com.fw.luvline.utils.ViewPagerAdapter;

public class FragmentProfile_know extends BaseFragment {

	private ViewPager mHeaderPager;
	private String[] mHeaderString;
	private TextView mHeaderPage;
	private TextView mHeader;
	private NonSwipeViewPager mContentPager;
	private QuestionAdapter mQuestionAdapter;
	private ImageAdapter mImageAdapter;
	private View mLeftCursor;
	private View mRightCursor;

	public static FragmentProfile_know newInstance() {
		FragmentProfile_know fragment = new FragmentProfile_know();
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_questions, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setup();
	}

	private void setup() {
		// This array sets the content page count and the counter total. ImageAdapter also indexes
		// it by header position, so it needs at least as many entries as the icon array.
		mHeaderString = getResources().getStringArray(
				R.array.person_question_txt);

		mHeaderPage = (TextView) getView().findViewById(R.id.pagenum);

		mHeaderPager = (ViewPager) getView().findViewById(R.id.header_viewpager);

		mLeftCursor = getView().findViewById(R.id.fragment_questions_left);

		mLeftCursor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The left arrow stops at the first page instead of asking for index -1.
				if (mHeaderPager.getCurrentItem() != 0)
					mHeaderPager.setCurrentItem(mHeaderPager.getCurrentItem() - 1);
			}
		});

		mRightCursor = getView().findViewById(R.id.fragment_questions_right);

		mRightCursor.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// The right arrow stops once the current index is 9: from index 8 it moves to 9,
				// and after that it does nothing.
				if (mHeaderPager.getCurrentItem() != 9)
					mHeaderPager.setCurrentItem(mHeaderPager.getCurrentItem() + 1);
			}
		});

		// negative margin lets neighbouring header pages show beside the current one
		int page_margin_fix = ScreenHelper.getScreenWidth() / 2;

		// On a screen 1080 pixels wide the margin is -540, so each page overlaps its neighbours by
		// half the screen width.
		mHeaderPager.setPageMargin(-page_margin_fix);

		mHeaderPager.setAdapter(new ImageAdapter(getActivity()));

		mHeaderPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				// The counter is 1-based: position 2 with 10 texts shows "3/10". Both the counter
				// and the content page follow the position reported during a scroll, not only when
				// a page settles.
				mHeaderPage.setText(position + 1 + "/" + mHeaderString.length);
				mContentPager.setCurrentItem(position);

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});

		mContentPager = (NonSwipeViewPager) getView().findViewById(
				R.id.content_viewpager);

		// With paging switched off, the content page changes only through the header listener's
		// setCurrentItem calls.
		mContentPager.setPagingEnabled(false);

		mContentPager
				.setAdapter(mQuestionAdapter = new QuestionAdapter(
						getChildFragmentManager(), mHeaderString.length));
	}

	public class ImageAdapter extends ViewPagerAdapter {

		Context context;

		private int[] imageIds;
		private int margin = 0;

		public ImageAdapter(Context context) {
			this.context = context;
			TypedArray icons = context.getResources().obtainTypedArray(
					R.array.person_question_txt_icons);
			// Each icon resource id is copied into a plain array before recycle(), after which the
			// TypedArray must not be read. An entry with no resource gives 0.
			imageIds = new int[icons.length()];
			for (int i = 0; i < icons.length(); i++) {
				imageIds[i] = icons.getResourceId(i, 0);
			}
			icons.recycle();
			margin = ScreenHelper.getScreenWidth() / 4;
		}

		@Override
		public View getView(int position, ViewPager pager) {

			View v = LayoutInflater.from(context).inflate(
					R.layout.view_img_txt, pager, false);
			ImageView imageView = (ImageView) v.findViewById(R.id.img);
			TextView textView = (TextView) v.findViewById(R.id.txt);

			imageView.setImageResource(imageIds[position]);

			textView.setText(mHeaderString[position]);
			return v;
		}

		@Override
		public int getCount() {
			return imageIds.length;
		}
	}

	private class QuestionAdapter extends FragmentPagerAdapter {

		private int NUM_ITEMS = 3;

		public QuestionAdapter(FragmentManager fm, int size) {
			super(fm);
			// The size passed in replaces the default of 3, so the count follows the length of the
			// text array.
			NUM_ITEMS = size;
		}

		@Override
		public int getCount() {
			return NUM_ITEMS;
		}

		@Override
		public Fragment getItem(int position) {
			// Each page is a new FragmentQuestion built from its index, and the pager adapter
			// decides when to call this.
			return FragmentQuestion.newInstance(position);
		}
	}
}
