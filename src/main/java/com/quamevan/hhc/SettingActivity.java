package com.quamevan.hhc;

import android.os.Bundle;

/**
 * Settings, with the licence entry and the operation log; hosts SettingFragment.
 */
public class SettingActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(new SettingFragment(), R.string.screens_setting_title);
    }
}
