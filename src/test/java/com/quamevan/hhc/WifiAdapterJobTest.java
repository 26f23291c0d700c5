/*
 * Tests the Wi-Fi tile's adapter jobs against Robolectric's WifiManager shadow, which the @Before
 * method fills with a scan and a current "Office" connection on network id 7. startMain opens
 * MainActivity_ as the home tile does. pickFirstAdapter follows to the adapter list, checks its
 * rows and clicks row 0. joinFirstAdapter then fakes the phone having joined the network the app
 * enabled and received a DHCP gateway. Outcomes are read from EventBus sticky events, HhcNative's
 * online mode, alerts and toasts, the shadow's last enabled network, and the requests logged by
 * the stub UpdateServer.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quamevan.hhc.utils.Utils;
import com.quamevan.hhc.wifiAdapter.WifiAdapterOm;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import stubs.server.UpdateServer;

/** The Wi-Fi tile's jobs: scan, join an adapter and go online, About adapter, leave; the hotspot screen. */
public class WifiAdapterJobTest extends AppTest {

    /**
     * Holds the folder the stub update server serves, and any scratch files a test writes.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set before each test. Tests read its last enabled network to see which network the app asked
     * the phone to join.
     */
    private ShadowWifiManager mWifi;

    /**
     * Marks location and the GPS provider as enabled on the shadow before each test, so the
     * adapter scan runs with location on.
     */
    static void locationOn() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Starts MainActivity_ as the home tile of connectType does. */
    static MainActivity startMain(String connectType) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainActivity_.class);
        // Both extras carry connectType, as the home tile's intent would.
        i.putExtra("title", connectType);
        i.putExtra("connectType", connectType);
        return AppDriver.start(MainActivity_.class, i);
    }

    private static ScanResult result(String ssid, int level) {
        // Only SSID and signal level are set, which are the fields the list rows show.
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.level = level;
        return r;
    }

    private static WifiInfo info(String ssid, int netId) {
        WifiInfo w = ShadowWifiInfo.newInstance();
        // The SSID is passed with its surrounding quotes, in the form WifiInfo reports it.
        shadowOf(w).setSSID(ssid);
        shadowOf(w).setNetworkId(netId);
        return w;
    }

    /** Two adapters (one seen twice) and an office network in range; the phone is on the office one. */
    @Before
    public void wifi() throws Exception {
        locationOn();
        mWifi = shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
        // The expected list orders rows by signal, B2 at -60 above A1 at -70. It shows A1 once
        // with its stronger -70 reading and leaves out "Office".
        mWifi.setScanResults(Arrays.asList(result("HART-A1", -70), result("Office", -40),
                result("HART-B2", -60), result("HART-A1", -80)));
        mWifi.setConnectionInfo(info("\"Office\"", 7));
    }

    /** Opens the Wi-Fi tile, checks the scanned list and picks its first row. */
    private Activity pickFirstAdapter(MainActivity main) throws Exception {
        // follow returns the adapter list the Wi-Fi tile opens. Idling 4.1 s lets the scan finish,
        // after which the progress bar is checked to be no longer indeterminate.
        Activity list = AppDriver.follow(main, 3000);
        AppDriver.idle(4100);
        List<String> texts = AppDriver.texts(list.getWindow().getDecorView());
        AppDriver.screenshot(list.getWindow().getDecorView(), "wifi-adapter-list");
        // Starting at "HART-B2" and stopping one text short of the end keeps only the two rows'
        // texts.
        assertEquals(Arrays.asList("HART-B2", "rssi:-60", "Connect", "HART-A1", "rssi:-70", "Connect"),
                texts.subList(texts.indexOf("HART-B2"), texts.size() - 1));
        assertTrue(!texts.contains("Office") && !((ProgressBar) list.findViewById(R.id.deviceListProgressBar)).isIndeterminate());
        // Row 0 is HART-B2, the strongest adapter.
        shadowOf((ListView) list.findViewById(R.id.adapterList)).performItemClick(0);
        AppDriver.idle(200);
        return list;
    }

    /** Picks the first adapter; the phone joins its network and gets its gateway by DHCP. */
    private void joinFirstAdapter(MainActivity main) throws Exception {
        Activity list = pickFirstAdapter(main);
        // The new connection reuses the network id the app just enabled, so the app sees itself on
        // the adapter network it asked for.
        mWifi.setConnectionInfo(info("\"HART-B2\"", mWifi.getLastEnabledNetwork().first));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0104A8C0; // 192.168.4.1
        mWifi.setDhcpInfo(dhcp);
        // The list finishes itself once the join and DHCP gateway are seen.
        assertTrue(AppDriver.waitFor(list::isFinishing, 2000));
    }

    @Test
    public void joinsAdapterGoesOnlineShowsAboutAndRestoresNetwork() throws Exception {
        File root = tmp.getRoot();
        new File(root, "hhc/adapter").mkdirs();
        // The server offers adapter version 13, "V1.3", and the About screen below is expected to
        // show the adapter's V1.2 with this newer version.
        Files.write(new File(root, "hhc/adapter/verInfo").toPath(), "{\"versionCode\":13,\"versionName\":\"V1.3\"}".getBytes());
        AppDriver.startServer(root);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("prefVarInStatusBar", "0").commit();
        MainActivity main = startMain("wifi");
        joinFirstAdapter(main);
        assertEquals(AdapterEvent.WifiConnection.CONNECTED, EventBus.getDefault().getStickyEvent(AdapterEvent.WifiConnection.class));
        assertTrue(AppDriver.waitFor(() -> HhcNative.isOnlineMode()
                && ((TextView) main.findViewById(R.id.text_bar_pv)).getText().toString().startsWith("PV: "), 5000));
        AppDriver.screenshot(main.getWindow().getDecorView(), "wifi-online");

        assertTrue(AppDriver.waitFor(() -> WifiAdapterOm.getInstance().hasNewVersion(), 5000));
        shadowOf(main).clickMenuItem(R.id.action_about_adapter);
        Activity about = AppDriver.follow(main, 2000);
        AppDriver.idle(300);
        List<String> texts = AppDriver.texts(about.getWindow().getDecorView());
        AppDriver.screenshot(about.getWindow().getDecorView(), "wifi-about-adapter");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("HW1.0", "HA18060001",
                "V1.2" + about.getString(R.string.about_adapter_new_version) + "V1.3")));

        // Back at the device root asks first; Back at the root leaves and rejoins "Office".
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // After leaving the device menu, the options show the root items. The next Back leaves
        // online mode and re-enables network 7, the phone's previous network.
        EngineMenuTest.exitDeviceMenu(main);
        assertEquals(Arrays.asList("Connect", "Hotspot adapters", "About adapter"), EngineMenuTest.optionItems(main));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing() && !HhcNative.isOnlineMode());
        assertEquals(Integer.valueOf(7), mWifi.getLastEnabledNetwork().first);
    }

    @Test
    public void proDdWithoutLicenceAsksForTheAdaptersLicenceWhichTheServerRefuses() throws Exception {
        UpdateServer server = AppDriver.startServer(tmp.getRoot());
        // mProDdList is static, so the test swaps in a list containing device type 00E0A1 to make
        // the adapter's device need a licence. The finally block puts back the original list so
        // later tests see it.
        Field proList = HhcApp.class.getDeclaredField("mProDdList");
        proList.setAccessible(true);
        Object shipped = proList.get(null);
        proList.set(null, new JSONObject("{\"dd\":[\"00E0A1\"]}"));
        try {
            MainActivity main = startMain("wifi");
            joinFirstAdapter(main);
            assertTrue(AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000));
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.license_manager_warning_no_license), EngineMenuTest.message(ask));
            assertFalse(HhcNative.isOnlineMode());
            // The statistics post carries the adapter's serial and the listed device type.
            assertTrue(AppDriver.waitFor(() -> server.statistics().stream().anyMatch(
                    line -> line.contains("&sn=HA18060001&dd=00E0A1&")), 5000));
            AppDriver.screenshot(ask.getWindow().getDecorView(), "wifi-no-licence");

            EngineMenuTest.press(ask, DialogInterface.BUTTON_POSITIVE);
            assertTrue(AppDriver.waitFor(() -> main.getString(R.string.license_manager_download_fail)
                    .equals(ShadowToast.getTextOfLatestToast()), 5000));
            // Exactly one licence request for the adapter's serial is made; the server refuses it,
            // so no licence file is written.
            assertEquals(Arrays.asList("/hhc/license/HA18060001"), server.licenseRequests());
            assertFalse(new File(HhcApp.getUserDir() + "/license/HA18060001").exists());

            // Back on the screen the notice asks again; Later closes it and fetches nothing.
            for (ActivityController<? extends Activity> c : AppDriver.controllers()) {
                // Pausing and resuming only the main screen's controller brings back the
                // no-licence notice as a new dialog.
                if (c.get() == main) c.pause().resume();
            }
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(again != ask && again.isShowing());
            EngineMenuTest.press(again, DialogInterface.BUTTON_NEGATIVE);
            AppDriver.idle(500);
            // Pressing Later closes the dialog and leaves the request count at one.
            assertTrue(!again.isShowing() && server.licenseRequests().size() == 1);
        } finally {
            proList.set(null, shipped);
        }
    }

    @Test
    public void adapterNetworkNeverJoinedAlertsAndRejoinsPrevious() throws Exception {
        Activity list = pickFirstAdapter(startMain("wifi"));
        // No connection info for the adapter is ever set, so 11 s of idle time lets the app's join
        // attempt give up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(list.getString(R.string.adapters_wifi_connect_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(!list.isFinishing() && !Utils.isConnectedToAdapter());
        // The app rejoins network 7 even though the list screen stays open.
        assertEquals(Integer.valueOf(7), mWifi.getLastEnabledNetwork().first);
        assertEquals(AdapterEvent.WifiConnection.DISCONNECTED, EventBus.getDefault().getStickyEvent(AdapterEvent.WifiConnection.class));
    }

    @Test
    public void hotspotListsClientsAndOpensThePickedOne() throws Exception {
        File arp = tmp.newFile("arp");
        // Rows .10 and .12 have flags 0x2 and real hardware addresses. Row .11 has flags 0x0 and
        // an all-zero address, and the test expects it to be left out.
        Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "192.168.43.10    0x1         0x2         a4:cf:12:00:00:01     *        wlan0\n"
                + "192.168.43.11    0x1         0x0         00:00:00:00:00:00     *        wlan0\n"
                + "192.168.43.12    0x1         0x2         a4:cf:12:00:00:02     *        wlan0\n").getBytes());
        // The ARP path is a static field. It is pointed at the test file only while the hotspot
        // screen starts and is put back right after it opens.
        String arpPath = HotSpotActivity.mArpPath;
        HotSpotActivity.mArpPath = arp.getPath();
        AppDriver.startServer(tmp.newFolder("server"));
        MainActivity main = startMain("wifi");
        // Taking the list's intent off the queue lets follow below return the hotspot screen.
        shadowOf(main).getNextStartedActivity(); // the adapter list the Wi-Fi tile opens first
        shadowOf(main).clickMenuItem(R.id.action_start_hotspot);
        Activity hot = AppDriver.follow(main, 2000);
        HotSpotActivity.mArpPath = arpPath;
        List<String> texts = AppDriver.texts(hot.getWindow().getDecorView());
        AppDriver.screenshot(hot.getWindow().getDecorView(), "hotspot");
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList(hot.getString(R.string.adapters_hotspot_off),
                "192.168.43.10", "192.168.43.12")) && !texts.contains("192.168.43.11"));
        assertTrue(!EventBus.getDefault().getStickyEvent(AdapterEvent.HotSpotState.class).started);

        // Item 1 is the second listed client, .12, because .11 is not shown.
        shadowOf((ListView) hot.findViewById(R.id.hotspot_client_list)).performItemClick(1);
        assertTrue(hot.isFinishing());
        assertEquals("192.168.43.12", EventBus.getDefault().getStickyEvent(AdapterEvent.ConnectToHotspot.class).adapterIp);
        assertTrue(AppDriver.waitFor(() -> HhcNative.isOnlineMode() && Utils.isConnectedToAdapter(), 5000));
    }
}
