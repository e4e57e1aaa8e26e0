/*
 * Builds, shows and restyles alert dialogs, and adds or removes support-library DialogFragments.
 * The many dialogMsg overloads either fill in defaults and forward to a fuller overload, or build
 * a dialog directly with QustomDialogBuilder; GCMDialogMsg uses the platform builder instead. Each
 * builder path assigns the shown dialog to the static field, so it always holds the latest one.
 * Buttons are restyled only after show(), because an AlertDialog creates its buttons when it is
 * shown, and getButton returns null for a button that was never set. The two fragment helpers skip
 * their work when the activity is null or finishing.
 */
package com.fw.luvline.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import com.fw.luvline.R;
import com.fw.luvline.ui.QustomDialogBuilder;

public class LuvlineDialogHelper {
    /**
     * Holds the most recently shown dialog. The single-choice item listener dismisses its own
     * dialog, not whatever this field holds when it is clicked.
     */
    private static AlertDialog dialog;

    /**
     * A null title is turned into an empty string before it reaches the builder. This lets the
     * three-argument overload pass null and still get a dialog with no visible title text.
     */
    public static void dialogMsg(boolean isCancelable, Context ctx, String title, String msg) {
        dialog = new QustomDialogBuilder(ctx)
                .setTitle(title == null ? "" : title)
                .setMessage(msg)
                .setCancelable(isCancelable)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // The parameter named dialog shadows the static field, so this closes
                            // the dialog that was clicked, even if a newer dialog has since
                            // replaced the field.
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .show();

        // The neutral button is the only one set here; the null check covers a dialog whose button
        // was not created.
        Button btn = dialog
                .getButton(DialogInterface.BUTTON_NEUTRAL);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.apptheme_dialogbtn_default_holo_light);
        }
    }

    /**
     * Forwards with a null title, which the four-argument overload turns into an empty string.
     */
    public static void dialogMsg(boolean isCancelable, Context ctx, String msg) {
        dialogMsg(isCancelable, ctx, null, msg);
    }

    /**
     * Takes the message as a string resource id, and the dialog is always cancelable.
     */
    public static void dialogMsg(Context ctx, int msgId) {
        dialog = new QustomDialogBuilder(ctx)
                .setTitle("")
                .setMessage(msgId)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .show();

        Button btn = dialog
                .getButton(DialogInterface.BUTTON_NEUTRAL);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.apptheme_dialogbtn_default_holo_light);
        }
    }

    /**
     * Uses the platform builder with a transparent theme and sets no title or buttons, so the
     * dialog has to be closed by cancelling it, for example with the back key.
     */
    public static void GCMDialogMsg(Context ctx, String msg) {
        dialog = new android.app.AlertDialog.Builder(ctx, R.style.Theme_Transparent)
                .setMessage(msg)
                .setCancelable(true)
                .show();
    }


    /**
     * Delegation chain: dialogMsg(ctx, "Hi") calls dialogMsg(true, ctx, "Hi"), which calls
     * dialogMsg(true, ctx, null, "Hi") and shows a cancelable dialog with an empty title and an OK
     * button.
     */
    public static void dialogMsg(Context ctx, String msg) {
        dialogMsg(true, ctx, msg);
    }

    /**
     * Shows OK and Cancel buttons wired to the caller's listeners and restyles both. An
     * AlertDialog closes itself after a button click, so the listeners do not need to call
     * dismiss.
     */
    public static void dialogMsg(Context ctx, String msg, boolean isCancelable, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        dialog = new QustomDialogBuilder(ctx)
                .setTitle("")
                .setMessage(msg)
                .setCancelable(isCancelable)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, negativeListener)
                .show();

        Button btn1 = dialog
                .getButton(DialogInterface.BUTTON_NEGATIVE);
        Button btn2 = dialog
                .getButton(DialogInterface.BUTTON_POSITIVE);

        if (btn1 != null) {
            btn1.setBackgroundResource(R.drawable.apptheme_dialogbtn_default_holo_light);
        }

        if (btn2 != null) {
            btn2.setBackgroundResource(R.drawable.apptheme_dialogbtn_default_holo_light);
        }
    }

    /**
     * Same OK/Cancel dialog, but cancelable by default.
     */
    public static void dialogMsg(Context ctx, String msg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        dialogMsg(ctx, msg, true, positiveListener, negativeListener);
    }

    /**
     * Unlike the OK/Cancel overload above, this one defaults to not cancelable, so the user must
     * press one of the two labelled buttons.
     */
    public static void dialogMsg(Context ctx, String msg, String posMsg, String negMsg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        dialogMsg(false, ctx, msg, posMsg, negMsg, positiveListener, negativeListener);
    }

    /**
     * Works like the OK/Cancel version, but takes the button labels as strings supplied by the
     * caller.
     */
    public static void dialogMsg(boolean isCancel, Context ctx, String msg, String posMsg, String negMsg, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
        dialog = new QustomDialogBuilder(ctx)
                .setTitle("")
                .setMessage(msg)
                .setCancelable(isCancel)
                .setPositiveButton(posMsg, positiveListener)
                .setNegativeButton(negMsg, negativeListener)
                .show();

        Button btn1 = dialog
                .getButton(DialogInterface.BUTTON_NEGATIVE);
        Button btn2 = dialog
                .getButton(DialogInterface.BUTTON_POSITIVE);

        if (btn1 != null)
            btn1.setBackgroundResource(R.drawable.apptheme_dialogbtn_default_holo_light);

        if (btn2 != null)
            btn2.setBackgroundResource(R.drawable.apptheme_dialogbtn_default_holo_light);
    }

    /**
     * The caller's listener runs on OK. The dialog still closes afterwards even if that listener
     * does nothing.
     */
    public static void dialogMsg(Context ctx, String msg, DialogInterface.OnClickListener listener) {
        dialog = new QustomDialogBuilder(ctx)
                .setTitle("")
                .setMessage(msg)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok, listener)
                .show();

        Button btn = dialog
                .getButton(DialogInterface.BUTTON_NEUTRAL);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.apptheme_dialogbtn_default_holo_light);
        }
    }

    public static void singleChoiceAlert(Context ctx, String title, String message, String[] items, final AdapterView.OnItemClickListener posCallback, boolean cancelable) {
        // A one-element array lets the anonymous listener reach the dialog built in the same
        // expression. The slot is filled when show() returns, before any item can be clicked.
        final AlertDialog[] shown = new AlertDialog[1];
        // setTitle, setMessage and setCancelable return the base AlertDialog.Builder type, so the
        // cast restores QustomDialogBuilder in order to call setSingleChoiceView.
        dialog = shown[0] = ((QustomDialogBuilder) new QustomDialogBuilder(ctx)
                .setTitleColor(ctx.getResources().getColor(R.color.l_orange))
                .setDividerColor(ctx.getResources().getColor(R.color.l_orange))
                .setTitle(title)
                .setMessage("")
                .setCancelable(cancelable))
                .setSingleChoiceView(items, ctx.getResources().getColor(R.color.gray), R.color.l_orange_dim,
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Closes the dialog first, then passes the chosen position to the
                                // caller. The callback therefore runs with the list already gone.
                                shown[0].dismiss();
                                posCallback.onItemClick(parent, view, position, id);
                            }
                        }
                )
                .show();
    }

    /**
     * Never cancelable, so the dialog closes only through the controls added by
     * setMultipleChoiceView. Selections are reported through posCallback.
     */
    public static void multipleChoiceAlert(Context ctx, String title, String message, String[] items, boolean isAllSelected, QustomDialogBuilder.IMultipleChoiceInterface posCallback) {
        dialog = ((QustomDialogBuilder) new QustomDialogBuilder(ctx)
                .setTitleColor(ctx.getResources().getColor(R.color.l_orange))
                .setDividerColor(ctx.getResources().getColor(R.color.l_orange))
                .setTitle(title)
                .setMessage("")
                .setCancelable(false))
                .setMultipleChoiceView(items, isAllSelected, android.R.color.transparent, posCallback)
                .show();

        Button btn = dialog
                .getButton(DialogInterface.BUTTON_NEUTRAL);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.apptheme_dialogbtn_default_holo_light);
        }
    }


    /**
     * Shows a caller-supplied view under a title, with an OK button that closes the dialog.
     */
    public static void customDialog(Context ctx, String title, View view) {
        dialog = new QustomDialogBuilder(ctx)
                .setTitle(title)
                .setView(view)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                )
                .show();

        Button btn = dialog
                .getButton(DialogInterface.BUTTON_NEUTRAL);
        if (btn != null) {
            btn.setBackgroundResource(R.drawable.apptheme_dialogbtn_default_holo_light);
        }
    }


    /**
     * Commits with state loss allowed, so adding the fragment after the activity has saved its
     * state does not throw. Returns the fragment when the transaction was queued, and null when
     * the activity is null or finishing.
     */
    public static DialogFragment showAllowStateLoss(FragmentActivity activity, String tag, DialogFragment dialog) {
        if ((activity != null) && (!activity.isFinishing())) {
            FragmentTransaction ft = activity.getSupportFragmentManager()
                    .beginTransaction();
            ft.add(dialog, tag);
            ft.commitAllowingStateLoss();
        } else {
            // Only the local reference is cleared, so the caller can tell from the null return
            // that nothing was shown.
            dialog = null;
        }

        return dialog;
    }

    /**
     * Dismisses with state loss allowed, and only while the activity is present and not finishing;
     * otherwise the call does nothing.
     */
    public static void dismissAllowStateLoss(FragmentActivity activity, DialogFragment dialog) {
        if ((activity != null) && (!activity.isFinishing())) {
            dialog.dismissAllowingStateLoss();
        }
    }
}
