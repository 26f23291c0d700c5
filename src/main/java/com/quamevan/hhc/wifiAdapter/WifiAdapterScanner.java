package com.quamevan.hhc.wifiAdapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.quamevan.hhc.AdapterScanner;
import com.quamevan.hhc.HhcApp;

import java.util.ArrayList;
import java.util.List;

/**
 * Scans for Wi-Fi adapters: networks whose SSID starts with the adapter prefix. Results are
 * reported once, 4 s after scan(), on the thread that called scan().
 */
public class WifiAdapterScanner implements AdapterScanner {
    private Context mContext;
    private WifiManager mWifiManager;
    private ArrayList<WifiAdapter> mAdapterList;
    private AdapterScanner.Listener mListener;
    private Handler mScanWaitHandler = null;
    private boolean mReceiverRegistered = false;

    public WifiAdapterScanner(Context context, AdapterScanner.Listener listener) {
        mContext = context.getApplicationContext();
        mListener = listener;
        mAdapterList = new ArrayList<WifiAdapter>();

        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (!mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    private BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateList();
        }
    };

    @Override
    public void onResume() {
        if (!mReceiverRegistered) {
            mContext.registerReceiver(mScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            mReceiverRegistered = true;
        }
    }

    @Override
    public void onPause() {
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mScanReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * Adds the adapters among the latest scan results, one per SSID with its strongest level.
     */
    private void updateList() {
        String prefix = "HART-";
        if (HhcApp.getAppManufactor().equals("endkos")) {
            prefix = "END--";
        }

        List<ScanResult> results = mWifiManager.getScanResults();
        if (results == null) {
            return;
        }
        for (ScanResult result : results) {
            if (result.SSID == null || !result.SSID.startsWith(prefix)) {
                continue;
            }
            int i = 0;
            for (i = 0; i < mAdapterList.size(); i++) {
                if (mAdapterList.get(i).getName().equals(result.SSID))
                    break;
            }
            if (i >= mAdapterList.size()) {
                mAdapterList.add(new WifiAdapter(result.SSID, result.level));
            } else if (result.level > mAdapterList.get(i).getRssi()) {
                mAdapterList.set(i, new WifiAdapter(result.SSID, result.level));
            }
        }
    }

    private Runnable mScanWait = new Runnable() {
        @Override
        public void run() {
            // The system may throttle scans and answer with its cached results only, so they are
            // read once more here.
            updateList();
            mListener.onScanFinish(mAdapterList);
        }
    };

    /**
     * Start to scan adapters
     */
    @Override
    public void scan() {
        // Each scan starts from an empty list, like the BLE scanner.
        stop();
        mAdapterList.clear();
        mWifiManager.startScan();

        // The Handler is bound to the calling thread's Looper.
        mScanWaitHandler = new Handler();
        mScanWaitHandler.postDelayed(mScanWait, 4000);
    }

    @Override
    public void stop() {
        if (mScanWaitHandler != null) {
            mScanWaitHandler.removeCallbacks(mScanWait);
        }
    }
}
