package com.fw.luvline.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.fw.luvline.R;
import com.fw.luvline.fragments.FragmentAccountLinkage;

/**
 * Facebook / Weibo link switches opened from the settings list. The switches are
 * FragmentAccountLinkage; the Facebook login it starts returns to it through the support library's
 * fragment result routing.
 */
public class AccountLinkageActivity extends BaseFragmentContainerActivity {

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, AccountLinkageActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
    }

    @Override
    public Fragment getFragment() {
        updateActionBarTitle(getString(R.string.ACCOUNT_LINKAGE), null);
        return FragmentAccountLinkage.newInstance();
    }
}
