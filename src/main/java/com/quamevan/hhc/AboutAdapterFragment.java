/*
 * Fills a preference screen with the adapter's details. onCreate reads the adapter-info JSON
 * string from the WifiAdapterOm singleton and writes its hardware version, version and serial
 * number into three preference summaries. A pending newer version is appended to the version
 * summary, and any failure is only logged.
 */
package com.quamevan.hhc;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.quamevan.hhc.wifiAdapter.WifiAdapterOm;

import org.json.JSONObject;

public class AboutAdapterFragment extends PreferenceFragment {

    private static final String TAG = "AboutAdapterFragment";

    public AboutAdapterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.about_adapter_activity);
        getAdapterDeviceInfo();
    }

    private void updatePreference(String deviceInfo) {
        try {
            JSONObject obj = new JSONObject(deviceInfo);
            findPreference("prefAdapterHwVersion").setSummary(obj.getString("hwVersionName"));
            findPreference("prefAdapterVersion").setSummary(obj.getString("versionName"));
            findPreference("prefAdapterSn").setSummary(obj.getString("sn"));
            // This replaces the summary written above rather than adding to it: with versionName
            // "1.2" and new version "1.3" the summary becomes "1.2", then the localized
            // new-version text, then "1.3".
            if (WifiAdapterOm.getInstance().hasNewVersion()) {
                String newVersion = WifiAdapterOm.getInstance().getNewVersionName();
                findPreference("prefAdapterVersion")
                        .setSummary(
                                obj.getString("versionName")
                                        + getString(R.string.about_adapter_new_version)
                                        + newVersion);
            } else {
                findPreference("prefAdapterVersion").setOnPreferenceClickListener(null);
            }


        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    private void getAdapterDeviceInfo() {
        updatePreference(WifiAdapterOm.getInstance().getAdapterInfo());
    }

}
