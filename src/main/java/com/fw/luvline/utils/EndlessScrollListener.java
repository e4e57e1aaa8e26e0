package com.fw.luvline.utils;

import android.widget.AbsListView;

/**
 * Paging for a list whose owner loads the first page itself. The listener counts pages from the
 * page it is given (the one being loaded); once that page's rows have arrived and the user
 * scrolls within VISIBLE_THRESHOLD rows of the end, it asks onLoadMore for the next page, then
 * waits until the list grows before asking again. When the list shrinks (cleared for a new
 * search or a reload) counting restarts from the first page.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

    private static final int VISIBLE_THRESHOLD = 5;
    private static final int DEFAULT_STARTING_PAGE = 1;

    private final int mStartingPage;
    private int mCurrentPage;
    private int mPreviousTotalItemCount = 0;
    private boolean mLoading = true;

    public EndlessScrollListener() {
        this(DEFAULT_STARTING_PAGE);
    }

    /**
     * @param startingPage the page the owner is loading now; the first onLoadMore asks for the
     *                     one after it
     */
    public EndlessScrollListener(int startingPage) {
        mStartingPage = startingPage;
        mCurrentPage = startingPage;
    }

    /**
     * Called with the page to load next and the number of rows the list holds now.
     */
    public abstract void onLoadMore(int page, int totalItemsCount);

    /**
     * The owner is reloading from this page (a pull-to-refresh): counting continues from it once
     * its rows have arrived.
     */
    public void onReloadPage(int page) {
        mCurrentPage = page;
        mPreviousTotalItemCount = 0;
        mLoading = true;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < mPreviousTotalItemCount) {
            mCurrentPage = mStartingPage;
            mPreviousTotalItemCount = totalItemCount;
            mLoading = totalItemCount == 0;
        }
        if (mLoading && totalItemCount > mPreviousTotalItemCount) {
            mLoading = false;
            mPreviousTotalItemCount = totalItemCount;
        }
        if (!mLoading && totalItemCount > 0
                && firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
            mLoading = true;
            mCurrentPage++;
            onLoadMore(mCurrentPage, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
