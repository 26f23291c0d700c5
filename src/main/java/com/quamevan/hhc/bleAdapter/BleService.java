package com.quamevan.hhc.bleAdapter;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * GATT client for the adapter's UART-style service: bytes written to RX go to the adapter, bytes
 * notified on TX come back. Connection changes and received bytes go out as local broadcasts
 * (the actions BleAdapter listens for).
 */
public class BleService extends Service {
    private final static String TAG = BleService.class.getSimpleName();

    public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    // device state: battery, resistor, power switch, power output (4 bytes)
    public static final UUID STATE_CHAR_UUID = UUID.fromString("6e400004-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    // MTU asked for once notifications are on; the adapter may grant less.
    private static final int MTU_WANTED = 247;

    /**
     * ATT MTU of the link: 23 until the adapter grants a larger one. Writes carry MTU - 3 bytes.
     */
    public static int mMtu = 23;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;

    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void broadcastUpdate(final String action) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, String extra, byte[] value) {
        final Intent intent = new Intent(action);
        intent.putExtra(extra, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Services are discovered once connected. Notifications are then switched on one descriptor
     * write at a time (TX, then the state characteristic), and the MTU is asked for last: GATT
     * runs one operation at a time.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mConnectionState = STATE_CONNECTED;
                broadcastUpdate("ACTION_GATT_CONNECTED");
                Log.i(TAG, "Connected, discovering services: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mConnectionState = STATE_DISCONNECTED;
                mMtu = 23;
                broadcastUpdate("ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BluetoothGattCharacteristic ch = descriptor.getCharacteristic();
            if (TX_CHAR_UUID.equals(ch.getUuid())) {
                BluetoothGattCharacteristic stateChar = ch.getService().getCharacteristic(STATE_CHAR_UUID);
                if (stateChar != null && enableNotification(stateChar)) {
                    return;
                }
            }
            gatt.requestMtu(MTU_WANTED);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mMtu = mtu;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate("ACTION_DATA_AVAILABLE", "EXTRA_DATA", characteristic.getValue());
            } else if (STATE_CHAR_UUID.equals(characteristic.getUuid())) {
                broadcastUpdate("ACTION_DATA_AVAILABLE", "STATE_DATA", characteristic.getValue());
            }
        }
    };

    public boolean initialize() {
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Starts connecting; the result comes as ACTION_GATT_CONNECTED (or nothing, if the adapter
     * never answers).
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // a new connection each time: a previous GATT client is released first
        close();

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mConnectionState = STATE_CONNECTING;
        return true;
    }

    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    /**
     * Disconnects and releases the GATT client. Safe to call again when nothing is connected.
     */
    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.disconnect();
        close();
    }

    private void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mConnectionState = STATE_DISCONNECTED;
    }

    // Sets the characteristic's CCCD; true when the descriptor write was started.
    private boolean enableNotification(BluetoothGattCharacteristic ch) {
        mBluetoothGatt.setCharacteristicNotification(ch, true);
        BluetoothGattDescriptor descriptor = ch.getDescriptor(CCCD);
        if (descriptor == null) {
            return false;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Switches on TX notifications. Without the UART service the link is of no use:
     * DEVICE_DOES_NOT_SUPPORT_UART is sent.
     */
    public void enableTXNotification() {
        BluetoothGattService rxService = (mBluetoothGatt == null) ? null : mBluetoothGatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic txChar = (rxService == null) ? null : rxService.getCharacteristic(TX_CHAR_UUID);
        if (txChar == null) {
            Log.e(TAG, "UART service or TX characteristic not found");
            broadcastUpdate("DEVICE_DOES_NOT_SUPPORT_UART");
            return;
        }
        if (!enableNotification(txChar)) {
            mBluetoothGatt.requestMtu(MTU_WANTED);
        }
    }

    /**
     * Writes one packet (at most mMtu - 3 bytes) to RX. False when not connected or the write
     * could not start.
     */
    public boolean writeRXCharacteristic(byte[] value) {
        BluetoothGatt gatt = mBluetoothGatt;
        BluetoothGattService rxService = (gatt == null) ? null : gatt.getService(RX_SERVICE_UUID);
        BluetoothGattCharacteristic rxChar = (rxService == null) ? null : rxService.getCharacteristic(RX_CHAR_UUID);
        if (rxChar == null) {
            Log.e(TAG, "RX characteristic not found");
            return false;
        }
        rxChar.setValue(value);
        return gatt.writeCharacteristic(rxChar);
    }
}
