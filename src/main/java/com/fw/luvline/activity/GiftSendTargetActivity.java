/*
 * Shows the gift-buying fragment for one member. getFragment sets the action bar title and builds
 * FragmentGiftBuy from the member id, name and picture extras; the intent must carry extras, or
 * getExtras() returns null.
 */
package com.fw.luvline.activity;

import android.support.v4.app.Fragment;

import com.fw.luvline.R;
import com.fw.luvline.fragments.subfragments.FragmentGiftBuy;

public class GiftSendTargetActivity extends BaseFragmentContainerActivity {

    public static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";
    public static final String EXTRA_MEMBER_NAME = "EXTRA_MEMBER_NAME";
    public static final String EXTRA_MEMBER_PIC = "EXTRA_MEMBER_PIC";

    @Override
    public Fragment getFragment() {
        updateActionBarTitlewithPoints(getString(R.string.persondetail_sendGift));
        return FragmentGiftBuy.newInstance(getIntent().getExtras().getString(EXTRA_MEMBER_ID)
                , getIntent().getExtras().getString(EXTRA_MEMBER_NAME)
                , getIntent().getExtras().getString(EXTRA_MEMBER_PIC));
    }
}
