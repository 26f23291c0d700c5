package com.quamevan.hhc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.quamevan.hhc.bleAdapter.BleAdapter;

import de.greenrobot.event.EventBus;

/**
 * BLE连接管理Activity
 *
 */
public class BleRemoteActivity extends MyBaseActivity {

    /**
     * Connection screen for the BLE adapter. mBleAdapter is re-read from
     * Adapter.getActiveAdapter() in onExit, onBleConnectClick and the event handlers. Other
     * methods use whatever value was stored last.
     */
    private Button mConnect;
    private TextView mAdapterSn, mAdapterState;

    private BleAdapter mBleAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Up arrow enabled here reaches onMenuItemSelected as android.R.id.home, which
        // disconnects and finishes.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.ble_remote_activity);
        mConnect = (Button) findViewById(R.id.ble_connect);

        mAdapterSn = (TextView) findViewById(R.id.adapter_sn);

        mAdapterState = (TextView) findViewById(R.id.start_remote_state);
        // Shows "disconnected" until a sticky remote-state event is delivered on registration.
        mAdapterState.setText(R.string.start_remote_disconnected);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With a sticky registration, the last posted event of each type is delivered at once, so
        // the labels catch up after every resume. It must stay paired with the unregister in
        // onPause, or the activity would receive events while paused.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    private void onExit() {
        // Disconnects only a connected adapter. When no adapter is active, it does nothing.
        mBleAdapter = (BleAdapter) Adapter.getActiveAdapter();
        if (mBleAdapter != null && mBleAdapter.isConnected()) {
            mBleAdapter.disconnect();
        }
    }

    /**
     * Event handler for menu items.
     *
     * @param featureId The panel that the menu is in.
     * @param item      The menu item that was selected.
     * @return boolean Return false to allow normal menu processing to proceed,
     * true to consume it here.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onExit();
            finish();
        }

        return super.onMenuItemSelected(featureId, item);
    }

    public void onBleConnectClick(final View view) {
        mBleAdapter = (BleAdapter) Adapter.getActiveAdapter();
        // connected, disconnect the connection
        if ((mBleAdapter != null) && mBleAdapter.isConnected()) {
            // Asks before disconnecting. "No" dismisses the dialog with no other effect.
            new AlertDialog.Builder(BleRemoteActivity.this)
                    .setMessage(R.string.disconnect_ask)
                    .setPositiveButton(android.R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mBleAdapter.disconnect();
                                    // update UI
                                    mAdapterSn.setText("");
                                    mConnect.setText(R.string.action_adapter_connect);
                                }
                            }).setNegativeButton(android.R.string.no, null)
                    .show();
        } else {
            Intent intent = new Intent(getApplicationContext(), AdapterListActivity_.class);
            Bundle bundle = new Bundle();
            // The adapter list screen receives "ble-s" as its connectType.
            bundle.putString("connectType", "ble-s");
            intent.putExtras(bundle);

            this.startActivity(intent);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean rc;

        // Back and Home both disconnect before finishing. Returning true stops the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {

            onExit();
            this.finish();
            rc = true;
        } else {
            rc = super.onKeyDown(keyCode, event);
        }

        return rc;
    }

    /**
     * This method will be called when a message in messageBus is delivered to
     * this subscriber. If we use the {@link EventBus#registerSticky(Object)},
     * it is possible that the event occur before this subscriber start
     * (register), so we will receive this event at once if we start subscribe.
     **/
    public void onEventMainThread(AdapterEvent.BleConnection e) {

        if (e.equals(AdapterEvent.BleConnection.CONNECTED)) {

            // Read again: the adapter that connected was picked on another screen.
            mBleAdapter = (BleAdapter) Adapter.getActiveAdapter();
            mAdapterSn.setText(mBleAdapter.getSn());
            mConnect.setText(R.string.action_wifi_disconnect);

        } else if (e.equals(AdapterEvent.BleConnection.DISCONNECTED)) {

            mAdapterSn.setText("");
            mConnect.setText(R.string.action_adapter_connect);
        }
    }

    /**
     * This method will be called when a message in messageBus is delivered to
     * this subscriber. If we use the {@link EventBus#registerSticky(Object)},
     * it is possible that the event occur before this subscriber start
     * (register), so we will receive this event at once if we start subscribe.
     **/
    public void onEventMainThread(AdapterEvent.BleRemoteConnectionState e) {

        // Refreshed on every remote-state event, because the active adapter may have changed since
        // the last read.
        mBleAdapter = (BleAdapter) Adapter.getActiveAdapter();

        if (e.equals(AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_DISCONNECTED)) {

            mAdapterSn.setText(mBleAdapter.getSn());
            mAdapterState.setText(R.string.start_remote_disconnected);

        } else if (e.equals(AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_CONNECTING)) {

            mAdapterSn.setText(mBleAdapter.getSn());
            mAdapterState.setText(R.string.start_remote_connecting);

        } else if (e.equals(AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_CONNECTED_SERVER)) {

            // The server and peer states change only the state text and leave the serial number as
            // shown.
            mAdapterState.setText(R.string.start_remote_connected_server);

        } else if (e.equals(AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_CONNECTED_PEER)) {

            mAdapterState.setText(R.string.start_remote_connected_peer);
        }
    }
}
