/*
 * Base for fragments hosted by HomeActivity, forwarding loading and action-bar updates to that
 * activity whenever one is attached. It also offers a one-shot callback once a view has been laid
 * out with a width, styling for a platform SearchView, error dialogs limited to one at a time by
 * ErrorDialogFragment's static flag, and an elapsed-time log helper. Unlike BaseFragment, its
 * dialogs are shown immediately instead of being posted to the main looper.
 */
package com.fw.luvline.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.TypedValue;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;

import com.facebook.login.LoginManager;
import com.fw.luvline.R;
import com.fw.luvline.activity.HomeActivity;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.utils.AppConfig;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

public class BaseHomeActivityFragment extends android.support.v4.app.Fragment {
    public HomeActivity getParent() {
        // Casts the host, so placing these fragments in any other activity throws
        // ClassCastException; it returns null while detached, which is why the helpers below check
        // it.
        return (HomeActivity) getActivity();
    }

    protected void showLoadingDialog(boolean cancelable) {
        if (getParent() != null) {
            getParent().showLoadingDialog(cancelable);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected boolean isViewReady = false;

    protected interface VIEW_CALLBACK {
        void back();
    }

    /**
     * Layout passes where the view still has zero width, or where the fragment is not added, keep
     * the listener; the first pass with both conditions true removes it and calls cb.back() once.
     */
    protected void checkViewReady(final View view, final VIEW_CALLBACK cb) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                if (view.getWidth() > 0 && isAdded()) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    cb.back();
                }
            }
        });
    }

    public void refresh() {
        AppLog.e("BaseFragment refresh");
    }

    protected void updateActionBarWithPoint(String msg) {
        if (getParent() != null) {
            getParent().updateActionBarTitlewithPoints(msg);
        }
    }

    protected void updateActionBar(String msg) {
        if (getParent() != null) {
            getParent().updateActionBarTitle(msg, null);
        }
    }

    protected void refreshPoint() {
        if (AppConfig.sOnPersonalDataRefreshListener != null) {
            AppConfig.sOnPersonalDataRefreshListener.onRefresh();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    protected void setSearchTextColour(SearchView searchView) {
        // SearchView's internal plate, icon and text ids are looked up by name at run time because
        // they belong to the framework's layout, not to this app's R class.
        int searchPlateId = searchView.getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        final int searchIcon = searchView.getContext().getResources().getIdentifier("android:id/search_mag_icon", null, null);
        final int searchEdittext = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        searchView.findViewById(searchPlateId).setBackgroundResource(R.drawable.apptheme_searchview_holo_light);
        EditText searchEditText = (EditText) searchView.findViewById(searchEdittext);
        searchEditText.setTextColor(getResources().getColor(R.color.white));
        searchEditText.setCursorVisible(true);
        // getDimensionPixelSize already returns pixels, so the unit must be PX; with the default
        // SP unit, the size would be scaled a second time.
        searchEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.ts_xxsmall));
        ImageView img = (ImageView) searchView.findViewById(searchIcon);
        img.setImageResource(R.drawable.btn_search);
    }

    protected void showNetworkError() {
        // getString needs the fragment to be attached, so nothing is shown otherwise.
        if (isAdded()) {
            showErrorDialog(getString(R.string.error_network));
        }
    }

    protected void showErrorDialog(String error) {
        if (!ErrorDialogFragment.isShowing) {
            ErrorDialogFragment.isShowing = true;
            // Sets the shared flag and shows the dialog in the same call, so a second error that
            // arrives before the flag is cleared is dropped rather than stacked.
            ErrorDialogFragment.newInstance(error).show(getChildFragmentManager(), "ErrorDialogFragment");
        }
    }

    protected void showMsgDialog(String tilte, String msg) {
        if (!ErrorDialogFragment.isShowing) {
            ErrorDialogFragment.isShowing = true;
            ErrorDialogFragment.newInstance(tilte, msg).show(getChildFragmentManager(), "ErrorDialogFragment");
        }
    }

    protected void closeKeyoboard(View mView) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
    }

    protected final void addTimeChecker(long lasttimecheck, String title) {
        try {
            // lasttimecheck must come from SystemClock.elapsedRealtime, since the two values are
            // subtracted; the conversion is millis to millis, so e.g. 1000 and 1450 log "##:title
            // , 450ms".
            long currentTime = SystemClock.elapsedRealtime();
            long sec = TimeUnit.MILLISECONDS.toMillis(currentTime - lasttimecheck);
            AppLog.e("##:" + title + " , " + sec + "ms");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static void callFacebookLogout(Context context) {
        LoginManager.getInstance().logOut();
    }

}
