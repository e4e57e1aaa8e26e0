/*
 * Shows one gallery photo, loaded over the network through Volley into a rounded image view, and
 * decides what a tap does from arguments set by one of three factory methods. Each factory stores
 * a type code (1, 2 or 3) in the arguments Bundle, along with its other values: path, blur flag,
 * list position, list, and an unlock id or member id. onCreate copies these into fields, and
 * onActivityCreated wires up the view. Type 3 taps open a member's detail screen. Other types
 * either open the full gallery for an unblurred photo or start the unlock flow for a blurred one.
 * A successful unlock comes back through onActivityResult, which loads the returned image.
 */
package com.fw.luvline.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.fw.luvline.R;
import com.fw.luvline.activity.GalleryActivity;
import com.fw.luvline.activity.PersonDetailActivity;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.ScreenHelper;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.datamanager.LogController;
import com.fw.luvline.ui.roundedImageView.RoundedImageView;
import com.fw.luvline.utils.AppConfig;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class GalleryImageFragment extends BaseFragment {
    /**
     * Keys for the arguments Bundle, written by the newInstance methods and read back in onCreate.
     */
    public static final String EXTRA_IMG_ID = "EXTRA_IMG_ID";
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_BLUR = "blur";
    public static final String EXTRA_IMG_LIST = "EXTRA_IMG_LIST";
    public static final String EXTRA_IMG_LIST_POS = "EXTRA_IMG_LIST_POS";
    public static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";
    public static final String EXTRA_CAN_BUY_PHOTO = "EXTRA_CAN_BUY_PHOTO";
    private RoundedImageView mImageView;
    private ImageView mMaskImage;
    /**
     * Stays -1 until onCreate reads the type code; the factories set it to 1, 2 or 3.
     */
    private int mGalleryImageType = -1;
    private String mImagePath;
    private String mMemberId;
    private boolean isBlur;
    private String mUnLockId = null;
    private ArrayList<String> imgList;
    private int mImageListPos;
    /**
     * Request code given to the unlock dialog as its target request code and matched in
     * onActivityResult.
     */
    public static final int DIALOG_FRAGMENT = 8787;
    private boolean canbuyphoto;
    /**
     * Type 1: a photo that may be blurred and unlocked with the given unlock id; canbuyphoto gates
     * whether unlock() does anything.
     */
    public static GalleryImageFragment newInstance(String unlockid, String path, boolean isBlur, int pos, ArrayList<String> imgList, boolean canbuyphoto) {
        GalleryImageFragment f = new GalleryImageFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, 1);
        args.putString(EXTRA_IMG_ID, unlockid);
        args.putString(EXTRA_PATH, path);
        args.putBoolean(EXTRA_BLUR, isBlur);
        args.putInt(EXTRA_IMG_LIST_POS, pos);
        args.putStringArrayList(EXTRA_IMG_LIST, imgList);
        args.putBoolean(EXTRA_CAN_BUY_PHOTO, canbuyphoto);
        f.setArguments(args);
        return f;
    }
    /**
     * Type 2: no unlock id is stored, so a blurred photo of this type gets no click listener at
     * all.
     */
    public static GalleryImageFragment newInstance(String path, boolean isBlur, int pos, ArrayList<String> imgList) {
        GalleryImageFragment f = new GalleryImageFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, 2);
        args.putString(EXTRA_PATH, path);
        args.putBoolean(EXTRA_BLUR, isBlur);
        args.putInt(EXTRA_IMG_LIST_POS, pos);
        args.putStringArrayList(EXTRA_IMG_LIST, imgList);
        f.setArguments(args);
        return f;
    }
    
    /**
     * Type 3: only path and member id are stored, and taps open that member's detail screen.
     */
    public static GalleryImageFragment newInstance(String path, String memberId) {
        GalleryImageFragment f = new GalleryImageFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, 3);
        args.putString(EXTRA_PATH, path);
        args.putString(EXTRA_MEMBER_ID, memberId);
        f.setArguments(args);
        return f;
    }
    
    
    /**
     * Reset just before each setImageUrl call, so the success callback measures only the current
     * load.
     */
    private long mLastTimestamp;
    /**
     * Logs the milliseconds elapsed since mLastTimestamp under the given tag.
     */
    private void l_time(String tag) {
        AppLog.i(tag + " , "
                + TimeUnit.MILLISECONDS.toMillis((SystemClock.elapsedRealtime() - mLastTimestamp))
                + "ms");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_findfriend_top_item_gallery, container, false);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, so the fragment has to be built by a newInstance
        // factory. canbuyphoto defaults to true when absent, as in types 2 and 3, and both getInt
        // reads default to 0.
        mGalleryImageType = getArguments().getInt(EXTRA_TYPE);
        mImagePath = getArguments().getString(EXTRA_PATH);
        isBlur = getArguments().getBoolean(EXTRA_BLUR, false);
        imgList = getArguments().getStringArrayList(EXTRA_IMG_LIST);
        mImageListPos = getArguments().getInt(EXTRA_IMG_LIST_POS);
        mUnLockId = getArguments().getString(EXTRA_IMG_ID);
        canbuyphoto = getArguments().getBoolean(EXTRA_CAN_BUY_PHOTO,true);
        mMemberId = getArguments().getString(EXTRA_MEMBER_ID);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        int screenWidth = ScreenHelper.getScreenWidth();
        // Left padding is half the gap between screen width and the configured gallery height; a
        // 1080 px screen and a 720 px height give (1080 - 720) / 2 = 180 px. Only the left side is
        // padded.
        int sidePadding = (screenWidth - AppConfig.getGalleryHeight()) / 2;
        getView().findViewById(R.id.root_view).setPadding(sidePadding, 0, 0, 0);
        mMaskImage = (ImageView) getView().findViewById(R.id.view_findfriend_top_item_gallery_img_mask);
        mImageView = (RoundedImageView) getView().findViewById(R.id.view_findfriend_top_item_gallery_img);
        // The same placeholder shows while loading and after a failed load.
        mImageView.setDefaultImageResId(R.drawable.img_landing_placeholder);
        mImageView.setErrorImageResId(R.drawable.img_landing_placeholder);
        // Timestamp taken right before the request starts so onSuccess logs the load duration to
        // LogController under IMAGE_LOAD_ALBUM.
        mLastTimestamp = SystemClock.elapsedRealtime();
        mImageView.setImageUrl(mImagePath, VolleyImageLoaderHelper.get());
        mImageView.setNetworkImageViewCallBack(new NetworkImageView.NetworkImageViewCallBack() {
            
            @Override
            public void onSuccess() {
                LogController.logSpeed("IMAGE_LOAD_ALBUM",
                        TimeUnit.MILLISECONDS.toMillis((SystemClock.elapsedRealtime() - mLastTimestamp)));
            }
            
            @Override
            public void onError(VolleyError p_error) {
                
            }
        });
        
        // Type 3 never applies blur and always opens the member's detail on tap.
        if (mGalleryImageType == 3) {
            mImageView.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View p_view) {
                    openTargetDetail(mMemberId);
                    
                }
            });
        }else{
            // For types 1 and 2, an unblurred photo with a list opens the gallery at this photo's
            // position. A blurred photo is tappable only with an unlock id; otherwise no listener
            // is set.
            mImageView.setBlurEffect(isBlur);
            if (!isBlur && imgList != null) {
                mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p_view) {
                        openGallery(mImageListPos, imgList);
                        
                    }
                });
            } else if (isBlur && mUnLockId != null) {
                if(canbuyphoto){
                    
                }
                mImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View p_view) {
                        unlock();
                    }
                });
            }    
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reached when the unlock dialog targeted at this fragment reports success; its intent
        // carries the new image URL under ORG. Clearing canbuyphoto makes later taps reach
        // unlock() without effect.
        if ((requestCode == DIALOG_FRAGMENT) && (resultCode == Activity.RESULT_OK)) {
            mImagePath = data.getStringExtra("ORG");
            isBlur = false;
            mLastTimestamp = SystemClock.elapsedRealtime();
            canbuyphoto=false;
            mImageView.setImageUrl(mImagePath, VolleyImageLoaderHelper.get());
            
        }
    }
    
    /**
     * Does nothing unless canbuyphoto is set. A missing point value counts as 0, and the balance
     * must exceed the unlock cost, so 50 points against a cost of 50 gives 50 <= 50 and shows the
     * no-point error. A non-numeric point string makes parseInt throw NumberFormatException.
     */
    private void unlock() {
        if(canbuyphoto){
        String mCurrentPt;
        if (AppConfig.getCurrentPoint() != null) {
            mCurrentPt = AppConfig.getCurrentPoint();
        } else {
            mCurrentPt = "0";
        }
        if (Integer.parseInt(mCurrentPt) <= AppConfig.getUnLockPoint()) {
            showErrorDialog(getString(R.string.buyphoto_no_point));
        } else {
            // The position goes through a static field on BoughtDialogFragment, shared by every
            // instance, and is set before the dialog is created. setTargetFragment routes the
            // dialog's result back to onActivityResult here under DIALOG_FRAGMENT.
            BoughtDialogFragment.sBouthtPosition = mImageListPos;
            DialogFragment dialogFrag = BoughtDialogFragment.newInstance(mUnLockId);
            dialogFrag.setTargetFragment(this, DIALOG_FRAGMENT);
            dialogFrag.show(getChildFragmentManager(), "ErrorDialogFragment");
        }
        
    }
    }
    /**
     * Hands the whole list and the selected index to GalleryActivity; the zero transition ids turn
     * off the activity animation.
     */
    private void openGallery(int pos, ArrayList<String> mImageList) {
        Intent mIntent = new Intent(getActivity(), GalleryActivity.class);
        mIntent.putExtra("EXTRA_IMAGE_SELECT_NUM", pos);
        mIntent.putExtra("EXTRA_IMAGE", mImageList);
        startActivity(mIntent);
        getActivity().overridePendingTransition(0, 0);
    }
    
    /**
     * Opens the detail screen for the member id with slide-in and stack-push animations.
     */
    private void openTargetDetail(String memberId) {
        Intent mIntent = new Intent(getActivity(), PersonDetailActivity.class);
        mIntent.putExtra("EXTRA_PEARSON_ITEM_ID", memberId);
        startActivity(mIntent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
    }
    
}
