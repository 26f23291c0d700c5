package com.quamevan.hhc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.quamevan.hhc.usbAdapter.UsbAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A CP210x USB-UART bridge (VID 0x10C4) with the HART adapter behind it, attached through
 * Robolectric's UsbManager shadow. Its connections record the control requests and the bytes the
 * app sends, and answer every write with the adapter's reply (Robolectric's own connection shadow
 * cannot feed a bulk read). The app's own UsbManager lookups get it, because activities share the
 * application's base context.
 */
final class UsbDevices {

    /** Control requests as {request, value, data...}. */
    final List<int[]> requests = new ArrayList<int[]>();
    final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private final byte[] mReply;
    private byte[] mPending = new byte[0];
    /** openDevice calls still to be refused for want of USB permission. */
    int denied;

    private UsbDevices(byte[] reply) {
        mReply = reply;
    }

    /** Device-state reply of the adapter: 0xBB marker, 24 V state in byte +5. */
    static byte[] stateReply(int state24v) {
        return new byte[] {(byte) 0xBB, 0x02, 0x00, 0x00, 0x00, (byte) state24v, (byte) 0xAC};
    }

    static UsbDevices attachCp210x(byte[] reply) {
        return attachCp210x(reply, 1);
    }

    /** count bridges of the same kind, all answering with reply. */
    static UsbDevices attachCp210x(byte[] reply, int count) {
        final UsbDevices bus = new UsbDevices(reply);
        Application app = RuntimeEnvironment.getApplication();
        UsbManager usb = new UsbManager(app, null) {
            @Override
            public UsbDeviceConnection openDevice(UsbDevice d) {
                if (bus.denied > 0) {
                    bus.denied--;
                    throw new SecurityException("User has not given permission to device " + d);
                }
                return bus.new Connection(d);
            }
        };
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.USB_SERVICE, usb);
        for (int n = 0; n < count; n++) {
            shadowOf(usb).addOrUpdateUsbDevice(cp210x("/dev/bus/usb/001/00" + (2 + n)), true);
        }
        return bus;
    }

    private static UsbDevice cp210x(String name) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface itf = new UsbInterface(0, 0, "CP2102", 0xFF, 0, 0);
        itf.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, "", 0x80, 50);
        cfg.setInterfaces(new Parcelable[] {itf});
        return new UsbDevice.Builder(name, 0x10C4, 0xEA60, 0, 0, 0,
                "Silicon Labs", "CP2102", "1.0", new UsbConfiguration[] {cfg}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** The baud rate of the last SET_BAUDRATE (0x1E) request, 0 if none. */
    int baudRate() {
        int baud = 0;
        for (int[] r : requests) {
            if (r[0] == 0x1E) {
                baud = r[2] | r[3] << 8 | r[4] << 16 | r[5] << 24;
            }
        }
        return baud;
    }

    private class Connection extends UsbDeviceConnection {
        Connection(UsbDevice device) {
            super(device);
        }

        @Override
        public boolean claimInterface(UsbInterface itf, boolean force) {
            return true;
        }

        @Override
        public boolean releaseInterface(UsbInterface itf) {
            return true;
        }

        @Override
        public int controlTransfer(int type, int request, int value, int index, byte[] data, int length, int timeout) {
            int[] r = new int[2 + length];
            r[0] = request;
            r[1] = value;
            for (int i = 0; i < length; i++) {
                r[2 + i] = data[i] & 0xFF;
            }
            requests.add(r);
            return length;
        }

        @Override
        public int bulkTransfer(UsbEndpoint ep, byte[] buf, int length, int timeout) {
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                sent.write(buf, 0, length);
                mPending = mReply;
                return length;
            }
            int n = Math.min(length, mPending.length);
            System.arraycopy(mPending, 0, buf, 0, n);
            mPending = Arrays.copyOfRange(mPending, n, mPending.length);
            return n > 0 ? n : -1;
        }
    }
}
