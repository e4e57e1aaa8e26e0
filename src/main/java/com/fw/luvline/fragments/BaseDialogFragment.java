package com.fw.luvline.fragments;

import android.support.v4.app.DialogFragment;

/**
 * Common parent of the app's dialog fragments (ErrorDialogFragment, LuvLineDialogFragment,
 * NotificationDialogFragment, BoughtDialogFragment, GiftDetailDialogFragment,
 * PartyCatDialogFragment). They are shown through the support fragment manager and passed where an
 * android.support.v4.app.DialogFragment is expected, and they use only DialogFragment's own
 * members, so this adds nothing to it.
 */
public class BaseDialogFragment extends DialogFragment {
}
