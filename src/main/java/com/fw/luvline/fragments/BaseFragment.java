/*
 * Base fragment with shared helpers: a refresh that only logs, a hook into the global
 * personal-data refresh listener, and an action-bar hook that runs on every resume. Error dialogs
 * are limited to one at a time through a static flag on ErrorDialogFragment and are shown through
 * a task posted to the main looper. On detach, the child fragment manager is cleared by
 * reflection.
 */
package com.fw.luvline.fragments;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.login.LoginManager;
import com.fw.luvline.R;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.MixPanelHelper;

import java.lang.reflect.Field;

public class BaseFragment extends Fragment {
    public void refresh() {
        AppLog.e("BaseFragment refresh");
    }

    public void refreshPoint() {
        if (AppConfig.sOnPersonalDataRefreshListener != null) {
            AppConfig.sOnPersonalDataRefreshListener.onRefresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subclasses override updateActionBar, so every resume re-applies their action bar state.
        updateActionBar();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MixPanelHelper.get().onDestory();
    }

    protected void updateActionBar() {

    }

    protected void showNetworkError() {
        // getString needs an attached fragment, so nothing is shown once it is detached or while
        // it is being removed.
        if (isAdded() && !isDetached() && !isRemoving()) {
            showErrorDialog(getString(R.string.error_network));
        }
    }

    protected void showErrorDialog(String error) {
        // The flag is set before the dialog is even posted, so a second call in the meantime shows
        // nothing; showMsgDialog shares the same flag.
        if (!ErrorDialogFragment.isShowing) {
            ErrorDialogFragment.isShowing = true;
            showDialogFragment(ErrorDialogFragment.newInstance(error), "ErrorDialogFragment");
        }
    }

    protected void showMsgDialog(String tilte, String msg) {
        if (!ErrorDialogFragment.isShowing) {
            ErrorDialogFragment.isShowing = true;
            showDialogFragment(ErrorDialogFragment.newInstance(tilte, msg), "ErrorDialogFragment");
        }
    }

    protected void showDialogFragment(final DialogFragment dialog, final String tag) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper lets callers on any thread, such as network callbacks, show a
        // dialog; the dialog therefore appears on a later pass of the main loop, not during this
        // call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show(getChildFragmentManager(), tag);
            }
        });
    }

    protected void closeKeyoboard(View mView) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Clears the private child fragment manager field after detach so it is not reused on
            // a later attach; if the support library lacks that field, the RuntimeException
            // propagates out of onDetach.
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public static void callFacebookLogout(Context context) {
        LoginManager.getInstance().logOut();
    }

}
