package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stubs.server.UpdateServer;

/** Issue 3: the app's jobs against the update / licence / statistics server. */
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
}
