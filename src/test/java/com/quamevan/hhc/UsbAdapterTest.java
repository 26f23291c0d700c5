/*
 * Drives the app's USB path under Robolectric, with UsbDevices attaching fake serial bridges whose
 * connections log control requests and sent bytes and answer every write with a canned state
 * reply. The UI tests open MainActivity through tapUsbTile, then check the alert messages through
 * alerts and last, the bridge log, and the screen's views. readState skips the UI: it puts an
 * in-memory port into a fresh UsbAdapter by reflection and calls its private readAdapterState
 * directly. This isolates how the 24 V state is parsed from a reply.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDeviceConnection;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.quamevan.hhc.usbAdapter.UsbAdapter;
import com.quamevan.hhc.usbAdapter.UsbSerialDriver;
import com.quamevan.hhc.usbAdapter.UsbSerialPort;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** USB adapter jobs: the USB tile opens a CP210x, the USB remote screen, the OTG alerts. */
public class UsbAdapterTest extends AppTest {

    /**
     * Tile 1 of the home grid is taken as the USB tile. The cast fails the test at once if that
     * tile opens some other screen.
     */
    static MainActivity tapUsbTile(Activity home) throws Exception {
        return (MainActivity) AppDriver.tapTile(home, 1, 8000);
    }

    /** Messages of the alerts shown so far, in order. */
    static List<String> alerts() {
        List<String> out = new ArrayList<String>();
        // Only AlertDialog instances count, and other shown dialogs are skipped. String.valueOf
        // turns a missing message into "null" instead of throwing.
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d instanceof AlertDialog) {
                out.add(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
            }
        }
        return out;
    }

    /**
     * stateReply(1) puts 1 in the 24 V byte, so the expected last alert is the 24 V output
     * message, after the connect-success one.
     */
    @Test
    public void usbTileOpensCp210xAt1200BaudReads24VStateAndBringsTheDeviceOnline() throws Exception {
        Activity home = AppDriver.launchToHome();
        UsbDevices bus = UsbDevices.attachCp210x(UsbDevices.stateReply(1));
        final MainActivity main = tapUsbTile(home);

        // baudRate rebuilds the rate from the four little-endian data bytes of the last 0x1E
        // control request.
        assertEquals(1200, bus.baudRate());
        assertEquals("F0 AA 02 00 AC", UsbAdapter.byte2HexStr(bus.sent.toByteArray()));
        List<String> alerts = alerts();
        // Only the last two alerts are compared, because earlier ones may already be in the shown
        // list. This throws if fewer than two were shown.
        assertEquals(Arrays.asList(main.getString(R.string.connect_usb_success), main.getString(R.string.state_output_24v)),
                alerts.subList(alerts.size() - 2, alerts.size()));
        // The PV text is set asynchronously after the link comes up, so it is polled for up to 10
        // s.
        assertTrue(AppDriver.waitFor(() -> main.mStatusTextPV.getText().toString().startsWith("PV: "), 10000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgUsb).getVisibility());
        assertEquals(main.getString(R.string.connect_state_connected), main.getActionBar().getSubtitle());
    }

    @Test
    public void whenTheFirstBridgeHasNoUsbPermissionTheNextOneIsOpened() throws Exception {
        Activity home = AppDriver.launchToHome();
        UsbDevices bus = UsbDevices.attachCp210x(UsbDevices.stateReply(0), 2);
        // The first openDevice call throws SecurityException and decrements denied to 0, so the
        // app must fall through to the second bridge to reach success.
        bus.denied = 1;
        MainActivity main = tapUsbTile(home);
        assertEquals(main.getString(R.string.connect_usb_success), last(alerts()));
        assertEquals(1200, bus.baudRate());
    }

    @Test
    public void usbRemoteScreenReadsTheSnAndShowsTheSlaveStates() throws Exception {
        Activity home = AppDriver.launchToHome();
        UsbDevices.attachCp210x(UsbDevices.stateReply(0));
        MainActivity main = tapUsbTile(home);
        shadowOf(main).clickMenuItem(R.id.action_start_remote);
        Activity remote = AppDriver.follow(main, 8000);
        assertTrue(remote instanceof UsbRemoteActivity);

        TextView sn = (TextView) remote.findViewById(R.id.adapter_sn);
        TextView state = (TextView) remote.findViewById(R.id.start_remote_state);
        assertEquals(HhcApp.getSerialNo(), sn.getText().toString());
        // Checked separately so that the equality above cannot pass with two empty serials.
        assertFalse(sn.getText().toString().isEmpty());
        assertEquals(remote.getString(R.string.start_remote_disconnected), state.getText().toString());
        final List<String> states = new ArrayList<String>();
        state.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) {
                // Repeated identical texts are collapsed, so the list holds each state change once
                // and can be compared as an exact sequence below.
                if (states.isEmpty() || !states.get(states.size() - 1).equals(s.toString())) {
                    states.add(s.toString());
                }
            }
        });
        clickButton(remote, R.string.remote_start);
        String server = remote.getString(R.string.start_remote_connected_server);
        assertTrue(AppDriver.waitFor(() -> states.contains(server), 10000));
        assertEquals(Arrays.asList(remote.getString(R.string.start_remote_connecting), server), states);

        // the engine reports the relay link lost: Start opens the slave channel again
        ((UsbAdapter) Adapter.getActiveAdapter()).slaveStateChange(0);
        assertEquals(remote.getString(R.string.start_remote_disconnected), state.getText().toString());
        states.clear();
        clickButton(remote, R.string.remote_start);
        assertTrue(AppDriver.waitFor(() -> states.contains(server), 10000));
    }

    static void clickButton(Activity a, int textId) {
        // The search covers the window's touchable views, and the first TextView whose text equals
        // the string is clicked; Button is a TextView, so buttons match. It throws AssertionError
        // when nothing matches.
        for (View v : a.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(a.getString(textId))) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + a.getString(textId));
    }

    @Test
    public void withNothingAttachedTheOtgAlertShows() throws Exception {
        Activity home = AppDriver.launchToHome();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Without the USB host feature the expected alert is otg_not_support; with it on but no
        // bridge attached, the second half expects otg_not_open.
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        MainActivity main = tapUsbTile(home);
        assertEquals(main.getString(R.string.otg_not_support), last(alerts()));
        assertEquals(Arrays.asList("Online", "Device list", "Offline"), EngineMenuTest.labels(main));
        // The alert is dismissed first so that the Back key reaches the activity and finishes it.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());

        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        main = tapUsbTile(home);
        assertEquals(main.getString(R.string.otg_not_open), last(alerts()));
    }

    static String last(List<String> l) {
        // Throws on an empty list, which fails the test when no alert was shown.
        return l.get(l.size() - 1);
    }

    /** readAdapterState on a port whose adapter answers each command with the next reply. */
    private static Object[] readState(final byte[]... replies) throws Exception {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        final int[] n = {0};
        UsbSerialPort port = new UsbSerialPort() {
            byte[] pending = new byte[0];
            public UsbSerialDriver getDriver() { return null; }
            public void open(UsbDeviceConnection c) { }
            public void setParameters(int b, int d, int s, int p) { }
            public void purgeHwBuffers(boolean rx, boolean tx) { }
            public void close() { }
            // Every write logs its bytes and queues the next scripted reply, or an empty one once
            // the replies run out, which reads back as 0 bytes.
            public int write(byte[] src, int timeout) {
                sent.write(src, 0, src.length);
                pending = n[0] < replies.length ? replies[n[0]++] : new byte[0];
                return src.length;
            }
            public int read(byte[] dest, int timeout) {
                // The whole pending reply is copied at once and then cleared, so a second read
                // without a new write gets nothing.
                int len = pending.length;
                System.arraycopy(pending, 0, dest, 0, len);
                pending = new byte[0];
                return len;
            }
        };
        UsbAdapter adapter = new UsbAdapter(RuntimeEnvironment.getApplication());
        // mPort and m24VState are private, so the fake port is injected and the state read back by
        // reflection.
        Field f = UsbAdapter.class.getDeclaredField("mPort");
        f.setAccessible(true);
        f.set(adapter, port);
        Method m = UsbAdapter.class.getDeclaredMethod("readAdapterState");
        m.setAccessible(true);
        Object found = m.invoke(adapter);
        f = UsbAdapter.class.getDeclaredField("m24VState");
        f.setAccessible(true);
        // Returns readAdapterState's result, the stored 24 V state, and every sent byte as hex, in
        // that order.
        return new Object[] {found, f.get(adapter), UsbAdapter.byte2HexStr(sent.toByteArray())};
    }

    @Test
    public void adapterReplyGivesThe24VStateByTheByteFiveAfterTheMarker() throws Exception {
        String devState = "F0 AA 02 00 AC";
        // stateReply(0) has 0 five bytes after the 0xBB marker, giving NOT_USED; only the
        // device-state command is sent, and it succeeds.
        assertEquals(Arrays.asList(true, UsbAdapter.Usb24VState.NOT_USED, devState),
                Arrays.asList(readState(UsbDevices.stateReply(0))));
        assertEquals(UsbAdapter.Usb24VState.USED, readState(UsbDevices.stateReply(1))[1]);
        assertEquals(UsbAdapter.Usb24VState.ABNORMAL, readState(UsbDevices.stateReply(7))[1]);
        // the marker is searched for; bytes before it are skipped
        assertEquals(UsbAdapter.Usb24VState.USED,
                readState(new byte[] {0x00, 0x12, (byte) 0xBB, 0, 0, 0, 0, 0x01})[1]);
        // no reply to the device-state command: the work-state command is tried next
        assertEquals(Arrays.asList(true, UsbAdapter.Usb24VState.USED, devState + " AA 02 00 AC"),
                Arrays.asList(readState(new byte[0], UsbDevices.stateReply(1))));
        // no marker in either reply: unknown
        assertEquals(Arrays.asList(false, UsbAdapter.Usb24VState.UNKNOWN, devState + " AA 02 00 AC"),
                Arrays.asList(readState(new byte[] {0x01, 0x02, 0x03}, new byte[] {0x04})));
    }
}
