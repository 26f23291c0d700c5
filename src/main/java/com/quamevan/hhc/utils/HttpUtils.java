/*
 * Sends a form-encoded usage-statistics POST from a background thread. HttpPost builds the target
 * URL and the URL-encoded body on the caller's thread. It then starts a new thread that writes the
 * body and reads the response code, and returns at once. encode turns null values into empty
 * fields.
 */
package com.quamevan.hhc.utils;

import android.util.Log;

import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.VersionManager;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtils {

    private static final String TAG = "HttpUtils";
    private static final int TIMEOUT = 5000;

    /**
     * Posts the usage statistics (app serial, adapter SN, DD id, app version) to the update
     * server. Runs on its own thread; a failure is only logged.
     */
    public static void HttpPost(final String sn, final String mfrId) {
        // The URL and body are built before the thread starts, so they hold the values current at
        // call time.
        final String url = HhcApp.getUpdateUrl() + "statistics";
        final String body = "app=" + encode(HhcApp.getSerialNo())
                + "&sn=" + encode(sn)
                + "&dd=" + encode(mfrId)
                + "&ver=" + encode(VersionManager.getVersionName());
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(TIMEOUT);
                    conn.setReadTimeout(TIMEOUT);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    byte[] data = body.getBytes("UTF-8");
                    // The length is the UTF-8 byte count, not the string length, so non-ASCII
                    // values still get a matching Content-Length.
                    conn.setFixedLengthStreamingMode(data.length);
                    OutputStream out = conn.getOutputStream();
                    out.write(data);
                    out.close();
                    // Reading the response code makes the request complete; any code other than
                    // 200 is only logged.
                    int code = conn.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        Log.w(TAG, "statistics post answered " + code);
                    }
                } catch (Exception e) {
                    // Any exception, such as a malformed URL or a timeout after TIMEOUT ms, is
                    // caught here and does not escape the worker thread.
                    Log.w(TAG, "statistics post failed: " + e);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    private static String encode(String value) {
        // A null value becomes an empty field: sn = null yields "&sn=".
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
