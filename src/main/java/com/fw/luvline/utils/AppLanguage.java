/*
 * Chooses and persists the app's UI language: English, Traditional Chinese or Simplified Chinese.
 * A stored locale string decides which Locale setAppDefault applies. Applying a locale updates the
 * JVM default and the resources configuration, then stores the locale text. Other methods map the
 * current default locale to a LanguageCode index, and map that index to a locale string or to the
 * language tag used by the API.
 */
package com.fw.luvline.utils;

import android.content.Context;
import android.content.res.Configuration;

import com.fw.luvline.commonUtils.AppLog;
import com.fw.luvline.commonUtils.AppPref;

import java.util.Locale;

public class AppLanguage {

    private static final String KEY_SYSTEM_LANGUAGE = "KEY_SYSTEM_LANGUAGE";

    public static void setDefaultLocale(Context sApplicationContext, Locale locale) {
        Locale.setDefault(locale);
        Configuration appConfig = new Configuration();
        appConfig.locale = locale;
        // The JVM default is set first, so getLanguageCode, which reads Locale.getDefault(),
        // agrees with the resources that are loaded after this update.
        sApplicationContext.getResources().updateConfiguration(appConfig,
                sApplicationContext.getResources().getDisplayMetrics());

        AppLog.e("locale.getDisplayLanguage()" + locale.toString());
        // Stores locale.toString(): for example "en" for ENGLISH, "zh_CN" for SIMPLIFIED_CHINESE
        // and "zh_TW" for TRADITIONAL_CHINESE.
        setLanguage(locale.toString());
    }

    public static void setAppDefault(Context sApplicationContext) {
        // Only "en" and "zh_CN" are matched. Any other stored value, including "zh_TW" or an
        // unrelated locale, falls through to Traditional Chinese.
        if (AppLanguage.getLanguage()
                .equalsIgnoreCase(java.util.Locale.ENGLISH.toString())) {
            AppLanguage.setDefaultLocale(sApplicationContext,
                    java.util.Locale.ENGLISH);
        } else if (AppLanguage.getLanguage().equalsIgnoreCase(
                java.util.Locale.SIMPLIFIED_CHINESE.toString())) {
            AppLanguage.setDefaultLocale(sApplicationContext,
                    java.util.Locale.SIMPLIFIED_CHINESE);
        } else {
            AppLanguage.setDefaultLocale(sApplicationContext,
                    java.util.Locale.TRADITIONAL_CHINESE);
        }
    }

    public static String getApiLanguage() {
        String result = "";
        // getLanguageIdx returns only ENG, HK or CN, so one case always matches and the empty
        // initial value is replaced.
        switch (AppLanguage.getLanguageCode()) {
            case AppLanguage.LanguageCode.ENG:
                result = "en";
                break;
            case AppLanguage.LanguageCode.HK:
                result = "zh-hant";
                break;
            case AppLanguage.LanguageCode.CN:
                result = "zh-hans";
                break;
        }
        return result;
    }

    public static int getLanguageCode() {
        return getLanguageIdx(java.util.Locale.getDefault().toString());
    }

    private static final String LOCALE_CODE_ENG = "en", LOCALE_CODE_TRAD_CHI = "zh", LOCALE_CODE_TRAD_CHI_TW = "zh_TW", LOCALE_CODE_SIMP_CHI = "zh_CN";

    private static int getLanguageIdx(String l) {
        AppLog.e("## " + l);
        int result = LanguageCode.ENG;
        // Any locale text containing zh, other than exactly zh_CN, maps to HK, for example zh,
        // zh_TW or zh_HK. zh_CN maps to CN, and anything else, such as fr_FR, stays ENG.
        if ((!l.equals(LOCALE_CODE_SIMP_CHI)) && l.contains(LOCALE_CODE_TRAD_CHI)) {
            result = LanguageCode.HK;
        } else if (l.equals(LOCALE_CODE_SIMP_CHI)) {
            result = LanguageCode.CN;
        }
        AppLog.i("get language idx: " + result);
        return result;
    }

    public static String getLocaleLanguage(int languageIdx) {
        // convert language idx to actual locale language
        String lang = LOCALE_CODE_ENG;
        // An index outside the three codes, such as COUNT, keeps the en fallback.
        if (languageIdx == LanguageCode.ENG) {
            lang = LOCALE_CODE_ENG;
        } else if (languageIdx == LanguageCode.HK) {
            lang = LOCALE_CODE_TRAD_CHI_TW;
        } else if (languageIdx == LanguageCode.CN) {
            lang = LOCALE_CODE_SIMP_CHI;
        }
        AppLog.i("getDisplayLanguage: " + lang);
        return lang;
    }

    public interface LanguageCode {
        // remember to modify COUNT when adding new entry
        int ENG = 0, HK = 1, CN = 2, COUNT = 3;
    }

    public static void setLanguage(String l) {
        AppPref.setStringPref(KEY_SYSTEM_LANGUAGE, l);
    }

    public static String getLanguage() {
        // When nothing has been stored yet, the preference is seeded from the device's default
        // locale through the index mapping. For example, a zh_HK default gives index HK and stores
        // zh_TW.
        if (AppPref.getStringPref(KEY_SYSTEM_LANGUAGE) == null) {
            setLanguage(getLocaleLanguage(getLanguageIdx(java.util.Locale.getDefault().toString())));
        }
        return AppPref.getStringPref(KEY_SYSTEM_LANGUAGE);
    }

}
