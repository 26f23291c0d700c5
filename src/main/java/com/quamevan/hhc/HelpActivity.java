package com.quamevan.hhc;

import android.os.Bundle;

/**
 * Help: version check, manuals, company info and feedback; hosts HelpFragment.
 */
public class HelpActivity extends MyBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(new HelpFragment(), R.string.screens_help_title);
    }
}
