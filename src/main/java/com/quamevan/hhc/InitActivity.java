package com.quamevan.hhc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;

/**
 * Launch step that starts WelcomeActivity and finishes. While a recorded instance is still alive, a
 * new one calls finish(). The static reference is overwritten either way, and cleared when the
 * recorded instance is destroyed.
 */
@EActivity
public class InitActivity extends Activity {

    public static InitActivity hhcActivity = null;

    @App
    HhcApp hhcApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(hhcActivity != null){
            finish();
        }
        hhcActivity = this;
    }

    @Override
    public void onDestroy() {
        if (hhcActivity == this) {
            hhcActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        startActivity(new Intent(this, WelcomeActivity.class));
        finish();
    }
}
