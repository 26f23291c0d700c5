package com.quamevan.hhc;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of every screen: records itself as the current activity, which MyWidget and the dialogs
 * started from background code use as their host.
 */
public class MyBaseActivity extends Activity {

    private boolean mUpFinishes = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HhcApp.setCurrentActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        HhcApp.setCurrentActivity(this);
    }

    @Override
    protected void onDestroy() {
        HhcApp.removeActivity(this);
        super.onDestroy();
    }

    /**
     * Shows the Up arrow; Up then finishes the screen. Screens that handle Up themselves do not
     * call this.
     */
    protected void setUpFinishes() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mUpFinishes = true;
    }

    /** A screen with Up that only hosts fragment. */
    protected void hostFragment(Fragment fragment, int titleId) {
        setUpFinishes();
        setTitle(titleId);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mUpFinishes && item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
