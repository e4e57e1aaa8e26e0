package com.fw.luvline;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.fw.luvline.api.BaseApi;
import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.AppPref;
import com.fw.luvline.commonUtils.NetworkHelper;
import com.fw.luvline.commonUtils.ScreenHelper;
import com.fw.luvline.commonUtils.VolleyImageLoaderHelper;
import com.fw.luvline.utils.AppConfig;
import com.fw.luvline.utils.AppLanguage;
import com.fw.luvline.utils.MixPanelHelper;
import com.fw.luvline.utils.NotificationHelper;
import com.fw.luvline.utils.PicassoImageLoader;

/**
 * The application. onCreate sets up everything the rest of the code uses statically: the
 * preferences and the other context-holding helpers, the saved language, the API request queue
 * and server address, the image loaders, notifications, analytics and the Facebook SDK. It also
 * records whether one of the app's screens is in the foreground.
 */
public class FWApp extends Application {

    /**
     * Set true by a screen's onResume and false by its onPause, so between two screens it is
     * briefly false.
     */
    private static volatile boolean sAppInForeground = false;

    private static Context sApplicationContext;

    /**
     * Preference that, when set, overrides the server address of string api_host; the tests and
     * the start command point it at the stand-in server.
     */
    public static final String PREF_API_HOST = "PREF_API_HOST";

    @Override
    public void onCreate() {
        super.onCreate();
        sApplicationContext = getApplicationContext();

        AppPref.init(this);
        ScreenHelper.init(this);
        NetworkHelper.init(this);
        VolleyImageLoaderHelper.init(this);

        // The saved language is applied before any resource is read, the API address included.
        AppLanguage.setAppDefault(this);

        updatApiConfig();
        RequestQueue queue = Volley.newRequestQueue(this);
        BaseApi.init(queue);

        PicassoImageLoader.initPicasso(this);
        NotificationHelper.setApplicationContext(this);
        MixPanelHelper.init(this, AppConfig.MIXPANEL_TOKEN);

        // LoginManager and the access token store refuse to work before the SDK is initialised.
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(this);
    }

    public static boolean isAppInForeground() {
        return sAppInForeground;
    }

    public static void setAppInForeground(boolean inForeground) {
        sAppInForeground = inForeground;
    }

    /**
     * Points the API at the server address of preference PREF_API_HOST, else of the current
     * resources (string api_host, which ends in "/"). Called at start-up and again after the
     * language changes, since resources may differ per language.
     */
    public static void updatApiConfig() {
        String host = AppPref.getStringPref(PREF_API_HOST);
        if (host == null) {
            host = sApplicationContext.getString(R.string.api_host);
        }
        AppLog.i("API host : " + host);
        BaseApi.ApiConfig config = new BaseApi.ApiConfig();
        config.setUrl(host);
        BaseApi.setGlobalConfig(config);
    }
}
