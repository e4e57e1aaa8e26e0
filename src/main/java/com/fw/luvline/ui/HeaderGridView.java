package com.fw.luvline.ui;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;

/**
 * GridView with header views above the rows. Each header takes a whole row: its cell spans the
 * grid's width and the other cells of that row are invisible placeholders of the same height.
 * The adapter given to setAdapter is wrapped, so getAdapter() returns a wrapper that counts header
 * cells first: for those positions getItem returns null, getItemId returns -1 and isEnabled returns
 * false, so they are never clicked.
 */
public class HeaderGridView extends GridView {

    private static class FixedViewInfo {
        /**
         * The view the caller added.
         */
        View view;
        /**
         * Holds the view in the row's first cell, measured to the grid's full width.
         */
        FullWidthFixedViewLayout viewContainer;
        /**
         * The other cells of the header row, made once and reused.
         */
        final ArrayList<View> placeholders = new ArrayList<View>();
    }

    private final ArrayList<FixedViewInfo> mHeaderViewInfos = new ArrayList<FixedViewInfo>();
    private HeaderViewGridAdapter mHeaderViewGridAdapter;

    public HeaderGridView(Context context) {
        super(context);
    }

    public HeaderGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeaderGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds a header row above the rows already added. It can be called before or after setAdapter.
     */
    public void addHeaderView(View v) {
        FixedViewInfo info = new FixedViewInfo();
        FullWidthFixedViewLayout container = new FullWidthFixedViewLayout(getContext(), info);
        if (v.getLayoutParams() == null) {
            container.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            container.addView(v);
        }
        info.view = v;
        info.viewContainer = container;
        mHeaderViewInfos.add(info);
        if (mHeaderViewGridAdapter != null) {
            mHeaderViewGridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (adapter == null) {
            mHeaderViewGridAdapter = null;
            super.setAdapter(null);
            return;
        }
        mHeaderViewGridAdapter = new HeaderViewGridAdapter(adapter);
        int numColumns = getNumColumns();
        if (numColumns > 1) {
            mHeaderViewGridAdapter.setNumColumns(numColumns);
        }
        super.setAdapter(mHeaderViewGridAdapter);
    }

    // The column count is only known after GridView has measured, so the wrapper learns it here.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderViewGridAdapter != null) {
            mHeaderViewGridAdapter.setNumColumns(getNumColumns());
        }
    }

    /**
     * Header cell container: as wide as the grid's content area whatever column width it is given.
     * When its height changes, the row's placeholders are marked to be measured again.
     */
    private class FullWidthFixedViewLayout extends FrameLayout {
        private final FixedViewInfo mInfo;

        public FullWidthFixedViewLayout(Context context, FixedViewInfo info) {
            super(context);
            mInfo = info;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int targetWidth = HeaderGridView.this.getMeasuredWidth()
                    - HeaderGridView.this.getPaddingLeft()
                    - HeaderGridView.this.getPaddingRight();
            if (targetWidth > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(targetWidth, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            for (View placeholder : mInfo.placeholders) {
                if (placeholder.getMeasuredHeight() != getMeasuredHeight()) {
                    placeholder.forceLayout();
                }
            }
        }
    }

    /**
     * Invisible cell filling the rest of a header row, as tall as the header so the next row starts
     * below it.
     */
    private static class HeaderRowPlaceholder extends View {
        private final FixedViewInfo mInfo;

        public HeaderRowPlaceholder(Context context, FixedViewInfo info) {
            super(context);
            mInfo = info;
            setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    mInfo.viewContainer.getMeasuredHeight());
        }
    }

    /**
     * Puts numColumns cells per header in front of the wrapped adapter's cells.
     */
    private class HeaderViewGridAdapter implements WrapperListAdapter {
        private final DataSetObservable mDataSetObservable = new DataSetObservable();
        private final ListAdapter mAdapter;
        private int mNumColumns = 1;

        public HeaderViewGridAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        public void setNumColumns(int numColumns) {
            if (numColumns < 1) {
                return;
            }
            if (mNumColumns != numColumns) {
                mNumColumns = numColumns;
                notifyDataSetChanged();
            }
        }

        public void notifyDataSetChanged() {
            mDataSetObservable.notifyChanged();
        }

        private int getHeaderCellCount() {
            return mHeaderViewInfos.size() * mNumColumns;
        }

        @Override
        public int getCount() {
            return getHeaderCellCount() + mAdapter.getCount();
        }

        @Override
        public boolean isEmpty() {
            return mHeaderViewInfos.isEmpty() && mAdapter.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mHeaderViewInfos.isEmpty() && mAdapter.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                return false;
            }
            return mAdapter.isEnabled(position - headerCells);
        }

        @Override
        public Object getItem(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                return null;
            }
            return mAdapter.getItem(position - headerCells);
        }

        @Override
        public long getItemId(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                return -1;
            }
            return mAdapter.getItemId(position - headerCells);
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                FixedViewInfo info = mHeaderViewInfos.get(position / mNumColumns);
                int column = position % mNumColumns;
                if (column == 0) {
                    return info.viewContainer;
                }
                while (info.placeholders.size() < column) {
                    info.placeholders.add(new HeaderRowPlaceholder(parent.getContext(), info));
                }
                return info.placeholders.get(column - 1);
            }
            return mAdapter.getView(position - headerCells, convertView, parent);
        }

        // Header cells are never handed to the wrapped adapter as convert views.
        @Override
        public int getItemViewType(int position) {
            int headerCells = getHeaderCellCount();
            if (position < headerCells) {
                return Adapter.IGNORE_ITEM_VIEW_TYPE;
            }
            return mAdapter.getItemViewType(position - headerCells);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.registerObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDataSetObservable.unregisterObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }
    }
}
