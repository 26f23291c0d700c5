/*
 * Opens the licence screen: hostFragment shows LicenseFragment under the licence title, and Up
 * finishes the activity.
 */
package com.quamevan.hhc;

import android.os.Bundle;

/**
 * Licence check and download; hosts LicenseFragment.
 */
public class LicenseActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(new LicenseFragment(), R.string.screens_license_title);
    }
}
