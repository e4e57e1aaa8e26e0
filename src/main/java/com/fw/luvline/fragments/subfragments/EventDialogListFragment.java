/*
 * Shows a titled list of strings inside a parent fragment, highlights the chosen row and reports
 * taps back with a caller-supplied code. newInstance packs the inputs into the arguments Bundle,
 * onCreate unpacks them, onAttach takes the parent fragment as listener, and onActivityCreated
 * builds the adapter and wires clicks. The chosen index mDialogChoose is shared between the click
 * handler, which updates it, and the adapter's getView, which colours that row.
 */
package com.fw.luvline.fragments.subfragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.fragments.BaseFragment;
import com.fw.luvline.utils.ArrayAdapter;

import java.util.ArrayList;

public class EventDialogListFragment extends BaseFragment {

    /**
     * Bundle keys used by both newInstance and onCreate; the two must agree, or values come back
     * as defaults.
     */
    private static final String EXTRA_DIALOG_CODE = "EXTRA_DIALOG_CODE";
    private static final String EXTRA_DIALOG_CHOOSE = "EXTRA_DIALOG_CHOOSE";
    private static final String EXTRA_DIALOG_TITLE = "EXTRA_DIALOG_TITLE";
    private static final String EXTRA_DIALOG_LIST = "EXTRA_DIALOG_LIST";

    private String mDialogTitle;
    private ArrayList<String> mData;
    /**
     * Index of the highlighted row; it defaults to 0, so the first row is highlighted when no
     * choice was passed.
     */
    private int mDialogChoose = 0;
    /**
     * Opaque code returned unchanged in onChoose, so one listener can tell several of these lists
     * apart.
     */
    private int mDialogCode;
    private FilterAdater mFilterAdater;
    private ListView mListView;
    private TextView mTitle;
    private OnEventDialogListFragmentListener mOnEventDialogListFragmentListener;

    /**
     * Inputs go into the arguments Bundle so they survive the system recreating the fragment.
     * Example: newInstance(3, title, list, 2) opens with row 2 highlighted and reports taps as
     * onChoose(3, position).
     */
    public static EventDialogListFragment newInstance(int dialogCode, String title, ArrayList<String> data, int choose) {
        EventDialogListFragment fragmentList = new EventDialogListFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_DIALOG_CODE, dialogCode);
        args.putString(EXTRA_DIALOG_TITLE, title);
        args.putStringArrayList(EXTRA_DIALOG_LIST, data);
        args.putInt(EXTRA_DIALOG_CHOOSE, choose);
        fragmentList.setArguments(args);
        return fragmentList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_dialog_listview, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must have been set through newInstance; otherwise getArguments() returns null
        // here.
        mDialogCode = getArguments().getInt(EXTRA_DIALOG_CODE);
        mDialogTitle = getArguments().getString(EXTRA_DIALOG_TITLE);
        mData = getArguments().getStringArrayList(EXTRA_DIALOG_LIST);
        mDialogChoose = getArguments().getInt(EXTRA_DIALOG_CHOOSE, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // With no parent fragment the cast of null succeeds and leaves the listener null, and
            // item clicks are then ignored by the null check in onItemClick.
            mOnEventDialogListFragmentListener = (OnEventDialogListFragmentListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(getParentFragment().toString() + " must implement OnListItemSelectedListener");
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Built here because it needs mData from onCreate and the view inflated in onCreateView.
        mFilterAdater = new FilterAdater(mData);
        mTitle = (TextView) getView().findViewById(R.id.dialog_title);
        mTitle.setText(mDialogTitle);
        mListView = (ListView) getView().findViewById(R.id.dialog_listview);
        mListView.setAdapter(mFilterAdater);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnEventDialogListFragmentListener != null) {
                    // The choice is stored before notifyDataSetChanged so the redraw colours the
                    // new row orange and the old one green.
                    mDialogChoose = position;
                    mFilterAdater.notifyDataSetChanged();
                    mOnEventDialogListFragmentListener.onChoose(mDialogCode, position);
                }
            }
        });
        // Scrolls so the initially chosen row is visible.
        mListView.setSelection(mDialogChoose);
    }

    public interface OnEventDialogListFragmentListener {
        void onChoose(int dialogCode, int position);
    }

    private class FilterAdater extends ArrayAdapter<String> {

        private FilterAdater(ArrayList<String> items) {
            super(items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                // Rows are inflated once and reused through the ViewHolder tag, so findViewById
                // runs only for new rows.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.view_list_item_party_cat, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.txt = (TextView) convertView.findViewById(R.id.txt);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }
            String title = getItem(position);
            mViewHolder.txt.setText(title);
            // Both branches set a colour because a recycled row may still carry the other one.
            if (mDialogChoose == position) {
                mViewHolder.txt.setTextColor(getResources().getColor(R.color.l_orange));
            } else {
                mViewHolder.txt.setTextColor(getResources().getColor(R.color.l_green));
            }
            return convertView;
        }

        class ViewHolder {
            TextView txt;
        }
    }
}
