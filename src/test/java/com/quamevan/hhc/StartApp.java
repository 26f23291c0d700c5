package com.quamevan.hhc;

import android.app.Activity;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/**
 * The README's start command (mvn -Pstart test): Robolectric hosts the app, its launcher starts
 * and the main looper runs through the welcome screen to the home grid. It prints each screen's
 * activity and texts and writes a PNG of it under target/screens. The update server stand-in
 * serves the folder named by -Dstart.server (an empty one by default).
 * -Dstart.tap=N taps the N-th tile of the home grid and shows the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String root = System.getProperty("start.server", "");
        File dir = root.isEmpty() ? Files.createTempDirectory("server").toFile() : new File(root);
        AppDriver.startServer(dir);
        try {
            Activity a = AppDriver.launch();
            System.out.println("Launcher: " + a.getClass().getSimpleName());
            while (!(a instanceof SelectActivity)) {
                Activity next = AppDriver.follow(a, 8000);
                if (next == null) {
                    break;
                }
                a = next;
                show(a);
            }
            String tap = System.getProperty("start.tap", "");
            if (!tap.isEmpty()) {
                Activity next = AppDriver.tapTile(a, Integer.parseInt(tap), 3000);
                AppDriver.idle(3000);
                show(next != null ? next : a);
            }
        } finally {
            AppDriver.stopServer();
        }
    }

    private static void show(Activity a) throws Exception {
        AppDriver.idle(500);
        String name = a.getClass().getSimpleName();
        System.out.println("Screen: " + name + "  title: " + a.getTitle());
        for (String t : AppDriver.texts(a.getWindow().getDecorView())) {
            System.out.println("  " + t);
        }
        System.out.println("  PNG: " + AppDriver.screenshot(a.getWindow().getDecorView(), name));
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            System.out.println("Dialog:");
            for (String t : AppDriver.texts(d.getWindow().getDecorView())) {
                System.out.println("  " + t);
            }
            System.out.println("  PNG: " + AppDriver.screenshot(d.getWindow().getDecorView(), name + "-dialog"));
        }
    }
}
