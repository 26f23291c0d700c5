/*
 * Shows the serial number and remote-session state of the active USB adapter. The start button
 * opens a slave-channel connection through UsbAdapter. Sticky OtgRemoteConnectionState events
 * arriving between onResume and onPause update the state text. Leaving by the home action, back or
 * home key disconnects the adapter before finishing.
 */
package com.quamevan.hhc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.quamevan.hhc.usbAdapter.UsbAdapter;

import de.greenrobot.event.EventBus;

public class UsbRemoteActivity extends MyBaseActivity {
    private TextView mAdapterSn;
    private TextView mAdapterState;
    private UsbAdapter mUsbAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.usb_remote_activity);
        // The active adapter must already be a UsbAdapter: another adapter type throws on the
        // cast, and null throws at getSn below. Every later handler uses this same reference.
        mUsbAdapter = (UsbAdapter)Adapter.getActiveAdapter();
        mAdapterSn = (TextView)findViewById(R.id.adapter_sn);
        mAdapterState = (TextView)findViewById(R.id.start_remote_state);

        mAdapterSn.setText(mUsbAdapter.getSn());
        mAdapterState.setText(R.string.start_remote_disconnected);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sticky registration delivers the latest state event at once, so the text catches up with
        // changes made while paused.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    private void onExit() {
        mUsbAdapter.UsbAdapterDisconnect();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onExit();
            finish();
        }
        // The home action still passes to the base class after finishing.
        return super.onMenuItemSelected(featureId, item);    }

    public void onGetSnClick(View view) {
        TextView mEdit   = (TextView)findViewById(R.id.adapter_sn);
        mEdit.setText(mUsbAdapter.getSn());
    }

    public void onStartRemoteClick(View view) {
        // The serial is refreshed only when the connect call reports success; the state text waits
        // for events.
        if(mUsbAdapter.UsbAdapterConnect(this, UsbAdapter.UsbChannelType.USB_CHANNEL_SLAVE) == true){
            TextView mEdit   = (TextView)findViewById(R.id.adapter_sn);
            mEdit.setText(mUsbAdapter.getSn());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;

        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            onExit();
            finish();
            bRet = true;
         } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    public void onEventMainThread(AdapterEvent.OtgRemoteConnectionState event) {

        if (event.equals(AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED)) {
            mAdapterSn.setText(mUsbAdapter.getSn());
            mAdapterState.setText(R.string.start_remote_disconnected);
        } else if (event.equals(AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_CONNECTING)){
            mAdapterSn.setText(mUsbAdapter.getSn());
            mAdapterState.setText(R.string.start_remote_connecting);
        } else if (event.equals(AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_SERVER)){
            mAdapterState.setText(R.string.start_remote_connected_server);
        }else if (event.equals(AdapterEvent.OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER)){
            mAdapterState.setText(R.string.start_remote_connected_peer);
        }
    }
}
