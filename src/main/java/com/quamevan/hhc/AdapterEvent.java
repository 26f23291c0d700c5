/*
 * Groups the enums and immutable value objects that describe adapter connection and device state
 * as event payloads. The enums name connection outcomes per transport and the connection target.
 * The nested classes carry battery and power readings, hotspot state, the hotspot connection
 * result, server and host link state, and a version change.
 */
package com.quamevan.hhc;

public final class AdapterEvent {
   public enum WifiConnection {
       CONNECTED,
       DISCONNECTED,
    }
    public enum BleConnection {
        CONNECTED,
        DISCONNECTED,
    }

    /**
     * Adapter's static connection type starts at NULL, meaning no connection has been chosen yet.
     */
    public enum ConnectionTo {
        NULL,
        LOCAL,
        REMOTE,
        USB,
        BLE
    }

    public enum BleRemoteConnectionState {
        BLE_REMOTE_DISCONNECTED,
        BLE_REMOTE_CONNECTING,
        BLE_REMOTE_CONNECTED_SERVER,
        BLE_REMOTE_CONNECTED_PEER,
    }

    public enum OtgRemoteConnectionState {
        OTG_REMOTE_DISCONNECTED,
        OTG_REMOTE_CONNECTING,
        OTG_REMOTE_CONNECTED_SERVER,
        OTG_REMOTE_CONNECTED_PEER,
    }

    public static class DeviceStateUpdate {
        public final int mBatteryLevel;
        public final boolean mResistorState;
        public final boolean mPowerSwtichState;
        public final boolean mPowerOutputState;
        public final boolean mSupportLoopCurrent;
        public final int mLoopCurrent;

        public DeviceStateUpdate(int battery,
                                 boolean resistorState,
                                 boolean powerSwtichState,
                                 boolean powerOutputState,
                                 boolean supportLoopCurrent,
                                 int loopCurrent) {
            mBatteryLevel = battery;
            mResistorState = resistorState;
            mPowerSwtichState = powerSwtichState;
            mPowerOutputState = powerOutputState;
            mSupportLoopCurrent = supportLoopCurrent;
            mLoopCurrent = loopCurrent;
        }
    }

    public static final class HotSpotState {
        public final boolean started;


        HotSpotState(boolean startedState) {
            started = startedState;
        }
    }

    /**
     * connected follows from which constructor ran: the no-argument one yields a failure with no
     * IP, and the String one a success carrying the adapter's address.
     */
    public static final class ConnectToHotspot {

        public final String adapterIp;
        /**
         * Unlike the other fields it is not final, so a receiver can still change it after
         * construction.
         */
        public boolean connected = false;

        ConnectToHotspot() {
            connected = false;
            adapterIp = null;
        }

        ConnectToHotspot(String ip) {
            connected = true;
            adapterIp = ip;
        }
    }

    /**
     * Package-private, so only classes in this package can refer to it, unlike the public
     * payloads.
     */
    static final class ConnectionStateUpdate {
        public final boolean mConnectedWithServer;
        public final boolean mConnectedWithHost;

        ConnectionStateUpdate(boolean connectedWithServer, boolean connectedWithHost) {
            mConnectedWithServer = connectedWithServer;
            mConnectedWithHost = connectedWithHost;
        }
    }


    public static final class NewVersion {
        public final String mOldVersion;
        public final String mNewVersion;

        public NewVersion(String oldVerString, String newVersion) {
            mOldVersion = oldVerString;
            mNewVersion = newVersion;
        }
    }
}
