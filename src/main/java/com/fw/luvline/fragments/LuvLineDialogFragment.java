/*
 * Shows a full-screen message box with a transparent background, a title, a message and two
 * buttons, and tells a listener which button was tapped, along with an integer code chosen by the
 * caller. newInstance packs the texts and the code into the arguments bundle, and onCreate reads
 * them back. onAttach finds the listener on the host activity or else on the parent fragment.
 * onActivityCreated binds the texts and buttons, and once the card gets its first layout with a
 * real size it shrinks it and then bounces it into view. The static isShowing flag is set in
 * onCreate and cleared in onDismiss.
 */
package com.fw.luvline.fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.utils.ViewPressEffectHelper;

/**
 * Dialog for displaying error. You can custom the positive button and negative button
 */
public class LuvLineDialogFragment extends BaseDialogFragment {

    private final static String EXTRA_DIALOG_CODE = "EXTRA_DIALOG_CODE";
    private final static String EXTRA_ERROR_TITLE = "EXTRA_ERROR_TITLE";
    private final static String EXTRA_ERROR_MSG = "EXTRA_ERROR_MSG";
    private final static String EXTRA_BTN_POS = "EXTRA_BTN_POS";
    private final static String EXTRA_BTN_NEG = "EXTRA_BTN_NEG";
    /**
     * Shared by every instance: it is true from onCreate until onDismiss, so other code can check
     * whether one of these dialogs is up.
     */
    public static boolean isShowing = false;
    private Button mCloseButton, mConfirmButton;
    private TextView mTitle, mSubTitle;
    private String mErrorTitle;
    private String mErrorMsg;
    private String mPos, mNeg;
    /**
     * The caller's identifier is passed back in both listener callbacks, so one listener can tell
     * several dialogs apart.
     */
    private int mDialogCode;

    private OnButtonListener mOnButtonListener;
    private LinearLayout mContainer;

    /**
     * These durations are in milliseconds, the unit ViewPropertyAnimator.setDuration takes.
     */
    private final int OVERSHOCK_DURATION = 600;
    private final int OVERSHOCK_SCALE_DOWN_DURATION = 250;
    private final float OVERSHOCK_SCALE_DOWN_PERCENTAGE = 0.2f;
    
    /**
     * Create a new Error message Dialog Fragment instance
     */
    public static LuvLineDialogFragment newInstance(int dialogCode,
                                                    String title, String msg,
                                                    String positive, String negative) {
        // The values go into the arguments bundle rather than fields, so the framework can restore
        // them when it recreates the fragment.
        LuvLineDialogFragment f = new LuvLineDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_DIALOG_CODE, dialogCode);
        args.putString(EXTRA_ERROR_TITLE, title);
        args.putString(EXTRA_ERROR_MSG, msg);
        args.putString(EXTRA_BTN_POS, positive);
        args.putString(EXTRA_BTN_NEG, negative);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setContentView(R.layout.dialog_msgbox);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The window fills the screen, and its transparent background lets the activity show
        // around the card.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return inflater.inflate(R.layout.dialog_msgbox, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isShowing = true;

        mDialogCode = getArguments().getInt(EXTRA_DIALOG_CODE);
        // newInstance always stores the title key, yet a null title still falls back to the
        // error_title resource, because Bundle returns the default for a null value as well as for
        // a missing key.
        mErrorTitle = getArguments().getString(EXTRA_ERROR_TITLE,
                getString(R.string.error_title));
        mErrorMsg = getArguments().getString(EXTRA_ERROR_MSG);
        mPos = getArguments().getString(EXTRA_BTN_POS);
        mNeg = getArguments().getString(EXTRA_BTN_NEG);
    }

  @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // The host activity is tried first; if it does not implement OnButtonListener, the
            // parent fragment is cast instead.
            mOnButtonListener = (OnButtonListener) activity;
        } catch (ClassCastException e) {
            Log.e("atest", activity.toString()
                    + " must implement OnListItemSelectedListener");

            // Is this dialog fragment shown from a fragment?
            try {
                // If there is no parent fragment, casting null succeeds and the listener stays
                // null, so button taps are then ignored. A parent that does not implement the
                // interface makes attach fail.
                mOnButtonListener = (OnButtonListener) getParentFragment();
            } catch (ClassCastException ex) {
                throw new ClassCastException(
                        getParentFragment().toString()
                                + " must implement OnListItemSelectedListener");
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mContainer = (LinearLayout) getView().findViewById(R.id.container);        
        // The card stays invisible until the entrance animation has shrunk it, so it never flashes
        // at full size before bouncing in.
        mContainer.setVisibility(View.INVISIBLE);
        
        mTitle = (TextView) getView().findViewById(R.id.dialog_title);
        mTitle.setText(mErrorTitle);
        
        mSubTitle = (TextView) getView().findViewById(R.id.dialog_sub_title);
        mSubTitle.setText(mErrorMsg);

        mConfirmButton = (Button) getView().findViewById(R.id.dialog_p_btn);
        // Both buttons are forced visible whatever the layout says; a null label shows as empty
        // text.
        mConfirmButton.setVisibility(View.VISIBLE);
        mConfirmButton.setText(mPos);
        ViewPressEffectHelper.attach(mConfirmButton);
        mConfirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here. The listener gets the Dialog and decides
                // whether to close it.
                if (mOnButtonListener != null)
                    mOnButtonListener.onPositive(mDialogCode, getDialog());
            }
        });

        mCloseButton = (Button) getView().findViewById(R.id.dialog_n_btn);
        mCloseButton.setText(mNeg);
        mCloseButton.setVisibility(View.VISIBLE);
        ViewPressEffectHelper.attach(mCloseButton);
        mCloseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnButtonListener != null)
                    mOnButtonListener.onNegative(mDialogCode, getDialog());
            }
        });

        // The container has no size until its first layout pass, so the animation waits for a
        // global layout with positive width and height.
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (mContainer.getWidth() > 0 && mContainer.getHeight() > 0) {
                    // The listener removes itself before animating, so later layouts do not replay
                    // the entrance. removeOnGlobalLayoutListener exists only from API 16, so older
                    // versions use the older method name.
                    if (Build.VERSION.SDK_INT < 16) {
                        mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    overShootView(mContainer);
                }
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isShowing = false;

    }

    /**
     * Implemented by the host activity or parent fragment. Each callback receives the dialog code
     * and the Dialog.
     */
    public interface OnButtonListener {
        public abstract void onPositive(int dialogCode, Dialog dlg);

        public abstract void onNegative(int dialogCode, Dialog dlg);
    }

    /**
     * Shrinks the view to 20% of its size within OVERSHOCK_SCALE_DOWN_DURATION, then makes it
     * visible and bounces it back to its original size within OVERSHOCK_DURATION.
     */
    @SuppressLint("NewApi")
    private void overShootView(final View view) {
        // First stage: scale from the current size down to 0.2 over 250 ms while the view is still
        // invisible.
        view.animate().setDuration(OVERSHOCK_SCALE_DOWN_DURATION).scaleX(0.2f).scaleY(0.2f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
    
            }
    
            public void onAnimationEnd(Animator animation) {
                // The view becomes visible only after the shrink, so the user sees it grow from
                // 20% to full size over 600 ms, bouncing at the end.
                view.setVisibility(View.VISIBLE);
                // The listener is cleared first because ViewPropertyAnimator keeps it across
                // animations. Otherwise the end of this second animation would call onAnimationEnd
                // again and start it over.
                view.animate().setListener(null).setInterpolator(new BounceInterpolator()).scaleX(1.0f).scaleY(1f).setDuration(OVERSHOCK_DURATION);
            }
    
            @Override
            public void onAnimationCancel(Animator animation) {
    
            }
    
            @Override
            public void onAnimationRepeat(Animator animation) {
    
            }
        });
    }
}
