/*
 * Reads app settings from the default shared preferences of the app instance; values are stored as
 * strings and parsed into what callers use.
 */
package com.quamevan.hhc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public class MySettings {
    public static String getMenuLanguage() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(HhcApp.getInstance());
        String language = sharedPref.getString("prefMenuLanguage", "System");
        // "System" is also the default when nothing is stored. It maps to "中文" when the default
        // locale's language code contains "zh", and to "ENGLISH" otherwise.
        if (language.equals("System")) {
            if (Locale.getDefault().getLanguage().contains("zh")) {
                language = "中文";
            } else {
                language = "ENGLISH";
            }
        }
        return language;
    }

    public static int getHhcRole() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(HhcApp.getInstance());
        // The value is stored as a string, so one that is not a decimal integer makes parseInt
        // throw NumberFormatException; an absent key gives role 1.
        int role = Integer.parseInt(sharedPref.getString("prefHhcRole", "1"));
        return role;
    }

    public static int getVarInStatusBar() {
        SharedPreferences sharedPref = PreferenceManager
                .getDefaultSharedPreferences(HhcApp.getInstance());
        int var = Integer.parseInt(sharedPref.getString("prefVarInStatusBar",
                "0"));
        return var;
    }

    /**
     * Codes that match getVarInStatusBar's results; its default of 0 equals PV_AO.
     */
    class VarInStatusBar {
        public static final int PV_AO = 0;
        public static final int LOOP_CURRENT = 1;
    }
}
