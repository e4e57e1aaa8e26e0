package com.fw.luvline.utils;

import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

/**
 * Paging for a list that the listener fills from the start: the first scroll callback of an
 * empty list asks for page 1 (AbsListView calls onScroll as soon as the listener is set), and
 * each time the user comes within VISIBLE_THRESHOLD rows of the end after a page has arrived, it
 * asks for the next one. When the list is emptied it starts again from page 1.
 */
public class BEndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;

    public interface OnLoadMoreListener {
        void onLoadMore(int page, int totalItemsCount);
    }

    private final OnLoadMoreListener mOnLoadMoreListener;
    private int mCurrentPage = 0;
    private int mPreviousTotalItemCount = 0;
    private boolean mLoading = false;

    public BEndlessScrollListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    /**
     * Forgets the pages counted so far. The owner reloads page 1 itself, so the listener waits
     * for rows to arrive and then continues with page 2.
     */
    public void reset() {
        mCurrentPage = 1;
        mPreviousTotalItemCount = 0;
        mLoading = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        ListAdapter adapter = view.getAdapter();
        if (adapter instanceof WrapperListAdapter) {
            // Header views (a grid's header row, which grows as the grid learns its columns) are
            // rows of no page: only the wrapped adapter's rows count.
            int rows = ((WrapperListAdapter) adapter).getWrappedAdapter().getCount();
            firstVisibleItem -= totalItemCount - rows;
            totalItemCount = rows;
        }
        if (totalItemCount < mPreviousTotalItemCount) {
            // Emptied: start again from page 1. Fewer rows than before: the rows were replaced
            // or one was removed, and the count goes on from here.
            if (totalItemCount == 0) {
                mCurrentPage = 0;
            }
            mPreviousTotalItemCount = totalItemCount;
            mLoading = false;
        }
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }
        if (!mLoading && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            mLoading = true;
            mCurrentPage++;
            mOnLoadMoreListener.onLoadMore(mCurrentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
