/*
 * Walks a cold start through the real activities, from the manifest's launcher (InitActivity)
 * through WelcomeActivity to SelectActivity. It checks the welcome image and its saved copy and
 * the nine home tiles, and saves a screenshot of each screen.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/** The app starts from the manifest's launcher through the welcome screen to the home grid. */
public class AppStartTest extends AppTest {

    @Test
    public void launcherShowsWelcomeImageThenHomeGridWithAllTiles() throws Exception {
        ServerJobsTest.waitInit();
        Activity init = AppDriver.launch();
        assertTrue(init instanceof InitActivity);

        Activity welcome = AppDriver.follow(init, 3000);
        assertTrue(welcome instanceof WelcomeActivity);
        final ImageView img = (ImageView) welcome.findViewById(R.id.imgWelcome);
        // waitFor runs the looper for up to 3 s, which gives the image time to be set.
        assertTrue(AppDriver.waitFor(() -> img.getDrawable() != null, 3000));
        assertTrue(img.getDrawable().getIntrinsicWidth() > 0);
        assertTrue(new File(HhcApp.getDocDir(), "welcome.jpg").isFile());
        AppDriver.screenshot(welcome.getWindow().getDecorView(), "AppStartTest-welcome");

        Activity home = AppDriver.follow(welcome, 5000);
        assertTrue(home instanceof SelectActivity);
        // Lets the grid lay out its children so that texts() finds every tile.
        AppDriver.idle(300);
        MyGridView grid = (MyGridView) home.findViewById(R.id.gridview);
        AppDriver.screenshot(home.getWindow().getDecorView(), "AppStartTest-home");
        assertEquals(Arrays.asList("Bluetooth adapter", "USB adapter", "Wi-Fi adapter",
                "Remote adapter", "Settings", "Help", "User guide", "Transmitter upgrade",
                "Online shop"), AppDriver.texts(grid));

        // Once the first two screens are destroyed the app holds neither, and a new launch goes on.
        AppDriver.controllers().get(0).pause().stop().destroy();
        // AppTest's cleanup later destroys these again and catches what a second destroy throws.
        AppDriver.controllers().get(1).pause().stop().destroy();
        Field held = HhcApp.class.getDeclaredField("mActivities");
        held.setAccessible(true);
        assertFalse(((List<?>) held.get(null)).contains(welcome));
        // Built directly rather than through AppDriver.start, so only create runs; it is still
        // added so that cleanup closes it.
        ActivityController<? extends Activity> again = Robolectric.buildActivity(init.getClass());
        AppDriver.controllers().add(again);
        assertFalse(again.create().get().isFinishing());
    }
}
