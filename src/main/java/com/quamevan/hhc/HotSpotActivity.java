package com.quamevan.hhc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quamevan.hhc.wifiAdapter.UdpHartChannel;
import com.quamevan.hhc.wifiAdapter.WifiAdapter;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/**
 * For an adapter that joins the phone's own hotspot instead of offering its network: shows
 * whether the hotspot is on, opens the system's tethering settings, and lists the hotspot's
 * clients. The picked client gets the local UDP channel.
 */
@EActivity(R.layout.hotspot_activity)
public class HotSpotActivity extends MyBaseActivity {

    private static final String TAG = "HotSpotActivity";

    /**
     * The kernel's ARP table: the hotspot's clients are listed there.
     */
    static String mArpPath = "/proc/net/arp";

    @ViewById(R.id.hotspot_state)       TextView mStateText;
    @ViewById(R.id.hotspot_client_list) ListView mClientList;
    @ViewById(R.id.hotspot_client_empty) TextView mClientEmpty;

    private ArrayList<String> mClients = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUpFinishes();
        setTitle(R.string.adapters_hotspot_title);
    }

    @AfterViews
    void afterCreateViews() {
        mClientList.setEmptyView(mClientEmpty);
        mClientList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mClients));
    }

    /**
     * Refreshed on every return, e.g. from the tethering settings.
     */
    @Override
    protected void onResume() {
        super.onResume();

        boolean on = isHotSpotOn();
        mStateText.setText(on ? R.string.adapters_hotspot_on : R.string.adapters_hotspot_off);
        EventBus.getDefault().postSticky(new AdapterEvent.HotSpotState(on));

        readClients();
        ((ArrayAdapter<?>) mClientList.getAdapter()).notifyDataSetChanged();
    }

    /**
     * WifiManager.isWifiApEnabled is hidden, so it is called by reflection; false when it is
     * not there.
     */
    private boolean isHotSpotOn() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            return (Boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            Log.w(TAG, e.toString());
            return false;
        }
    }

    /**
     * ARP lines are "IP HW-type Flags HW-address Mask Device" after a header line. Only complete
     * entries (flags 0x2) with a real hardware address count.
     */
    private void readClients() {
        mClients.clear();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(mArpPath));
            String line = reader.readLine(); // header
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length < 4) {
                    continue;
                }
                if (fields[2].equals("0x2") && !fields[3].equals("00:00:00:00:00:00")
                        && !mClients.contains(fields[0])) {
                    mClients.add(fields[0]);
                }
            }
        } catch (Exception e) {
            // not readable on every Android version: the list stays empty
            Log.w(TAG, e.toString());
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception e) {
            }
        }
    }

    @Click(R.id.hotspot_settings)
    void onHotSpotSettings() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.TetherSettings"));
        try {
            startActivity(intent);
        } catch (Exception e) {
            // not there or not exported on this system
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    /**
     * The client becomes the active adapter before the channel opens: the engine checks the DD
     * licence with the active adapter's SN while it connects.
     */
    @ItemClick(R.id.hotspot_client_list)
    void clientClicked(int position) {
        String ip = mClients.get(position);

        Adapter.setActiveAdapter(new WifiAdapter(ip, 0));
        EventBus.getDefault().postSticky(new AdapterEvent.ConnectToHotspot(ip));
        UdpHartChannel.connectToLocal(ip);
        EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.LOCAL);

        finish();
    }
}
