/*
 * Shows a received gift as a dialog: the sender's avatar and name, the gift image and name, and
 * the date. newInstance passes all of these as strings through the arguments Bundle, and onCreate
 * reads them back. onActivityCreated binds them to views and loads both images through Volley. It
 * then waits for the first layout pass with a nonzero size before starting an entrance animation
 * that shrinks the content to 20% and bounces it back to full size. Tapping the sender avatar
 * opens that person's detail screen and closes the dialog, while the close text only closes it.
 * The public static isShowing flag is true from onCreate until onDismiss.
 */
package com.fw.luvline.fragments;

import android.animation.Animator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.BounceInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.luvline.R;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.ui.CircleImageView;

public class GiftDetailDialogFragment extends BaseDialogFragment {
    
    /**
     * Keys for the arguments Bundle shared by newInstance and onCreate.
     */
    private static final String EXTRA_ID = "EXTRA_ID";
    private static final String EXTRA_GIFT_ID = "EXTRA_GIFT_ID";
    private static final String EXTRA_GIFT_IMG = "EXTRA_GIFT_IMG";
    private static final String EXTRA_GIFT_TXT = "EXTRA_GIFT_TXT";
    private static final String EXTRA_SENDER_ID = "EXTRA_SENDER_ID";
    private static final String EXTRA_SENDER_IMG = "EXTRA_SENDER_IMG";
    private static final String EXTRA_SENDER_TXT = "EXTRA_SENDER_TXT";
    private static final String EXTRA_DATE_TXT = "EXTRA_DATE_TXT";
    
    private CircleImageView mSenderImage;
    private CircleImageView mGiftImg;
    private TextView mSenderName;
    private TextView mGiftName;
    private TextView mDateTextView;
    private TextView mCloseButton;
    
    private String mID;
    private String mGIFT_ID;
    private String mGIFT_IMG;
    private String mGIFT_TXT;
    private String mSENDER_ID;
    private String mSENDER_IMG;
    private String mSENDER_TXT;
    private String mSENDER_DATE;
    
    
    /**
     * Static, so one flag covers every instance; it is set in onCreate and cleared in onDismiss.
     */
    public static boolean isShowing = false;
    /**
     * The gift id arrives as an int and is stored as its decimal string, so 42 becomes "42"; every
     * other value is stored as given, nulls included.
     */
    public static GiftDetailDialogFragment newInstance(int _GIFT_ID,
                                                       String _GIFT_IMG,
                                                       String _GIFT_TXT,
                                                       String _SENDER_ID,
                                                       String _SENDER_IMG,
                                                       String _SENDER_TXT,
                                                       String _SENDER_DATE) {
        
        GiftDetailDialogFragment f = new GiftDetailDialogFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_GIFT_ID, Integer.toString(_GIFT_ID));
        args.putString(EXTRA_GIFT_IMG, _GIFT_IMG);
        args.putString(EXTRA_GIFT_TXT, _GIFT_TXT);
        args.putString(EXTRA_SENDER_ID, _SENDER_ID);
        args.putString(EXTRA_SENDER_IMG, _SENDER_IMG);
        args.putString(EXTRA_SENDER_TXT, _SENDER_TXT);
        args.putString(EXTRA_DATE_TXT, _SENDER_DATE);
        
        f.setArguments(args);
        return f;
    }
    
    private LinearLayout mContainer;
    /**
     * Entrance animation timings in milliseconds: a 250 ms shrink to 0.2 scale, then a 600 ms
     * bounce back to 1.0.
     */
    private final int OVERSHOCK_DURATION = 600;
    private final int OVERSHOCK_SCALE_DOWN_DURATION = 250;
    private final float OVERSHOCK_SCALE_DOWN_PERCENTAGE = 0.2f;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        
        // The dialog window is set up before the view is returned: no title, a transparent
        // background and a full-screen size, so only the layout's own content is visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setContentView(R.layout.dialog_gift_received);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        
        // getView() in later callbacks refers to this inflated view, so every findViewById below
        // searches it.
        return inflater.inflate(R.layout.dialog_gift_received, container, false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isShowing becomes true as soon as the fragment is created, before any view exists.
        isShowing = true;
        mGIFT_ID = getArguments().getString(EXTRA_GIFT_ID);
        mGIFT_IMG = getArguments().getString(EXTRA_GIFT_IMG);;
        mGIFT_TXT = getArguments().getString(EXTRA_GIFT_TXT);;
        mSENDER_ID = getArguments().getString(EXTRA_SENDER_ID);;
        mSENDER_IMG = getArguments().getString(EXTRA_SENDER_IMG);;
        mSENDER_TXT = getArguments().getString(EXTRA_SENDER_TXT);;
        mSENDER_DATE = getArguments().getString(EXTRA_DATE_TXT);;
        
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        mContainer = (LinearLayout) getView().findViewById(R.id.dialog_gift_received_overshot_container);
        // Logs the sender image URL at error level before it is loaded.
        AppLog.e("mSENDER_IMG : " + mSENDER_IMG);
        mSenderImage = (CircleImageView) getView().findViewById(R.id.dialog_gift_received_target);
        mSenderImage.setImageUrl(mSENDER_IMG, VolleyImageLoaderHelper.get());
        mSenderImage.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View p_v) {
                showPersonDetail(mSENDER_ID);
                GiftDetailDialogFragment.this.dismiss();
                
            }
        });
        
        mGiftImg = (CircleImageView) getView().findViewById(R.id.dialog_gift_received_item_img);
        mGiftImg.setBorder(true);
        // From API 11 the gift image is drawn on a software layer; older versions skip the call
        // because setLayerType is not available there.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            mGiftImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        mGiftImg.setImageUrl(mGIFT_IMG, VolleyImageLoaderHelper.get());
        
        mSenderName = (TextView) getView().findViewById(R.id.dialog_gift_received_target_txt);
        // The sender label and name sit on two lines, the gift name gets a trailing newline, and
        // the date follows its label string with no separator.
        mSenderName.setText(getString(R.string.dialog_gift_received_sender) + "\n" +mSENDER_TXT);
        mGiftName = (TextView) getView().findViewById(R.id.dialog_gift_received_item_txt);
        mGiftName.setText(mGIFT_TXT+"\n");
         
        mDateTextView = (TextView) getView().findViewById(R.id.dialog_gift_received_item_date);
        mDateTextView.setText(getString(R.string.dialog_gift_received_date)+mSENDER_DATE);
        
        
        mCloseButton = (TextView) getView().findViewById(R.id.dialog_gift_received_item_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The container has no size until it is laid out, so the animation waits for a layout pass
        // where both width and height are positive. The listener removes itself before animating
        // so it runs once. Below Jelly Bean only removeGlobalOnLayoutListener exists.
        mContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @Override
            public void onGlobalLayout() {
                
                if ((mContainer.getWidth() > 0) && (mContainer.getHeight() > 0)) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        mContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    
                    overShootView(mContainer);
                }
            }
        });
        
    }
    
    /**
     * Opens the detail screen for the sender id; the click handler dismisses the dialog right
     * after this call.
     */
    private void showPersonDetail(String id) {
        Intent intent = new Intent(getActivity(), PersonDetailActivity.class);
        intent.putExtra("EXTRA_PEARSON_ITEM_ID", id);
        startActivity(intent);
    }
    
    // show/hide animation
    @Override
    public void onDismiss(DialogInterface dialog){
        // getView() is null if no view was created or it has already been torn down, hence the
        // check. The scale-to-zero animation starts before super dismisses the dialog, and
        // isShowing is cleared last.
        if((getView()!=null)){
            getView().animate()
            .scaleX(0f)
            .scaleY(0f)
            .start();
        }
        super.onDismiss(dialog);
        isShowing = false;
    }
    /**
     * Animates from the current scale down to 0.2 over 250 ms. When that finishes, onAnimationEnd
     * chains a bounce back to 1.0 over 600 ms using a BounceInterpolator.
     */
    private void overShootView(final View view) {
        view.animate()
        .setDuration(OVERSHOCK_SCALE_DOWN_DURATION)
        .scaleX(OVERSHOCK_SCALE_DOWN_PERCENTAGE)
        .scaleY(OVERSHOCK_SCALE_DOWN_PERCENTAGE)
        .setListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }
            
            @Override
            public void onAnimationEnd(Animator animation) {
                // Makes sure the view is visible before it grows back to full size.
                view.setVisibility(View.VISIBLE);
                // the animator keeps its listener, so drop it to avoid restarting this bounce on every end
                view.animate()
                .setListener(null)
                .setInterpolator(new BounceInterpolator())
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(OVERSHOCK_DURATION);
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                
            }
        });
    }
}
