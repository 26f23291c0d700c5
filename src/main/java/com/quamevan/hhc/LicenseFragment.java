/*
 * Shows a license settings screen with a check button and a download button. Check reads the USB
 * adapter's serial number and alerts when no adapter is found or there is no network. Otherwise it
 * downloads the license for that serial and alerts the outcome. Download needs only a network. The
 * preference change listener is registered in onResume and removed in onPause, and its handler
 * does nothing.
 */
package com.quamevan.hhc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.quamevan.hhc.usbAdapter.UsbAdapter;
import com.quamevan.hhc.utils.Utils;

public class LicenseFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.license_activity);
        // Must follow addPreferencesFromResource, because findPreference finds nothing before the
        // screen is inflated. The listener fields are already set, since field initializers run at
        // construction.
        setClickListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key){
    }

    private void setClickListener() {
        // Listener for check license button
        findPreference("prefLicenseCheck").setOnPreferenceClickListener(mOnCheckLicense);
        // Listener for download license button
        findPreference("prefLicenseDownload").setOnPreferenceClickListener(mOnDownloadLicense);
    }

    private Preference.OnPreferenceClickListener mOnCheckLicense = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            UsbAdapter usbAdapter = new UsbAdapter(getActivity());
            String usbSn = usbAdapter.UsbAdapterReadSn(getActivity());

            if ("" == usbSn) {
                Utils.Alert(getActivity(), R.string.dialog_adapter_not_connected);
            } else if (!Utils.isConnectedToInternet()) {
                Utils.Alert(getActivity(), R.string.license_manager_no_network);
            } else {
                LicenseManager.downloadLicense(getActivity(), usbSn, true, new LicenseManager.OnLicenseCheckFinish() {
                    @Override
                    public void onLicenseCheckFinish(int licenseState) {
                        // State 0 shows the updated message; any other state is passed to Alert as
                        // a string resource id.
                        if (licenseState == 0) {
                            Utils.Alert(getActivity(), R.string.license_manager_dialog_updated);
                        }
                        else{
                            Utils.Alert(getActivity(), licenseState);
                        }
                    }
                });
            }
            return true;
        }
    };

    private Preference.OnPreferenceClickListener mOnDownloadLicense = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (!Utils.isConnectedToInternet()) {
                Utils.Alert(getActivity(), R.string.license_manager_no_network);
            } else {
                LicenseManager.downloadLicense(getActivity());
            }
            return true;
        }
    };
}
