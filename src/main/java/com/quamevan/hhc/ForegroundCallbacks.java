package com.quamevan.hhc;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether the app as a whole is in the foreground. It counts resumed activities; when the
 * last one pauses, a short delayed check reports background unless another activity resumed in
 * the meantime (switching between screens is not a trip to the background).
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {

    private static final long CHECK_DELAY = 500;

    public interface Listener {
        void onBecameForeground();
        void onBecameBackground();
    }

    private static ForegroundCallbacks mInstance;

    private Application mApplication;
    private boolean mForeground = false;
    private int mResumed = 0;
    private Handler mHandler = new Handler(Looper.getMainLooper());
    private List<Listener> mListeners = new CopyOnWriteArrayList<Listener>();

    private Runnable mCheck = new Runnable() {
        @Override
        public void run() {
            if (mForeground && mResumed == 0) {
                mForeground = false;
                for (Listener l : mListeners) {
                    l.onBecameBackground();
                }
            }
        }
    };

    private ForegroundCallbacks(Application application) {
        mApplication = application;
    }

    /**
     * Registers the callbacks once per Application and returns the one instance.
     */
    public static ForegroundCallbacks init(Application application) {
        if (mInstance == null || mInstance.mApplication != application) {
            mInstance = new ForegroundCallbacks(application);
            application.registerActivityLifecycleCallbacks(mInstance);
        }
        return mInstance;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        mResumed++;
        mHandler.removeCallbacks(mCheck);
        if (!mForeground) {
            mForeground = true;
            for (Listener l : mListeners) {
                l.onBecameForeground();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (mResumed > 0) {
            mResumed--;
        }
        if (mResumed == 0) {
            mHandler.removeCallbacks(mCheck);
            mHandler.postDelayed(mCheck, CHECK_DELAY);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
