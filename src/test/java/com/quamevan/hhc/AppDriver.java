package com.quamevan.hhc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.UpdateServer;

/**
 * Drives the app as a user would under Robolectric: starts it from the manifest's launcher,
 * follows the activities it starts, lets the main looper and the background work run, and reads
 * or photographs the screen.
 */
public final class AppDriver {

    private static UpdateServer sServer;
    private static final List<ActivityController<? extends Activity>> sControllers =
            new ArrayList<ActivityController<? extends Activity>>();

    /** The activities this driver started, for AppTest to close after each test. */
    public static List<ActivityController<? extends Activity>> controllers() {
        return sControllers;
    }

    /** Starts an activity of cls with intent through its whole start-up (create to resume). */
    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        sControllers.add(c);
        return c.setup().get();
    }

    /** Starts the update-server stand-in on root and points the JVM's HTTP proxy at it. */
    public static UpdateServer startServer(File root) throws Exception {
        stopServer();
        sServer = UpdateServer.start(root);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sServer.getPort()));
        return sServer;
    }

    public static void stopServer() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** Lets real time pass while the main looper runs what falls due. */
    public static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the looper until cond holds, at most timeout ms; returns cond's last answer. */
    public static boolean waitFor(java.util.function.BooleanSupplier cond, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
        }
        return true;
    }

    /** Starts the MAIN/LAUNCHER activity that the manifest names. */
    public static Activity launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        List<ResolveInfo> found = pm.queryIntentActivities(main, 0);
        String name = found.get(0).activityInfo.name;
        main.setClassName(RuntimeEnvironment.getApplication(), name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        return start(cls, main);
    }

    /** Starts the app and follows it through the welcome screen to the home grid. */
    public static Activity launchToHome() throws Exception {
        Activity a = launch();
        while (!(a instanceof SelectActivity)) {
            Activity next = follow(a, 8000);
            if (next == null) {
                return a;
            }
            a = next;
        }
        idle(300);
        return a;
    }

    /** Builds the next activity that from starts, waiting up to timeout ms; null if none. */
    public static Activity follow(Activity from, long timeout) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeout);
        if (next[0] == null || next[0].getComponent() == null) {
            return null;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(next[0].getComponent().getClassName());
        return start(cls, next[0]);
    }

    /** Taps tile pos of the home grid and returns the screen it opens, as follow does. */
    public static Activity tapTile(Activity home, int pos, long timeout) throws Exception {
        MyGridView grid = (MyGridView) home.findViewById(R.id.gridview);
        grid.performItemClick(grid.getChildAt(pos), pos, pos);
        return follow(home, timeout);
    }

    /** Texts of the shown TextViews (buttons included) under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<String>();
        collect(view, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }

    /** Draws view into a PNG under the build folder and returns the file. */
    public static File screenshot(View view, String name) throws Exception {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 480, 800);
        }
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        File dir = new File(System.getProperty("start.shots", "target"), "screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }
}
