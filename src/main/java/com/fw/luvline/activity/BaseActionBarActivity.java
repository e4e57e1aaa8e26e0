/*
 * Base screen for the app's activities: onCreate checks that the app was opened through its root
 * screen and that the user's member details are loaded, and otherwise sends the user back to the
 * splash screen. It then sets up the layout, the Facebook callback manager, the progress dialog,
 * Weibo sharing and the toolbar, and only after that calls the subclass hooks initView and init.
 * Lifecycle callbacks keep the app-wide foreground flag, the notification receiver and analytics
 * sessions in step with the screen. Shared helpers cover transition animations, guarded dialogs,
 * logout, in-app chat notifications, access-token refresh and a small run queue (QManager) that
 * subclasses drive.
 */
package com.fw.luvline.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.fw.luvline.FWApp;
import com.fw.luvline.R;
import com.fw.luvline.Receiver.LuvLineNotificationCenter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.AppPref;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.data.provider.Chat_Content;
import com.fw.luvline.datamanager.CommonController;
import com.fw.luvline.fragments.ErrorDialogFragment;
import com.fw.luvline.fragments.LuvLineDialogFragment;
import com.fw.luvline.fragments.NotificationDialogFragment;
import com.fw.luvline.ui.hdoenhof.CircleImageView;
import com.fw.luvline.utils.AccessTokenKeeper;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.GCMHelper;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.PicassoImageLoader;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.stat.StatService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActionBarActivity extends AppCompatActivity implements LuvLineNotificationCenter.OnLuvlineListener, IWeiboHandler.Response {
    /**
     * Process-wide flag that only setAppOpenFromRootActivity changes. It starts false in every new
     * process, so any screen created before the flag is set returns to the splash screen through
     * checkIsSplashing.
     */
    private static boolean sAppOpenFromRootActivity = false;

    public static boolean isChangingLanguage = false;

    /**
     * Receiver bound to this activity as its listener. It is registered in onResume and released
     * in onPause, so callbacks such as GCMMsgReceived only arrive while this screen is resumed.
     */
    public LuvLineNotificationCenter.LuvlineReceiver mmLuvlineReceiver = new LuvLineNotificationCenter.LuvlineReceiver(this);
    protected NotificationDialogFragment mNotficationDialog;
    protected ProgressDialog mProgressDialog;
    protected Toolbar mActionBarToolbar;
    protected CircleImageView mActionBarIMG;
    protected LinearLayout mActionBarIMGTXT_Container;
    protected TextView mActionBarTXT;

    protected CallbackManager callbackManager;

    private ArrayList<Bitmap> mRecycleBitmapList;
    public IWeiboShareAPI mWeiboShareAPI;

    /**
     * Runs last in onCreate, after initView, so views set up there are ready to use.
     */
    public abstract void init();

    /**
     * Subclasses whose layout has no R.id.toolbar must return false. Otherwise getActionBarToolbar
     * throws during onCreate.
     */
    protected boolean withToolBar() {
        return true;
    }

    public boolean isCheckMemberDetailExist() {
        return true;
    }

    public boolean withMemberDetail() {
        return true;
    }

    /**
     * Layout resource passed to setContentView. It must exist before getActionBarToolbar looks up
     * its views.
     */
    public abstract int getContentView();

    protected String getClassName() {
        return getClass().getName();
    }

    public abstract void initView(Bundle saveInstanceState);

    @Override
    protected void onStart() {
        super.onStart();
        MixPanelHelper.startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MixPanelHelper.stopSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        // When the current screen is not the root screen, checkIsSplashing starts the splash
        // screen and finishes, but onCreate carries on. A missing member detail or member_id then
        // also returns early, skipping every step below.
        super.onCreate(savedInstanceState);

        if (withMemberDetail()) {
            checkIsSplashing();
            if (isCheckMemberDetailExist()) {
                if (AppConfig.sSelfMemberDetail == null || AppConfig.sSelfMemberDetail.member_id == null) {
                    backToSplashActivity();
                    finish();
                    overridePendingTransition(0, 0);
                    return;
                }
            }
        }

        // Only reached when the checks pass, so a screen that bounced to the splash screen never
        // marks the app as in the foreground.
        FWApp.setAppInForeground(true);
        setContentView(getContentView());

        // onActivityResult forwards results to this manager, so it has to exist before any
        // Facebook login flow starts.
        callbackManager = CallbackManager.Factory.create();


        getOverflowMenu();
        // Bitmaps registered through addBitmapToList collect here and are recycled in onDestroy.
        mRecycleBitmapList = new ArrayList<Bitmap>();

        initDialog();
        checkWeibo(savedInstanceState);


        if (withToolBar()) {
            mActionBarToolbar = getActionBarToolbar();
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setHomeButtonEnabled(true);
                ab.setDisplayShowTitleEnabled(false);
            }
        }

        // initView receives the same saved state that onCreate received.
        initView(savedInstanceState);
        init();


    }

    public void onRefresh() {

    }


    /**
     * Looks the views up once and caches the toolbar. The layout must also contain the image and
     * text container views, because the container is hidden right after it is found.
     */
    protected Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mActionBarToolbar == null) {
                throw new UnsupportedOperationException("Without Toolbar in this Activity");
            }
            mActionBarIMGTXT_Container = (LinearLayout) findViewById(R.id.img_txt_container);
            mActionBarIMGTXT_Container.setVisibility(View.GONE);
            mActionBarTXT = (TextView) findViewById(R.id.img_txt_container_txt);
            mActionBarIMG = (CircleImageView) findViewById(R.id.img_txt_container_img);

            setSupportActionBar(mActionBarToolbar);
        }
        return mActionBarToolbar;
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Uses the cached toolbar, so this only works after onCreate has set up the toolbar, that
        // is, when withToolBar returned true.
        mActionBarToolbar.setTitle(title);
    }


    public void updateActionBarTitle() {
        updateActionBarTitle(getString(R.string.app_name), AppConfig.getCurrentPointTxt(this));
    }


    public void updateActionBarTitlewithPoints(String title) {
        updateActionBarTitle(title, AppConfig.getCurrentPointTxt(this));
    }

    public void updateActionBarTitle(String title, String subtitle) {
        setTitle(title);
        // Wraps a non-null subtitle in small HTML tags so it renders smaller than the title.
        // Passing null sets a null subtitle.
        mActionBarToolbar.setSubtitle(subtitle != null ? Html.fromHtml("<small>" + subtitle + "</small>") : subtitle);
    }

    /**
     * The share API is created only when a stored token exists and its session is valid. Otherwise
     * mWeiboShareAPI stays null until shareToWeibo finds a token saved since, and response handling
     * does nothing. On recreation the pending response is read from the launch intent.
     */
    public void checkWeibo(Bundle savedInstanceState) {
        if (AccessTokenKeeper.readAccessToken(this) != null) {
            if (AccessTokenKeeper.readAccessToken(this).isSessionValid()) {
                mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(getActivity(), AppConfig.getWeiboAppKey(getActivity()), false);
                mWeiboShareAPI.registerApp();

            }
        }
        if (savedInstanceState != null && mWeiboShareAPI != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The image and text container in the toolbar is hidden again each time the options menu
        // is built.
        if (mActionBarIMGTXT_Container != null)
            mActionBarIMGTXT_Container.setVisibility(View.GONE);
        return super.onCreateOptionsMenu(menu);
    }

    private TextObject getTextObj(String shareaddr) {
        TextObject textObject = new TextObject();
        textObject.text = shareaddr;
        return textObject;
    }

    private String buildTransaction(final String type) {
        // Gives each share request a unique transaction id, the type followed by the current
        // milliseconds. With type "sinatext" at time 12345 the result is "sinatext12345". A null
        // type gives just the digits.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    public void shareToWeibo(String id) {
        // AppConfig.sSelfMemberDetail must be set. Any exception while building or sending is
        // swallowed, and nothing is shown. A token saved after this screen started (for example
        // under Account linkage) makes the share API here.
        if (mWeiboShareAPI == null)
            checkWeibo(null);
        if (mWeiboShareAPI != null) {
            mWeiboShareAPI.registerApp();
            // A missing Weibo app only shows a toast. The request below is still built and sent.
            if (!mWeiboShareAPI.isWeiboAppInstalled()) {
                Toast.makeText(this, R.string.error_weibo_share_appinstall, Toast.LENGTH_SHORT).show();
            }

            try {
                WeiboMessage weiboMessage = new WeiboMessage();
                weiboMessage.mediaObject = getTextObj(AppConfig.sSelfMemberDetail.username + getString(R.string.share_msg) + " " + "@" + id);
                SendMessageToWeiboRequest req = new SendMessageToWeiboRequest();
                // The transaction id ties the later BaseResponse back to this request.
                req.transaction = buildTransaction("sinatext");
                req.message = weiboMessage;
                mWeiboShareAPI.sendRequest(this.getActivity(), req);
                AppLog.d("Share finish");
            } catch (Exception e) {

            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Weibo returns share results through a new intent to this activity. They reach onResponse
        // only when the share API was set up.
        if (mWeiboShareAPI != null)
            mWeiboShareAPI.handleWeiboResponse(intent, this);
    }


    @Override
    public void onResponse(BaseResponse baseResponse) {
        // Codes 0, 1 and 2 each show a long toast, and code 2 also appends the SDK's error
        // message. Any other code shows nothing.
        switch (baseResponse.errCode) {
            case 0:
                Toast.makeText(this.getActivity(), "分享成功", Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(this.getActivity(), "分享被取消", Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(this.getActivity(), "分享失败" + "Error Message: " + baseResponse.errMsg,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }


    // Forces the overflow menu to show even on devices with a hardware menu key.
    private void getOverflowMenu() {

        // Clears the private ViewConfiguration field through reflection. If the field is absent or
        // cannot be written, the exception is printed and the default menu behaviour stays.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void checkIsSplashing() {
        // Checks only the static flag, so a process restarted straight into a deeper screen always
        // goes back to the splash screen.
        if (!isAppOpenFromRootActivity()) {
            backToSplashActivity();
            finish();
            overridePendingTransition(0, 0);
        }
    }

    private void initDialog() {
        mProgressDialog = new ProgressDialog(this);
        // Not cancelable, so the loading dialog closes only when showLoadingDialog(false) is
        // called.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.app_name));
    }

    public void showLoadingDialog(boolean isShow) {
        // Any exception from show or cancel is printed and ignored, so callers do not need to
        // check the window state first.
        try {
            if (isShow)
                mProgressDialog.show();
            else
                mProgressDialog.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void updateLoadingDialogText(String text) {
        // Changes the text of the single shared dialog, so the new text also shows the next time
        // it opens.
        mProgressDialog.setMessage(text);
    }

    /**
     * Registered bitmaps are recycled when the activity is destroyed, so callers must not draw
     * them afterwards.
     */
    protected void addBitmapToList(Bitmap bmp) {
        if (mRecycleBitmapList != null)
            mRecycleBitmapList.add(bmp);
    }

    private void recycleBitmapList() {
        try {
            if (mRecycleBitmapList != null) {
                // A ConcurrentModificationException while iterating ends recycling early and
                // leaves the list uncleared.
                for (Bitmap bitmap : mRecycleBitmapList) {
                    if (bitmap != null)
                        bitmap.recycle();
                }
                mRecycleBitmapList.clear();
                System.gc();
            }
        } catch (ConcurrentModificationException e) {
        }
    }

    protected void backToSplashActivity() {
        AppLog.e("back to splash activity");
        Intent intent = new Intent(this, SplashingActivity.class);
        // NEW_TASK together with CLEAR_TASK removes every activity in the task, so the splash
        // screen becomes the only one left and Back cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.i(" getClassName : " + getClassName());
        // Paired with onResume: the foreground flag, the receiver registration and the analytics
        // page timing are switched off here and on again there.
        FWApp.setAppInForeground(false);
        LuvLineNotificationCenter.onPause(this, mmLuvlineReceiver);
        StatService.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        StatService.onResume(this);
        FWApp.setAppInForeground(true);

        LuvLineNotificationCenter.onResume(this, mmLuvlineReceiver);
    }

    @Override
    protected void onDestroy() {
        // Every cleanup step shares one try block, so an exception in an early step skips the
        // steps after it.
        super.onDestroy();

        try {
            MixPanelHelper.get().onDestory();
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            recycleBitmapList();
        } catch (Exception e) {

        }


    }

    public static void setAppOpenFromRootActivity(boolean isOpenFromRoot) {
        sAppOpenFromRootActivity = isOpenFromRoot;
    }

    public static boolean isAppOpenFromRootActivity() {
        return sAppOpenFromRootActivity;
    }


    public void startNewActivity(Intent intent) {
        startActivity(intent);
        // Forward navigation slides the new screen in. The matching reverse animation is used by
        // stopCurrentActivity and setLeavePendingTransition.
        overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
    }

    protected void startNewActivityForResult(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        overridePendingTransition(R.anim.slide_in, R.anim.stack_push);
    }

    protected void stopCurrentActivity() {
        finish();
        overridePendingTransition(R.anim.stack_pop, R.anim.slide_out);
    }

    protected void setLeavePendingTransition() {
        overridePendingTransition(R.anim.stack_pop, R.anim.slide_out);
    }

    /**
     * Modal screens slide in from the bottom. finishModelActivity closes them with the top slide
     * animations.
     */
    public void modelActivity(Intent intent, int resultId) {
        startActivityForResult(intent, resultId);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    public void modelActivity(Intent intent) {
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }

    public void finishModelActivity() {
        finish();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    }

    protected void startTargetMemberProfile(String id) {
        Intent targetMemberIntent = new Intent(this, PersonDetailActivity.class);
        // The target screen reads the member id under this exact key.
        targetMemberIntent.putExtra("EXTRA_PEARSON_ITEM_ID", id);
        startNewActivity(targetMemberIntent);
    }


    /**
     * lasttimecheck must come from SystemClock.elapsedRealtime. For example, a start of 1000 and a
     * current reading of 1250 log "msg , 250ms". The toMillis call leaves the value unchanged.
     */
    protected final void addTimeChecker(long lasttimecheck, String msg) {
        final long prevSysClockTime = lasttimecheck;
        l(msg + " , "
                + TimeUnit.MILLISECONDS.toMillis(SystemClock.elapsedRealtime()
                - prevSysClockTime) + "ms");
    }


    protected void l(final String message) {
        // Logs at error level, prefixed with the full class name between # signs.
        AppLog.e("#" + getClassName() + "# -> " + message);

    }

    protected void closeKeyoboard(View et) {
        // The view only supplies the window token. Any view attached to the same window works.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void showNetworkError() {
        showErrorDialog(getString(R.string.error_network));
    }

    protected void showErrorDialog(String error) {
        // The static flag is shared with showMsgDialog, so while it stays true any further error
        // or message dialog from any screen is dropped, not stacked.
        if (!ErrorDialogFragment.isShowing) {
            ErrorDialogFragment.isShowing = true;
            ErrorDialogFragment msg = ErrorDialogFragment.newInstance(error);
            showDialogFragment(msg, "ErrorDialogFragment");
        }

    }

    protected void showMsgDialog(String title, String msg) {
        if (!ErrorDialogFragment.isShowing) {
            ErrorDialogFragment.isShowing = true;
            ErrorDialogFragment e = ErrorDialogFragment.newInstance(title, msg);

            showDialogFragment(e, "ErrorDialogFragment");
        }
    }

    protected void showMsgDialogWithOnClickListener(int dialogcode, String title, String posMsg, String posBtn, String negFtn) {
        // LuvLineDialogFragment has its own flag, separate from the one used for error dialogs.
        if (!LuvLineDialogFragment.isShowing) {
            LuvLineDialogFragment.isShowing = true;
            LuvLineDialogFragment e = LuvLineDialogFragment.newInstance(dialogcode, title, posMsg, posBtn, negFtn);
            showDialogFragment(e, "LuvLineDialogFragment");
        }
    }


    protected void showDialogFragment(final DialogFragment dialog, final String tag) {
        // Posts to the main looper so these dialog helpers can be called from background
        // callbacks. The dialog therefore appears on a later main-thread pass, not immediately.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                dialog.show(getSupportFragmentManager(), tag);
            }
        });
    }


    /*******************************************************************************
     * Logout Functions Start
     ******************************************************************************/

    public void logout() {
        // Two ways to unregister the push token: Google Play Services when they are available,
        // otherwise the XG push token. Either way, local data is wiped only after the server
        // confirms. On failure the user stays logged in and sees a network error.
        MixPanelHelper.get().homepage(MixPanelHelper.LOGOUT);
        if (GCMHelper.checkPlayServices(this)) {
            GCMHelper mGCMHelper = new GCMHelper(this);
            mGCMHelper.unregisterGCM(new GCMHelper.OnCallBack() {
                @Override
                public void onResult(boolean b, Object obj) {

                    if (b) {
                        AppLog.e("## unregisterDeviceToServer Success");
                        doOtherLogoutProcess();
                    } else {
                        AppLog.e("## unregisterDeviceToServer ng dok lol");
                        showNetworkError();
                    }


                }
            });
        } else {
            GCMHelper.unregisterDeviceToServer(XGPushConfig.getToken(this), new GCMHelper.OnCallBack() {
                @Override
                public void onResult(boolean b, Object obj) {
                    if (b) {
                        AppLog.e("## unregisterDeviceToServer Success");
                        doOtherLogoutProcess();
                    } else {
                        AppLog.e("## unregisterDeviceToServer ng dok lol");
                        showNetworkError();
                    }
                }
            });


        }

    }

    public void doOtherLogoutProcess() {
        // These two layout sizes are read before clearPreferences and written back afterwards, so
        // they survive the wipe that follows.
        int ITEM_FINDFRIEND_HEIGHT = AppConfig.getFindFriendItem_Height();
        int GALLERY_IMAGE_SIZE = AppConfig.getGalleryHeight();
        // The result is only logged and does not change the rest of logout.
        boolean isDeleted = truncateTablet(this);
        if (isDeleted) {
            AppLog.e("database deleted");
        } else {
            AppLog.e("database not deleted");
        }
        AppPref.clearPreferences();
        VolleyImageLoaderHelper.evictCache();
        PicassoImageLoader.evictCache();
        AppConfig.setFindFriendItem_Height(ITEM_FINDFRIEND_HEIGHT);
        AppConfig.setGalleryHeight(GALLERY_IMAGE_SIZE);
        // Both tokens and the stored Weibo token are cleared before the splash screen starts, so
        // nothing carries over into the next login.
        AppConfig.setFBAccessToken(null);
        AppConfig.setAccessToken(null);
        callFacebookLogout(BaseActionBarActivity.this);
        AccessTokenKeeper.clear(this);

        System.gc();
        backToSplashActivity();
    }

    private boolean truncateTablet(Context mContext) {
        int result = 0;
        result += mContext.getContentResolver().delete(Chat_Content.ChatRoom.CONTENT_URI, null, null);
        result += mContext.getContentResolver().delete(Chat_Content.ChatRoomList.CONTENT_URI, null, null);
        // Counts deleted rows across both chat tables and returns true only when the total is
        // exactly one.
        return (result == 1);

    }

    /*******************************************************************************
     * Logout Functions End
     ******************************************************************************/
    public void createChatMsgFromTop(Intent intent) {
        String msg = "";
        // Both values come from the intent's extras, which must not be null. A missing chat id
        // reads as 0.
        int mChatId = intent.getExtras().getInt("ACTION_NOTIFICATION_GCM_CHATROOM_ID");
        msg = intent.getExtras().getString("ACTION_NOTIFICATION_GCM_MSG");
        // Show the in-app notification unless the user is already viewing this chat room
        if (!ChatActivity.isChatActivitForeground || ChatActivity.sChatRoomGroupID != mChatId) {
            // One notification dialog is reused: while the static flag says it is open, its
            // content is replaced, not a second dialog opened.
            if (NotificationDialogFragment.isOpened) {
                mNotficationDialog.update(mChatId, msg);
            } else {
                NotificationDialogFragment.isOpened = true;
                mNotficationDialog = NotificationDialogFragment.newInstance(mChatId, msg);
                mNotficationDialog.show(getSupportFragmentManager(), "NOTIFICATION");
            }
        }
    }

    public static void callFacebookLogout(Context context) {

        LoginManager.getInstance().logOut();
    }

    /*******************************************************************************
     * QManager Class Start
     ******************************************************************************/
    protected static class QManager {

        private OnComplete mOnComplete;
        private OnQManagerRun mOnQManagerRun;
        private boolean isRunning = false;
        private boolean isViewReady = false;
        private ArrayList<Runnable> mPriorityQ;

        public QManager() {
            mPriorityQ = new ArrayList<>();
        }

        public void setQMangRun(OnQManagerRun mmOnQManagerRun) {
            mOnQManagerRun = mmOnQManagerRun;
        }

        public void setOnComplete(OnComplete mmOnComplete) {
            mOnComplete = mmOnComplete;
        }

        /**
         * Marking the view ready does not start the queue by itself. Tasks pushed earlier wait
         * until the next push or didComplete.
         */
        public void setViewReady(boolean isReady) {
            isViewReady = isReady;
        }

        public void push(Runnable runnable) {
            mPriorityQ.add(runnable);
            if (!isRunning)
                if (isViewReady)
                    startNext();
        }


        private void startNext() {
            AppLog.e("QManager SIZE : " + mPriorityQ.size());
            if (mPriorityQ.size() == 0) {
                if (mOnComplete != null) {
                    mOnComplete.finish();
                }
                isRunning = false;
            } else {
                isRunning = true;
                if (mOnQManagerRun != null) {
                    // Always hands out the task at the head of the list. It stays queued until
                    // didComplete removes it.
                    if (mPriorityQ.listIterator().hasNext()) {
                        mOnQManagerRun.pop(mPriorityQ.listIterator().next());
                    }
                }
            }
        }

        public void didComplete(Runnable r) {
            isRunning = false;
            // Removing a task that is not in the list changes nothing, but the next head task is
            // still started.
            mPriorityQ.remove(r);
            startNext();
        }

        public interface OnComplete {
            void finish();
        }

        public interface OnQManagerRun {
            void pop(Runnable r);
        }
    }

    /*******************************************************************************
     * QManager Class End
     ******************************************************************************/
    @Override
    public void updatePersonalInfo() {
        AppLog.d(getClassName() + " :: updatePersonalInfo");
        // Passes a null callback, so the fetched info is not delivered back here.
        CommonController.getBasicInfo(null);
    }

    @Override
    public void updatePersonalPic() {
        AppLog.d(getClassName() + " :: updatePersonalPic");

    }

    @Override
    public void isConnected(int NetworkType) {
        AppLog.d(getClassName() + " :: isConnected : " + NetworkType);

    }

    @Override
    public void isDisConnected() {
        AppLog.d(getClassName() + " :: isDisConnected ");
    }

    @Override
    public void GCMMsgReceived(Intent intent) {
        AppLog.d(getClassName() + " :: GCMMsgReceived ");
        createChatMsgFromTop(intent);
    }

    /**
     * Lets the Weibo SDK calls and the toasts get this screen as a FragmentActivity.
     */
    public FragmentActivity getActivity() {
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent intent) {
        super.onActivityResult(requestCode, responseCode, intent);
        // Forwards results to the Facebook SDK so its login callbacks run after the login screen
        // closes.
        callbackManager.onActivityResult(requestCode, responseCode, intent);
    }


    /************************************************************
     * Check Access Token API Start
     ************************************************************/
    protected void checkAccessToken() {
        AppLog.d("checkAccessToken ");

        final long lastAccessTokenTime = AppConfig.getLastAccessTokenTime();
        final long currentTime = System.currentTimeMillis();
        // Refresh the token only once it is older than 6 days
        if (currentTime - lastAccessTokenTime <= 518400000L) {
            AppLog.d("checkAccessToken , time between 6 days");
        } else {
            AppLog.d("checkAccessToken , get update AccessToken");
            BaseApi.Api api = FWApi.Apis.refreshToken;

            BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
            mBuilder.add(AppConfig.getRefreshsToken());

            // The URL is built without a time-stamp parameter, using only the stored refresh
            // token.
            String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
            FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        if (FWApi.isSuccess(response.getString("status"))) {
                            AppLog.d("checkAccessToken , Refresh Success");
                            // The new access token, refresh token and refresh time are saved
                            // together. A failed status, a JSON error or a network error saves
                            // nothing, so the next call tries again.
                            AppConfig.setAccessToken(response.getString("token"));
                            AppConfig.setRefreshToken(response.getString("refresh_token"));
                            AppConfig.setLastAccessTokenTime(System.currentTimeMillis());

                        } else {
                            AppLog.e(response.getString("msg"));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    AppLog.e("Network Error");

                }
            });
        }
    }

    /************************************************************
     * Check Access Token API End
     ************************************************************/

}
