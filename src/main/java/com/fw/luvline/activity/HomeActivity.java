/*
 * Runs the app's main screen: a navigation drawer whose list swaps fragments into one container,
 * plus header views showing the signed-in member's picture and name. After login is checked and
 * push registration starts, the first tab is Settings or Find Friend, depending on the launch
 * intent. While the drawer is open, a handler loop polls the server every ten seconds for message
 * and activity counts, stores them in shared AppConfig statics and redraws the menu when they
 * change. A location service runs from resume to pause. The screen also registers itself as the
 * global personal-data refresh listener and clears that entry on destroy.
 */
package com.fw.luvline.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fw.luvline.Listener.onApiResult;
import com.fw.luvline.R;
import com.fw.luvline.adapter.MenuAdapter;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.api.FWApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.datamanager.CommonController;
import com.fw.luvline.fragments.FragmentBoughtPoint;
import com.fw.luvline.fragments.FragmentChatRoom;
import com.fw.luvline.fragments.FragmentFindFriend;
import com.fw.luvline.fragments.FragmentFriends;
import com.fw.luvline.fragments.FragmentGifts;
import com.fw.luvline.fragments.FragmentMyEvents;
import com.fw.luvline.fragments.FragmentNewSetting;
import com.fw.luvline.fragments.FragmentNotification;
import com.fw.luvline.fragments.FragmentParty;
import com.fw.luvline.fragments.FragmentProfile;
import com.fw.luvline.services.GPSServiceWithGoogleService;
import com.fw.luvline.ui.CircleImageView;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.GCMHelper;
import com.fw.luvline.utils.LuvlineDialogHelper;
import com.fw.luvline.utils.MixPanelHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener, FWApi.OnPersonalDataRefreshListener {

    private DrawerLayout mDrawerLayout;
    private ListView mMenuListView;
    private ActionBarDrawerToggle mDrawerToggle;
    private CharSequence mTitle;
    /**
     * Holds the tag of the fragment now shown. It starts as "none" so the first selectItem call
     * never matches a real tab tag and always performs a replace.
     */
    private String mCurrentFragmentTag = "none";

    private MenuAdapter mMenuAdapter;
    /**
     * Filled in initView and read by the MENU_TAB constants when that enum is first initialised.
     * After that the titles stay fixed for the process, so a later refill of this array does not
     * change them.
     */
    static String[] sMenuListTitle;

    private CircleImageView mMenuHeaderProfileIcon;
    private TextView mMenuHeaderTitle;

    /**
     * Delay in milliseconds between count polls, so 10000 means one request every ten seconds
     * while polling is active.
     */
    private final int FIXED_MSGS_NOTIFICATION_REFRESH_TIME = 10000;

    private final Handler mHandler = new Handler();

    /**
     * Removes any pending copy of itself before fetching, so a post from onDrawerOpened and a
     * delayed repost cannot queue two parallel poll loops.
     */
    private Runnable mGetCountRunnable = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(this);
            getMessageAndNotificationCount();
        }
    };

    /**
     * The SETTING extra is read in init, which then opens the Settings tab instead of Find Friend.
     * CLEAR_TOP together with NEW_TASK lets this start from any activity and drops the screens
     * above an existing HomeActivity.
     */
    public static void startNew(Activity activity) {
        Intent intent = new Intent(activity, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("SETTING", true);
        activity.startActivity(intent);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MixPanelHelper.get().page("HOME");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public int getContentView() {
        return R.layout.main;
    }

    @Override
    public void initView(Bundle savedInstanceState) {

        //check Login
        CommonController.checkLogin(new onApiResult() {
            @Override
            public void onResult(boolean isSuccess, Object o) {
                if (!isSuccess) {
                    backToSplashActivity();
                }
            }
        });


        sMenuListTitle = getResources().getStringArray(R.array.nav_drawer_items);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mMenuListView = (ListView) findViewById(R.id.list_slidermenu);

        // The header takes list position 0, so every later adapter position is shifted by one;
        // onItemClick and the setSelected calls in init count that header.
        mMenuListView.addHeaderView(createMenuHeaderView());
    }


    @Override
    public void init() {
        checkAccessToken();
        // Registers for push through GCM when Play Services is usable, and otherwise falls back to
        // the other registration path. Either callback only logs the outcome.
        if (GCMHelper.checkPlayServices(this)) {
            AppLog.e("## GCM Reg now");
            GCMHelper mGCMHelper = new GCMHelper(this);
            if (mGCMHelper != null) {
                mGCMHelper.registerGCM(new GCMHelper.OnCallBack() {
                    @Override
                    public void onResult(boolean isSuccess, Object obj) {
                        AppLog.e("## GCM Reg jor");
                    }
                });
            }
        } else {
            AppLog.e("## GCM XgDeviceToServer Reg now");
            GCMHelper.registerXgDeviceToServer(this, new GCMHelper.OnCallBack() {
                @Override
                public void onResult(boolean isSuccess, Object obj) {
                    AppLog.e("## XgDeviceToServer Reg jor");
                }
            });
        }

        // Makes this instance the target of personal-data refresh events, which arrive in
        // onRefresh. onDestroy unregisters it.
        AppConfig.sOnPersonalDataRefreshListener = this;

        mMenuAdapter = new MenuAdapter(this);
        mMenuListView.setAdapter(mMenuAdapter);
        mMenuListView.setOnItemClickListener(this);

        // Opening the drawer refreshes the header from AppConfig.sSelfMemberDetail and starts the
        // count poll; closing it cancels any scheduled poll. Polling therefore runs only while the
        // drawer is open.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, mActionBarToolbar, R.string.details_ok, R.string.camera_cancel) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
                mHandler.removeCallbacks(mGetCountRunnable);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
                mMenuHeaderProfileIcon.setImageUrl(AppConfig.sSelfMemberDetail.profile_image, VolleyImageLoaderHelper.get());
                mMenuHeaderTitle.setText(AppConfig.sSelfMemberDetail.username);
                mHandler.post(mGetCountRunnable);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        mDrawerLayout.setScrimColor(getResources().getColor(R.color.scrimcolor));
        // Syncs the toggle icon after the drawer has been laid out, when its open or closed state
        // is known.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        updateActionBarTitle();
        // Example: startNew puts SETTING=true, so this opens the Settings fragment and highlights
        // position 9, the same position onItemClick maps to Settings. Without the extra, Find
        // Friend is shown at position 4.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean("SETTING", false)) {
            selectItem(MENU_TAB.SETTING);
            mMenuAdapter.setSelected(9);
        } else {
            selectItem(MENU_TAB.FINDFRIEND);
            mMenuAdapter.setSelected(4);
        }
    }

    /**
     * Inflated with a null parent, because ListView.addHeaderView supplies its own layout params.
     * The placeholder is used both while the image loads and when loading fails.
     */
    private View createMenuHeaderView() {
        View menuHeaderView = LayoutInflater.from(this).inflate(R.layout.view_menu_header, null);
        mMenuHeaderProfileIcon = (CircleImageView) menuHeaderView.findViewById(R.id.menu_header_img);
        mMenuHeaderProfileIcon.setDefaultImageResId(R.drawable.img_person_placeholder);
        mMenuHeaderProfileIcon.setErrorImageResId(R.drawable.img_person_placeholder);
        mMenuHeaderProfileIcon.setImageUrl(AppConfig.sSelfMemberDetail.profile_image, VolleyImageLoaderHelper.get());
        mMenuHeaderTitle = (TextView) menuHeaderView.findViewById(R.id.menu_header_txt);
        mMenuHeaderTitle.setText(AppConfig.sSelfMemberDetail.username);

        return menuHeaderView;
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            mDrawerToggle.syncState();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppLog.d("## H requestCode "+requestCode);
        AppLog.d("## H resultCode "+resultCode);
        // Passes results on to whichever fragment currently fills the container, so fragments
        // receive results for activities started through this activity.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame_container);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the app was not entered through its root activity, this screen is replaced by the
        // splash flow without a transition animation. Otherwise the GPS service is started, and
        // onPause stops it again.
        if (!isAppOpenFromRootActivity()) {
            backToSplashActivity();
            finish();
            overridePendingTransition(0, 0);
        } else {
            startGPSService();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopGPSService();
        // Stops the count loop while the screen is not in the foreground.
        mHandler.removeCallbacks(mGetCountRunnable);
    }

    /**
     * Position 0 is the header view, which opens the profile, and 1 to 9 are menu rows. Position
     * 10 logs out, and any other position selects nothing but is still passed to setSelected
     * below.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
            case 0:
                selectItem(MENU_TAB.PROFILE);
                break;
            case 1:
                selectItem(MENU_TAB.NOTIFICATIION);
                break;
            case 2:
                selectItem(MENU_TAB.CHATROOM);
                break;
            case 3:
                selectItem(MENU_TAB.FRIEND);
                break;
            case 4:
                selectItem(MENU_TAB.FINDFRIEND);
                break;
            case 5:
                selectItem(MENU_TAB.PARTY);
                break;
            case 6:
                selectItem(MENU_TAB.MY_EVENT);
                break;
            case 7:
                selectItem(MENU_TAB.BOUGHTPOINT);
                break;
            case 8:
                selectItem(MENU_TAB.BOUGHTGIFTS);
                break;

            case 9:
                selectItem(MENU_TAB.SETTING);
                break;

            case 10:
                logout();
                break;

            default:
                break;
        }

        mMenuAdapter.setSelected(position);
    }

    /**
     * The switch is posted to the handler so it runs after the current click or lifecycle callback
     * finishes. Picking the tab already shown only closes the drawer. Otherwise the fragment is
     * created reflectively through its no-argument constructor.
     */
    private void selectItem(final MENU_TAB TAG) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = null;
                Class<?> clazz = TAG.getClazz();

                if (mCurrentFragmentTag.equalsIgnoreCase(TAG.getTag())) {
                    mDrawerLayout.closeDrawers();
                    return;
                }
                try {
                    fragment = (Fragment) clazz.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Skips the transaction if the activity is already finishing by the time the
                // posted runnable runs.
                if (isFinishing()) return;
                try {
                    // commitAllowingStateLoss lets the replace go through even after state has
                    // been saved. The current tag is updated only when the commit call does not
                    // throw, and an IllegalStateException leaves the previous tag in place.
                    getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, fragment, TAG.getTag()).commitAllowingStateLoss();
                    mCurrentFragmentTag = TAG.getTag();
                    if (mDrawerLayout != null) {
                        mDrawerLayout.closeDrawers();
                    }
                } catch (IllegalStateException e) {
                }
            }
        });
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        getBasicInfo();
    }

    /**
     * Reloads the member's basic info and, on success, refreshes the action bar title and drawer
     * header from the updated AppConfig.sSelfMemberDetail. A failure changes nothing.
     */
    private void getBasicInfo() {
        CommonController.getBasicInfo(new CommonController.OnApiListener() {
            @Override
            public void onSuccess(Object obj) {
                updateActionBarTitle();
                mMenuHeaderProfileIcon.setImageUrl(AppConfig.sSelfMemberDetail.profile_image, VolleyImageLoaderHelper.get());
                mMenuHeaderTitle.setText(AppConfig.sSelfMemberDetail.username);
            }

            @Override
            public void onFail(Object obj) {

            }
        });
    }

    private void getMessageAndNotificationCount() {
        BaseApi.Api api = FWApi.Apis.getCount;
        BaseApi.ParamValuesBuilder mBuilder = new BaseApi.ParamValuesBuilder(api.getParamCount());
        mBuilder.add(AppConfig.getAccessToken());
        // The URL is built from the API path plus the access token as the single parameter, with
        // no time-millis suffix appended.
        String url = api.getApiUrlWithoutAppendCurrentTimeMillis() + mBuilder.createParamStringWithoutTimeMillis(api);
        FWApi.get().getJsonObjectRequest(url, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                boolean mRefreshMenu = false;
                try {
                    // Each count is compared with its AppConfig static, and the menu is redrawn
                    // only when one changed; the point total is stored as a string. The next poll
                    // is scheduled only after a success status or a network error, so a
                    // non-success status or a JSONException ends the loop until the drawer opens
                    // again.
                    if (FWApi.isSuccess(response.getString("status"))) {
                        int msgCount = response.getJSONObject("list").getInt("msgCount");
                        if (msgCount != AppConfig.sMsgCount) {
                            AppConfig.sMsgCount = msgCount;
                            mRefreshMenu = true;
                        }
                        int actCount = response.getJSONObject("list").getInt("actCount");
                        if (actCount != AppConfig.sActCount) {
                            AppConfig.sActCount = actCount;
                            mRefreshMenu = true;
                        }
                        AppConfig.setCurrentPoint(""+response.getJSONObject("list").getInt("point"));
                        AppLog.e("## msgCount : " + msgCount);
                        AppLog.e("## actCount : " + actCount);
                        if (mRefreshMenu) {
                            mMenuAdapter.notifyDataSetChanged();
                        }
                        mHandler.postDelayed(mGetCountRunnable, FIXED_MSGS_NOTIFICATION_REFRESH_TIME);
                    } else {
                        AppLog.e(response.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.e("Network Error");
                mHandler.postDelayed(mGetCountRunnable, FIXED_MSGS_NOTIFICATION_REFRESH_TIME);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // On the Find Friend tab, back asks for confirmation and then ends the whole process with
        // System.exit(0). From any other tab, back returns to Find Friend instead of leaving.
        if (mCurrentFragmentTag.equalsIgnoreCase(MENU_TAB.FINDFRIEND.getTag())) {
            LuvlineDialogHelper.dialogMsg(this, getString(R.string.quit_app), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    System.exit(0);
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            selectItem(MENU_TAB.FINDFRIEND);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the global listener only if it still points here, so a newer HomeActivity that
        // has already registered keeps its entry.
        if (AppConfig.sOnPersonalDataRefreshListener == this) {
            AppConfig.sOnPersonalDataRefreshListener = null;
        }
        // The root flag is reset only when this is the task's root activity and the teardown is
        // not due to a language change.
        if (isTaskRoot() && !isChangingLanguage) {
            setAppOpenFromRootActivity(false);
        }
    }

    /**
     * Each tab pairs a fragment tag, used for the replace transaction and the current-tab check,
     * with the fragment class and a title taken from sMenuListTitle. The constants read indices 0
     * to 8, so that array must be filled with at least nine entries before this enum is first
     * used, or class initialisation fails.
     */
    public enum MENU_TAB {
        CHATROOM("chatroom", FragmentChatRoom.class, sMenuListTitle[0]),
        FRIEND("friend", FragmentFriends.class, sMenuListTitle[1]),
        FINDFRIEND("findfriend", FragmentFindFriend.class, sMenuListTitle[2]),
        PARTY("party", FragmentParty.class, sMenuListTitle[3]),
        NOTIFICATIION("notification", FragmentNotification.class, sMenuListTitle[4]),
        MY_EVENT("my_event", FragmentMyEvents.class, sMenuListTitle[5]),
        SETTING("setting", FragmentNewSetting.class, sMenuListTitle[8]),
        PROFILE("profile", FragmentProfile.class, sMenuListTitle[6]),
        BOUGHTPOINT("BoughtPoint", FragmentBoughtPoint.class, sMenuListTitle[6]),
        BOUGHTGIFTS("FragmentGifts", FragmentGifts.class, sMenuListTitle[7]);


        private String tabTag;
        private Class<?> tabFragmentClass;
        private String mTitle;

        MENU_TAB(String tag, Class<?> clazz, String title) {
            this.tabTag = tag;
            this.tabFragmentClass = clazz;
            this.mTitle = title;
        }

        public Class<?> getClazz() {
            return tabFragmentClass;
        }

        public String getTag() {
            return tabTag;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    /**
     * Intents for starting and stopping name the same service class, so stopGPSService ends the
     * instance that startGPSService began.
     */
    private void startGPSService() {
        Intent intent = new Intent(this, GPSServiceWithGoogleService.class);
        startService(intent);
    }

    private void stopGPSService() {
        Intent intent = new Intent(this, GPSServiceWithGoogleService.class);
        stopService(intent);
    }

}
