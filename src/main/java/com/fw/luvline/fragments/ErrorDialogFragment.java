/*
 * Shows a message box with a title, a message and one close button, whose content box bounces in
 * from a small scale. The factories put the title and message into the arguments, onCreate reads
 * them, and onActivityCreated binds them to the inflated views and starts the animation. A static
 * isShowing flag, raised in onCreate and lowered in onDismiss, lets other code see whether any
 * such dialog is currently up.
 */
package com.fw.luvline.fragments;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.utils.ViewPressEffectHelper;

public class ErrorDialogFragment extends BaseDialogFragment {
    private LinearLayout mContainer;
    private TextView mTitle;
    private TextView mSubTitle;

    private Button mCloseButton;

    private String mErrorTitle;
    private String mErrorMsg;

    private static final String EXTRA_ERROR_MSG = "errorMsg";
    private static final String EXTRA_ERROR_TITLE = "EXTRA_ERROR_TITLE";
    /**
     * This flag is static, so it is shared by every instance. It is true from any instance's
     * onCreate until that instance's onDismiss.
     */
    public static boolean isShowing = false;

    public static ErrorDialogFragment newInstance(String errorTitle, String errorMsg) {
        ErrorDialogFragment f = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_ERROR_TITLE, errorTitle);
        args.putString(EXTRA_ERROR_MSG, errorMsg);
        f.setArguments(args);

        return f;
    }

    /**
     * Stores a null title on purpose, so that onCreate falls back to the default error title.
     */
    public static ErrorDialogFragment newInstance(String errorMsg) {
        ErrorDialogFragment f = new ErrorDialogFragment();

        Bundle args = new Bundle();
        args.putString(EXTRA_ERROR_TITLE, null);
        args.putString(EXTRA_ERROR_MSG, errorMsg);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The window is set up with no title bar, full-screen size and a transparent background,
        // so only the inflated layout's own box is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setContentView(R.layout.dialog_msgbox);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // This returned view is the one that getView() later yields; the support DialogFragment
        // installs it as the dialog's content after this call.
        return inflater.inflate(R.layout.dialog_msgbox, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShowing = true;
        // Bundle.getString with a default also returns the default when the stored value is null,
        // so both factories without a real title end up with R.string.error_title.
        mErrorTitle = getArguments().getString(EXTRA_ERROR_TITLE, getString(R.string.error_title));
        mErrorMsg = getArguments().getString(EXTRA_ERROR_MSG);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mContainer = (LinearLayout) getView().findViewById(R.id.container);
        mTitle = (TextView) getView().findViewById(R.id.dialog_title);
        mTitle.setText(mErrorTitle);

        mSubTitle = (TextView) getView().findViewById(R.id.dialog_sub_title);
        mSubTitle.setText(mErrorMsg);

        mCloseButton = (Button) getView().findViewById(R.id.dialog_p_btn);
        ViewPressEffectHelper.attach(mCloseButton);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Animation effect.
        mContainer.setScaleX(0.2f);
        mContainer.setScaleY(0.2f);
        // animate() starts on its own. It grows the box from 0.2 to full scale over 600 ms, and
        // the bounce interpolator makes it overshoot and settle.
        mContainer.animate()
                .setInterpolator(new BounceInterpolator())
                .scaleX(1)
                .scaleY(1)
                .setDuration(600);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the shared flag however the dialog is closed, whether by the button, the back key
        // or an outside tap.
        isShowing = false;
    }
}
