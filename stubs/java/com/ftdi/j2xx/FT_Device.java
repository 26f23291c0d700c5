// Stand-in for FTDI's D2xx Java library (FT_Device): only the members UsbAdapter calls; the FTDI protocol is not part of it.
package com.ftdi.j2xx;

import android.hardware.usb.UsbDevice;

/**
 * An attached FTDI device that this stand-in cannot open: isOpen is false and every call fails.
 */
public class FT_Device {

    private UsbDevice mDevice;

    FT_Device(UsbDevice device) {
        mDevice = device;
    }

    public boolean isOpen() {
        return false;
    }

    public void close() {
    }

    public boolean setBitMode(byte mask, byte bitMode) {
        return false;
    }

    public boolean setBaudRate(int baudRate) {
        return false;
    }

    public boolean setDataCharacteristics(byte dataBits, byte stopBits, byte parity) {
        return false;
    }

    public boolean setFlowControl(short flowControl, byte xon, byte xoff) {
        return false;
    }

    // Bytes waiting to be read.
    public int getQueueStatus() {
        return 0;
    }

    public int read(byte[] data, int length) {
        return -1;
    }

    public int write(byte[] data, int length) {
        return -1;
    }
}
