package com.quamevan.hhc.wifiAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.quamevan.hhc.Adapter;
import com.quamevan.hhc.AdapterEvent;
import com.quamevan.hhc.R;
import com.quamevan.hhc.utils.Utils;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * An adapter with its own open Wi-Fi network (SSID "HART-<sn>"). connect joins that network and
 * opens the UDP HART channel to its gateway, the adapter. An adapter found as a hotspot client is
 * named by its IP and is not joined.
 */
public class WifiAdapter extends Adapter {

    private String mSsid;
    private int mRssi;

    private Context mContext = null;
    private int mNetworkId = -1;        // network added for the adapter
    private int mLastNetworkId = -1;    // network the phone was on before
    private ProgressDialog mProcessDialog = null;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public WifiAdapter(String ssid, int rssi) {
        mSsid = ssid;
        mRssi = rssi;
    }

    @Override
    public String getName() {
        return mSsid;
    }

    @Override
    public int getRssi() {
        return mRssi;
    }

    /**
     * The SN the connected adapter reports, else the SSID without its 5-character prefix.
     */
    @Override
    public String getSn() {
        String sn = getInfo("sn");
        if (sn.length() > 0) {
            return sn;
        }
        if (mSsid.length() > 5 && mSsid.charAt(4) == '-') {
            return mSsid.substring(5);
        }
        return mSsid;
    }

    @Override
    public String getVer() {
        return getInfo("versionName");
    }

    // One field of the engine's adapter info, "" while no adapter answers.
    private String getInfo(String key) {
        try {
            JSONObject obj = new JSONObject(WifiAdapterOm.getInstance().getAdapterInfo());
            return obj.getString(key);
        } catch (Exception e) {
            return "";
        }
    }

    // SSIDs come back quoted from WifiInfo.
    private boolean isOnAdapterNetwork(WifiInfo info) {
        if (info == null || info.getSSID() == null) {
            return false;
        }
        return info.getSSID().replace("\"", "").equals(mSsid);
    }

    // DhcpInfo.gateway holds the IPv4 address with its first byte in the lowest 8 bits.
    private static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    /**
     * Joins the adapter's network, then opens the UDP channel to its gateway. Checks run every
     * 500 ms; after 20 failed checks (10 s) it gives up and alerts. Once connected, a context that
     * is an Activity (the adapter list) is finished.
     */
    @Override
    public void connect(final Context context) {
        mContext = context.getApplicationContext();
        final WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        setActiveAdapter(this);

        WifiInfo info = wifiManager.getConnectionInfo();
        if (!isOnAdapterNetwork(info)) {
            // remembered for reconnectLastWifi
            if (info != null && info.getNetworkId() != -1) {
                mLastNetworkId = info.getNetworkId();
            }

            // the adapter's network is open
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + mSsid + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            mNetworkId = wifiManager.addNetwork(config);
            wifiManager.enableNetwork(mNetworkId, true);
        }

        mProcessDialog = ProgressDialog.show(context, "",
                context.getString(R.string.connect_state_connecting));

        final Runnable connecting = new Runnable() {
            int count = 0;

            public void run() {
                DhcpInfo dhcp = wifiManager.getDhcpInfo();
                if (isOnAdapterNetwork(wifiManager.getConnectionInfo()) && dhcp != null && dhcp.gateway != 0) {
                    mProcessDialog.dismiss();
                    onConnected(intToIp(dhcp.gateway));
                    finish(context);
                } else if (count++ >= 19) {
                    mProcessDialog.dismiss();
                    // the list stays open, so another adapter can be picked
                    reconnectLastWifi();
                    Utils.Alert(context, R.string.adapters_wifi_connect_failed);
                    EventBus.getDefault().postSticky(AdapterEvent.WifiConnection.DISCONNECTED);
                } else {
                    mHandler.postDelayed(this, 500);
                }
            }
        };

        mHandler.post(connecting);
    }

    private void onConnected(String gatewayIp) {
        UdpHartChannel.connectToLocal(gatewayIp);
        EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.LOCAL);
        EventBus.getDefault().postSticky(AdapterEvent.WifiConnection.CONNECTED);
        WifiAdapterOm.getInstance().fetchNewestVersion();
    }

    private void finish(Context context) {
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Drops the adapter's network and rejoins the one the phone was on before connect.
     */
    public void reconnectLastWifi() {
        if (mContext == null) {
            return;
        }
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (mNetworkId != -1) {
            wifiManager.disableNetwork(mNetworkId);
            wifiManager.removeNetwork(mNetworkId);
            mNetworkId = -1;
        }
        if (mLastNetworkId != -1) {
            wifiManager.enableNetwork(mLastNetworkId, true);
            mLastNetworkId = -1;
        }
    }
}
