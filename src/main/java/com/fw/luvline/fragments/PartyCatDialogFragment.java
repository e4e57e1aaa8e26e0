/*
 * Shows a two-page swipeable picker with a page indicator: a category list on one page and a
 * region list on the other. Both picks are reported together when the dialog closes. newInstance
 * stores the two lists and the initial selections in the arguments, and onCreate copies them into
 * fields. The pager adapter, built in onActivityCreated, reads those fields when it creates its
 * two list pages. Choices arrive through onChoose, tagged with the private CAT or REGION code.
 * onDismiss then passes the caller's dialog code and both positions to the listener found in
 * onAttach.
 */
package com.fw.luvline.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.fragments.subfragments.EventDialogListFragment;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class PartyCatDialogFragment extends BaseDialogFragment implements
                                                              EventDialogListFragment.OnEventDialogListFragmentListener {
    // constants
    private final static String EXTRA_DIALOG_CODE = "EXTRA_DIALOG_CODE";
    private final static String EXTRA_DIALOG_TITLE = "EXTRA_DIALOG_TITLE";
    private final static String EXTRA_DIALOG_LIST = "EXTRA_DIALOG_LIST";
    private final static String EXTRA_DIALOG_REGION_LIST = "EXTRA_DIALOG_REGION_LIST";
    private final static String EXTRA_DIALOG_CAT_SELECTED = "EXTRA_DIALOG_CAT_SELECTED";
    private final static String EXTRA_DIALOG_REGION_SELECTED = "EXTRA_DIALOG_REGION_SELECTED";
    /**
     * Shared across instances: true from onCreate until onDismiss.
     */
    public static boolean isShowing = false;
    private OnButtonListener mOnButtonListener;
    private CirclePageIndicator mCirclePageIndicator;
    private ViewPager mViewPager;

    private int mDialogCode;
    private String mDialogTitle;
    private ArrayList<String> mCategoryDataSet;
    private ArrayList<String> mRegionDataSet;

    private TextView mCloseBtn;

    /**
     * Page codes used only between this dialog and its child lists. They are separate from
     * mDialogCode, which belongs to the caller.
     */
    private interface DIALOG_CODE {
        public final static int CAT = 501;
        public final static int REGION = 502;
    }

    /**
     * The current selected positions. They start from the arguments and are overwritten by
     * onChoose, and their last values are what the listener receives.
     */
    private int mCat = 0, mRegion = 0;

    public static PartyCatDialogFragment newInstance(int dialogCode,
                                                     String title,
                                                     ArrayList<String> catData,
                                                     ArrayList<String> regionData,
                                                     int catSelected, int regionSelected) {
        PartyCatDialogFragment f = new PartyCatDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_DIALOG_CODE, dialogCode);
        args.putString(EXTRA_DIALOG_TITLE, title);
        args.putStringArrayList(EXTRA_DIALOG_LIST, catData);
        args.putStringArrayList(EXTRA_DIALOG_REGION_LIST, regionData);
        args.putInt(EXTRA_DIALOG_CAT_SELECTED, catSelected);
        args.putInt(EXTRA_DIALOG_REGION_SELECTED, regionSelected);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setContentView(R.layout.dialog_listview);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // Tapping outside or pressing back closes the dialog. That still reaches onDismiss, so the
        // current selections are still reported.
        setCancelable(true);
        return inflater.inflate(R.layout.dialog_listview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isShowing = true;

        mDialogCode = getArguments().getInt(EXTRA_DIALOG_CODE);
        mDialogTitle = getArguments().getString(EXTRA_DIALOG_TITLE);
        mCategoryDataSet = getArguments().getStringArrayList(EXTRA_DIALOG_LIST);
        mRegionDataSet = getArguments().getStringArrayList(EXTRA_DIALOG_REGION_LIST);
        mCat = getArguments().getInt(EXTRA_DIALOG_CAT_SELECTED, 0);
        // Both positions default to 0, the first entry, when the key is absent.
        mRegion = getArguments().getInt(EXTRA_DIALOG_REGION_SELECTED, 0);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Same lookup as the other dialogs: host activity first, then parent fragment. A
            // parent that does not implement the interface makes attach fail. A null parent leaves
            // the listener null, and onDismiss then skips the report.
            mOnButtonListener = (OnButtonListener) activity;
        } catch (ClassCastException e) {
            Log.e("atest", activity.toString()
                    + " must implement OnListItemSelectedListener");

            // Is this dialog fragment shown from a fragment?
            try {
                mOnButtonListener = (OnButtonListener) getParentFragment();
            } catch (ClassCastException ex) {
                throw new ClassCastException(
                        getParentFragment().toString()
                                + " must implement OnListItemSelectedListener");
            }
        }
    }

    @Override
    public void onChoose(int dialogCode, int position) {
        // For example, if code 502 arrives with position 3, mRegion becomes 3 and mCat keeps its
        // value. Any other code is ignored.
        if (dialogCode == DIALOG_CODE.CAT) {
            mCat = position;
        } else if (dialogCode == DIALOG_CODE.REGION) {
            mRegion = position;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCirclePageIndicator = (CirclePageIndicator) getView().findViewById(R.id.pageIndicator);
        mCirclePageIndicator.setRadius(getResources().getDimension(R.dimen.margin_common_four));
        mCirclePageIndicator.setPageColor(getResources().getColor(R.color.gray));
        mCirclePageIndicator.setFillColor(getResources().getColor(R.color.l_orange));
        mCirclePageIndicator.setStrokeWidth(0);

        mViewPager = (ViewPager) getView().findViewById(R.id.vp);
        // The pages live inside this fragment, so the child fragment manager is used. The adapter
        // reads the data fields as it is constructed, which relies on onCreate having already
        // filled them.
        mViewPager.setAdapter(new MyAdapter(getChildFragmentManager()));
        mCirclePageIndicator.setViewPager(mViewPager);

        mCloseBtn = (TextView) getView().findViewById(R.id.close);
        mCloseBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnButtonListener != null) {
            // The report goes out on every dismissal, including the close button and cancellation.
            // So the host always gets the final category and region, even if neither was changed.
            mOnButtonListener.onChoose(mDialogCode, mCat, mRegion, getDialog());
        }
        isShowing = false;
    }

    public interface OnButtonListener {
        public abstract void onChoose(int dialogCode, int cat, int region, Dialog dlg);
    }

    public class MyAdapter extends FragmentPagerAdapter {
        private int NUM_ITEMS = 2;

        /**
         * Each page is built once, when the adapter is constructed, using the list and selected
         * position held at that moment. Later changes to mCat or mRegion do not rebuild the pages.
         */
        private EventDialogListFragment mTab1 = EventDialogListFragment.newInstance(
                DIALOG_CODE.CAT,
                getString(R.string.party_filter_cat_title),
                mCategoryDataSet,
                mCat);

        private EventDialogListFragment mTab2 = EventDialogListFragment.newInstance(
                DIALOG_CODE.REGION,
                getString(R.string.party_filter_region_title),
                mRegionDataSet,
                mRegion);

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            // There are always two pages: category first, then region.
            return NUM_ITEMS;
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return mTab1;
                case 1:
                    return mTab2;
                default:
                    // getCount returns 2, so the pager does not ask for positions beyond 1.
                    return null;
            }
        }
    }
}
