// Stand-in for WCH's CH34x UART driver library (CH34xUARTDriver): only the members UsbAdapter calls; it finds CH34x chips but does not drive them.
package cn.wch.ch34xuartdriver;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

/**
 * Looks for an attached WCH chip (vendor 0x1A86) and opens it, but speaks no CH34x protocol:
 * UartInit fails, so UsbAdapter never uses the chip. With no chip attached nothing opens.
 */
public class CH34xUARTDriver {

    private static final int VENDOR_WCH = 0x1A86;

    private UsbManager mUsbManager;
    private Context mContext;

    public UsbDeviceConnection mDeviceConnection = null;

    public CH34xUARTDriver(UsbManager manager, Context context, String permissionAction) {
        mUsbManager = manager;
        mContext = context;
    }

    // The first attached CH34x, or null.
    public UsbDevice EnumerateDevice() {
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_WCH) {
                return device;
            }
        }
        return null;
    }

    // 0 when a CH34x is attached and the app may use it.
    public int ResumeUsbPermission() {
        UsbDevice device = EnumerateDevice();
        if (device == null || !mUsbManager.hasPermission(device)) {
            return -1;
        }
        return 0;
    }

    // 0 once the attached CH34x is opened, -1 when there is none.
    public int ResumeUsbList() {
        UsbDevice device = EnumerateDevice();
        if (device == null) {
            return -1;
        }
        mDeviceConnection = mUsbManager.openDevice(device);
        return (mDeviceConnection == null) ? -1 : 0;
    }

    // The CH34x register protocol is not part of this stand-in.
    public boolean UartInit() {
        return false;
    }

    public boolean SetConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        return false;
    }

    public boolean SetTimeOut(int writeTimeout, int readTimeout) {
        return false;
    }

    public int ReadData(byte[] data, int length) {
        return -1;
    }

    public int WriteData(byte[] data, int length) {
        return -1;
    }

    public void CloseDevice() {
        if (mDeviceConnection != null) {
            mDeviceConnection.close();
            mDeviceConnection = null;
        }
    }

    public boolean UsbFeatureSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }
}
