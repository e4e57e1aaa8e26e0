/*
 * Fires loadMore once when an AbsListView is scrolled to its last item, then stays latched until
 * the caller calls setHasRequestMore(false), for example after new rows arrive.
 */
package com.fw.luvline.utils;

import android.widget.AbsListView;

import com.fw.luvline.commonUtils.AppLog;

public class LoadMoreScrollListener implements AbsListView.OnScrollListener {

	private final String TAG = "LoadMoreScrollListener";

	private onLoadMoreListener mLoadMoreListener;

	/**
	 * The latch that onScroll sets and only setHasRequestMore clears; while it is true, scrolling
	 * never calls loadMore.
	 */
	private boolean mHasRequestedMore = false;

	public interface onLoadMoreListener {
		public void loadMore();
	}

	public LoadMoreScrollListener() {
	}

	public LoadMoreScrollListener(onLoadMoreListener listener) {
		mLoadMoreListener = listener;
	}

	public void setOnLoadMoreListener(onLoadMoreListener listener) {
		mLoadMoreListener = listener;
	}

	public void setHasRequestMore(boolean isRequest)
	{
		mHasRequestedMore = isRequest;
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		AppLog.d("onScroll firstVisibleItem:" + firstVisibleItem + " visibleItemCount:" + visibleItemCount + " totalItemCount:"
				+ totalItemCount + " mHasRequestedMore: " + mHasRequestedMore);
	    if(!mHasRequestedMore) {
	      int lastInScreen = firstVisibleItem + visibleItemCount;
	      // With first 10, visible 5 and total 15, lastInScreen is 15 >= 15, so it fires; an empty
	      // list (0, 0, 0) also fires on its first onScroll.
	      if(lastInScreen >= totalItemCount) {
	          AppLog.d("onScroll lastInScreen - so load more");
	          // The latch is set before the listener call, and even when no listener is set, so
	          // later scroll events cannot trigger a second load.
	          mHasRequestedMore = true;
	          
	          if(mLoadMoreListener != null)
	        	  mLoadMoreListener.loadMore();
	          
	      }
	    }
	}
}
