/*
 * Stores the intro-shown flag and the chosen language code in private shared preferences and
 * applies a language to the app's locale. getLanguage returns the stored code, or else the system
 * language when it is one of the four supported codes, or else English. setLanguage sets the
 * process default locale and the context's resource configuration, then stores the code.
 */
package com.jalrovo.qmeter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.Locale;

public class Settings {
    private static final String PREFS_NAME = "QMeterPrefsFile";
    private static final String PREFS_INTRO = "introShown";
    private static final String PREFS_LANG = "language";

    public static final String LANG_EN = "en";
    public static final String LANG_DE = "de";
    public static final String LANG_FR = "fr";
    public static final String LANG_IT = "it";
    private final Context ctx;

    public Settings(Context ctx) {
        this.ctx = ctx;
    }

    public boolean isIntroShown() {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install shows the intro.
        return prefs.getBoolean(PREFS_INTRO, false);
    }

    public void setIntroShown(boolean shown) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREFS_INTRO, shown);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public String getLanguage() {
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Null until setLanguage has stored a code.
        String lang = prefs.getString(PREFS_LANG, null);
        if(lang == null) {
            // use locale from system
            Locale locale = Locale.getDefault();
            if(LANG_EN.equals(locale.getLanguage()) || LANG_DE.equals(locale.getLanguage()) ||
                    LANG_FR.equals(locale.getLanguage()) || LANG_IT.equals(locale.getLanguage())) {
                // Example: a system set to French yields fr, while one set to Spanish falls
                // through to en.
                lang = locale.getLanguage();
            } else {
                // supported language not found on system, default is english
                lang = LANG_EN;
            }
        }
        return lang;
    }

    public void setLanguage(String key) {
        // get new language
        Locale mylocale;
        switch(key) {
            case Settings.LANG_EN:
                mylocale = Locale.ENGLISH;
                break;
            case Settings.LANG_DE:
                mylocale = Locale.GERMAN;
                break;
            case Settings.LANG_FR:
                mylocale = Locale.FRENCH;
                break;
            case Settings.LANG_IT:
                mylocale = Locale.ITALIAN;
                break;
            // An unknown key uses the English locale, yet the key itself is still stored below as
            // given.
            default:
                mylocale = Locale.ENGLISH;
                break;
        }

        /*
          - take current config
          - set default locale and the locale of the config
          - update resources - important for getString() to get it in
            the right language
         */
        Configuration config = ctx.getResources().getConfiguration();
        // Only the resources of the context passed in are updated; MainActivity passes its base
        // context before inflating its layout, so strings loaded afterwards come in this locale.
        Locale.setDefault(mylocale);
        config.setLocale(mylocale);
        ctx.getResources().updateConfiguration(
                config, ctx.getResources().getDisplayMetrics());

        // save for next time
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREFS_LANG, key);
        editor.apply();
    }
}
