/*
 * Lists the serial ports and underlying UsbDevice for one attached adapter.
 */
package com.quamevan.hhc.usbAdapter;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * 支持手机otg驱动
 */
public interface UsbSerialDriver {
    List<UsbSerialPort> getPorts();
    UsbDevice getDevice();
}
