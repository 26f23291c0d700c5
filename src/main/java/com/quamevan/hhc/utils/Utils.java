/*
 * Small UI and status helpers. Alert and askDialog show modal dialogs built from string resource
 * ids, and askDialog reports the pressed button through askDialogCallback. isConnectedToInternet
 * asks the system for the active network. isConnectedToAdapter combines the active adapter's type
 * with the last channel state posted as a sticky EventBus event.
 */
package com.quamevan.hhc.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quamevan.hhc.Adapter;
import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.HhcNativeEvent;
import com.quamevan.hhc.wifiAdapter.WifiAdapter;

import de.greenrobot.event.EventBus;

public class Utils {

    /**
     * Receives the context passed to askDialog and the answer, true for the ok button.
     */
    public interface askDialogCallback {
        void onButtonCheckFinish(Context context, boolean result);
    }

    // A message box with one OK button.
    public static void Alert(Context context, int msgId) {
        new AlertDialog.Builder(context)
                .setMessage(msgId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Asks a yes/no question; the callback gets true for the ok button and false for cancel.
     */
    public static void askDialog(final Context context, int msgId, int okId, int cancelId,
                                 final askDialogCallback callback) {
        // The dialog cannot be cancelled, so the back key and outside taps do not close it; each
        // of its two buttons calls the callback.
        new AlertDialog.Builder(context)
                .setMessage(msgId)
                .setCancelable(false)
                .setPositiveButton(okId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onButtonCheckFinish(context, true);
                    }
                })
                .setNegativeButton(cancelId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onButtonCheckFinish(context, false);
                    }
                })
                .show();
    }

    public static boolean isConnectedToInternet() {
        // Uses the application instance, so no Activity is needed.
        ConnectivityManager cm = (ConnectivityManager) HhcApp.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        // With no active network this gives null and so false; an active network must also be
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when a Wi-Fi adapter is active and its UDP channel reported CONNECTED last.
     */
    public static boolean isConnectedToAdapter() {
        if (!(Adapter.getActiveAdapter() instanceof WifiAdapter)) {
            return false;
        }
        // getStickyEvent returns the last sticky event of this class, or null if none has been
        // posted, which counts as not connected.
        HhcNativeEvent.HartL2UdpChannelStateChange e = EventBus.getDefault()
                .getStickyEvent(HhcNativeEvent.HartL2UdpChannelStateChange.class);
        return e != null && e.channelState == HhcNativeEvent.HartL2UdpChannelStateChange.CONNECTED;
    }
}
