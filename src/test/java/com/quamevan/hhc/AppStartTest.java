package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Test;

import java.io.File;
import java.util.Arrays;

/** Issue 2: the app starts from the manifest's launcher through the welcome screen to the home grid. */
public class AppStartTest extends AppTest {

    @Test
    public void launcherShowsWelcomeImageThenHomeGridWithAllTiles() throws Exception {
        ServerJobsTest.waitInit();
        Activity init = AppDriver.launch();
        assertTrue(init instanceof InitActivity);

        Activity welcome = AppDriver.follow(init, 3000);
        assertTrue(welcome instanceof WelcomeActivity);
        final ImageView img = (ImageView) welcome.findViewById(R.id.imgWelcome);
        assertTrue(AppDriver.waitFor(() -> img.getDrawable() != null, 3000));
        assertTrue(img.getDrawable().getIntrinsicWidth() > 0);
        assertTrue(new File(HhcApp.getDocDir(), "welcome.jpg").isFile());
        AppDriver.screenshot(welcome.getWindow().getDecorView(), "AppStartTest-welcome");

        Activity home = AppDriver.follow(welcome, 5000);
        assertTrue(home instanceof SelectActivity);
        AppDriver.idle(300);
        MyGridView grid = (MyGridView) home.findViewById(R.id.gridview);
        AppDriver.screenshot(home.getWindow().getDecorView(), "AppStartTest-home");
        assertEquals(Arrays.asList("Bluetooth adapter", "USB adapter", "Wi-Fi adapter",
                "Remote adapter", "Settings", "Help", "User guide", "Transmitter upgrade",
                "Online shop"), AppDriver.texts(grid));
    }
}
