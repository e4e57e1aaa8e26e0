/*
 * Shows a short-lived banner at the top of the screen with a chat message. Tapping the text opens
 * ChatActivity for the message's room, the close button dismisses the banner, and a timer
 * dismisses it after five seconds. The room id and text come from the arguments bundle in onCreate
 * and can be replaced through update while the banner is shown. The static isOpened flag controls
 * the timed dismissal, and each closing path resets it to false.
 */
package com.fw.luvline.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.activity.ChatActivity;
import com.fw.luvline.commonUtils.AppLog;

public class NotificationDialogFragment extends BaseDialogFragment {
    public final static String EXTRA_MSG = "EXTRA_MSG";
    public final static String EXTRA_ROOM_ID = "EXTRA_ROOM_ID";
    /**
     * Shared across instances. The delayed dismissal fires only while this is true.
     */
    public static boolean isOpened = false;
    private int mChatRoomId;
    private String mChatMessage;

    public static NotificationDialogFragment newInstance(int _room_id,
            String _msg) {
        NotificationDialogFragment instance = new NotificationDialogFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_ROOM_ID, _room_id);
        args.putString(EXTRA_MSG, _msg);
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mChatRoomId = getArguments().getInt(EXTRA_ROOM_ID);
        mChatMessage = getArguments().getString(EXTRA_MSG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent because the dialog window hosts it; its size is
        // set in setupDialog.
        return inflater.inflate(R.layout.view_notification_dialogfragment, null, false);
    }

    private void setupDialog() {
        setCancelable(true);
        // Full screen width and wrap-content height make the dialog a strip at the top.
        // DialogAnimation supplies its enter and exit animations.
        getDialog().getWindow().setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.R.color.transparent));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This must come before super.onActivityCreated, which sets the inflated view as the
        // dialog's content. Android rejects window feature requests once content has been set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onActivityCreated(savedInstanceState);
        setupDialog();

        TextView msg = (TextView) getView().findViewById(R.id.view_notification_text);
        msg.setText(mChatMessage);
        msg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startChat(mChatRoomId);
            }
        });

        ImageButton mClose = (ImageButton) getView().findViewById(R.id.view_notification_close);
        mClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The Handler is created on the main thread, so the runnable runs there after 5000 ms.
        Handler mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (isOpened) {
                    // If dismiss throws IllegalStateException by then, for example after the
                    // host's state was saved, the exception is swallowed.
                    try {
                        dismiss();
                    } catch (IllegalStateException ex) {
                    }
                }

            }
        }, 5000);
    }

    /**
     * The fields are written before the view lookup. So if there is no view yet and the lookup
     * throws, the tap handler still uses the new room id, and onActivityCreated still binds the
     * new text.
     */
    public void update(int chatid, String msg) {
        try {
            mChatRoomId = chatid;
            mChatMessage = msg;

            TextView msgTextView = (TextView) getView().findViewById(R.id.view_notification_text);
            msgTextView.setText(mChatMessage);
        } catch (Exception ex) {
        }
    }

    private void startChat(int groupid) {
        // The banner is dismissed before launching the chat so it does not stay over that screen.
        // The room id goes in as EXTRA_GROUP_ID; slide_in animates the incoming screen and
        // stack_push the outgoing one.
        dismiss();
        Intent mIntent = new Intent(getActivity(), ChatActivity.class);
        mIntent.putExtra("EXTRA_GROUP_ID", groupid);
        getActivity().startActivity(mIntent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
    }

    /**
     * Each closing override clears isOpened after calling the superclass, so the flag ends up
     * false whichever path closes the banner.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        AppLog.e("onCancel");
        super.onCancel(dialog);
        isOpened = false;
    }

    @Override
    public void onDestroyView() {
        AppLog.e("onDestroyView");
        super.onDestroyView();
        isOpened = false;
    }

    @Override
    public void onDetach() {
        AppLog.e("onDetach");
        super.onDetach();
        isOpened = false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AppLog.e("dismiss dialog");
        super.onDismiss(dialog);
        isOpened = false;
    }

    @Override
    public void dismiss() {
        AppLog.e("dismiss");
        super.dismiss();
        isOpened = false;
    }
}
