/*
 * Payload types that HhcNative posts on EventBus; subscribers pick them by class. Constructors are
 * package-private, so only code in this package creates them. Every field except
 * HartL2ChannelStateChange.opened is final.
 */
package com.quamevan.hhc;

public class HhcNativeEvent {

    public static class MitStateChange {
        public final int    mitId;
        MitStateChange(int mitId) {
            this.mitId = mitId;
        }
    }

    public static class OnlineStateChange {
        public final boolean onlineState;
        OnlineStateChange(boolean onlineState) {
            this.onlineState = onlineState;
        }
    }

    public static class BusyStateChange {
        public final boolean busyState;
        BusyStateChange(boolean busyState) {
            this.busyState = busyState;
        }
    }

    public static class ScanStateChange {
        public final boolean scanState;
        public final int  scanAddress;
        ScanStateChange(boolean scanState, int scanAddress) {
            this.scanState   = scanState;
            this.scanAddress = scanAddress;
        }
    }

    public static class HartL2UdpChannelStateChange {
        public final static int DISCONNECTED   = 0;
        public final static int CONNECTED      = 1;
        public final static int CONNECTING     = 2;
        public final static int CONNECT_REFUSE = 3;

        public final int channelState;
        public final int errorCode;

        /**
         * errorCode is kept only for CONNECT_REFUSE; for example, (2, 17) stores 0 while (3, 17)
         * stores 17.
         */
        HartL2UdpChannelStateChange(int channelState, int errorCode) {
            this.channelState = channelState;
            if(channelState == CONNECT_REFUSE){
                this.errorCode = errorCode;
            }
            else{
                this.errorCode = 0;
            }
        }
    }

    public static class HartL2ChannelStateChange {
        public boolean opened;

        HartL2ChannelStateChange(boolean opened) {
            this.opened = opened;
        }
    }

    /**
     * Has no fields; receiving this type is the whole signal.
     */
    public static class NoLicense {
    }
}
