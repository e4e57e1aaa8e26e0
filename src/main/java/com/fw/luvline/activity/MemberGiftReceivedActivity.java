/*
 * Hosts one received-gifts fragment for the member id in the intent extras. Extras must be
 * present, and the action bar title is set while the fragment is built.
 */
package com.fw.luvline.activity;

import android.support.v4.app.Fragment;

import com.fw.luvline.R;
import com.fw.luvline.fragments.subfragments.FragmentGiftReceived;

public class MemberGiftReceivedActivity extends BaseFragmentContainerActivity {


    public final static String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";

    @Override
    public Fragment getFragment() {
        updateActionBarTitlewithPoints(getString(R.string.bought_gift_tab_received));
        return FragmentGiftReceived.newInstance(getIntent().getExtras().getString(EXTRA_MEMBER_ID));
    }

}
