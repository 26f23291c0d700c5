package com.quamevan.hhc.usbAdapter;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB-UART bridge, used through a UsbDeviceConnection.
 */
public interface UsbSerialPort {

    UsbSerialDriver getDriver();

    /**
     * Claims the port's interface and enables the UART. The connection is closed by close().
     */
    void open(UsbDeviceConnection connection) throws IOException;

    /**
     * stopBits: 1, 2 (3 means 1.5); parity: 0 none, 1 odd, 2 even, 3 mark, 4 space.
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void purgeHwBuffers(boolean flushRx, boolean flushTx) throws IOException;

    // Bytes read, 0 when nothing came within the timeout.
    int read(byte[] dest, int timeoutMillis) throws IOException;

    // Bytes written.
    int write(byte[] src, int timeoutMillis) throws IOException;

    void close() throws IOException;
}
