/*
 * Shows another member's profile: it fetches that member's detail by the id passed in the intent,
 * then builds the screen in steps pushed onto a QManager. The QManager's pop callback posts each
 * step to a main-thread handler after 80 ms, and each step reports didComplete when it is done.
 * The steps set the bottom-bar state, the name and distance, a photo pager, up to four detail
 * sections and a grid of received gifts, in that order. The bottom-bar buttons send friend and
 * like requests or open chat and gift sending, and each server reply updates the flags held in the
 * shared mPearsonData. A local broadcast marks a bought gallery image, located through the static
 * BoughtDialogFragment.sBouthtPosition.
 */
package com.fw.luvline.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.Listener.OnDataChangeListener;
import com.fw.luvline.R;
import com.fw.luvline.adapter.GallerySlideFragmentAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.ScreenHelper;
import com.fw.luvline.datamanager.BaseController;
import com.fw.luvline.datamanager.ChatRoomController;
import com.fw.luvline.datamanager.MemberController;
import com.fw.luvline.fragments.BoughtDialogFragment;
import com.fw.luvline.fragments.GiftDetailDialogFragment;
import com.fw.luvline.model.GiftReceived;
import com.fw.luvline.model.Images;
import com.fw.luvline.model.PersonModel;
import com.fw.luvline.ui.NonSwipeViewPager;
import com.fw.luvline.ui.WrappedGridView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.ArrayAdapter;
import com.fw.luvline.utils.DateHelper;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.PersonGoodAtHelper;
import com.fw.luvline.utils.PicassoImageLoader;
import com.fw.luvline.utils.ViewPressAnimationEffectHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonDetailActivity extends BaseActionBarActivity implements
        OnDataChangeListener, View.OnClickListener {

    /**
     * Intent extra key holding the member id to show; initView reads it into mId and
     * getDataFromInternet sends it to MemberController.
     */
    public static final String EXTRA_PEARSON_ITEM_ID = "EXTRA_PEARSON_ITEM_ID";

    /**
     * Delay in milliseconds that updateUI(Runnable) adds before running each queued build step on
     * mHandler.
     */
    private static final int FIXED_DELAY_ACTION_TIME = 80;

    /**
     * Type codes of the detail sections as strings; getHeader compares them to each section's type
     * field, ignoring case, to choose the section heading.
     */
    private interface PERSION_TYPE {
        String STATUS = "1";
        String ABOUT = "2";
        String GOODAT = "3";
        String LIKE = "4";
    }

    private LayoutInflater mInflater;
    private NonSwipeViewPager mViewPager;
    private TextView mDistinct;
    /**
     * Last member detail loaded by getDataFromInternet. The build steps read it, and the friend
     * and like handlers overwrite its friend and like flags in place.
     */
    private PersonModel mPearsonData;
    private TextView mName;
    private LinearLayout mDataContainer;
    private ImageView mLikeIcon;
    private ImageView mFriendIcon;
    private TextView mLikeTxt;
    private TextView mFriendTxt;
    private ImageView mGalleryLine;
    private TextView total_like;
    /**
     * Sequences the build steps; created in init, fed by updateUI(), and told the pager has a size
     * by the global layout listener in initView.
     */
    private QManager mQManager;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Member id from the intent; stays null when the intent has no extras, and then no detail
     * request is made.
     */
    private String mId = null;

    private ProgressBar mProgressBar;

    /**
     * Reacts to ACTION_GALLERY_IMAGE_UPDATE only between onResume and onPause, since it is
     * registered and unregistered there.
     */
    private BroadcastReceiver mGalleryImageBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase("ACTION_GALLERY_IMAGE_UPDATE")) {
                AppLog.e("## TEST : UPDATE");
                // Only a nonzero stored position is handled. The image at that index in the
                // pager's data source is marked purchased and gets the path from the intent extra.
                // Any exception, such as a missing adapter or an index out of range, is swallowed
                // and leaves the data unchanged.
                if (BoughtDialogFragment.sBouthtPosition != 0) {
                    try {
                        Images c = ((GallerySlideFragmentAdapter) mViewPager
                                .getAdapter()).getDataSource()
                                .get(BoughtDialogFragment.sBouthtPosition);
                        c.image_purchase_id = "1";
                        c.path = intent
                                .getExtras()
                                .getString(
                                        "EXTRA_GALLERY_IMAGE_UPDATE_ORG_PATH");
                    } catch (Exception e) {
                    }
                }
            }

        }
    };

    /**
     * Build step that rebuilds the photo pager from mPearsonData.images and then returns to the
     * page of the last bought image.
     */
    private Runnable updateGallery = new Runnable() {

        @Override
        public void run() {
            mViewPager.setAdapter(new GallerySlideFragmentAdapter(
                    getSupportFragmentManager(), mPearsonData.images));

            // Keeps three pages on each side of the current one alive, which matters with the
            // negative page margin set in initView, where neighbouring pages stay visible.
            mViewPager.setOffscreenPageLimit(3);
            // The page jump waits 200 ms after the new adapter is set. It only moves when the
            // adapter holds at least as many pages as the stored position; for example, with 5
            // pages, a stored position of 4 moves to page 4 and a stored position of 6 stays put.
            mViewPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppLog.e("## BoughtDialogFragment.sBouthtPosition : "
                            + BoughtDialogFragment.sBouthtPosition);
                    if (mViewPager != null) {
                        if (mViewPager.getAdapter().getCount() >= BoughtDialogFragment.sBouthtPosition) {
                            mViewPager
                                    .setCurrentItem(BoughtDialogFragment.sBouthtPosition);
                        }
                    }
                }
            }, 200);
            // Here this is the outer gallery step, not the delayed inner runnable, so completion
            // is reported right away and does not wait for the 200 ms page jump.
            mQManager.didComplete(this);
        }
    };
    /**
     * Status section; its header also shows the birthday as a month and day, from
     * getMonthDayString.
     */
    private Runnable updateType1 = new Runnable() {
        @Override
        public void run() {
            if (mPearsonData.detail.type_1 != null) {
                addContainer(mPearsonData.detail.type_1.type,
                        getMonthDayString(mPearsonData.basic.birthday),
                        mPearsonData.detail.type_1.content);
            }
            // Completion is reported even when the section is absent, so skipping a section still
            // counts as a finished step.
            mQManager.didComplete(this);
        }
    };
    private Runnable updateType2 = new Runnable() {
        @Override
        public void run() {
            if (mPearsonData.detail.type_2 != null) {
                addContainer(mPearsonData.detail.type_2.type, null,
                        mPearsonData.detail.type_2.content);
            }
            mQManager.didComplete(this);
        }
    };
    private Runnable updateType3 = new Runnable() {
        @Override
        public void run() {
            // The skill section is added only when its list has at least one entry; an empty list
            // adds no grid at all.
            if (mPearsonData.detail.type_3 != null
                    && mPearsonData.detail.type_3.char_list.size() > 0) {
                addImageContainer(mPearsonData.detail.type_3.type,
                        mPearsonData.detail.type_3.char_list);
            }
            mQManager.didComplete(this);
        }
    };
    private Runnable updateType4 = new Runnable() {
        @Override
        public void run() {
            if (mPearsonData.detail.type_4 != null) {
                addContainer(mPearsonData.detail.type_4.type, null,
                        mPearsonData.detail.type_4.content);
            }
            mQManager.didComplete(this);
        }
    };

    /**
     * Gift section, added last, so it sits below the detail sections in mDataContainer.
     */
    private Runnable updateGiftReceived = new Runnable() {
        @Override
        public void run() {
            if (mPearsonData.gift != null) {
                addGiftContainer(getString(R.string.person_gift),
                        mPearsonData.gift);
            }
            mQManager.didComplete(this);
        }
    };

    private void showProgress(boolean show) {
        if (show) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Layout resource used as the content view of this screen.
     */
    @Override
    public int getContentView() {
        return R.layout.activity_persondetail;
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        mInflater = LayoutInflater.from(this);

        // Shown by init before the request and hidden at the end of updateUI().
        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        // With no extras the activity finishes. mId stays null, so getDataFromInternet later sends
        // nothing.
        if (getIntent().getExtras() != null) {
            mId = getIntent().getExtras().getString(EXTRA_PEARSON_ITEM_ID,
                    null);
        } else {
            finish();
        }

        total_like = (TextView) findViewById(R.id.total_like);
        mGalleryLine = (ImageView) findViewById(R.id.galley_line);
        // LightingColorFilter multiplies each RGB channel by the first colour and adds the second.
        // A multiplier of black zeroes the source colour, so the line is drawn in the theme grey
        // while its alpha is kept.
        ColorFilter filter = new LightingColorFilter(
                Color.BLACK, getResources().getColor(
                        R.color.apptheme_grey));
        mGalleryLine.setColorFilter(filter);

        View v = findViewById(R.id.top_container);
        mViewPager = (NonSwipeViewPager) findViewById(R.id.gallery);
        // The same LayoutParams object, full width and gallery height, is given to both the pager
        // and the top container, so the two share one size.
        ViewGroup.LayoutParams lpp = mViewPager.getLayoutParams();
        lpp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lpp.height = AppConfig.getGalleryHeight();
        mViewPager.setLayoutParams(lpp);
        // A negative margin pulls neighbouring pages in over the current one. With a 1080 px
        // screen and a 600 px gallery height, for example, it is -(1080 - 600) * 2 / 3 = -320 px.
        // The multiplication runs before the integer division.
        mViewPager
                .setPageMargin(-(ScreenHelper.getScreenWidth() - AppConfig
                        .getGalleryHeight()) * 2 / 3);
        v.setLayoutParams(lpp);

        mName = (TextView) findViewById(R.id.findfriend_top_item_name);
        mDistinct = (TextView) findViewById(R.id.findfriend_top_item_distance);

        mDataContainer = (LinearLayout) findViewById(R.id.detail_content_container);

        // Waits for the first layout pass that gives the pager a nonzero width and height. It then
        // removes itself so it fires once, and tells the QManager the view is ready.
        mViewPager.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        if (mViewPager.getWidth() > 0
                                && mViewPager.getHeight() > 0) {
                            mViewPager.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                            mQManager.setViewReady(true);
                        }
                    }
                });

        /* Bottom bar */
        LinearLayout ac_chat = (LinearLayout) findViewById(R.id.action_persondetail_chat);
        ac_chat.setOnClickListener(this);

        LinearLayout ac_like = (LinearLayout) findViewById(R.id.action_persondetail_like);
        ac_like.setOnClickListener(this);
        LinearLayout ac_friend = (LinearLayout) findViewById(R.id.action_persondetail_friend);
        ac_friend.setOnClickListener(this);

        LinearLayout ac_gift = (LinearLayout) findViewById(R.id.action_persondetail_send_gift);
        ac_gift.setOnClickListener(this);

        mLikeIcon = (ImageView) ac_like.findViewById(R.id.like_icon);
        mFriendIcon = (ImageView) ac_friend.findViewById(R.id.friend_icon);
        mLikeTxt = (TextView) ac_like.findViewById(R.id.like_txt);
        mFriendTxt = (TextView) ac_friend.findViewById(R.id.friend_txt);

        // All four bottom-bar buttons get the same press animation; their clicks all go through
        // onClick below.
        ViewPressAnimationEffectHelper.attachJumpEffect(ac_like);
        ViewPressAnimationEffectHelper.attachJumpEffect(ac_chat);
        ViewPressAnimationEffectHelper.attachJumpEffect(ac_friend);
        ViewPressAnimationEffectHelper.attachJumpEffect(ac_gift);
    }

    @Override
    public void init() {
        // Records the page view under the PERSON_DETAIL name.
        MixPanelHelper.get().page("PERSON_DETAIL");

        showProgress(true);

        mQManager = new QManager();
        // Each step the QManager pops is sent to updateUI(Runnable), which runs it on mHandler
        // after the fixed delay.
        mQManager.setQMangRun(new QManager.OnQManagerRun() {

            @Override
            public void pop(Runnable runnable) {
                updateUI(runnable);
            }
        });

        // The completion callback only logs; nothing else waits for the queue to empty.
        mQManager.setOnComplete(new QManager.OnComplete() {

            @Override
            public void finish() {
                AppLog.d("QManager Finish");
            }
        });

        // Requested only after mQManager exists, because a successful reply pushes steps onto it.
        getDataFromInternet();

        // When the shown member is the signed-in user, the options menu is rebuilt.
        if (mId != null && mId.equalsIgnoreCase(AppConfig.getMyMemberId()))
            invalidateOptionsMenu();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on the local broadcast manager, so only broadcasts sent inside this app reach
        // the receiver.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(
                        mGalleryImageBroadcastReceiver,
                        new IntentFilter(
                                "ACTION_GALLERY_IMAGE_UPDATE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mGalleryImageBroadcastReceiver);
    }

    /**
     * Grid adapter for received gifts; each cell shows the gift title and a thumbnail loaded by
     * Picasso.
     */
    private class GiftAdapter extends ArrayAdapter<GiftReceived> {

        private GiftAdapter(ArrayList<GiftReceived> items) {
            super(items);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder mViewHolder;
            // A new cell is inflated only when none is recycled. Its view lookups are cached in a
            // ViewHolder stored as the view tag, and a recycled cell reads them back from that
            // tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.view_gift_icontxt, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.item = (TextView) convertView
                        .findViewById(R.id.txt);
                mViewHolder.icon = (ImageView) convertView
                        .findViewById(R.id.icon);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            mViewHolder.item.setText(getItem(position).title);
            // The placeholder shows until the thumbnail loads; the icon view of a recycled cell is
            // reused for the new load.
            PicassoImageLoader
                    .get()
                    .load(getItem(position).thumbnail)
                    .placeholder(R.drawable.img_landing_placeholder)
                    .into(mViewHolder.icon);

            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView item;
        }
    }

    /**
     * Grid adapter for the skill section; each item carries a text and a drawable resource id
     * built by PersonGoodAtHelper.
     */
    private class IconTextAdapter extends
            ArrayAdapter<PersonGoodAtHelper.PersonGoodAtModel> {

        private IconTextAdapter(
                ArrayList<PersonGoodAtHelper.PersonGoodAtModel> items) {
            super(items);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            ViewHolder mViewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.view_person_like_icontxt, parent, false);
                mViewHolder = new ViewHolder();
                mViewHolder.item = (TextView) convertView
                        .findViewById(R.id.txt);
                mViewHolder.icon = (ImageView) convertView
                        .findViewById(R.id.icon);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            mViewHolder.item.setText(getItem(position).txt);
            // The icon is a local resource id, so it is set directly without a network load.
            mViewHolder.icon.setImageResource(getItem(position).icon);

            return convertView;
        }

        private class ViewHolder {
            ImageView icon;
            TextView item;
        }
    }

    /**
     * Runs one queued step on the main thread after FIXED_DELAY_ACTION_TIME, spacing the build
     * steps out in time.
     */
    private void updateUI(final Runnable runnable) {
        mHandler.postDelayed(runnable, FIXED_DELAY_ACTION_TIME);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The action-bar home button goes back the same way as the system back key.
            case android.R.id.home:
                onBackPressed();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * A refresh fetches the detail again; the first step of the rebuild clears the old sections.
     */
    @Override
    public void onRefresh() {
        super.onRefresh();
        getDataFromInternet();
    }

    /**
     * Plays the pop and slide-out animations and resets the stored bought-image position to 0, so
     * the next profile opens on its first photo.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.stack_pop, R.anim.slide_out);
        BoughtDialogFragment.sBouthtPosition = 0;
    }

    /**
     * With a null mId no request is sent. On success the result replaces mPearsonData and the
     * build steps are queued.
     */
    private void getDataFromInternet() {
        if (mId != null) {
            MemberController.getMemberDetail(mId,
                    new BaseController.ParserCallback<PersonModel>() {

                        @Override
                        public void onSuccess(PersonModel result) {
                            mPearsonData = result;
                            updateUI();
                        }

                        @Override
                        public void onFail(VolleyError data) {
                            AppLog.e("Network Error");
                            showNetworkError();
                        }

                        @Override
                        public void onFail(String msg) {
                            AppLog.e("Network Error : " + msg);
                            Toast.makeText(getActivity(), msg,
                                    Toast.LENGTH_SHORT).show();
                            onBackPressed();
                        }
                    });
        }
    }

    /**
     * Pushes the build steps in the order they should run and show on screen. The views are
     * appended to mDataContainer in that same order.
     */
    private void updateUI() {

        // The container is cleared first, so a refresh does not stack a second copy of every
        // section.
        mQManager.push(new Runnable() {

            @Override
            public void run() {
                mDataContainer.removeAllViews();
                mQManager.didComplete(this);
            }
        });

        mQManager.push(new Runnable() {

            @Override
            public void run() {
                updateActionBarFriend();
                mQManager.didComplete(this);
            }
        });

        mQManager.push(new Runnable() {

            @Override
            public void run() {
                setupPearsonInfo();
                mQManager.didComplete(this);
            }
        });

        mQManager.push(new Runnable() {

            @Override
            public void run() {
                updateActionBarLike();
                mQManager.didComplete(this);
            }
        });

        mQManager.push(updateGallery);

        // The four detail sections are queued only when the detail object exists; the gallery and
        // gifts are queued either way.
        if (mPearsonData.detail != null) {
            mQManager.push(updateType1);
            mQManager.push(updateType2);
            mQManager.push(updateType3);
            mQManager.push(updateType4);
        }

        mQManager.push(updateGiftReceived);

        // The progress bar hides as soon as the steps are queued, before they have run.
        showProgress(false);
    }

    /**
     * Turns a birthday string into month and day text. For example, a timestamp on March 5 gives
     * MONTH 2, so the result is "3", the month string, "5" and the day string. A null or empty
     * input is returned unchanged.
     */
    private String getMonthDayString(String dateString) {
        if (!TextUtils.isEmpty(dateString)) {
            long timestamp = DateHelper.getTimeStamp(dateString);
            // Calendar months start at 0, so 1 is added to get the calendar month.
            Calendar calendar = Calendar.getInstance(Locale.TAIWAN);
            calendar.setTimeInMillis(timestamp);
            dateString = (calendar.get(Calendar.MONTH) + 1)
                    + getResources().getString(R.string.month)
                    + calendar.get(Calendar.DAY_OF_MONTH)
                    + getResources().getString(R.string.daytxt);
        }
        return dateString;
    }

    /**
     * Fills the name, distance and like count, and puts the username in the action bar.
     */
    private void setupPearsonInfo() {
        mDistinct.setText(mPearsonData.basic.distinct);

        // The age is appended only when it is nonzero; for example, name X and age 25 give "X,
        // 25", while age 0 gives just "X".
        mName.setText(mPearsonData.basic.username
                + (mPearsonData.basic.age != 0 ? (", " + mPearsonData.basic.age)
                        : ""));
        total_like.setText(mPearsonData.basic.like);
        updateActionBarTitlewithPoints(mPearsonData.basic.username);

    }

    /**
     * Maps a section type code to its heading string, ignoring case; any other code gives an empty
     * heading.
     */
    private String getHeader(String type) {
        return type.equalsIgnoreCase(PERSION_TYPE.STATUS)
                ? getResources().getString(R.string.person_status)
                : type.equalsIgnoreCase(PERSION_TYPE.ABOUT)
                        ? getResources().getString(R.string.person_about)
                        : type.equalsIgnoreCase(PERSION_TYPE.GOODAT)
                                ? getResources()
                                        .getString(R.string.person_goodat)
                                : type.equalsIgnoreCase(PERSION_TYPE.LIKE)
                                        ? getResources().getString(
                                                R.string.person_like) : "";
    }

    /**
     * Adds a text section under a heading. A null birthday hides the second header text; otherwise
     * the header shows it. The edit icon is always hidden here.
     */
    private void addContainer(String type, String birthday, String content) {
        View view = mInflater.inflate(R.layout.view_person_content_item,
                mDataContainer, false);

        View headerView = view.findViewById(R.id.header);

        TextView txt1 = (TextView) headerView.findViewById(R.id.txt1);
        txt1.setText(getHeader(type));

        if (birthday == null) {
            headerView.findViewById(R.id.txt2).setVisibility(View.GONE);
        } else {
            TextView txt2 = (TextView) headerView.findViewById(R.id.txt2);
            txt2.setText(birthday);
        }

        TextView content2 = (TextView) view.findViewById(R.id.content);
        content2.setText(content);

        headerView.findViewById(R.id.img_edit).setVisibility(View.GONE);

        mDataContainer.addView(view);
    }

    /**
     * Adds a grid section. The string codes are turned into icon and text items by
     * PersonGoodAtHelper.getList, and the header's second text and edit icon are hidden.
     */
    private void addImageContainer(String type, ArrayList<String> img) {
        View view = mInflater.inflate(
                R.layout.view_person_content_item_gridview, mDataContainer,
                false);

        View headerView = view.findViewById(R.id.header);

        TextView txt1 = (TextView) headerView.findViewById(R.id.txt1);
        txt1.setText(getHeader(type));

        headerView.findViewById(R.id.txt2).setVisibility(View.GONE);

        headerView.findViewById(R.id.img_edit).setVisibility(View.GONE);

        WrappedGridView mGridView = (WrappedGridView) view
                .findViewById(R.id.gv);
        mGridView
                .setAdapter(new IconTextAdapter(PersonGoodAtHelper.getList(this, img)));

        mDataContainer.addView(view);
    }

    /**
     * Adds the gift grid with its title. A tap on a cell opens that gift's detail dialog.
     */
    private void addGiftContainer(String title, ArrayList<GiftReceived> list) {
        View view = mInflater.inflate(
                R.layout.view_person_gift_content_item_gridview, mDataContainer,
                false);

        View headerView = view.findViewById(R.id.header);

        TextView txt1 = (TextView) headerView.findViewById(R.id.txt1);
        txt1.setText(title);

        headerView.findViewById(R.id.txt2).setVisibility(View.GONE);

        // more btn
        if (list.size() < 6) {
            // The "more" link appears only from six gifts up; 5 gifts hide it and 6 show it. It
            // opens the full received-gift list for mId.
            view.findViewById(R.id.textview_person_git_more).setVisibility(
                    View.GONE);
        } else {
            TextView mMoreBtn = (TextView) view
                    .findViewById(R.id.textview_person_git_more);
            mMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PersonDetailActivity.this,
                            MemberGiftReceivedActivity.class);
                    intent.putExtra("EXTRA_MEMBER_ID",
                            mId);
                    startNewActivity(intent);
                }
            });

        }

        headerView.findViewById(R.id.img_edit).setVisibility(View.GONE);

        WrappedGridView mGridView = (WrappedGridView) view
                .findViewById(R.id.gv);
        mGridView
                .setAdapter(new GiftAdapter(list));
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The item is read back from the grid's own adapter at the tapped position.
                GiftReceived giftReceived = (GiftReceived) parent.getAdapter()
                        .getItem(position);
                showGiftDetail(giftReceived);
            }
        });

        mDataContainer.addView(view);

    }

    /**
     * The static flag is set before the dialog is shown, so further taps open nothing while it
     * stays true.
     */
    private void showGiftDetail(GiftReceived model) {
        if (!GiftDetailDialogFragment.isShowing) {
            GiftDetailDialogFragment.isShowing = true;
            GiftDetailDialogFragment giftDetailDialogFragment = GiftDetailDialogFragment
                    .newInstance(model.gift_id, model.thumbnail, model.title,
                            model.member_id, model.profile_pic, model.username,
                            model.create_date);
            showDialogFragment(giftDetailDialogFragment,
                    "LuvLineDialogFragment");
        }
    }

    /**
     * Draws both bottom-bar toggles from the string flags. A value of "0" means not friends or not
     * liked: plain icon, grey text, and the add or like label. Any other value gives the selected
     * icon, orange text, and the remove or unlike label.
     */
    private void updateBottomBarIcon() {
        if (mPearsonData.friend.equalsIgnoreCase("0")) {
            mFriendIcon.setImageResource(R.drawable.ic_bottombar_btn_add_fd);
            mFriendTxt.setText(R.string.persondetail_addfriend);
            mFriendTxt.setTextColor(getResources().getColor(
                    R.color.apptheme_grey));
        } else {
            mFriendIcon
                    .setImageResource(R.drawable.ic_bottombar_btn_add_fd_selected);
            mFriendTxt.setText(R.string.persondetail_remove_friend);
            mFriendTxt.setTextColor(getResources().getColor(
                    R.color.l_orange));
        }

        if (mPearsonData.like.equalsIgnoreCase("0")) {
            mLikeIcon.setImageResource(R.drawable.ic_bottombar_btn_likes);
            mLikeTxt.setText(R.string.persondetail_like);
            mLikeTxt.setTextColor(getResources().getColor(
                    R.color.apptheme_grey));
        } else {
            mLikeIcon
                    .setImageResource(R.drawable.ic_bottombar_btn_likes_selected);
            mLikeTxt.setText(R.string.persondetail_unlike);
            mLikeTxt.setTextColor(getResources().getColor(
                    R.color.l_orange));
        }
    }

    /**
     * Both this and updateActionBarLike redraw the friend and the like state together.
     */
    private void updateActionBarFriend() {
        updateBottomBarIcon();
    }

    private void updateActionBarLike() {
        updateBottomBarIcon();
    }

    /**
     * Sends the friend toggle with the access token and the member id. Per the comment in onClick,
     * the flag has already been flipped before this runs.
     */
    private void beAFriend() {
        if (mPearsonData != null) {
            AppLog.e("## beAFriend");
            BaseApi.Api api = FWApi.Apis.beAFriend;
            BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(
                    api.getParamCount());
            mBuilder.add(AppConfig.getAccessToken());
            mBuilder.add(mPearsonData.basic.member_id);
            FWApi.get().postJsonObjectRequest(api, mBuilder.create(),
                    new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    AppLog.e("## beAFriend result " + response.toString());
                    try {
                        if (FWApi.isSuccess(response.getString("status"))) {
                            // A reply of "now" equal to "1" sets the friend flag to "0" and shows
                            // the unfriend message; any other value sets it to "1" and shows the
                            // friend message.
                            if (response.getString("now")
                                    .equalsIgnoreCase("1")) {
                                mPearsonData.friend = "0";

                                showMsgDialog(
                                        "",
                                        getString(R.string.persondetail_result_unfriend));
                            } else {
                                mPearsonData.friend = "1";

                                showMsgDialog(
                                        "",
                                        getString(R.string.persondetail_result_friend));
                            }

                            // The analytics event records the new state: F when the flag is "0", T
                            // otherwise.
                            MixPanelHelper
                                    .get()
                                    .event("PERSON_DETAIL",
                                            "FRIEND",
                                            new MixPanelHelper.MixJsonBuilder()
                                                    .add("MEMBER_ID",
                                                            mPearsonData.basic.member_id)
                                                    .add("FRIEND",
                                                            mPearsonData.friend.equalsIgnoreCase("0") ? MixPanelHelper.F
                                                                    : MixPanelHelper.T));

                            updateActionBarFriend();
                        } else {
                            AppLog.e(response.getString("msg"));
                            // A refused request flips the flag back before redrawing, and then
                            // shows the server message.
                            mPearsonData.friend = mPearsonData.friend.equalsIgnoreCase("0") ? "1" : "0";
                            updateActionBarFriend();
                            showErrorDialog(response.getString("msg"));
                        }
                    } catch (JSONException e) {
                        // A reply missing a field ends here and leaves the optimistically flipped
                        // flag as it is.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLog.e("Network Error");
                    // A network failure undoes the optimistic flip so the icons match the previous
                    // state.
                    mPearsonData.friend = mPearsonData.friend.equalsIgnoreCase("0") ? "1" : "0";
                    updateActionBarFriend();
                }
            });
        }
    }

    /**
     * Sends the like toggle. Unlike the friend path the flag is not flipped first, so a failure
     * needs no rollback and the icons change only on a successful reply.
     */
    private void likeFriend() {
        if (mPearsonData != null) {
            AppLog.e("## Like Friend");
            BaseApi.Api api = FWApi.Apis.targetLike;
            BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(
                    api.getParamCount());
            mBuilder.add(AppConfig.getAccessToken());
            // The request uses mId from the intent, while the analytics event below uses
            // basic.member_id from the reply.
            mBuilder.add(mId);
            FWApi.get().postJsonObjectRequest(api, mBuilder.create(),
                    new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {
                    try {
                        AppLog.e("## likeFriend result "
                                + response.toString());
                        if (FWApi.isSuccess(response.getString("status"))) {
                            // As with friends, "now" equal to "1" leads to the unliked state "0",
                            // and any other value to "1".
                            if (response.getString("now")
                                    .equalsIgnoreCase("1")) {
                                mPearsonData.like = "0";
                                showMsgDialog(
                                        "",
                                        getString(R.string.persondetail_result_unlike));
                            } else {
                                mPearsonData.like = "1";
                                showMsgDialog(
                                        "",
                                        getString(R.string.persondetail_result_like));
                            }
                            MixPanelHelper
                                    .get()
                                    .event("PERSON_DETAIL",
                                            "LIKE",
                                            new MixPanelHelper.MixJsonBuilder()
                                                    .add("MEMBER_ID",
                                                            mPearsonData.basic.member_id)
                                                    .add("LIKE",
                                                            mPearsonData.like.equalsIgnoreCase("0") ? MixPanelHelper.F
                                                                    : MixPanelHelper.T));

                            updateActionBarLike();
                        } else {
                            AppLog.e(response.getString("msg"));
                            showErrorDialog(response.getString("msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    AppLog.e("Network Error");
                }
            });
        }
    }

    /**
     * Opens gift sending for this member with the id, name and profile picture; nothing happens
     * before the detail has loaded.
     */
    private void sendGift() {
        if (mPearsonData != null) {
            Intent mGiftSendTargetActivityIntent = new Intent(this,
                    GiftSendTargetActivity.class);

            mGiftSendTargetActivityIntent.putExtra(
                    "EXTRA_MEMBER_ID", mId);
            mGiftSendTargetActivityIntent.putExtra(
                    "EXTRA_MEMBER_NAME",
                    mPearsonData.basic.username);
            mGiftSendTargetActivityIntent.putExtra(
                    "EXTRA_MEMBER_PIC",
                    mPearsonData.basic.profile_pic);
            startNewActivity(mGiftSendTargetActivityIntent);

        }
    }

    /**
     * Opens the chat screen with the group id, the chat name and the group-chat flag; nothing
     * happens before the detail has loaded.
     */
    private void startChat(String name, int groupid, boolean isGroupChat) {
        if (mPearsonData != null) {
            Intent mIntent = new Intent(this, ChatActivity.class);
            mIntent.putExtra("EXTRA_GROUP_ID", groupid);
            mIntent.putExtra("EXTRA_CHAT_NAME", name);
            mIntent.putExtra("EXTRA_GROUP_CHAT", isGroupChat);
            startNewActivity(mIntent);
        }
    }

    @Override
    public void updatePersonalInfo() {
        super.updatePersonalInfo();
    }

    @Override
    public void onClick(View v) {
        // Each bottom-bar button is told apart by its view id.
        switch (v.getId()) {
            case R.id.action_persondetail_chat:
                // A new chat listener is made for each tap, so it reads the member id and name
                // from mPearsonData at that moment.
                new CreateChatRoomClickListener().onClick(v);
                break;
            case R.id.action_persondetail_like:
                likeFriend();
                break;
            // The flag is flipped and the icons redrawn before the request, so the tap shows at
            // once. beAFriend then sets the flag from the server's "now" value. On a network error
            // or a refusal the flag is flipped back.
            case R.id.action_persondetail_friend:
                // Taps before the detail has loaded are ignored, since there is no flag to flip.
                if (mPearsonData == null) {
                    break;
                }
                if (mPearsonData.friend.equalsIgnoreCase("0")) {
                    mPearsonData.friend = "1";
                } else {
                    mPearsonData.friend = "0";
                }
                updateBottomBarIcon();
                beAFriend();
                break;
            case R.id.action_persondetail_send_gift:
                sendGift();
                break;

            default:
                break;
        }
    }

    /**
     * Looks up the chat room for the shown member and then opens a one-to-one chat in it.
     */
    private class CreateChatRoomClickListener implements View.OnClickListener {
        private String targetMemberID;
        private String targetMemberName;

        @Override
        public void onClick(View v) {
            if (mPearsonData != null) {
                targetMemberID = mPearsonData.basic.member_id;
                targetMemberName = mPearsonData.basic.username;
                checkRoomIDWithTarget();
            }
        }

        private void checkRoomIDWithTarget() {
            // The loading dialog stays up until the controller calls back on either path.
            showLoadingDialog(true);
            ChatRoomController.checkRoomIDWithTarget(targetMemberID,
                    new ChatRoomController.OnChatRoomListener() {
                        @Override
                        public void onSuccess(Object obj) {
                            showLoadingDialog(false);
                            // The result object is cast to a String and parsed as the int group id
                            // passed to startChat, with isGroupChat false.
                            int group_id = Integer.parseInt((String) obj);
                            startChat(targetMemberName, group_id, false);
                        }

                        @Override
                        public void onFail(Object obj) {
                            // On failure the loading dialog closes and the shared network error is
                            // shown.
                            showLoadingDialog(false);
                            showNetworkError();
                        }
                    });
        }
    }
}
