/*
 * Shows one round, network-loaded image in a horizontally scrolled gallery and decides from its
 * start-up arguments what a tap on it does: open the member's profile, open the full gallery, or
 * start a points-based unlock. Each of the three newInstance factories stores a type (1, 2 or 3)
 * and its own set of extras. onCreate reads those extras into fields, and onActivityCreated uses
 * them to load the image and attach the matching click listener. A successful unlock comes back
 * through onActivityResult, which swaps in the returned image path and reloads the same view.
 * mLastTimestamp is reset before each load so that the success callback can log how long that load
 * took.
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
import com.fw.luvline.ui.hdoenhof.CircleImageView;
import com.fw.luvline.utils.AppConfig;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CircleGalleryImageFragment extends BaseFragment {
    /**
     * Argument key for the factory-chosen type; the field below stays -1 only until onCreate
     * overwrites it with 1, 2 or 3.
     */
    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    private int mGalleryImageType = -1;

    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_BLUR = "blur";
    public static final String EXTRA_IMG_LIST = "EXTRA_IMG_LIST";
    public static final String EXTRA_IMG_LIST_POS = "EXTRA_IMG_LIST_POS";
    public static final String EXTRA_IMG_ID = "EXTRA_IMG_ID";
    public static final String EXTRA_CAN_BUY_PHOTO = "EXTRA_CAN_BUY_PHOTO";
    public static final String EXTRA_MEMBER_ID = "EXTRA_MEMBER_ID";

    /**
     * Start of the current image load on the elapsedRealtime clock; it is reset just before each
     * setImageUrl call so the success callback measures only that load.
     */
    private long mLastTimestamp;

    private String mImagePath;
    private String mUnLockId = null;
    private int mImageListPos;
    private boolean isBlur;

    private ArrayList<String> imgList;
    private CircleImageView mImageView;
    private ImageView mMaskImage;
    private boolean canbuyphoto;
    private String mMemberId;

    /**
     * Logs the time elapsed since mLastTimestamp. toMillis on a MILLISECONDS unit returns the
     * value unchanged, so the logged number is already in milliseconds.
     */
    private void l_time(String tag) {
        long mCurrentTimestamp = SystemClock.elapsedRealtime();
        AppLog.i(tag + " , " + TimeUnit.MILLISECONDS.toMillis(mCurrentTimestamp - mLastTimestamp) + "ms");
    }

    /**
     * Request code that ties the purchase dialog's result to this fragment's onActivityResult.
     */
    public static final int DIALOG_FRAGMENT = 8787;

    /**
     * Type 1: a list image that may be blurred, with the unlock id and purchase flag that the
     * unlock path needs.
     */
    public static CircleGalleryImageFragment newInstance(String unlockid, String path, boolean isBlur, int pos, ArrayList<String> imgList, boolean canbuyphoto) {
        CircleGalleryImageFragment fragment = new CircleGalleryImageFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, 1);
        args.putString(EXTRA_IMG_ID, unlockid);
        args.putString(EXTRA_PATH, path);
        args.putBoolean(EXTRA_BLUR, isBlur);
        args.putInt(EXTRA_IMG_LIST_POS, pos);
        args.putStringArrayList(EXTRA_IMG_LIST, imgList);
        args.putBoolean(EXTRA_CAN_BUY_PHOTO, canbuyphoto);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Type 2 stores no unlock id or purchase flag, so mUnLockId is read back as null; a blurred
     * type-2 image therefore gets no click listener.
     */
    public static CircleGalleryImageFragment newInstance(String path, boolean isBlur, int pos, ArrayList<String> imgList) {
        CircleGalleryImageFragment fragment = new CircleGalleryImageFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, 2);
        args.putString(EXTRA_PATH, path);
        args.putBoolean(EXTRA_BLUR, isBlur);
        args.putInt(EXTRA_IMG_LIST_POS, pos);
        args.putStringArrayList(EXTRA_IMG_LIST, imgList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Type 3 carries only the path and member id, so imgList is null, the position reads as 0 and
     * a tap opens the member's profile.
     */
    public static CircleGalleryImageFragment newInstance(String path, String memberId) {
        CircleGalleryImageFragment fragment = new CircleGalleryImageFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_TYPE, 3);
        args.putString(EXTRA_PATH, path);
        args.putString(EXTRA_MEMBER_ID, memberId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_circle_gallery, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is dereferenced directly, so the fragment must be built through one of
        // the newInstance factories.
        mGalleryImageType = getArguments().getInt(EXTRA_TYPE);
        mImagePath = getArguments().getString(EXTRA_PATH);
        isBlur = getArguments().getBoolean(EXTRA_BLUR, false);
        imgList = getArguments().getStringArrayList(EXTRA_IMG_LIST);
        mImageListPos = getArguments().getInt(EXTRA_IMG_LIST_POS);
        mUnLockId = getArguments().getString(EXTRA_IMG_ID);
        // Defaults to true when the key is absent, which is the case for types 2 and 3.
        canbuyphoto = getArguments().getBoolean(EXTRA_CAN_BUY_PHOTO, true);
        mMemberId = getArguments().getString(EXTRA_MEMBER_ID);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Centres a block as wide as the gallery height. For example, a screen width of 1080 and a
        // gallery height of 600 give (1080 - 600) / 2 = 240 px of left padding.
        int paddingLeft = (ScreenHelper.getScreenWidth() - AppConfig.getGalleryHeight()) / 2;
        getView().findViewById(R.id.root_view).setPadding(paddingLeft, 0, 0, 0);

        mMaskImage = (ImageView) getView().findViewById(R.id.view_findfriend_top_item_gallery_img_mask);
        mImageView = (CircleImageView) getView().findViewById(R.id.view_findfriend_top_item_gallery_img);
        mImageView.setDefaultImageResId(R.drawable.img_landing_placeholder);
        mImageView.setErrorImageResId(R.drawable.img_landing_placeholder);
        // Set before setImageUrl so that the elapsed time logged in onSuccess starts with this
        // request.
        mLastTimestamp = SystemClock.elapsedRealtime();
        mImageView.setImageUrl(mImagePath, VolleyImageLoaderHelper.get());
        mImageView.setNetworkImageViewCallBack(new NetworkImageView.NetworkImageViewCallBack() {
            @Override
            public void onSuccess() {
                // Reports the load time of this image in milliseconds under the IMAGE_LOAD_ALBUM
                // key.
                LogController.logSpeed("IMAGE_LOAD_ALBUM",
                        TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime() - mLastTimestamp));
            }

            @Override
            public void onError(VolleyError error) {

            }
        });

        // The branches are tested in order. Type 3 always opens the profile; otherwise an
        // unblurred image with a list opens the gallery, and a blurred image with an unlock id
        // starts the unlock. Any other combination leaves the image without a listener.
        if (mGalleryImageType == 3) {
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTargetDetail(mMemberId);
                }
            });
        } else if (isBlur == false && imgList != null) {
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openGallery(mImageListPos, imgList);
                }
            });
        } else if (isBlur && mUnLockId != null) {
            if (canbuyphoto) {
            }
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    unlock();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the purchase dialog opened in unlock() are handled here; the "ORG"
        // extra carries the path of the unlocked image.
        if (requestCode == DIALOG_FRAGMENT) {
            if (resultCode == Activity.RESULT_OK) {
                mImagePath = data.getStringExtra("ORG");
                isBlur = false;
                mLastTimestamp = SystemClock.elapsedRealtime();
                // The click listener stays attached, but with canbuyphoto false, unlock() does
                // nothing on later taps.
                canbuyphoto = false;
                mImageView.setImageUrl(mImagePath, VolleyImageLoaderHelper.get());
            }
        }
    }

    /**
     * Checks the user's points against the unlock cost and either shows an error or opens the
     * purchase dialog. When canbuyphoto is false, a tap has no effect at all.
     */
    private void unlock() {
        if (canbuyphoto) {
            String mCurrentPt;
            if (AppConfig.getCurrentPoint() != null) {
                mCurrentPt = AppConfig.getCurrentPoint();
            } else {
                mCurrentPt = "0";
            }
            // The balance must be strictly greater than the cost. For example, with "10" points
            // and an unlock cost of 10, the error dialog is shown; with "11" points, the purchase
            // dialog opens. A null balance counts as "0".
            if (Integer.parseInt(mCurrentPt) <= AppConfig.getUnLockPoint()) {
                showErrorDialog(getString(R.string.buyphoto_no_point));
            } else {
                // A static field on the dialog class, so it holds the position of the most
                // recently unlocked image for every caller.
                BoughtDialogFragment.sBouthtPosition = mImageListPos;
                DialogFragment dialogFrag = BoughtDialogFragment.newInstance(mUnLockId);
                // The target fragment and DIALOG_FRAGMENT route the dialog's result to
                // onActivityResult below, which matches on that request code. A target must be in
                // the same fragment manager as the dialog, so it is shown in this fragment's own.
                dialogFrag.setTargetFragment(this, DIALOG_FRAGMENT);
                dialogFrag.show(getFragmentManager(), "ErrorDialogFragment");
            }
        }
    }

    /**
     * Passes the whole list and the tapped index to the gallery screen and suppresses the
     * transition animation with (0, 0).
     */
    private void openGallery(int pos, ArrayList<String> mImageList) {
        Intent mIntent = new Intent(getActivity(),
                GalleryActivity.class);
        mIntent.putExtra("EXTRA_IMAGE_SELECT_NUM", pos);
        mIntent.putExtra("EXTRA_IMAGE", mImageList);
        startActivity(mIntent);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * Opens the profile of the given member id, sliding the new screen in over a stacked-push exit
     * animation.
     */
    private void openTargetDetail(String memberId) {
        Intent mIntent = new Intent(getActivity(),
                PersonDetailActivity.class);
        mIntent.putExtra("EXTRA_PEARSON_ITEM_ID", memberId);
        startActivity(mIntent);
        getActivity().overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
    }

}
