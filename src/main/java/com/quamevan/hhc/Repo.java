package com.quamevan.hhc;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads files from the update server (or the local doc dir). Only a 200 answer counts; every
 * failure gives null / 0 / false and is only logged.
 */
public class Repo {

    private static final String TAG = "Repo";
    private static final int TIMEOUT = 5000;

    // Opens a GET; null unless the server answered 200.
    private static HttpURLConnection open(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                return conn;
            }
            Log.w(TAG, url + " answered " + code);
        } catch (Exception e) {
            Log.w(TAG, url + ": " + e);
        }
        if (conn != null) {
            conn.disconnect();
        }
        return null;
    }

    // The whole stream, which is closed afterwards.
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int len;
        try {
            while ((len = in.read(b)) != -1) {
                out.write(b, 0, len);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * The body of url as UTF-8 text, or null.
     */
    public static String getFileContent(String url) {
        HttpURLConnection conn = open(url);
        if (conn == null) {
            return null;
        }
        try {
            return new String(readAll(conn.getInputStream()), "UTF-8");
        } catch (IOException e) {
            Log.w(TAG, url + ": " + e);
            return null;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * local: the file name in the doc dir; otherwise name under the update url.
     */
    public static String getFileContent(boolean local, String name) {
        if (!local) {
            return getFileContent(HhcApp.getUpdateUrl() + name);
        }
        File file = new File(HhcApp.getDocDir() + name);
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(readAll(new FileInputStream(file)), "UTF-8");
        } catch (IOException e) {
            Log.w(TAG, file + ": " + e);
            return null;
        }
    }

    /**
     * Reads the body of url into buf and returns its length. 0 on failure, and also when the
     * body does not fit into buf (a cut-off image must not be used).
     */
    public static int downloadFileContent(String url, byte[] buf) {
        HttpURLConnection conn = open(url);
        if (conn == null) {
            return 0;
        }
        InputStream in = null;
        try {
            in = conn.getInputStream();
            int total = 0;
            int len;
            while (total < buf.length && (len = in.read(buf, total, buf.length - total)) != -1) {
                total += len;
            }
            if (total == buf.length && in.read() != -1) {
                Log.w(TAG, url + ": larger than " + buf.length + " bytes");
                return 0;
            }
            return total;
        } catch (IOException e) {
            Log.w(TAG, url + ": " + e);
            return 0;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {}
            conn.disconnect();
        }
    }

    /**
     * Saves the body of url as path. It goes to path.tmp first and is renamed when complete, so
     * a failed download leaves the old file (or none) in place.
     */
    public static boolean downloadFileAndSave(String url, String path) {
        HttpURLConnection conn = open(url);
        if (conn == null) {
            return false;
        }
        File file = new File(path);
        File tmp = new File(path + ".tmp");
        boolean ok = false;
        try {
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(tmp);
            AssetsManager.copyFile(in, out);
            ok = tmp.renameTo(file);
        } catch (IOException e) {
            Log.w(TAG, url + ": " + e);
        } finally {
            conn.disconnect();
            if (!ok) {
                tmp.delete();
            }
        }
        return ok;
    }
}
