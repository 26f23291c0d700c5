package com.quamevan.hhc.wifiAdapter;

/**
 * The UDP HART channel of the engine (hhc-native). Only one channel is open at a time: each
 * connect replaces the previous one, and connectToNull closes it. Channel states come back
 * through HhcNative.notifyHartL2UdpChannelStateChange.
 */
public class UdpHartChannel {

    // Opens the channel to an adapter on the local network (the adapter's own Wi-Fi or a hotspot client).
    public static native int connectToLocal(String ip);

    // Opens the channel through the relay to a remote adapter.
    public static native int connectToRemote(String sn, String pairCode);

    public static native int connectToNull();

    // Id of the adapter on the channel, as the relay knows it.
    public static native String getAdapterId();
}
