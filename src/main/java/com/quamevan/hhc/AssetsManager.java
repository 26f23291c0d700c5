/*
 * Copies bundled asset files to app storage and decides when a fresh copy is needed.
 * manufactorChanged and timeStampChanged compare the first line of an asset with its earlier copy.
 * They return true when the lines differ, the copy is absent or reading fails. copyDocs and
 * copyAssets then wipe the target directory and copy the files again through copyFile: documents
 * go to HhcApp's doc directory, and the files listed in assets.list go to its runtime directory.
 */
package com.quamevan.hhc;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public final class AssetsManager {

    private static final String TAG = "AssetsManager";

    /**
     * Deletes depth first, because a directory must be empty before File.delete can remove it.
     * With root false the contents are removed but the directory itself stays, and subdirectories
     * are always passed true so they go as well. A directory that does not exist is left alone.
     */
    public static void deleteDirectory(File directory, boolean root) {

        if (directory.exists()) {
            File[] files = directory.listFiles();
            if (null != files) {
                for (File f : files) {
                    if (f.isDirectory()) { // 判断是否为文件夹
                        deleteDirectory(f, true);
                    } else {
                        f.delete();
                    }
                }
            }
            if (root) {
                directory.delete();
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1, writing only the len bytes actually read. Both
     * streams are closed in finally even when the copy fails, so the caller gives up ownership of
     * both.
     */
    public static void copyFile(InputStream input, OutputStream output)
            throws IOException {
        try {

            byte[] b = new byte[1024];
            int len;

            while ((len = input.read(b)) != -1) {
                output.write(b, 0, len);
            }

        }
        finally {
            input.close();
            output.close();
        }
    }

    /**
     * Only the first line of each file is compared, so a difference on any later line never
     * triggers a new copy.
     */
    public static boolean manufactorChanged() {
        BufferedReader newBufferReader = null;
        BufferedReader oldBufferReader = null;
        try {
            File oldManufactorFile =
                    new File(HhcApp.getDocDir(), "manufactor");
            // With no earlier copy the docs were never installed, so a change is reported and
            // copying follows.
            if(!oldManufactorFile.exists()) {
                return true;
            }

            newBufferReader = new BufferedReader(
                    new InputStreamReader(
                            HhcApp.getInstance().getAssets().open("doc/manufactor")));


            oldBufferReader = new BufferedReader(new FileReader(oldManufactorFile));

            String newManufactor = newBufferReader.readLine();
            String oldManufactor = oldBufferReader.readLine();

            // An empty bundled asset makes readLine return null, so this call throws and the catch
            // reports a change.
            return !(newManufactor.equals(oldManufactor));

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return true;
        } finally {
            try {
                newBufferReader.close();
                oldBufferReader.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Wipes the doc directory itself, recreates it and copies each document from the assets doc
     * folder under the same name. Each copy has its own try, so a missing or failing file skips
     * only that file and the rest are still copied. Target paths are built by plain concatenation,
     * so the doc directory string must end with a separator.
     */
    public static void copyDocs() {
        String dataDir = HhcApp.getDocDir();
        deleteDirectory(new File(dataDir), true);
        try {
            (new File(dataDir)).mkdirs();
            // This copy records the value that manufactorChanged compares against on the next
            // check.
            copyFile(HhcApp.getInstance().getAssets().open("doc/manufactor"),
                    new FileOutputStream(dataDir + "manufactor", false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getWelcomeName()),
                    new FileOutputStream(dataDir + HhcApp.getWelcomeName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getVerInfoName()),
                    new FileOutputStream(dataDir + HhcApp.getVerInfoName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getWifiManualCnName()),
                    new FileOutputStream(dataDir + HhcApp.getWifiManualCnName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getWifiManualEnName()),
                    new FileOutputStream(dataDir + HhcApp.getWifiManualEnName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getUsbManualCnName()),
                    new FileOutputStream(dataDir + HhcApp.getUsbManualCnName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getUsbManualEnName()),
                    new FileOutputStream(dataDir + HhcApp.getUsbManualEnName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getBleManualCnName()),
                    new FileOutputStream(dataDir + HhcApp.getBleManualCnName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getBleManualEnName()),
                    new FileOutputStream(dataDir + HhcApp.getBleManualEnName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getUserGuideCnName()),
                    new FileOutputStream(dataDir + HhcApp.getUserGuideCnName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getUserGuideEnName()),
                    new FileOutputStream(dataDir + HhcApp.getUserGuideEnName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getAd1Name()),
                    new FileOutputStream(dataDir + HhcApp.getAd1Name(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getAd2Name()),
                    new FileOutputStream(dataDir + HhcApp.getAd2Name(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getAd1GifName()),
                    new FileOutputStream(dataDir + HhcApp.getAd1GifName(), false));
        }
        catch (Exception e) {
        }

        try {
            copyFile(HhcApp.getInstance().getAssets().open("doc/" + HhcApp.getAd2GifName()),
                    new FileOutputStream(dataDir + HhcApp.getAd2GifName(), false));
        }
        catch (Exception e) {
        }
    }


    /**
     * Uses the same first-line comparison as manufactorChanged, applied to the timestamp asset and
     * its copy in the runtime directory.
     */
    public static boolean timeStampChanged() {
        BufferedReader newBufferReader = null;
        BufferedReader oldBufferReader = null;
        try {
            File oldTimeStampFile =
                    new File(HhcApp.getRuntimeDir(), "timestamp");
            if(!oldTimeStampFile.exists()) {
                return true;
            }
            newBufferReader = new BufferedReader(
                    new InputStreamReader(
                            HhcApp.getInstance().getAssets().open("timestamp")));

            oldBufferReader = new BufferedReader(new FileReader(oldTimeStampFile));

            String newTimeStamp = newBufferReader.readLine();
            String oldTimeStamp = oldBufferReader.readLine();

            return !(newTimeStamp.equals(oldTimeStamp));

        } catch (Exception e) {
            Log.e(TAG, e.toString());
            return true;
        } finally {
            try {
                newBufferReader.close();
                oldBufferReader.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the assets.list index and replays it, creating each directory and copying each file to
     * the same relative path under the runtime directory. Any exception stops the remaining lines
     * and is only logged.
     */
    public static void copyAssets() {

        String dataDir = HhcApp.getRuntimeDir();

        try {
            BufferedReader bufferReader = new BufferedReader(
                    new InputStreamReader(
                            HhcApp.getInstance().getAssets().open("assets.list")));

            // root is false, so the runtime directory is emptied but kept. The index is opened
            // first, so if it is missing the old files stay in place.
            deleteDirectory(new File(dataDir), false);

            // each line is "d <dir>" or "f <file>", relative to the assets root
            String line;
            while ((line = bufferReader.readLine()) != null) {
                // The type letter is followed by one separator character, hence substring(2): "f
                // www/index.html" yields "www/index.html". An empty line makes charAt throw, which
                // ends the loop through the catch.
                if (line.charAt(0) == 'd') {
                    String path = line.substring(2);
                    (new File(dataDir + "/" + path)).mkdirs();
                } else if (line.charAt(0) == 'f') {

                    String path = line.substring(2);

                    // A directory's "d" line must come before the files inside it, since
                    // FileOutputStream does not create missing parent directories.
                    copyFile(HhcApp.getInstance().getAssets().open(path),
                            new FileOutputStream(dataDir + "/" + path, false));
                }
            }

        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }
}
