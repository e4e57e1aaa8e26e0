package com.fw.luvline.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.fw.luvline.R;
import com.fw.luvline.fragments.FragmentSetting;

/**
 * Edit-profile screen (name, email, password, genders) opened from the settings list. The form
 * itself is FragmentSetting.
 */
public class AccountSettingActivity extends BaseFragmentContainerActivity {

    public static void start(Activity activity) {
        Intent intent = new Intent(activity, AccountSettingActivity.class);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
    }

    @Override
    public Fragment getFragment() {
        updateActionBarTitle(getString(R.string.setting_title), null);
        return FragmentSetting.newInstance();
    }
}
