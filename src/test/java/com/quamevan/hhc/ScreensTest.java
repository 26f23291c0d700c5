/*
 * Drives the home grid's screens as a user does: settings, the operation log, the licence screen,
 * help with its links, manuals and feedback, notices, the exit gestures and the trend view.
 * Screens are reached by tapping grid tiles through `AppDriver`, then clicking preference rows
 * with `clickEntry`, which finds the first list that is showing under a view and clicks the row
 * whose title matches. `shown` and `messageOfLatest` read back what the user would see, after
 * idling so posted work has landed. Tests that need the update or licence server start it on a
 * temporary folder first.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Process;
import android.os.StrictMode;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import stubs.server.UpdateServer;

/**
 * The screens of the home grid, driven as the user does: tiles, preference entries, dialogs.
 */
public class ScreensTest extends AppTest {

    /**
     * Server roots for the tests; an empty root makes every server request fail.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void settingsChangeSticksOpenTheLogAndTheLicenceScreen() throws Exception {
        AppDriver.startServer(tmp.getRoot());
        Activity home = AppDriver.launchToHome();
        // The home grid's INIT_FINISH has initialised the engine: a write lands in its operation log
        assertEquals(0, HhcNative.setVar(HhcNative.getIdByString("VAR_DAMPING"), "7.5"));

        // Tile 4 opens the settings screen; the call waits up to 3 s for it.
        Activity settings = AppDriver.tapTile(home, 4, 3000);
        assertTrue(settings instanceof SettingActivity);
        List<String> texts = shown(settings);
        AppDriver.screenshot(settings.getWindow().getDecorView(), "ScreensTest-settings");
        assertTrue(texts.toString(), texts.containsAll(List.of("Menu language", "System",
                "Status bar shows", "PV / AO", "Master role", "Primary master")));

        clickEntry(settings.getWindow().getDecorView(), "Master role");
        // The choice is made in the list dialog that the preference opens.
        clickEntry(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Secondary master");
        // Choosing "Secondary master" stores role 2 and replaces the summary shown under the
        // entry.
        assertEquals(2, MySettings.getHhcRole());
        assertTrue(shown(settings).contains("Secondary master"));
        assertFalse(shown(settings).contains("Primary master"));

        clickEntry(settings.getWindow().getDecorView(), "Operation log");
        Activity log = AppDriver.follow(settings, 2000);
        assertTrue(log instanceof LogListActivity);
        // The log screen is opened for the "op" log type and first lists the log files.
        assertEquals("op", log.getIntent().getStringExtra("logType"));
        assertTrue(shown(log).contains("op.log"));
        AppDriver.screenshot(log.getWindow().getDecorView(), "ScreensTest-log");
        clickEntry(log.getWindow().getDecorView(), "op.log");
        // Opening op.log lists its lines with the newest first, so index 0 is the damping write
        // above.
        String newest = shown(log).get(0);
        AppDriver.screenshot(log.getWindow().getDecorView(), "ScreensTest-oplog");
        // The line must match a date and time, then "Damping=7.5" with any number of trailing
        // zeros, such as "Damping=7.500".
        assertTrue(newest, newest.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d Damping=7\\.50*"));
        log.onBackPressed();
        // Back from the file's lines returns to the file list rather than closing the screen.
        assertTrue(shown(log).contains("op.log"));

        clickEntry(settings.getWindow().getDecorView(), "License");
        Activity licence = AppDriver.follow(settings, 2000);
        assertTrue(licence instanceof LicenseActivity);
        AppDriver.screenshot(licence.getWindow().getDecorView(), "ScreensTest-license");
        // No USB adapter is attached
        clickEntry(licence.getWindow().getDecorView(), "Check adapter license");
        assertAlert(R.string.dialog_adapter_not_connected);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The licence server refuses: the download fails and no licence file appears
        clickEntry(licence.getWindow().getDecorView(), "Download app license");
        assertAlert(R.string.license_manager_download_fail);
        // A failed download must not leave a licence file for this device's serial.
        assertFalse(new File(HhcApp.getUserDir() + "/license/" + HhcApp.getSerialNo()).exists());
    }

    @Test
    public void settingsResetAnUnknownStatusBarChoiceAndShowAnEmptyLog() throws Exception {
        // "5" is not one of the status bar choices; the settings screen must fall back to choice
        // 0, shown as "PV / AO".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefVarInStatusBar", "5").commit();
        Activity settings = AppDriver.tapTile(AppDriver.launchToHome(), 4, 3000);
        assertTrue(shown(settings).contains("PV / AO"));
        assertEquals(0, MySettings.getVarInStatusBar());

        clickEntry(settings.getWindow().getDecorView(), "Operation log");
        Activity log = AppDriver.follow(settings, 2000);
        // With no log file, the list holds the single "No log" row.
        assertEquals(List.of("No log"), shown(log));
    }

    @Test
    public void helpShowsCompanyManualsVersionAndSendsFeedback() throws Exception {
        new File(tmp.getRoot(), "hhc").mkdirs();
        // The served verInfo announces version 9.9, so the version check below reports an update.
        Files.write(new File(tmp.getRoot(), "hhc/verInfo").toPath(), ("{\"versionCode\":99,"
                + "\"versionName\":\"9.9\",\"versionDescription\":\"x\",\"versionDescriptionEN\":\"Faster.\"}")
                .getBytes(StandardCharsets.UTF_8));
        UpdateServer server = AppDriver.startServer(tmp.getRoot());
        Activity home = AppDriver.launchToHome();
        // The app reads the server's version info once, in its start-up job. That job began
        // before this test could start the server; once it has posted its statistics (its last
        // step), read again as a start with the server up does.
        assertTrue(AppDriver.waitFor(() -> !server.statistics().isEmpty(), 10000));
        VersionManager.getInstance().readVerInfo();
        // A one-byte file under the Wi-Fi manual's name in the doc dir; help is then expected to
        // list that manual and not the USB or Bluetooth ones.
        Files.write(new File(HhcApp.getDocDir() + HhcApp.getWifiManualEnName()).toPath(), new byte[] {'%'});

        // Tile 5 opens help.
        Activity help = AppDriver.tapTile(home, 5, 3000);
        assertTrue(help instanceof HelpActivity);
        View screen = help.getWindow().getDecorView();
        List<String> texts = shown(help);
        AppDriver.screenshot(screen, "ScreensTest-help");
        assertTrue(texts.toString(), texts.containsAll(List.of("Company information",
                "Wi-Fi adapter manual", "Feedback", "1.0 (tap to check for updates)")));
        assertFalse(texts.contains("USB adapter manual"));
        assertFalse(texts.contains("Bluetooth adapter manual"));

        clickEntry(screen, "Company information");
        View company = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        AppDriver.idle(200);
        AppDriver.screenshot(company, "ScreensTest-company");
        assertTrue(AppDriver.texts(company).containsAll(List.of("示例仪表有限公司\nExample Instruments Co., Ltd.",
                "http://www.example.com", "support@example.com", "010-5555-0100", "010-5555-0101",
                "1 Example Road, Example City", "10001")));
        String[][] links = {{"Web site", "http://www.example.com"},
                {"E-mail", "mailto:support@example.com"}, {"Telephone", "tel:010-5555-0100"}};
        // Each contact row must start a view intent whose URI uses the matching scheme: web,
        // mailto or tel.
        for (String[] link : links) {
            clickEntry(company, link[0]);
            Intent it = shadowOf(help).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, it.getAction());
            assertEquals(link[1], it.getDataString());
        }
        ShadowDialog.getLatestDialog().dismiss();

        clickEntry(screen, "Wi-Fi adapter manual");
        Intent manual = shadowOf(help).getNextStartedActivity();
        assertEquals("application/pdf", manual.getType());
        // The manual opens as a PDF from the doc dir; `assertLeavesTheApp` then checks the
        // intent's URI may leave the app.
        assertTrue(manual.getDataString().endsWith("/doc/wifiManualEN.pdf"));
        assertLeavesTheApp(manual);

        Files.write(new File(HhcApp.getDocDir() + HhcApp.getUserGuideEnName()).toPath(), new byte[] {'%'});
        MyGridView grid = (MyGridView) home.findViewById(R.id.gridview);
        // Grid item 6 on the home screen opens the user guide once its file exists in the doc dir.
        grid.performItemClick(grid.getChildAt(6), 6, 6);
        Intent guide = shadowOf(home).getNextStartedActivity();
        assertTrue(guide.getDataString().endsWith("/doc/" + HhcApp.getUserGuideEnName()));
        assertLeavesTheApp(guide);

        clickEntry(screen, "App version");
        // Tapping the version entry runs the check against the served verInfo, whose English
        // description is "Faster.".
        assertTrue(AppDriver.waitFor(() -> messageOfLatest().startsWith("New version 9.9 is available.\nFaster."), 5000));

        clickEntry(screen, "Feedback");
        Activity report = AppDriver.follow(help, 2000);
        assertTrue(report instanceof ReportActivity);
        AppDriver.screenshot(report.getWindow().getDecorView(), "ScreensTest-report");
        report.findViewById(R.id.report_send).performClick();
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());
        Intent none = shadowOf(report).peekNextStartedActivity();
        // An empty report shows a toast and must not start a send intent; any other started
        // activity is ignored.
        assertTrue(none == null || !Intent.ACTION_SENDTO.equals(none.getAction()));
        ((EditText) report.findViewById(R.id.report_text)).setText("PV reads zero");
        report.findViewById(R.id.report_send).performClick();
        Intent mail = shadowOf(report).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertEquals("PV reads zero", mail.getStringExtra(Intent.EXTRA_TEXT));
        // A sent report starts a mail intent carrying the typed text and closes the feedback
        // screen.
        assertTrue(report.isFinishing());
    }

    @Test
    public void homeKeyExitsTheApp() throws Exception {
        Activity home = AppDriver.launchToHome();
        Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        // A close-system-dialogs broadcast with reason "recentapps" must leave the app running.
        RuntimeEnvironment.getApplication().sendBroadcast(close.putExtra("reason", "recentapps"));
        AppDriver.idle(200);
        assertFalse(home.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // `putExtra` replaces the reason on the same intent; "homekey" finishes the home screen
        // and kills the process.
        RuntimeEnvironment.getApplication().sendBroadcast(close.putExtra("reason", "homekey"));
        AppDriver.idle(200);
        assertTrue(home.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void doubleBackExitsTheApp() throws Exception {
        Activity home = AppDriver.launchToHome();
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The first Back only warns with a toast; a second Back exits.
        assertEquals("Press Back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void unreadNoticesAreAnnouncedAndOkClearsThem() throws Exception {
        // The app's start-up job has read the notice file; a notice arrives before the home grid
        String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getAbsolutePath();
        // Waits until start-up work has set the notice path and copied verInfo into the doc dir,
        // so the notice count written next is not overwritten.
        assertTrue(AppDriver.waitFor(() -> (dir + "/notice").equals(HhcApp.getNoticePath())
                && new File(HhcApp.getDocDir(), "verInfo").exists(), 10000));
        // The count is written as text, for example "3".
        HhcApp.addNoticeNumToFile(3);
        assertEquals("3", read(HhcApp.getNoticePath()));

        Activity home = AppDriver.launchToHome();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(notice);
        assertTrue(notice.isShowing());
        assertTrue(messageOfLatest(), messageOfLatest().startsWith("You have 3 unread notices."));
        AppDriver.screenshot(notice.getWindow().getDecorView(), "ScreensTest-notice");

        // OK opens the app's details settings and resets the unread count to 0, both in memory and
        // in the file.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.idle(100);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS",
                shadowOf(home).getNextStartedActivity().getAction());
        assertEquals(0, HhcApp.getNoticeUnreadNum());
        assertEquals("0", read(HhcApp.getNoticePath()));
    }

    @Test
    public void trendDrawsTheSampledPvWithinItsTrendRange() throws Exception {
        int pv = HhcNative.getIdByString("VAR_PV");
        Bundle extras = new Bundle();
        extras.putInt("varId", pv);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VarTrendActivity.class).putExtras(extras);
        VarTrendActivity trend = AppDriver.start(VarTrendActivity.class, intent);
        // 2.5 s gives the screen time to collect at least three samples.
        AppDriver.idle(2500);

        MitVarTrendRange range = new MitVarTrendRange();
        // 0 means the engine filled `range` with the trend's lower and upper bounds.
        assertEquals(0, HhcNative.getVarTrendRange(pv, range));
        // The view and its samples are private, so they are read through reflection.
        Field f = VarTrendActivity.class.getDeclaredField("mTrendView");
        f.setAccessible(true);
        View view = (View) f.get(trend);
        Field s = view.getClass().getDeclaredField("mSamples");
        s.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Float> samples = (List<Float>) s.get(view);
        assertTrue(samples.toString(), samples.size() >= 3);
        // Starting from the lower bound, the loop leaves `max` at the largest sample, since every
        // sample must lie strictly above that bound.
        float max = range.lowerRange;
        for (float v : samples) {
            assertTrue(v + " outside " + range.lowerRange + ".." + range.upperRange,
                    v > range.lowerRange && v < range.upperRange);
            max = Math.max(max, v);
        }

        // The line's highest point sits where the largest sample falls within the trend range on
        // the drawn value axis (a scale fitted to the samples would put it at the axis' top)
        AppDriver.screenshot(view, "ScreensTest-trend");
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        // `axis` holds the top and bottom rows of the longest vertical run of non-white pixels
        // found in any column, which is taken as the value axis.
        int[] axis = {0, 0};
        int line = -1;
        for (int x = 0; x < bmp.getWidth(); x++) {
            // `run` restarts at 0 in each column, so runs never span two columns.
            for (int y = 0, run = 0; y < bmp.getHeight(); y++) {
                int p = bmp.getPixel(x, y);
                run = p != Color.WHITE ? run + 1 : 0;
                if (run > axis[1] - axis[0]) {
                    axis = new int[] {y - run + 1, y};
                }
                // The line is found as the topmost strongly blue, low-red pixel anywhere in the
                // bitmap.
                if (Color.blue(p) > 200 && Color.red(p) < 120 && (line < 0 || y < line)) {
                    line = y;
                }
            }
        }
        assertTrue("no line drawn", line >= 0);
        // Height of the line's peak as a fraction of the axis. For example, with the axis at rows
        // 10 to 210 and the peak at row 60, this gives (210 - 60) / 200 = 0.75; a range of 0 to
        // 100 with a largest sample of 75 also gives 0.75, within the 0.02 tolerance.
        float drawn = (float) (axis[1] - line) / (axis[1] - axis[0]);
        float expected = (max - range.lowerRange) / (range.upperRange - range.lowerRange);
        assertEquals(expected, drawn, 0.02f);
    }

    // ---- helpers ----

    /** Android's file-URI rule for the manifest's target, applied as a phone does when the intent leaves the app. */
    private static void assertLeavesTheApp(Intent it) {
        // Applies the VM defaults for the app's target SDK, so preparing the intent fails the test
        // if it carries a URI that those defaults forbid; the finally block restores a lax policy
        // for the tests that follow.
        StrictMode.initVmDefaults(RuntimeEnvironment.getApplication().getApplicationInfo());
        try {
            it.prepareToLeaveProcess(RuntimeEnvironment.getApplication());
        } finally {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }

    /** Clicks the row of the list under root whose preference title or text is title. */
    private static void clickEntry(View root, String title) {
        // The first list found that is showing is used, so with a dialog open, the dialog's own
        // decor view must be passed.
        ListView list = findList(root);
        assertNotNull("no list", list);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            Object item = a.getItem(i);
            // Preference rows match on their title; other rows match on their item's string form.
            String text = item instanceof Preference ? String.valueOf(((Preference) item).getTitle())
                    : String.valueOf(item);
            if (title.equals(text)) {
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                AppDriver.idle(200);
                return;
            }
        }
        // No matching row fails the test and names the missing entry.
        throw new AssertionError("no entry " + title);
    }

    private static ListView findList(View v) {
        // Searches depth first, returning only a list that is showing, or null when there is none.
        if (v instanceof ListView && v.isShown()) {
            return (ListView) v;
        }
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null) {
                    return l;
                }
            }
        }
        return null;
    }

    private static List<String> shown(Activity a) {
        AppDriver.idle(200);
        List<String> t = AppDriver.texts(a.getWindow().getDecorView());
        // The activity's title is dropped so that only the screen's content texts remain.
        t.remove(String.valueOf(a.getTitle()));
        return t;
    }

    private static String messageOfLatest() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Gives "" when no alert has been shown yet, so callers can poll it without a null check.
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private static void assertAlert(int msgId) {
        String msg = RuntimeEnvironment.getApplication().getString(msgId);
        // Polls for up to 10 s because the alert follows background work; on timeout, the last
        // message seen is reported.
        assertTrue(messageOfLatest(), AppDriver.waitFor(() -> messageOfLatest().equals(msg), 10000));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }
}
