/*
 * Base type for a discoverable adapter. Subclasses report name, signal strength, serial and
 * version and know how to connect, while static fields record, for the whole process, which
 * adapter is active and over which transport the app is connected.
 */
package com.quamevan.hhc;

import android.content.Context;

public abstract class Adapter{

    static Adapter mActive = null;

    protected static void setActiveAdapter(Adapter instance) {
        mActive = instance;
    }

    public static Adapter getActiveAdapter() {
        return mActive;
    }


    static AdapterEvent.ConnectionTo mCommectionType = AdapterEvent.ConnectionTo.NULL;

    public static void setConnectionType(AdapterEvent.ConnectionTo type) {
        mCommectionType = type;
    }

    public static AdapterEvent.ConnectionTo getConnectionType() {
        return mCommectionType;
    }

    public abstract String getName();

    public abstract int getRssi();

    public abstract String getSn();

    public abstract String getVer();

    public abstract void connect(Context context);
}
