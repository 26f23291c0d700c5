package com.quamevan.hhc.wifiAdapter;

import android.util.Log;

import com.quamevan.hhc.Repo;

import org.json.JSONObject;

/**
 * Operation and maintenance of the Wi-Fi adapter: its info from the engine, and the newest
 * adapter version the update server lists (fetched in the background, then cached).
 */
public class WifiAdapterOm {

    private static final String TAG = "WifiAdapterOm";

    private static WifiAdapterOm mInstance = null;

    // Newest version on the server; -1 until a fetch succeeded.
    private volatile int mNewVersionCode = -1;
    private volatile String mNewVersionName = "";

    public static synchronized WifiAdapterOm getInstance() {
        if (mInstance == null) {
            mInstance = new WifiAdapterOm();
        }
        return mInstance;
    }

    /**
     * JSON {"hwVersionName","versionName","versionCode","sn"} of the adapter on the UDP channel,
     * "" when none is connected.
     */
    public native String getAdapterInfo();

    /**
     * Reads adapter/verInfo from the update server off the main thread and keeps the answer.
     */
    public void fetchNewestVersion() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String verInfo = Repo.getFileContent(false, "adapter/verInfo");
                if (verInfo == null) {
                    return;
                }
                try {
                    JSONObject obj = new JSONObject(verInfo);
                    mNewVersionName = obj.getString("versionName");
                    mNewVersionCode = obj.getInt("versionCode");
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }).start();
    }

    // True when the server lists a newer version than the connected adapter runs.
    public boolean hasNewVersion() {
        if (mNewVersionCode < 0) {
            return false;
        }
        try {
            JSONObject obj = new JSONObject(getAdapterInfo());
            return mNewVersionCode > obj.getInt("versionCode");
        } catch (Exception e) {
            return false;
        }
    }

    public String getNewVersionName() {
        return mNewVersionName;
    }
}
