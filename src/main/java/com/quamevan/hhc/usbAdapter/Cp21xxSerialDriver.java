/*
 * Drives a USB-UART bridge that exposes a single serial port. The port's open takes a
 * UsbDeviceConnection, claims interface 0, picks its bulk IN and OUT endpoints and enables the
 * UART with a vendor control request. setParameters and purgeHwBuffers then send more vendor
 * requests through that same connection, while read and write move data by bulk transfer.
 * Everything depends on the connection stored by open, so open comes first. close disables the
 * UART, releases the interface and closes the connection, and leaves the port ready to be opened
 * again.
 */
package com.quamevan.hhc.usbAdapter;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Silicon Labs CP210x USB-UART bridge, first port only. The port is set up with the vendor
 * requests of the CP210x virtual COM port interface (Silicon Labs AN571); data goes over the bulk
 * endpoints of interface 0.
 */
public class Cp21xxSerialDriver implements UsbSerialDriver {

    // AN571 requests, host to interface
    private static final int REQTYPE_HOST_TO_INTERFACE = 0x41;
    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int PURGE = 0x12;
    private static final int SET_BAUDRATE = 0x1E;

    /**
     * Values for IFC_ENABLE, sent in the control request's value field.
     */
    private static final int UART_ENABLE = 0x0001;
    private static final int UART_DISABLE = 0x0000;
    // PURGE mask: bits 0 and 2 clear the transmit queue, bits 1 and 3 the receive queue
    private static final int PURGE_TX = 0x0005;
    private static final int PURGE_RX = 0x000A;

    /**
     * Milliseconds a control transfer may take before controlTransfer returns a negative result,
     * which setConfig turns into an IOException.
     */
    private static final int CONTROL_TIMEOUT = 5000;

    private final UsbDevice mDevice;
    private final List<UsbSerialPort> mPorts = new ArrayList<UsbSerialPort>();

    /**
     * Each driver holds one port, built here, so getPorts returns a list holding just this port.
     */
    public Cp21xxSerialDriver(UsbDevice device) {
        mDevice = device;
        mPorts.add(new Cp21xxSerialPort());
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    class Cp21xxSerialPort implements UsbSerialPort {
        /**
         * Interface number used both to look up the interface in open and as the index field of
         * every control request.
         */
        private static final int INTERFACE = 0;

        /**
         * Null while closed; open sets it and close clears it, and open, read and write check it
         * to tell the two states apart.
         */
        private UsbDeviceConnection mConnection = null;
        private UsbInterface mInterface = null;
        private UsbEndpoint mReadEndpoint = null;
        private UsbEndpoint mWriteEndpoint = null;

        @Override
        public UsbSerialDriver getDriver() {
            return Cp21xxSerialDriver.this;
        }

        /**
         * Sends one host-to-interface vendor request, with no data stage when data is null; a
         * negative controlTransfer result becomes an IOException that names the request.
         */
        private void setConfig(int request, int value, byte[] data) throws IOException {
            int len = (data == null) ? 0 : data.length;
            int result = mConnection.controlTransfer(REQTYPE_HOST_TO_INTERFACE, request, value,
                    INTERFACE, data, len, CONTROL_TIMEOUT);
            if (result < 0) {
                throw new IOException("CP210x request 0x" + Integer.toHexString(request) + " failed");
            }
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (mConnection != null) {
                throw new IOException("Already open");
            }
            // kept first, so close() also closes the connection after a failed open
            mConnection = connection;
            if (mDevice.getInterfaceCount() <= INTERFACE) {
                throw new IOException("No interface " + INTERFACE);
            }
            mInterface = mDevice.getInterface(INTERFACE);
            // force is true, so a kernel driver bound to the interface is detached if needed.
            if (!mConnection.claimInterface(mInterface, true)) {
                throw new IOException("Could not claim interface " + INTERFACE);
            }

            // Only bulk endpoints count; if the interface has several in one direction, the last
            // one found is kept.
            for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = mInterface.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    mReadEndpoint = ep;
                } else {
                    mWriteEndpoint = ep;
                }
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("Bulk endpoints not found");
            }

            // Reached only once both endpoints are known, and close checks the same pair to decide
            // whether to send the matching disable.
            setConfig(IFC_ENABLE, UART_ENABLE, null);
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // baud rate: 4 bytes, least significant first
            byte[] baud = new byte[] {
                    (byte) (baudRate & 0xFF), (byte) ((baudRate >> 8) & 0xFF),
                    (byte) ((baudRate >> 16) & 0xFF), (byte) ((baudRate >> 24) & 0xFF)};
            // For 9600 baud (0x2580) the data stage is 0x80, 0x25, 0x00, 0x00.
            setConfig(SET_BAUDRATE, 0, baud);

            // line control: bits 0-3 stop bits (0: 1, 1: 1.5, 2: 2), bits 4-7 parity, bits 8-15 data bits
            int stop;
            // Maps the interface's stopBits, where 3 stands for 1.5, onto the line-control codes;
            // any other value, 1 included, selects one stop bit.
            switch (stopBits) {
                case 2: stop = 2; break;
                case 3: stop = 1; break;
                default: stop = 0; break;
            }
            // Example: 8 data bits, no parity (0) and one stop bit give (8 << 8) | 0 | 0 = 0x0800;
            // parity is masked to its low four bits first.
            setConfig(SET_LINE_CTL, (dataBits << 8) | ((parity & 0x0F) << 4) | stop, null);
        }

        @Override
        public void purgeHwBuffers(boolean flushRx, boolean flushTx) throws IOException {
            // Both flags give 0x0A | 0x05 = 0x0F, which purges both queues; with neither flag set,
            // no request is sent.
            int mask = (flushRx ? PURGE_RX : 0) | (flushTx ? PURGE_TX : 0);
            if (mask != 0) {
                setConfig(PURGE, mask, null);
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            // Reading before open or after close fails here, before the endpoint is used.
            if (mConnection == null) {
                throw new IOException("Not open");
            }
            // a negative answer is a timeout: nothing came
            int len = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
            return (len < 0) ? 0 : len;
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            if (mConnection == null) {
                throw new IOException("Not open");
            }
            // One bulk transfer of all of src; unlike read, a negative result here throws instead
            // of returning zero.
            int len = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
            if (len < 0) {
                throw new IOException("Write failed");
            }
            return len;
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) {
                return;
            }
            try {
                // Both endpoints are set only when open got as far as enabling the UART, so a port
                // whose open failed earlier is not sent the disable request.
                if (mReadEndpoint != null && mWriteEndpoint != null) {
                    setConfig(IFC_ENABLE, UART_DISABLE, null);
                }
                if (mInterface != null) {
                    mConnection.releaseInterface(mInterface);
                }
            } finally {
                // Runs even if the disable request or the release throws, so the connection is
                // closed and the fields are reset, and open can be called again.
                mConnection.close();
                mConnection = null;
                mInterface = null;
                mReadEndpoint = null;
                mWriteEndpoint = null;
            }
        }
    }
}
