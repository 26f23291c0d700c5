/*
 * Lists one driver for each attached USB device whose vendor id equals VENDOR_SILABS, through a
 * lazily built shared instance.
 */
package com.quamevan.hhc.usbAdapter;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the attached USB serial bridges this app drives itself: Silicon Labs CP210x.
 */
public class UsbSerialProber {

    private static final int VENDOR_SILABS = 0x10C4;

    private static UsbSerialProber mDefaultProber = null;

    /**
     * synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized UsbSerialProber getDefaultProber() {
        if (mDefaultProber == null) {
            mDefaultProber = new UsbSerialProber();
        }
        return mDefaultProber;
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<UsbSerialDriver>();
        // The product id is not checked; with no matching devices the list is empty.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_SILABS) {
                drivers.add(new Cp21xxSerialDriver(device));
            }
        }
        return drivers;
    }
}
