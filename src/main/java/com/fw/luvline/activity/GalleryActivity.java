/*
 * Shows a swipeable pager of full-screen, zoomable images from the URL list in the intent extras,
 * starting at a chosen index. Each page is a GalleryImageFragment that loads its image with
 * Picasso. A tap on the image fades a button bar in, and the bar hides itself again after a delay.
 * The close button reaches the activity through a static listener that the last resumed gallery
 * publishes. The save button asks for confirmation, loads the bitmap again into a Picasso Target,
 * writes it as a JPEG into the Download folder on a background task and broadcasts a media scan.
 * The pager's locked flag is saved and restored across recreation.
 */
package com.fw.luvline.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.fw.luvline.R;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.ui.HackyViewPager;
import com.fw.luvline.utils.AnimationListenerHelper;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.PicassoImageLoader;
import com.fw.luvline.utils.SimpleBackgroundTask;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class GalleryActivity extends BaseActionBarActivity {
    /**
     * Key for the ArrayList of image URLs; each entry becomes one page of the pager.
     */
    public static final String EXTRA_IMAGE_LIST = "EXTRA_IMAGE";
    /**
     * Key for the index of the first page shown; it defaults to 0 when absent.
     */
    public static final String EXTRA_IMAGE_SELECT_NUM = "EXTRA_IMAGE_SELECT_NUM";
    private HackyViewPager mViewPager;
    /**
     * Static so the static nested fragment can reach it. It holds whichever gallery resumed last
     * after running initView past the extras check, and is cleared when that gallery is destroyed.
     */
    private static OnShowCloseButtonListener mOnShowCloseButtonListener;
    /**
     * This instance's own close listener. onResume uses it to re-publish itself to the static
     * field, and onDestroy uses it to tell whether the static field still points at it.
     */
    private OnShowCloseButtonListener mCloseListener;
    /**
     * Bundle key for the pager's locked flag, written in onSaveInstanceState and read back in
     * initView.
     */
    private static final String ISLOCKED_ARG = "isLocked";

    @Override
    public int getContentView() {
        return R.layout.activity_gallery;
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        mViewPager = (HackyViewPager) findViewById(R.id.view_pager);
        // On recreation the pager gets back the locked flag saved in onSaveInstanceState; without
        // a saved state it keeps its default.
        if (savedInstanceState != null) {
            boolean isLocked = savedInstanceState.getBoolean(ISLOCKED_ARG, false);
            mViewPager.setLocked(isLocked);
        }
        // Without extras there is no image list to show, so the activity closes before any
        // listener or adapter is set up.
        if (getIntent().getExtras() == null) {
            finish();
            return;
        }
        // Both fields get the same listener. The static one is what the fragments' close buttons
        // call, and the instance one lets onResume and onDestroy recognise it; closing just
        // finishes this activity.
        mOnShowCloseButtonListener = mCloseListener = new OnShowCloseButtonListener() {
            @Override
            public void onToggle() {
                finish();
            }
        };
        AppLog.d("OnCreate in Gallery Activity");
        mViewPager.setAdapter(new ImageAdapter(getSupportFragmentManager(), getIntent().getExtras().getStringArrayList(EXTRA_IMAGE_LIST)));
        // Example: a list of 5 URLs with EXTRA_IMAGE_SELECT_NUM 2 opens on the third image.
        mViewPager.setCurrentItem(getIntent().getExtras().getInt(EXTRA_IMAGE_SELECT_NUM, 0));
        AppLog.d("OnCreate in Gallery Activity : " + mViewPager.getAdapter().getCount());
    }

    @Override
    public void init() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-publishes this gallery's listener when it returns to the front, since another gallery
        // opened in the meantime may have replaced the static field. The null check covers an
        // instance that finished early in initView.
        if (mCloseListener != null) {
            mOnShowCloseButtonListener = mCloseListener;
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static field only if it still holds this instance's listener, so that
        // destroying an older gallery does not unhook a newer one that resumed after it.
        if (mOnShowCloseButtonListener == mCloseListener) {
            mOnShowCloseButtonListener = null;
        }
        super.onDestroy();
    }

    @Override
    protected boolean withToolBar() {
        return false;
    }

    private boolean isViewPagerActive() {
        return (mViewPager != null && mViewPager instanceof HackyViewPager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The flag is written only when the pager was found; initView reads it back with a default
        // of false.
        if (isViewPagerActive()) {
            outState.putBoolean(ISLOCKED_ARG, mViewPager.isLocked());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * One pager page: a zoomable PhotoView with a progress bar and a bar holding close and save
     * buttons. The bar starts transparent, fades in on a tap and fades out again after a delay.
     */
    public static class GalleryImageFragment extends Fragment {
        /**
         * Tracks whether the button bar is shown. It is flipped inside the animation listeners, so
         * during a fade it still reflects the previous state.
         */
        private boolean isDoneVisible = false;
        /**
         * Fade length in milliseconds for both showing and hiding the button bar.
         */
        private final int FIXED_DONE_DURATION = 300;
        /**
         * Delay in milliseconds before a shown button bar hides itself.
         */
        private final int FIXED_GONE_DURATION = 2500;
        public static final String EXTRA_PATH = "path";
        private LinearLayout mBtnContainer;
        private ProgressBar mProgressBar;
        private String mImagePath;
        /**
         * Bound to the looper of the thread that creates the fragment; it is used only to post and
         * cancel the auto-hide runnable.
         */
        private Handler mHandler = new Handler();
        private PhotoView mImageView;
        private ImageButton mBtnSave;
        private ImageButton mBtnClose;
        /**
         * Set when a save starts and cleared in SaveImageTask.onSuccess or when the load fails.
         * While it is true, further save taps are ignored.
         */
        private boolean isSavingImage = false;
        /**
         * Held in a field because Picasso keeps only a weak reference to a Target, and a target
         * referenced nowhere else could be collected before its bitmap arrives.
         */
        private Target mSaveTarget;

        public GalleryImageFragment() {
        }

        /**
         * Return a new GalleryImageFragment.
         *
         * @param path the full url of the image to be displayed.
         * @return A new GalleryImageFragment.
         */
        public static GalleryImageFragment newInstance(String path) {
            GalleryImageFragment fragment = new GalleryImageFragment();
            Bundle args = new Bundle();
            args.putString(EXTRA_PATH, path);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_gallery, container, false);
            return v;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The URL comes from the arguments set in newInstance, so it survives the fragment
            // being recreated by the FragmentManager.
            mImagePath = getArguments().getString(EXTRA_PATH);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            AppLog.d("GalleryImageFragment : Created");

            mProgressBar = (ProgressBar) getView().findViewById(R.id.progressbar);
            mImageView = (PhotoView) getView().findViewById(R.id.photoview);
            mBtnContainer = (LinearLayout)getView().findViewById(R.id.btnContainer);
            // The bar starts fully transparent; the first tap, through toggle, fades it in.
            mBtnContainer.setAlpha(0);
            mBtnClose = (ImageButton)getView().findViewById(R.id.btnClose);
            mBtnSave = (ImageButton)getView().findViewById(R.id.btnSave);
            // Loads the full image into the PhotoView; the callback hides the progress bar on
            // success and on failure alike.
            PicassoImageLoader.get().load(mImagePath).into(mImageView, new SpecalCallBack(mProgressBar));
            mImageView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    toggle();
                }
            });

            mBtnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls the listener of whichever gallery resumed last; the null check covers
                    // the time after that gallery was destroyed.
                    if (mOnShowCloseButtonListener != null)
                        mOnShowCloseButtonListener.onToggle();
                }
            });

            mBtnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks before saving: the positive button starts saveToAlbum, and the negative
                    // one only dismisses the dialog.
                    LuvlineDialogHelper.dialogMsg(getActivity(), getString(R.string.dialog_message_save_image),
                            getString(R.string.dialog_message_save_image_yes),
                            getString(R.string.dialog_message_save_image_no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    saveToAlbum(mImagePath, mProgressBar);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                }
            });
        }

        /**
         * Runs at most one save at a time, because further calls do nothing while isSavingImage is
         * true. It loads mImagePath again through Picasso into a SaveTarget instead of taking the
         * bitmap from the view, and url is passed on for naming the file.
         */
        private void saveToAlbum(String url, final ProgressBar bar) {
            if (!isSavingImage) {
                isSavingImage = true;
                mSaveTarget = new SaveTarget(url, bar);
                PicassoImageLoader.get().load(mImagePath).into(mSaveTarget);
            }
        }

        private void toggle() {
            // A shown bar fades out and is marked hidden once the fade ends. A hidden bar is made
            // visible as the fade-in starts, and the auto-hide countdown begins then. Example: a
            // tap at time 0 shows the bar, and without another tap it starts fading out at 2500
            // ms.
            if (isDoneVisible) {
                mBtnContainer.animate().alpha(0).setDuration(FIXED_DONE_DURATION).setListener(new AnimationListenerHelper.WithEndActionListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mBtnContainer.setVisibility(View.GONE);
                        isDoneVisible = false;
                    }
                });
            }
            else {
                mBtnContainer.animate().alpha(1).setDuration(FIXED_DONE_DURATION).setListener(new AnimationListenerHelper.WithStartActionListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        mBtnContainer.setVisibility(View.VISIBLE);
                        isDoneVisible = true;
                        // Each show restarts the countdown, so an older pending hide cannot cut a
                        // newer showing short.
                        startTimerToClose();
                    }
                });
            }
        }

        /**
         * Auto-hide posted by startTimerToClose. It skips the fade when the fragment is being
         * removed or is detached, or when its views are not bound, and the try block keeps an
         * exception from reaching the handler's looper.
         */
        private Runnable goneViewRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isRemoving() && !isDetached() && mBtnContainer!=null) {
                        mBtnContainer.animate().alpha(0).setDuration(FIXED_DONE_DURATION).setListener(new AnimationListenerHelper.WithEndActionListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                mBtnContainer.setVisibility(View.GONE);
                                isDoneVisible = false;
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        private void startTimerToClose() {
            // Removing the runnable first leaves only one pending hide, timed from the latest
            // show.
            mHandler.removeCallbacks(goneViewRunnable);
            mHandler.postDelayed(goneViewRunnable, FIXED_GONE_DURATION);
        }

        /**
         * Picasso callback for the display load; the loaded image itself goes straight into the
         * PhotoView.
         */
        private class SpecalCallBack implements com.squareup.picasso.Callback {
            private ProgressBar bar;

            public SpecalCallBack(ProgressBar progressBar) {
                bar = progressBar;
            }

            @Override
            public void onSuccess() {
                bar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                bar.setVisibility(View.GONE);
            }
        }

        /**
         * Receives the decoded bitmap and hands it to SaveImageTask. A failed load clears
         * isSavingImage and reports a failed save.
         */
        private class SaveTarget implements Target {
            final String url;
            final ProgressBar bar;

            public SaveTarget(String url, ProgressBar bar) {
                this.url = url;
                this.bar = bar;
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The file is written by SaveImageTask, and isSavingImage stays true until that
                // task's onSuccess.
                new SaveImageTask(getActivity(), bitmap).execute(url);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // Allows a new save attempt; the dialog is skipped when the fragment is no longer
                // attached to an activity.
                isSavingImage = false;
                if (getActivity() != null)
                    LuvlineDialogHelper.dialogMsg(getActivity(), R.string.person_save_image_fail);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        }

        /**
         * Writes the bitmap as a JPEG into the Download folder of external storage and then
         * reports the outcome in a dialog. onRun receives the URL passed to execute as its first
         * argument.
         */
        private class SaveImageTask extends SimpleBackgroundTask<Boolean> {
            private Bitmap bmp;

            private SaveImageTask(Activity activity, Bitmap bmp) {
                super(activity);
                this.bmp = bmp;
            }

            @Override
            protected Boolean onRun(Object... params) {
                String url = (String) params[0];
                // The file name is the text after the first "p=" in the URL, so "...?p=abc123"
                // gives abc123.jpg. If the URL has no "p=", indexOf returns -1 and everything
                // after the first character is used.
                String image = url.substring(url.indexOf("p=") + 2, url.length());
                File downloadDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Download/");
                File file = new File(downloadDir, image + ".jpg");
                try {
                    // Both paths are resolved, so a name containing ../ or similar parts that ends
                    // up outside the Download folder returns false before anything is written.
                    if (!file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
                        return false;
                    }
                    // createNewFile does nothing if the file already exists, and the stream then
                    // overwrites it, so saving the same image twice replaces the earlier copy.
                    file.createNewFile();
                    FileOutputStream ostream = new FileOutputStream(file);
                    // Quality 85 on the 0 to 100 scale. Any exception from here through the
                    // broadcast makes the task report failure.
                    bmp.compress(Bitmap.CompressFormat.JPEG, 85, ostream);
                    ostream.close();
                    // Tell the media scanner about the new file so that it is immediately available to the user.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    getActivity().sendBroadcast(mediaScanIntent);

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onSuccess(Boolean result) {
                // Cleared before the dialog, so the save button works again whatever the outcome.
                isSavingImage = false;
                if (result) {
                    AppLog.e("OK");
                    LuvlineDialogHelper.dialogMsg(getActivity(), R.string.person_save_image_success);
                } else {
                    AppLog.e("Not Ok");
                    LuvlineDialogHelper.dialogMsg(getActivity(), R.string.person_save_image_fail);
                }
            }
        }
    }

    /**
     * Pager adapter over the URL list from the intent. FragmentPagerAdapter calls getItem only
     * when no fragment for that position exists yet in the fragment manager, and it keeps the
     * fragments it has created.
     */
    private class ImageAdapter extends FragmentPagerAdapter {
        private ArrayList<String> mImageList;

        private ImageAdapter(FragmentManager fm, ArrayList<String> mImageList) {
            super(fm);
            this.mImageList = mImageList;
        }

        @Override
        public Fragment getItem(int position) {
            return GalleryImageFragment.newInstance(mImageList.get(position));
        }

        @Override
        public int getCount() {
            return mImageList.size();
        }
    }

    /**
     * Called by a page's close button; the gallery's implementation finishes the activity.
     */
    private interface OnShowCloseButtonListener {
        public void onToggle();
    }
}
