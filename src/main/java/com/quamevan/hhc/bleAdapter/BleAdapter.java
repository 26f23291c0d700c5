/*
 * Links to a BLE device through a bound BleService and buffers the bytes it receives in a 256-byte
 * ring. A local broadcast receiver handles the service's GATT actions. On connect and disconnect
 * it opens or closes the native link for the channel type and posts sticky EventBus events. On
 * data it appends each chunk to the ring and releases one semaphore permit. Readers drain the ring
 * through receive/getRecvedData, and can block in bleWaitSemaphore until data arrives. Ring access
 * and connection checks go through Adapter.getActiveAdapter() under that adapter's lock, so
 * connect() must make this instance active first. send() splits output into MTU-minus-3 packets.
 */
package com.quamevan.hhc.bleAdapter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quamevan.hhc.Adapter;
import com.quamevan.hhc.AdapterEvent;
import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.R;
import com.quamevan.hhc.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class BleAdapter extends Adapter {
    /**
     * Server address passed to the native slave open when a slave-channel GATT connection comes
     * up.
     */
    public static final String REMOTE_ADAPTOR_ADDRESS = "adapter.example";
    public BleService mBleService = null;
    private final String TAG = BleAdapter.class.getSimpleName();
    public String mName;
    public String mAddress;
    public int mRssi;

    /**
     * Ring capacity, used both for the free-space check and for wrapping the read and write
     * indices.
     */
    private int RECV_BUF_LEN = 256;
    private byte[] mRecvBuf;
    private byte[] mLastRecvBuf;
    /**
     * Count of unread bytes. It is needed because mRdPos equals mWrPos both when the ring is empty
     * and when it is full.
     */
    private int mDataLen;

    /**
     * Read and write indices, each kept in 0..RECV_BUF_LEN-1 by the wrap steps in getRecvedData
     * and the receiver.
     */
    private int mRdPos;
    private int mWrPos;

    private AdapterEvent.BleRemoteConnectionState mRemoteState = AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_DISCONNECTED;
    private BleChannelType mChannelType = BleChannelType.BLE_CHANNEL_NULL;

    /**
     * Set by the GATT connect and disconnect actions. isConnected requires CONNECTED here plus a
     * non-null mBleService.
     */
    private AdapterEvent.BleConnection mBleConnection = AdapterEvent.BleConnection.DISCONNECTED;
    private ProgressDialog mProcessDialog = null;
    private Handler mHandler = new Handler();

    /**
     * Fair semaphore holding one permit per received chunk, not per byte.
     */
    private volatile Semaphore mSemaphore = null;

    public BleAdapter(BleChannelType channelType, String name, String address, int rssi) {
        mName = name;
        mAddress = address;
        mRssi = rssi;

        mChannelType = channelType;
        mRecvBuf = new byte[RECV_BUF_LEN];
        mLastRecvBuf = new byte[RECV_BUF_LEN];
        mDataLen = 0;
        mRdPos = 0;
        mWrPos = 0;
        mRemoteState = AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_DISCONNECTED;
        // Starts with no permits, so a wait made before any data arrives runs until its timeout.
        mSemaphore = new Semaphore(0, true);
        // Binding is asynchronous, so mBleService stays null until onServiceConnected runs.
        bleServiceInit();
    }

    /**
     * These literals are the same ones compared in bleStatusChangeReceiver.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("DEVICE_DOES_NOT_SUPPORT_UART");
        return intentFilter;
    }

    /**
     * True only when the free space (capacity minus unread) holds recvLen bytes. With 200 unread,
     * 56 fits and 57 does not; a null adapter gives false.
     */
    private boolean isBufLeftEnough(BleAdapter adaptor, int recvLen) {
        if (adaptor != null) {
            if ((adaptor.RECV_BUF_LEN - adaptor.mDataLen) >= recvLen)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Copies up to outBuf.length unread bytes from the active adapter's ring and returns the
     * count, 0 when nothing is buffered. Trace: rdPos 250, wrPos 4, 10 unread, 16-byte outBuf
     * gives recvLen 10. Only 6 bytes remain before the end, so it copies 6 from 250 and 4 from 0,
     * and rdPos becomes 4.
     */
    public int getRecvedData(byte[] outBuf) {
        int recvLen = 0;
        int tempLen;
        BleAdapter adaptor = (BleAdapter) Adapter.getActiveAdapter();
        int bufLen = outBuf.length;
        if (adaptor == null)
            return 0;

        // The receiver fills the ring on the main thread; both sides hold the adapter's lock.
        synchronized (adaptor) {
            if (adaptor.mDataLen == 0)
                return 0;

            int r = adaptor.mRdPos;

            if (adaptor.mDataLen > bufLen)
                recvLen = bufLen;
            else
                recvLen = adaptor.mDataLen;

            // With the write index ahead, all unread bytes lie contiguously from r.
            if (adaptor.mWrPos > r)//read first
            {
                System.arraycopy(adaptor.mRecvBuf, r, outBuf, 0, recvLen); //将接收的Buffer复制到输出Buffer，复制长度recvLen
                r += recvLen;
            } else {
                if ((adaptor.RECV_BUF_LEN - r) >= recvLen) {
                    System.arraycopy(adaptor.mRecvBuf, r, outBuf, 0, recvLen); //Buffer的拷贝，拷贝recvLen
                    r += recvLen;
                } else {
                    tempLen = adaptor.RECV_BUF_LEN - r;
                    System.arraycopy(adaptor.mRecvBuf, r, outBuf, 0, tempLen);
                    System.arraycopy(adaptor.mRecvBuf, 0, outBuf, tempLen, recvLen - tempLen);
                    r = recvLen - tempLen;
                }
            }


            // A read ending exactly at the buffer end leaves r at 256, which wraps to 0.
            if (r >= adaptor.RECV_BUF_LEN) {
                r -= adaptor.RECV_BUF_LEN;
            }
            adaptor.mRdPos = r;
            adaptor.mDataLen -= recvLen;

            return recvLen;
        }

    }

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Stores the service and initializes it once the bind completes.
            mBleService = ((BleService.LocalBinder) rawBinder).getService();
            mBleService.initialize();
        }

        public void onServiceDisconnected(ComponentName classname) {
            mBleService = null;
        }
    };

    @SuppressWarnings("deprecation")
    private void bleServiceInit() {
        Intent bindIntent = new Intent(HhcApp.getInstance(), BleService.class);
        HhcApp.getInstance().bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Registered with LocalBroadcastManager, so only in-process broadcasts reach it.
        LocalBroadcastManager.getInstance(HhcApp.getInstance()).registerReceiver(bleStatusChangeReceiver, makeGattUpdateIntentFilter());
    }

    private final BroadcastReceiver bleStatusChangeReceiver = (new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A master channel opens the native master link. A slave channel opens the slave link
            // with the fixed server address and serial number, then marks the remote as
            // connecting. Any other type only announces BLE.
            if (action.equals("ACTION_GATT_CONNECTED")) {
                if (mChannelType == BleChannelType.BLE_CHANNEL_MASTER) {
                    hartL2BleOpenMaster();
                    EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.BLE);
                } else if (mChannelType == BleChannelType.BLE_CHANNEL_SLAVE) {
                    hartL2BleOpenSlave(REMOTE_ADAPTOR_ADDRESS, getSn(), "");
                    mRemoteState = AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_CONNECTING;
                    EventBus.getDefault().postSticky(AdapterEvent.BleConnection.CONNECTED);
                } else {
                    EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.BLE);
                }

                mBleConnection = AdapterEvent.BleConnection.CONNECTED;

            }
            // A device without UART support is handled exactly like a dropped link.
            if (action.equals("ACTION_GATT_DISCONNECTED")
                    || action.equals("DEVICE_DOES_NOT_SUPPORT_UART")) {
                hartL2BleClose();
                mBleService.disconnect();
                mRemoteState = AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_DISCONNECTED;

                EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.NULL);
                if (mChannelType == BleChannelType.BLE_CHANNEL_SLAVE) {
                    EventBus.getDefault().postSticky(AdapterEvent.BleConnection.DISCONNECTED);
                }

                // Posts a device state with 0xFF first and all flags false.
                AdapterEvent.DeviceStateUpdate e = new AdapterEvent.DeviceStateUpdate(0xFF,
                        false, false, false, false, 0);
                EventBus.getDefault().postSticky(e);

                mBleConnection = AdapterEvent.BleConnection.DISCONNECTED;
            }
            if (action.equals("ACTION_GATT_SERVICES_DISCOVERED")) {
                // Turns on TX notifications once services are found; incoming bytes then arrive as
                // ACTION_DATA_AVAILABLE.
                mBleService.enableTXNotification();
            }
            if (action.equals("ACTION_DATA_AVAILABLE")) {
                byte[] stateValue = intent.getByteArrayExtra("STATE_DATA");
                byte[] rxValue = intent.getByteArrayExtra("EXTRA_DATA");

                if (rxValue != null && rxValue.length > 0) {
                    BleAdapter adaptor = (BleAdapter) Adapter.getActiveAdapter();

                    int recvLen = rxValue.length;
                    if (adaptor != null) {
                        synchronized (adaptor) {
                            // A chunk that does not fit is dropped whole: nothing is written and
                            // no permit is released.
                            if (isBufLeftEnough(adaptor, recvLen)) {
                                System.arraycopy(rxValue, 0, mLastRecvBuf, 0, rxValue.length);
                                int w = adaptor.mWrPos;
                                int tempLen;
                                // Writer at or past the reader: free space may wrap. Trace: w 250,
                                // chunk 20 gives 6 bytes to the end, 14 at 0, and w becomes 14.
                                if (w >= adaptor.mRdPos)//write first
                                {
                                    if ((w + recvLen) <= adaptor.RECV_BUF_LEN) //写入的数据不超出缓冲区末尾
                                    {
                                        System.arraycopy(rxValue, 0, adaptor.mRecvBuf, w, recvLen); //将接收的数据RX拷贝到mRecveBuf
                                        w += recvLen;
                                    } else //接收区数据不够，从头录入
                                    {
                                        tempLen = adaptor.RECV_BUF_LEN - w;
                                        System.arraycopy(rxValue, 0, adaptor.mRecvBuf, w, tempLen);
                                        System.arraycopy(rxValue, tempLen, adaptor.mRecvBuf, 0, recvLen - tempLen);
                                        w = recvLen - tempLen;
                                    }

                                } else {
                                    // Writer behind the reader: the free region runs contiguously
                                    // from w to r, and the free-space check keeps the chunk inside
                                    // it.
                                    System.arraycopy(rxValue, 0, adaptor.mRecvBuf, w, recvLen);
                                    w += recvLen;
                                }

                                if (w >= adaptor.RECV_BUF_LEN)
                                    w -= adaptor.RECV_BUF_LEN;

                                adaptor.mDataLen += recvLen;
                                adaptor.mWrPos = w;
                                adaptor.mSemaphore.release();
                            }
                        }
                    }
                    intent.removeExtra("EXTRA_DATA");
                }

                // Only a 4-byte state is used: byte 0 is read unsigned, and bytes 1-3 count as
                // true only when they equal 1.
                if (stateValue != null && stateValue.length == 4) {
                    AdapterEvent.DeviceStateUpdate e = null;
                    e = new AdapterEvent.DeviceStateUpdate(stateValue[0] & 0xFF,
                            (stateValue[1] == 1) ? true : false,
                            (stateValue[2] == 1) ? true : false,
                            (stateValue[3] == 1) ? true : false,
                            false, 0);
                    EventBus.getDefault().postSticky(e);
                    intent.removeExtra("STATE_DATA");
                }
            }
        }
    });

    /**
     * Waits up to timeout ms for one chunk's permit. It returns false on timeout, and also after
     * printing the trace when interrupted.
     */
    public boolean bleWaitSemaphore(long timeout) {
        boolean bRet = false;
        try {
            bRet = mSemaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return bRet;
    }

    @Override
    public void connect(final Context context) {
        // Made active first, so the receiver and the buffer methods route to this instance.
        setActiveAdapter(this);
        mBleService.connect(mAddress);
        mProcessDialog = ProgressDialog.show(context, "",
                context.getString(R.string.connect_state_connecting));

        // Polls every 500 ms. Since count++ >= 14 first holds on the 15th run, it gives up 15 ×
        // 500 ms = 7.5 s after connect.
        final Runnable connecting = new Runnable() {
            int count = 0;

            public void run() {
                // This asks the service's own state, not this class's isConnected.
                if (mBleService.isConnected()) {
                    mProcessDialog.dismiss();
                    ((Activity) context).finish();
                } else {
                    if (count++ >= 14) //7.5s
                    {
                        mProcessDialog.dismiss();
                        Utils.Alert(HhcApp.getCurrentActivity(), R.string.connect_ble_failed);
                        ((Activity) context).finish();
                    } else {
                        mHandler.postDelayed(this, 500);
                    }
                }
            }
        };

        mHandler.postDelayed(connecting, 500);
    }

    /**
     * Unregisters the receiver (ignoring any exception), unbinds, then disconnects and stops the
     * service. isConnected turns false because mBleService becomes null; mBleConnection is left
     * unchanged.
     */
    public void disconnect() {
        if (mBleService != null) {
            // Unregister the GATT status receiver.
            try {
                LocalBroadcastManager.getInstance(HhcApp.getInstance()).unregisterReceiver(bleStatusChangeReceiver);
            } catch (Exception e) {
            }
            HhcApp.getInstance().unbindService(mServiceConnection);
            mBleService.disconnect();
            mBleService.stopSelf();
            mBleService = null;
        }

        // Runs even when no service was bound.
        hartL2BleClose();
        // As a dropped link does, so the remote screen stops showing this adapter as connected.
        if (mChannelType == BleChannelType.BLE_CHANNEL_SLAVE) {
            EventBus.getDefault().postSticky(AdapterEvent.BleConnection.DISCONNECTED);
        }
        mChannelType = BleChannelType.BLE_CHANNEL_NULL;
        mRemoteState = AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_DISCONNECTED;

        EventBus.getDefault().postSticky(AdapterEvent.ConnectionTo.NULL);
    }

    /**
     * Sends through the active adapter's service. Trace with mMtu 23: packets are 20 bytes, so 45
     * bytes go out as 20 and 20, each followed by a 90 ms sleep, then 5.
     */
    public void send(byte[] data, int timeout) {
        BleAdapter adaptor = (BleAdapter) Adapter.getActiveAdapter();
        int sendLen = 0;
        int packetSize = BleService.mMtu - 3;

        byte[] sendBuf = new byte[packetSize];
        int dataLen = data.length;

        // When not connected, nothing is sent and no error is reported.
        if (isConnected()) {
            try {
                if (dataLen > packetSize) {
                    while (dataLen > packetSize) {
                        System.arraycopy(data, sendLen, sendBuf, 0, packetSize); //将数据复制sendLen到sendBuf，数据长度packetSize
                        adaptor.mBleService.writeRXCharacteristic(sendBuf);  //发送数据
                        sendLen += packetSize;
                        dataLen -= packetSize;
                        SystemClock.sleep(90);
                    }
                    if (dataLen > 0) {
                        sendBuf = new byte[dataLen];
                        System.arraycopy(data, sendLen, sendBuf, 0, dataLen);
                        adaptor.mBleService.writeRXCharacteristic(sendBuf);
                    }
                } else {
                    adaptor.mBleService.writeRXCharacteristic(data);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Returns 0 when not connected, even if bytes remain in the ring.
     */
    public int receive(byte[] data) {
        int recvLen = 0;
        if (isConnected()) {
            recvLen = this.getRecvedData(data);
        }
        return recvLen;
    }

    /**
     * Tests the active adapter rather than this instance.
     */
    public boolean isConnected() {
        BleAdapter adaptor = (BleAdapter) Adapter.getActiveAdapter();
        if (adaptor != null) {
            if (adaptor.mBleService != null
                    && (adaptor.mBleConnection == AdapterEvent.BleConnection.CONNECTED))
                return true;
        }

        return false;
    }

    /**
     * Maps states 0 to 3 to sticky remote-state events; other values post nothing.
     */
    public void slaveStateChange(int state) {
        switch (state) {
            case 0:
                EventBus.getDefault().postSticky(AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_DISCONNECTED);
                break;
            case 1:
                EventBus.getDefault().postSticky(AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_CONNECTING);
                break;
            case 2:
                EventBus.getDefault().postSticky(AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_CONNECTED_SERVER);
                break;
            case 3:
                EventBus.getDefault().postSticky(AdapterEvent.BleRemoteConnectionState.BLE_REMOTE_CONNECTED_PEER);
                break;
            default:
                break;
        }
    }

    @Override
    public String getName() {
        // Returns the name from its sixth character on.
        return mName.substring(5);
    }

    @Override
    public String getSn() {
        return HhcApp.getSerialNo();
    }

    @Override
    public String getVer() {
        return "2.0";
    }

    @Override
    public int getRssi() {
        return mRssi;
    }

    public enum BleChannelType {
        BLE_CHANNEL_NULL,         // 连接方式(蓝牙还是WIFI)
        BLE_CHANNEL_MASTER,       // 蓝牙直接点对点
        BLE_CHANNEL_SLAVE,        // 蓝牙连接点对点
        BLE_CHANNEL_UPGRADE       // 升级
    }

    /**
     * Native link-layer calls; their return values are ignored throughout this class.
     */
    private native int hartL2BleClose();
    private native int hartL2BleOpenMaster();
    private native int hartL2BleOpenSlave(String serverAddress, String serialNo, String message);
}
