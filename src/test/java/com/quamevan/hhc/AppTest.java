package com.quamevan.hhc;

import android.app.Activity;
import android.support.v4.content.LocalBroadcastManager;

import com.quamevan.hhc.bleAdapter.BleAdapter;
import com.quamevan.hhc.usbAdapter.UsbAdapter;
import com.quamevan.hhc.wifiAdapter.UdpHartChannel;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Base of the tests. One Robolectric sandbox serves every test class (the engine library loads
 * into one class loader only), so the process-wide state that a real run would start afresh is
 * reset here: the event bus, the local broadcasts, the active adapter, the static adapters of MainActivity, the
 * engine's channel and cursor; and the engine is initialised again with this test's folders.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetProcessState() throws Exception {
        closeEngineChannels();
        // A new bus and broadcast manager: no subscriber, receiver or sticky event of an earlier
        // test, and no main-thread poster left waiting for a message that test's end dropped.
        setStatic(EventBus.class, "defaultInstance", null);
        setStatic(LocalBroadcastManager.class, "mInstance", null);
        setStatic(Adapter.class, "mActive", null);
        setStatic(Adapter.class, "mCommectionType", AdapterEvent.ConnectionTo.NULL);
        setStatic(MainActivity.class, "mUsbAdapter", null);
        setStatic(MainActivity.class, "mRemoteAdapter", null);
        setStatic(HhcNative.class, "mNativeInited", false);
        setStatic(AdapterListActivity.class, "mAdapters", null);
    }

    @After
    public void closeActivities() throws Exception {
        for (ActivityController<? extends Activity> c : AppDriver.controllers()) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished or destroyed
            }
        }
        AppDriver.controllers().clear();
        // MainActivity keeps its USB adapter in a static; its watch timer must leave later tests alone.
        Field usb = MainActivity.class.getDeclaredField("mUsbAdapter");
        usb.setAccessible(true);
        if (usb.get(null) != null) {
            Method reset = UsbAdapter.class.getDeclaredMethod("resetInfo");
            reset.setAccessible(true);
            reset.invoke(usb.get(null));
        }
        // HhcApp's start-up waits on a pooled thread until the home grid has opened; each test
        // has its own HhcApp, so release the wait or the pool runs dry for the next tests.
        HhcApp.setInitState(true);
        closeEngineChannels();
        AppDriver.stopServer();
    }

    /** Closes whatever HART channel the engine has open, through the adapters' own natives. */
    static void closeEngineChannels() throws Exception {
        Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        f.setAccessible(true);
        Object unsafe = f.get(null);
        Method alloc = unsafe.getClass().getMethod("allocateInstance", Class.class);
        for (Object[] c : new Object[][] {{UsbAdapter.class, "hartL2OtgClose"}, {BleAdapter.class, "hartL2BleClose"}}) {
            Object adapter = alloc.invoke(unsafe, c[0]);
            Method close = ((Class<?>) c[0]).getDeclaredMethod((String) c[1]);
            close.setAccessible(true);
            close.invoke(adapter);
        }
        UdpHartChannel.connectToNull();
        HhcNative.moveToRoot();
    }

    static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
