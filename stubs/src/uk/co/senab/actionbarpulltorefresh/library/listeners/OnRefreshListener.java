/*
 * Stand-in for the ActionBar-PullToRefresh library (uk.co.senab.actionbarpulltorefresh), which is
 * not served to this build. Written from the app's callers: only what they use.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Told when the user has pulled a pullable child far enough to start a refresh.
 */
public interface OnRefreshListener {

    /**
     * @param view the child that was pulled
     */
    void onRefreshStarted(View view);
}
