/*
 * Stand-in for the ActionBar-PullToRefresh library (uk.co.senab.actionbarpulltorefresh), which is
 * not served to this build. Written from the app's callers: only the setup chain they use,
 * from(Activity).allChildrenArePullable().listener(OnRefreshListener).setup(PullToRefreshLayout).
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Entry point of the setup chain that wires a PullToRefreshLayout to its listener.
 */
public class ActionBarPullToRefresh {

    private ActionBarPullToRefresh() {
    }

    public static SetupWizard from(Activity activity) {
        return new SetupWizard(activity);
    }

    /**
     * Collects the options of one setup call; setup hands them to the layout.
     */
    public static final class SetupWizard {
        private final Activity mActivity;
        private boolean mAllChildrenArePullable;
        private OnRefreshListener mOnRefreshListener;

        private SetupWizard(Activity activity) {
            mActivity = activity;
        }

        /**
         * Every direct child of the layout starts a pull when it is at its top.
         */
        public SetupWizard allChildrenArePullable() {
            mAllChildrenArePullable = true;
            return this;
        }

        public SetupWizard listener(OnRefreshListener listener) {
            mOnRefreshListener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout pullToRefreshLayout) {
            pullToRefreshLayout.setup(mActivity, mAllChildrenArePullable, mOnRefreshListener);
        }
    }
}
