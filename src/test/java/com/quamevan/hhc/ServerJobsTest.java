package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.UpdateServer;

/** The app's jobs against the update / licence / statistics server. */
public class ServerJobsTest extends AppTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes data as root/path (the server serves it at that URL path). */
    static void put(File root, String path, byte[] data) throws Exception {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /**
     * HhcApp's background start-up (HhcApp.init) waits until the home screen sets the init state,
     * and each test makes a new HhcApp on a pool of few threads. So this releases the waits left
     * by earlier tests, then waits until this test's start-up has set its folders and copied its
     * assets.
     */
    static void waitInit() {
        HhcApp.setInitState(true);
        final String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        assertTrue(AppDriver.waitFor(() -> dir.equals(HhcApp.getRuntimeDir())
                && new File(dir, "timestamp").isFile(), 5000));
    }

    @Test
    public void licenceDownloadIsRefused() throws Exception {
        AppDriver.startServer(tmp.newFolder());
        waitInit();
        String sn = "WA0042";
        assertFalse(LicenseManager.downloadLicense(sn));
        assertFalse(new File(HhcApp.getUserDir() + "/license/" + sn).exists());
        assertEquals(R.string.license_manager_state_none, LicenseManager.getLicenseState(sn));

        Activity screen = AppDriver.start(LicenseActivity.class, new Intent());
        final int[] result = {-1};
        LicenseManager.downloadLicense(screen, sn, true, state -> result[0] = state);
        assertTrue(AppDriver.waitFor(() -> result[0] != -1, 8000));
        assertEquals(R.string.license_manager_download_fail, result[0]);
        assertFalse(new File(HhcApp.getUserDir() + "/license/" + sn).exists());
    }

    @Test
    public void startUpPostsStatistics() throws Exception {
        final UpdateServer server = AppDriver.startServer(tmp.newFolder());
        waitInit();
        AppDriver.launchToHome();
        final String expected = "app=" + HhcApp.getSerialNo() + "&sn=&dd=&ver=1.0";
        assertTrue(AppDriver.waitFor(() -> server.statistics().contains(expected), 10000));
    }

    /** A start as a new process makes it: the start-up job, the launcher to the home grid, the job's last post. */
    private static Activity start(UpdateServer server) throws Exception {
        final int posts = server.statistics().size();
        // The earlier start's permission request is not pending in a new process.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        HhcApp.getInstance().init();
        assertTrue(AppDriver.waitFor(() -> !HhcApp.getInitState(), 5000));
        Activity home = AppDriver.launchToHome();
        assertTrue(AppDriver.waitFor(() -> server.statistics().size() > posts, 10000));
        return home;
    }

    private static byte[] jpeg(int color) {
        Bitmap b = Bitmap.createBitmap(320, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static void serveVerInfo(File root, int ad1Valid) throws Exception {
        put(root, "hhc/verInfo", ("{\"versionCode\":1,\"ad1Valid\":" + ad1Valid + ",\"ad1VerCode\":2,"
                + "\"ad1LinkUrl\":\"www.example.com/ad1\",\"ad2Valid\":1,\"ad2VerCode\":2,"
                + "\"ad2LinkUrl\":\"https://www.example.com/ad2\"}").getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void adsFetchedAtOneStartShowAtTheNextAndOpenTheirLinks() throws Exception {
        File root = tmp.newFolder();
        serveVerInfo(root, 1);
        put(root, "hhc/ad1.jpg", jpeg(Color.rgb(200, 40, 40)));
        put(root, "hhc/ad2.jpg", jpeg(Color.rgb(40, 40, 200)));
        final UpdateServer server = AppDriver.startServer(root);
        waitInit();
        AppDriver.launchToHome();
        assertTrue(AppDriver.waitFor(() -> !server.statistics().isEmpty(), 10000));
        start(server);
        assertTrue(new File(HhcApp.getDocDir() + "ad1.jpg").isFile() && new File(HhcApp.getDocDir() + "ad2.jpg").isFile());

        Activity home = start(server);
        AppDriver.screenshot(home.getWindow().getDecorView(), "ServerJobsTest-ads");
        for (int id : new int[] {R.id.ad_1, R.id.ad_2}) {
            ImageView ad = (ImageView) home.findViewById(id);
            assertTrue(ad.getVisibility() == View.VISIBLE && ad.getDrawable().getIntrinsicWidth() == 320);
        }
        home.findViewById(R.id.ad_1).performClick();
        Intent link = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.example.com/ad1", link.getDataString());
        home.findViewById(R.id.ad_2).performClick();
        assertEquals("https://www.example.com/ad2", shadowOf(home).getNextStartedActivity().getDataString());

        // ad1 marked invalid, ad2 valid with its file gone: both stay hidden.
        serveVerInfo(root, 0);
        new File(HhcApp.getDocDir() + "ad2.jpg").delete();
        start(server);
        home = start(server);
        assertEquals(View.INVISIBLE, home.findViewById(R.id.ad_1).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.ad_2).getVisibility());
    }
}
