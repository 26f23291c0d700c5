/*
 * Runs the BLE jobs end to end on Robolectric's Bluetooth shadows. Before each test, one adapter
 * with the "HART-" prefix and one other device are in range, a real BleService is bound, and the
 * update server runs on a temporary folder. scanAndConnect picks the adapter on the list screen
 * and plays the device's side of the GATT link, and notify feeds bytes as the adapter would send
 * them. The tests cover the main screen's icons and menu, refusal of an adapter without the UART
 * service, remote-screen states, and an OTA transmitter upgrade.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.quamevan.hhc.AdapterEvent.BleRemoteConnectionState;
import com.quamevan.hhc.bleAdapter.BleService;

import de.greenrobot.event.EventBus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** The BLE jobs: connect the adapter and show its state, the remote screen, transmitter upgrade. */
public class BleAdapterJobTest extends AppTest {

    static final String ADDR = "00:11:22:33:44:55";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only scanAndConnect sets these, so after each call they refer to the newest connection.
     */
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mTx, mState;

    /** One "HART-" adapter and another device in range; BleService bound as the app binds it. */
    @Before
    public void bluetooth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as Android does
        // Binding to BleService returns the binder of a service that Robolectric created, so the
        // app runs real BleService code.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.setupService(BleService.class).onBind(null));
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        ba.enable();
        shadowOf(ba.getRemoteDevice("66:77:88:99:AA:BB")).setName("Phone");
        shadowOf(ba.getRemoteDevice(ADDR)).setName("HART-BLE01");
        shadowOf(ba.getBluetoothLeScanner()).addScanResult(new ScanResult(ba.getRemoteDevice("66:77:88:99:AA:BB"), null, -40, 0));
        // Only the -55 device has the prefix; scanAndConnect checks that -40 never shows up.
        shadowOf(ba.getBluetoothLeScanner()).addScanResult(new ScanResult(ba.getRemoteDevice(ADDR), null, -55, 0));
        WifiAdapterJobTest.locationOn();
        AppDriver.startServer(tmp.newFolder("server"));
    }

    /** Picks the adapter in the list that from opens; it connects with a GATT service of uuid. */
    private Activity scanAndConnect(Activity from, UUID uuid) throws Exception {
        Activity list = AppDriver.follow(from, 3000);
        // Lets 4.1 s of real time pass with the looper running, so the scan has ended and filled
        // the list before its texts are read.
        AppDriver.idle(4100);
        List<String> texts = AppDriver.texts(list.getWindow().getDecorView());
        // The adapter appears as BLE01, its name without the prefix, with its signal strength
        // beside it.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(list.getString(R.string.device_list_select_device),
                "BLE01", "rssi:-55")) && !texts.contains("rssi:-40"));
        shadowOf((ListView) list.findViewById(R.id.adapterList)).performItemClick(0);
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR)).getBluetoothGatts();
        // The last of the device's GATTs is the one that the click just opened.
        mGatt = gatts.get(gatts.size() - 1);
        // The characteristics go under whatever uuid is given, so a wrong uuid tests only the
        // app's service check.
        BluetoothGattService svc = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        svc.addCharacteristic(new BluetoothGattCharacteristic(BleService.RX_CHAR_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        mTx = notifying(svc, BleService.TX_CHAR_UUID);
        mState = notifying(svc, BleService.STATE_CHAR_UUID);
        shadowOf(mGatt).addDiscoverableService(svc);
        // Reported only after the service is in place, so any discovery that follows the
        // connection finds it.
        shadowOf(mGatt).notifyConnection(ADDR);
        return list;
    }

    private static BluetoothGattCharacteristic notifying(BluetoothGattService svc, UUID uuid) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // A client characteristic configuration descriptor, which the app can write to turn
        // notifications on.
        ch.addDescriptor(new BluetoothGattDescriptor(BleService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(ch);
        return ch;
    }

    /** The adapter notifies bytes on ch. */
    private void notify(BluetoothGattCharacteristic ch, int... value) {
        byte[] b = new byte[value.length];
        // Each int is cast to its low byte, so 0xA5 fits and 300 is sent as 44.
        for (int i = 0; i < b.length; i++) b[i] = (byte) value[i];
        ch.setValue(b);
        // Called directly on the test thread, as if the stack had delivered a notification.
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, ch);
    }

    /** The texts on screen, trimmed (value rows end with a blank unit). */
    static List<String> shown(Activity a) {
        List<String> out = new ArrayList<String>();
        for (String t : AppDriver.texts(a.getWindow().getDecorView())) out.add(t.trim());
        return out;
    }

    @Test
    public void connectsGoesOnlineAndShowsDeviceState() throws Exception {
        MainActivity main = WifiAdapterJobTest.startMain("ble");
        // The list screen finishes itself once the connection is made; waitFor runs the looper
        // until then.
        assertTrue(AppDriver.waitFor(scanAndConnect(main, BleService.RX_SERVICE_UUID)::isFinishing, 3000));
        assertTrue(AppDriver.waitFor(HhcNative::isOnlineMode, 5000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.imgBle).getVisibility());

        // The state 85, 1, 1, 0 brings up the battery, resistor and electric icons, with the
        // battery shown as ic_battery90; a first byte of 0xFF hides the battery icon.
        notify(mState, 85, 1, 1, 0);
        AppDriver.idle(200);
        AppDriver.screenshot(main.getWindow().getDecorView(), "ble-online-state");
        for (int id : new int[] {R.id.imgBattery, R.id.imgResistor, R.id.imgElectric}) {
            assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
        }
        assertEquals(R.drawable.ic_battery90,
                shadowOf(((ImageView) main.findViewById(R.id.imgBattery)).getDrawable()).getCreatedFromResId());
        notify(mState, 0xFF, 1, 1, 0);
        AppDriver.idle(200);
        assertEquals(View.GONE, main.findViewById(R.id.imgBattery).getVisibility());

        EngineMenuTest.exitDeviceMenu(main);
        assertEquals(Arrays.asList("Connect", "Start remote"), EngineMenuTest.optionItems(main));
    }

    @Test
    public void adapterWithoutUartServiceIsDroppedAndAlerted() throws Exception {
        MainActivity main = WifiAdapterJobTest.startMain("ble");
        // A uuid other than RX_SERVICE_UUID, so the adapter offers no UART service.
        Activity list = scanAndConnect(main, UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        AppDriver.idle(300);
        // idleFor moves the looper's clock 8 s ahead without real waiting, so the timeouts the app
        // scheduled fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertTrue(list.isFinishing() && shadowOf(mGatt).isClosed() && !HhcNative.isOnlineMode());
        assertEquals(main.getString(R.string.connect_ble_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The sticky ConnectionTo event is back to NULL, so later subscribers see no connection.
        assertEquals(AdapterEvent.ConnectionTo.NULL, EventBus.getDefault().getStickyEvent(AdapterEvent.ConnectionTo.class));
    }

    /** Opens the remote screen from main and connects it through the listed adapter. */
    private Activity connectRemote(MainActivity main) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_start_remote);
        Activity remote = AppDriver.follow(main, 2000);
        remote.findViewById(R.id.ble_connect).performClick();
        // The remote screen's connect button opens the adapter list, which scanAndConnect then
        // handles as it does from main.
        scanAndConnect(remote, BleService.RX_SERVICE_UUID);
        assertTrue(AppDriver.waitFor(() -> shown(remote).contains(remote.getString(R.string.start_remote_connected_server)), 3000));
        return remote;
    }

    /** Notes the remote states the adapter posts. */
    public static class Recorder {
        final List<BleRemoteConnectionState> mSeen = new ArrayList<BleRemoteConnectionState>();

        /**
         * Synchronized because the bus may post from a thread other than the test's; the test
         * reads mSeen under the same lock.
         */
        public synchronized void onEvent(BleRemoteConnectionState e) {
            mSeen.add(e);
        }
    }

    @Test
    public void remoteScreenShowsSlaveStates() throws Exception {
        Recorder rec = new Recorder();
        // Registered before main starts so that the first state, CONNECTING, is not missed;
        // unregistered in finally whatever the outcome.
        EventBus.getDefault().register(rec);
        try {
            MainActivity main = WifiAdapterJobTest.startMain("ble");
            shadowOf(main).getNextStartedActivity(); // the adapter list the BLE tile opens first
            Activity remote = connectRemote(main);
            AppDriver.screenshot(remote.getWindow().getDecorView(), "ble-remote");
            synchronized (rec) {
                // Exactly these two states, in this order, with no repeat or disconnect in
                // between.
                assertEquals(Arrays.asList(BleRemoteConnectionState.BLE_REMOTE_CONNECTING,
                        BleRemoteConnectionState.BLE_REMOTE_CONNECTED_SERVER), rec.mSeen);
            }

            // Back disconnects; opened again, the remote screen offers Connect.
            remote.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            shadowOf(main).clickMenuItem(R.id.action_start_remote);
            Activity reopened = AppDriver.follow(main, 2000);
            // After Back the link is down, so the reopened screen's button reads Connect again.
            assertEquals(reopened.getString(R.string.action_adapter_connect),
                    ((Button) reopened.findViewById(R.id.ble_connect)).getText().toString());
        } finally {
            EventBus.getDefault().unregister(rec);
        }
    }

    @Test
    public void adapterListOpenedAgainWithinTheScanStillFinishes() throws Exception {
        MainActivity main = WifiAdapterJobTest.startMain("ble");
        Activity first = AppDriver.follow(main, 3000); // the adapter list the BLE tile opens first
        // Back closes the first list while its scan is still running. Because follow already
        // consumed that list's start, connectRemote's follow finds the remote screen, and the list
        // that screen opens must still finish.
        first.onBackPressed();
        assertTrue(first.isFinishing());
        connectRemote(main);
    }

    /** Serves soft as version 4 for type 1, hardware 2; the transmitter runs 3; starts its upgrade. */
    private UpgradeActivity startUpgrade(byte[] soft) throws Exception {
        File server = new File(tmp.getRoot(), "server");
        // The path carries the type 1 and hardware 2 that the get-info reply reports; 000123 is
        // the id typed into the dialog.
        new File(server, "Transmitter/1/2/000123").mkdirs();
        Files.write(new File(server, "Transmitter/1/2/verInfo").toPath(), "{\"versionCode\":4}".getBytes());
        Files.write(new File(server, "Transmitter/1/2/000123/soft.bin").toPath(), soft);

        UpgradeActivity up = AppDriver.start(UpgradeActivity.class, new Intent());
        shadowOf(up).clickMenuItem(R.id.action_adapter_connect);
        scanAndConnect(up, BleService.RX_SERVICE_UUID);
        assertTrue(AppDriver.waitFor(() -> Arrays.equals("get-info".getBytes(), shadowOf(mGatt).getLatestWrittenBytes()), 5000));
        // The byte sum is 1+2+3+1+2+3 = 12.
        notify(mTx, 1, 2, 3, 1, 2, 3, 12); // type, hw, sw, twice, byte sum
        assertTrue(AppDriver.waitFor(() -> shown(up).contains(up.getString(R.string.upgrade_status_found_ver)), 5000));
        // The screen shows the type, hardware and running version 1, 2, 3, and the server's
        // version 4.
        assertTrue(shown(up).toString(), shown(up).containsAll(Arrays.asList("1", "2", "3", "4")));

        // The start button asks for an adapter id, and 000123 names the server folder that holds
        // soft.bin.
        up.findViewById(R.id.btnUpgradeStart).performClick();
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dlg.findViewById(R.id.edit_input_adapter_id)).setText("000123");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return up;
    }

    @Test
    public void upgradeReadsInfoQueriesServerAndSendsOtaPackets() throws Exception {
        byte[] soft = new byte[300];
        // Distinct byte values, so data copied to a wrong offset would fail the final comparison.
        for (int i = 0; i < soft.length; i++) soft[i] = (byte) (i * 7);
        UpgradeActivity up = startUpgrade(soft);

        // The transmitter acknowledges each packet with the size it holds, the last one as complete.
        byte[] got = new byte[soft.length];
        byte[] last = null;
        long end = System.currentTimeMillis() + 10000;
        // Ends when all 300 bytes have arrived or after 10 s, running the looper 20 ms between
        // looks.
        for (int done = 0; done < soft.length && System.currentTimeMillis() < end; AppDriver.idle(20)) {
            byte[] w = shadowOf(mGatt).getLatestWrittenBytes();
            // Each packet is handled once: the loop acts only when the written array is a
            // different object from the last one handled, and the 0xA5 check skips the get-info
            // write.
            if (w != last && w[0] == (byte) 0xA5) {
                last = w;
                // Offset and length are read little-endian from bytes 4-5 and 8-9, and data starts
                // at byte 12, the layout that AdapterRulesTest fixes; two bytes are enough for
                // 300.
                int off = (w[4] & 0xff) | (w[5] & 0xff) << 8;
                int len = (w[8] & 0xff) | (w[9] & 0xff) << 8;
                System.arraycopy(w, 12, got, off, len);
                done = off + len;
                // The reply carries code 5 once done reaches 300 and 0 before that, with the size
                // held in bytes 8-9; for example, 300 is sent as 44, 1.
                notify(mTx, 0xA5, 4, 0, 0, done == soft.length ? 5 : 0, 0, 0, 0, done, done >> 8, 0, 0);
            }
        }
        assertTrue(AppDriver.waitFor(() -> shown(up).contains(up.getString(R.string.upgrade_status_complete)), 5000));
        AppDriver.screenshot(up.getWindow().getDecorView(), "ble-upgrade");
        assertTrue(shown(up).contains("100%"));
        assertTrue(Arrays.equals(soft, got));
    }

    @Test
    public void upgradeCutOffMidwayIsNotShownComplete() throws Exception {
        UpgradeActivity up = startUpgrade(new byte[300]);
        // Waits for the first OTA packet so that the link drops in the middle of the transfer.
        assertTrue(AppDriver.waitFor(() -> shadowOf(mGatt).getLatestWrittenBytes()[0] == (byte) 0xA5, 5000));
        shadowOf(mGatt).notifyDisconnection(ADDR);
        AppDriver.idle(1500);
        assertTrue(shown(up).toString(), shown(up).contains(up.getString(R.string.upgrade_status_connect)));
    }
}
