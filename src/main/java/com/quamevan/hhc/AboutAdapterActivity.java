package com.quamevan.hhc;

import android.os.Bundle;

/**
 * Information on the connected Wi-Fi adapter; hosts AboutAdapterFragment.
 */
public class AboutAdapterActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(new AboutAdapterFragment(), R.string.screens_about_adapter_title);
    }
}
