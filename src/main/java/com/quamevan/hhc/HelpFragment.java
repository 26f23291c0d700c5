/*
 * Builds the help screen from an XML preference resource, then prunes it to fit the app's
 * configuration: company details and feedback are dropped when the manufacturer is "common", each
 * company field with no data is removed, and each adapter manual entry is removed when its PDF is
 * absent from the doc directory. onCreate prunes first and calls setClickListener last, so
 * listeners go only to entries that are still found, and its null checks skip the rest. Manual
 * names follow the default locale's language, Chinese or English. onResume rewrites the version
 * summary on every return to the screen.
 */
package com.quamevan.hhc;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import java.io.File;
import java.util.Locale;

public class HelpFragment extends PreferenceFragment {

    private final String TAG = HelpFragment.class.getSimpleName();

    /**
     * Root "help" screen that entries are removed from; it is set in onCreate before any of the
     * update methods run, which depend on it.
     */
    private PreferenceScreen pfHelp;

    // 公司信息
    private String appManufactor;


    /**
     * OnPreferenceClickListener: 检查版本
     */
    private OnPreferenceClickListener mOnCheckVersion = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            // Returning true marks the click as handled, so no further preference processing
            // follows.
            VersionManager.getInstance().checkVersion(false);

            return true;
        }
    };

    /**
     * OnPreferenceClickListener: 用Wifi Adapter 手册
     */
    private OnPreferenceClickListener mOnOpenManualWifi = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            try {
                String manualName;

                String display_lang = Locale.getDefault().getLanguage();
                // getLanguage gives a bare code, so a zh_CN or zh_TW locale yields "zh" and picks
                // the Chinese manual; any other language picks English.
                if (display_lang.endsWith("zh")) {
                    manualName = HhcApp.getWifiManualCnName();
                } else {
                    manualName = HhcApp.getWifiManualEnName();
                }

                // The path is plain string concatenation of the doc directory and the name, with
                // no separator added here.
                File file = new File(HhcApp.getDocDir() + manualName);
                // Existence is checked again at click time because the file may have gone since
                // onCreate; a missing file makes the click do nothing, yet it is still reported as
                // handled.
                if (file.exists()) {

                    // An implicit view intent with the PDF MIME type lets whichever installed
                    // viewer handles PDFs open the manual.
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            } catch (Exception e) {
                // Failures such as no PDF viewer being installed are only logged; the user sees no
                // message.
                Log.e(TAG, e.toString());
            }

            return true;
        }
    };

    /**
     * OnPreferenceClickListener: 用Usb Adapter 手册
     */
    private OnPreferenceClickListener mOnOpenManualUsb = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            try {
                String manualName;

                String display_lang = Locale.getDefault().getLanguage();
                if (display_lang.endsWith("zh")) {
                    manualName = HhcApp.getUsbManualCnName();
                } else {
                    manualName = HhcApp.getUsbManualEnName();
                }

                File file = new File(HhcApp.getDocDir() + manualName);
                if (file.exists()) {

                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            return true;
        }
    };

    /**
     * OnPreferenceClickListener: 用Ble Adapter 手册
     */
    private OnPreferenceClickListener mOnOpenManualBle = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {

            try {
                String manualName;

                String display_lang = Locale.getDefault().getLanguage();
                if (display_lang.endsWith("zh")) {
                    manualName = HhcApp.getBleManualCnName();
                } else {
                    manualName = HhcApp.getBleManualEnName();
                }

                File file = new File(HhcApp.getDocDir() + manualName);
                if (file.exists()) {

                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(Uri.fromFile(file), "application/pdf");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }

            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

            return true;
        }
    };

    /**
     * OnPreferenceClickListener: Report Activity
     */
    private OnPreferenceClickListener mOnReport = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Opens the feedback screen; this listener is attached only when the manufacturer is
            // not "common".
            startActivity(new Intent(getActivity(), ReportActivity.class));
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before every findPreference call below, which search the hierarchy inflated
        // here.
        addPreferencesFromResource(R.xml.help_preference);

        appManufactor = HhcApp.getAppManufactor();

        pfHelp = (PreferenceScreen) findPreference("help");

        // Both entries are looked up before the branch because the "common" case removes them
        // whole, while the other case removes single fields from pfCompany.
        PreferenceScreen pfCompany = (PreferenceScreen) pfHelp.findPreference("companyInfo");
        Preference pfFeedback = pfHelp.findPreference("prefReport");
        if (appManufactor.equals("common")) {
            pfHelp.removePreference(pfCompany);
            pfHelp.removePreference(pfFeedback);
        } else {
            // 公司名称
            Preference pf = findPreference("company_info_name");
            String data = HhcApp.getCompanyName();
            // The name needs at least two characters to be shown, while the other company fields
            // need only one; otherwise the entry is removed from the company screen.
            if (data.length() > 1) {
                pf.setSummary(data);
            } else {
                pfCompany.removePreference(pf);
            }

            // 公司网址
            pf = findPreference("company_info_web");
            data = HhcApp.getCompanyWeb();
            if (data.length() > 0) {
                pf.setSummary(data);

                Uri uri;
                if (data.startsWith("http:") || data.startsWith("https:")) {
                    uri = Uri.parse(data);
                } else {
                    uri = Uri.parse("http://" + data);
                }
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // With an intent set, tapping the entry launches it directly without needing a
                // click listener.
                pf.setIntent(it);
            } else {
                pfCompany.removePreference(pf);
            }

            // 公司E-mail
            pf = findPreference("company_info_email");
            data = HhcApp.getCompanyEmail();
            if (data.length() > 0) {
                pf.setSummary(data);

                // A mailto URI with the view action opens a mail app addressed to this value.
                Uri uri = Uri.parse("mailto:" + data);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                pf.setIntent(it);
            } else {
                pfCompany.removePreference(pf);
            }

            // 公司电话号码
            pf = findPreference("company_info_tel");
            data = HhcApp.getCompanyTel();
            if (data.length() > 0) {
                pf.setSummary(data);

                // A tel URI with the view action opens the dialer with the number filled in,
                // without placing the call.
                Uri uri = Uri.parse("tel:" + data);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                pf.setIntent(it);
            } else {
                pfCompany.removePreference(pf);
            }

            // 公司传真号码
            pf = findPreference("company_info_fax");
            data = HhcApp.getCompanyFax();
            if (data.length() > 0) {
                // Fax, address and QQ only get a summary; no intent is set, so tapping them does
                // nothing.
                pf.setSummary(data);
            } else {
                pfCompany.removePreference(pf);
            }

            // 公司地址
            pf = findPreference("company_info_address");
            data = HhcApp.getCompanyAddress();
            if (data.length() > 0) {
                pf.setSummary(data);
            } else {
                pfCompany.removePreference(pf);
            }

            // 公司QQ
            pf = findPreference("company_info_qq");
            data = HhcApp.getCompanyQQ();
            if (data.length() > 0) {
                pf.setSummary(data);
            } else {
                pfCompany.removePreference(pf);
            }
        }


        // Wifi Manual
        updateWifiManual();

        // Usb Manual
        updateUsbManual();

        // Ble Manual
        updateBleManual();

        // Set Preference's click listener
        setClickListener();
    }

    /**
     * Uses the same language rule and path as the click listener and removes the entry when the
     * file is absent at creation time.
     */
    private void updateWifiManual() {
        String manualName;
        String display_lang = Locale.getDefault().getLanguage();
        if (display_lang.endsWith("zh")) {
            manualName = HhcApp.getWifiManualCnName();
        } else {
            manualName = HhcApp.getWifiManualEnName();
        }
        File file = new File(HhcApp.getDocDir() + manualName);
        if (!file.exists()) {
            Preference pf = findPreference("prefManualWifi");
            pfHelp.removePreference(pf);
        }
    }

    /**
     * Same check as updateWifiManual, for the USB manual and the prefManualUsb entry.
     */
    private void updateUsbManual() {
        String manualName;
        String display_lang = Locale.getDefault().getLanguage();
        if (display_lang.endsWith("zh")) {
            manualName = HhcApp.getUsbManualCnName();
        } else {
            manualName = HhcApp.getUsbManualEnName();
        }
        File file = new File(HhcApp.getDocDir() + manualName);
        if (!file.exists()) {
            Preference pf = findPreference("prefManualUsb");
            pfHelp.removePreference(pf);
        }
    }

    /**
     * Same check as updateWifiManual, for the BLE manual and the prefManualBle entry.
     */
    private void updateBleManual() {
        String manualName;
        String display_lang = Locale.getDefault().getLanguage();
        if (display_lang.endsWith("zh")) {
            manualName = HhcApp.getBleManualCnName();
        } else {
            manualName = HhcApp.getBleManualEnName();
        }
        File file = new File(HhcApp.getDocDir() + manualName);
        if (!file.exists()) {
            Preference pf = findPreference("prefManualBle");
            pfHelp.removePreference(pf);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The version summary is rebuilt on every resume, not only once in onCreate.
        updatePreference();
    }

    private void setClickListener() {
        Preference pf;

        // 检查版本
        pf = findPreference("prefVersion");
        // Each lookup is null-checked because an entry removed in onCreate, such as a manual whose
        // file is missing, is no longer found.
        if (pf != null) {
            pf.setOnPreferenceClickListener(mOnCheckVersion);
        }

        // 用Wifi Adapter手册
        pf = findPreference("prefManualWifi");
        if (pf != null) {
            pf.setOnPreferenceClickListener(mOnOpenManualWifi);
        }

        // 用Usb Adapter手册
        pf = findPreference("prefManualUsb");
        if (pf != null) {
            pf.setOnPreferenceClickListener(mOnOpenManualUsb);
        }

        // 用Ble Adapter手册
        pf = findPreference("prefManualBle");
        if (pf != null) {
            pf.setOnPreferenceClickListener(mOnOpenManualBle);
        }

        // Feedback
        if (!appManufactor.equals("common")) {
            pf = findPreference("prefReport");
            if (pf != null) {
                pf.setOnPreferenceClickListener(mOnReport);
            }
        }

    }

    private void updatePreference() {

        Preference pf;

        // Check version
        pf = findPreference("prefVersion");
        // The summary is the version name with the click-to-check hint appended directly, with no
        // separator added between them.
        pf.setSummary(VersionManager.getVersionName()
                + getString(R.string.help_click_to_check_version));

    }
}
