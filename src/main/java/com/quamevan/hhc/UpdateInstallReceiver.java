/*
 * Cleans up after package broadcasts: on an install, removal or replacement it deletes the APK
 * named by HhcApp.getApkName from the public Downloads folder, if it is there, and asks HhcApp to
 * delete its download version file. Restart and change broadcasts do nothing.
 */
package com.quamevan.hhc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.util.Objects;

public class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File file = new File(dir, HhcApp.getApkName());
        // A broadcast with no action throws here, before any case runs; the three cleanup cases
        // below are identical.
        switch (Objects.requireNonNull(intent.getAction())) {
            case Intent.ACTION_PACKAGE_RESTARTED: {
                break;
            }
            case Intent.ACTION_PACKAGE_CHANGED: {
                break;
            }
            case Intent.ACTION_PACKAGE_ADDED: {
                if (file.exists()) file.delete();
                HhcApp.deleteDownloadVerFile();
                break;
            }
            case Intent.ACTION_PACKAGE_REMOVED: {
                if (file.exists()) file.delete();
                HhcApp.deleteDownloadVerFile();
                break;
            }
            case Intent.ACTION_PACKAGE_REPLACED: {
                if (file.exists()) file.delete();
                HhcApp.deleteDownloadVerFile();
                break;
            }
        }
    }
}
