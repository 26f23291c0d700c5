// Stand-in for FTDI's D2xx Java library (D2xxManager): only the members UsbAdapter calls; it counts FTDI chips but does not drive them.
package com.ftdi.j2xx;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached FTDI chips (vendor 0x0403). The FTDI protocol is not part of this stand-in,
 * so a device it hands out is never open.
 */
public class D2xxManager {

    private static final int VENDOR_FTDI = 0x0403;

    private static D2xxManager mInstance = null;

    public static class D2xxException extends Exception {
        public D2xxException(String msg) {
            super(msg);
        }
    }

    public static synchronized D2xxManager getInstance(Context context) throws D2xxException {
        if (mInstance == null) {
            mInstance = new D2xxManager();
        }
        return mInstance;
    }

    private List<UsbDevice> findDevices(Context context) {
        List<UsbDevice> devices = new ArrayList<UsbDevice>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_FTDI) {
                devices.add(device);
            }
        }
        return devices;
    }

    // Number of attached FTDI devices.
    public int createDeviceInfoList(Context context) {
        return findDevices(context).size();
    }

    // The device at index (not open: see FT_Device), or null when there is none.
    public FT_Device openByIndex(Context context, int index) {
        List<UsbDevice> devices = findDevices(context);
        if (index < 0 || index >= devices.size()) {
            return null;
        }
        return new FT_Device(devices.get(index));
    }
}
