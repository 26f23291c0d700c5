/*
 * Scans for nearby Bluetooth LE devices whose names start with a set prefix, keeps one entry per
 * device address, and after a fixed wait stops scanning and hands the list to the listener. The
 * constructor picks the channel type and turns on the adapter. scan() empties the shared list,
 * then starts either the legacy callback (before Lollipop) or the BluetoothLeScanner callback.
 * Both callbacks add to that one list, and a delayed Runnable stops the scan and reports it.
 */
package com.quamevan.hhc.bleAdapter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import com.quamevan.hhc.AdapterScanner;
import com.quamevan.hhc.HhcApp;

import java.util.ArrayList;

public class BleAdapterScanner implements AdapterScanner {
    private BluetoothAdapter mBleAdapter;
    private ArrayList<BleAdapter> mAdapterList;
    private BluetoothLeScanner mLeScanner;
    private AdapterScanner.Listener mListener;
    /**
     * Set from chType in the constructor and stamped on every BleAdapter found; only UPGRADE also
     * accepts "vNFR-" names, and only in the Lollipop callback.
     */
    private BleAdapter.BleChannelType mChannelType = BleAdapter.BleChannelType.BLE_CHANNEL_NULL;
    // Bound to the constructing thread's Looper; scan() cancels the pending report.
    private final Handler scanWaitHandler = new Handler();

    public BleAdapterScanner(Context context, AdapterScanner.Listener listener, String chType) {
        // "ble-m" gives MASTER, "ble-s" gives SLAVE, and any other string gives UPGRADE; a null
        // chType throws NullPointerException, as a switch on String does.
        switch(chType) {
            case "ble-m": mChannelType = BleAdapter.BleChannelType.BLE_CHANNEL_MASTER; break;
            case "ble-s": mChannelType = BleAdapter.BleChannelType.BLE_CHANNEL_SLAVE; break;
            default: mChannelType = BleAdapter.BleChannelType.BLE_CHANNEL_UPGRADE; break;
        }

        mAdapterList = new ArrayList<BleAdapter>();
        mListener = listener;

        final BluetoothManager bleManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        // get a reference to the BluetoothAdapter through BluetoothManager
        mBleAdapter = bleManager.getAdapter();
        if (!mBleAdapter.isEnabled()) {
			mBleAdapter.enable();
        }

        // Can be null if Bluetooth was just asked to turn on, which is why scan() fetches the
        // scanner again.
        mLeScanner = mBleAdapter.getBluetoothLeScanner();
    }

    @Override
    public void onResume() {    }

    @Override
    public void onPause() {    }

    private ScanCallback leCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                String mName = "HART-";
                String appManufactor = HhcApp.getAppManufactor();
                // A device with no name makes getName() return null; the exception is caught and
                // that result is dropped.
                try {
                    // For this manufacturer value the expected name prefix is "END--" instead of
                    // "HART-".
                    if(appManufactor.equals("endkos"))
                    {
                        mName = "END--";
                    }
                    if (device.getName().startsWith(mName)) {
                        int i = 0;
                        // Linear search by address: i reaches size only when no entry matches.
                        // With 3 entries and no match, i ends at 3 and the device is added. A
                        // repeat report keeps the first entry and its first RSSI.
                        for (i = 0; i < mAdapterList.size(); i++) {
                            BleAdapter ada = mAdapterList.get(i);
                            if (ada.mAddress.equals(device.getAddress()))
                                break;
                        }
                        if (i >= mAdapterList.size()) {
                            mAdapterList.add(new BleAdapter(mChannelType, device.getName(), device.getAddress(), rssi));
                        }
                    }
                    else if(mChannelType == BleAdapter.BleChannelType.BLE_CHANNEL_UPGRADE) {
                        if (device.getName().startsWith("vNFR-")) {
                            int i = 0;
                            for (i = 0; i < mAdapterList.size(); i++) {
                                BleAdapter ada = mAdapterList.get(i);
                                if (ada.mAddress.equals(device.getAddress()))
                                    break;
                            }
                            if (i >= mAdapterList.size()) {
                                mAdapterList.add(new BleAdapter(mChannelType, device.getName(), device.getAddress(), rssi));
                            }
                        }
                    }
                }
                catch(Exception e){

                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // Only the superclass is told; the delayed report still fires with whatever was
            // collected.
            super.onScanFailed(errorCode);
        }

    };

    /**
     * Used only before Lollipop; unlike leCallback, it never accepts "vNFR-" devices.
     */
    private BluetoothAdapter.LeScanCallback mBleScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public  void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            String mName = "HART-";
            if(HhcApp.getAppManufactor().equals("endkos"))
            {
                mName = "END--";
            }

            // devices without a name are skipped
            if (device.getName() != null && device.getName().startsWith(mName)) {
                int i = 0;
                for (i = 0; i < mAdapterList.size(); i++) {
                    BleAdapter ada = mAdapterList.get(i);
                    if (ada.mAddress.equals(device.getAddress()))
                        break;
                }
                if (i >= mAdapterList.size()) {
                    mAdapterList.add(new BleAdapter(mChannelType, device.getName(), device.getAddress(), rssi));
                }
            }
        }

    };

    /**
     * Start to scan device
     */
    @Override
    public void scan() {
        // Clearing first makes a repeat scan report only this run's devices. Removing the old
        // report stops it firing early with this scan's half-filled list.
        mAdapterList.clear();
        scanWaitHandler.removeCallbacksAndMessages(null);
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBleAdapter.startLeScan(mBleScanCallback);
        }
        else {
            ScanSettings.Builder scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED);
            // Null while Bluetooth is still turning on: this scan then reports an empty list.
            mLeScanner = mBleAdapter.getBluetoothLeScanner();
            if (mLeScanner != null) mLeScanner.startScan(null, scanSettings.build(), leCallback);
        }

        Runnable scanWait = new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                    mBleAdapter.stopLeScan(mBleScanCallback);
                }
                else if (mLeScanner != null) {
                    mLeScanner.stopScan(leCallback);
                }

                // Hands over the same ArrayList object, not a copy, so the next scan() clears what
                // the listener holds.
                mListener.onScanFinish(mAdapterList);
            }
        };

        // The scan runs for 4000 ms, then stops and reports.
        scanWaitHandler.postDelayed(scanWait, 4000);
    }

    @Override
    public void stop() {
        // Only the radio scan stops; the delayed report is not removed, so onScanFinish still
        // arrives when the wait ends.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            mBleAdapter.stopLeScan(mBleScanCallback);
        }
        else if (mLeScanner != null) {
            mLeScanner.stopScan(leCallback);
        }
    }
}
