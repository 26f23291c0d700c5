/*
 * Checks for and installs app updates, and keeps the version-tagged documents and ads in the doc
 * directory current. readVerInfo loads two JSON version records, one from the server and one from
 * the local copy, into shared static fields. The per-item getters compare these records, and
 * updateFiles, updateWelcomeFile and updateVerFile act on them in that order. checkVersion
 * compares the server's versionCode with the installed one and prompts the user. A confirmed
 * download goes through DownloadManager, and a broadcast receiver checks the result and starts a
 * signature-checked install of the APK.
 */
package com.quamevan.hhc;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.quamevan.hhc.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本管理
 * 功能：1. 下载，安装新版本的安装文件；2. 下载，更新UserGuide文件等
 */
public final class VersionManager {
    /**
     * Log tag taken from the class's simple name.
     */
    private final static String TAG = VersionManager.class.getSimpleName();
    /**
     * Created lazily by getInstance with no synchronization, so the first call is expected on a
     * single thread such as the main thread.
     */
    private static VersionManager mSingleInstance = null;
    /**
     * Static even though the constructor assigns it, so it is set only once a VersionManager
     * instance exists; the download and query methods depend on getInstance having run.
     */
    private static DownloadManager mDownloadManager = null;
    /**
     * Id of the APK download in progress, or -1 when none. downloadNewVersion starts a new
     * download only at -1. checkVersion refuses to check while it is not -1. onDownloadComplete
     * and onDownloadFailed set it back to -1.
     */
    private static long mDownloadId = -1;

    /**
     * Raw server JSON as read by readVerInfo, normalized to "" when nothing was read; it stays
     * null until readVerInfo runs.
     */
    private static String mServerVerInfoStr;
    /**
     * Parsed form of mServerVerInfoStr. If parsing fails it keeps its previous value, which is
     * null before the first successful parse.
     */
    private static JSONObject mServerVerInfo;
    /**
     * Raw text of the local version file, "" when missing or empty. updateVerFile replaces it with
     * the server text after writing that text to disk.
     */
    private static String mLocalVerInfoStr;
    /**
     * Parsed local record. The ad getters read only this object, so ad flags and URLs come from
     * the last version file saved locally.
     */
    private static JSONObject mLocalVerInfo;

    protected VersionManager() {
        // Takes the system download service from the application context, so the manager does not
        // depend on any activity being alive.
        mDownloadManager = (DownloadManager) HhcApp.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    public static VersionManager getInstance() {
        if (mSingleInstance == null) {
            mSingleInstance = new VersionManager();
        }
        return mSingleInstance;
    }

    public static String getVersionName() {
        // Fallback returned when the package lookup throws; the text is kept exactly as written.
        String verName = "Unkonwn";

        try {
            PackageManager pm = HhcApp.getInstance().getPackageManager();
            String pkName = HhcApp.getInstance().getPackageName();
            // Flags 0 request only basic package info; versionName needs nothing more.
            PackageInfo pkInfo = pm.getPackageInfo(pkName, 0);
            verName = pkInfo.versionName;
        } catch(Exception ex) {
            Log.e(TAG, ex.toString());
        }

        return verName;
    }

    /**
     * 后台下载文件的状态侦听器
     */
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Runs on each ACTION_DOWNLOAD_COMPLETE broadcast and re-queries the status by id,
            // because completion alone does not say whether the download succeeded or failed.
            VersionManager.this.queryDownloadStatus();
        }
    };

    /*
    * 下载，并自动发起安装
    */
    private void downloadNewVersion() {
        // The guard keeps at most one APK download running. A second call while mDownloadId is set
        // does nothing and registers no further receivers.
        if (mDownloadId == -1) {
            String apkName = HhcApp.getApkName();

            // Delete local file first to avoid conflict.
            File dlFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apkName);
            // DownloadManager writes to this same public Downloads path, so a stale file of the
            // same name would collide with the new download.
            if (dlFile.exists()) {
                dlFile.delete();
            }

            String dlHost = HhcApp.getUpdateUrl();
            // The URL is the plain concatenation of the update base and the APK name, so
            // getUpdateUrl must end with a path separator. For example, a base ending in "/apk/"
            // plus "hhc.apk" gives ".../apk/hhc.apk".
            Uri dlAddress = Uri.parse(dlHost + apkName);

            DownloadManager.Request dmRequest = new DownloadManager.Request(dlAddress);
            // Either Wi-Fi or mobile data may carry the download, so it does not wait for Wi-Fi.
            dmRequest.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            dmRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            dmRequest.setVisibleInDownloadsUi(true);
            // The destination must equal the file that installApk and checkVersionFile later look
            // for: the public Downloads folder plus getApkName.
            dmRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, HhcApp.getApkName());
            dmRequest.setTitle(HhcApp.getInstance().getString(R.string.version_manager_downloading) + HhcApp.getApkName());

            // Saved before the receiver is registered, so a completion broadcast always finds the
            // id it needs to query.
            mDownloadId = mDownloadManager.enqueue(dmRequest);
            // 设置下载中标志位
            HhcApp.setDownloadStatus(true);

            // Each new download registers this receiver on the application context.
            HhcApp.getInstance().registerReceiver(mDownloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            // 添加监听程序包变化的Receiver
            UpdateInstallReceiver packageChangeReceiver = new UpdateInstallReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            // Package broadcasts carry a package: URI, so without the data scheme the
            // ACTION_PACKAGE_* intents would not match this filter.
            filter.addDataScheme("package");
            // Each download registers a new UpdateInstallReceiver instance.
            HhcApp.getInstance().registerReceiver(packageChangeReceiver, filter);
        }
    }

    /*
     * 调用系统自带安装进程安装程序
     */
    private void installApk() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The intent is started from the application context rather than an activity, which
        // requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), HhcApp.getApkName());

        // Only an archive whose package name and signatures match the installed app is offered to
        // the installer. A mismatching file is deleted, so the next check downloads it again
        // instead of offering it.
        if (!isSignedLikeInstalledApp(file)) {
            Log.e(TAG, "Downloaded package does not match the installed application");
            if (file.exists()) {
                file.delete();
            }
            return;
        }

        // 使用FileProvider来获取Uri，兼容Android N及以上
        if (Build.VERSION.SDK_INT >= 24) {
            Uri contentUri = FileProvider.getUriForFile(HhcApp.getCurrentActivity(), HhcApp.getCurrentActivity().getPackageName() + ".FileProvider", file);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The read grant lets the system installer open the content URI, which it could not
            // read otherwise.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }

        HhcApp.getInstance().startActivity(intent);
    }

    /*
     * 检查安装文件的包名和签名与当前程序一致
     */
    private boolean isSignedLikeInstalledApp(File file) {
        try {
            PackageManager pm = HhcApp.getInstance().getPackageManager();
            String pkName = HhcApp.getInstance().getPackageName();
            // GET_SIGNATURES makes getPackageArchiveInfo return the archive's signing
            // certificates. It returns null when the file is missing or not a valid APK, and that
            // case is rejected below.
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            // Rejects four cases: an unparseable archive, a different package name, no signature
            // array, and an empty one. Each counts as a mismatch.
            if (archiveInfo == null || !pkName.equals(archiveInfo.packageName)
                    || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
                return false;
            }
            PackageInfo localInfo = pm.getPackageInfo(pkName, PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same length and equal signatures at each position. An APK
            // signed with an extra or different certificate therefore returns false.
            return Arrays.equals(archiveInfo.signatures, localInfo.signatures);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            // Any failure, such as a missing installed-package entry, is treated as a mismatch so
            // that nothing unverified gets installed.
            return false;
        }
    }

    /*
     * 安装APK时检查版本，适配Android O
     */
    private void checkAndroidO() {
        // Both branches call installApk, so the install step is the same on every SDK level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 版本是Android O及以上，进入安装流程
            installApk();
        } else {
            // 版本不是Android O进入安装流程
            installApk();
        }
    }

    /*
     * 下载完成的处理
     */
    private void onDownloadComplete() {
        // installApk only sends an intent, so the id and the downloading flag are cleared straight
        // after, whether or not the user installs.
        checkAndroidO();
        mDownloadId = -1;
        HhcApp.setDownloadStatus(false);
    }

    /*
     * 下载失败的处理
     */
    private void onDownloadFailed() {
        // Clearing the id lets the next checkVersion or downloadNewVersion call start a fresh
        // download. The failed file is left where it is and is deleted when the next download
        // begins.
        mDownloadId = -1;
        HhcApp.setDownloadStatus(false);
    }

    /*
     * 查询下载任务的状态
     */
    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        // Restricts the query to the tracked download, so broadcasts about other apps' downloads
        // find that row's status and not some other.
        query.setFilterById(mDownloadId);

        Cursor cursor = mDownloadManager.query(query);
        // An empty cursor, for example after the user removed the download, changes nothing.
        // mDownloadId then stays set and blocks later checks.
        if (cursor.moveToFirst()) {
            int dlStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (dlStatus) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    onDownloadComplete();
                    break;
                case DownloadManager.STATUS_FAILED:
                    onDownloadFailed();
                    break;
                // Pending, running and paused states wait for the next completion broadcast.
                default:
                    break;
            }
        }
        // The cursor is closed on every path, including when no row matched.
        cursor.close();
    }

    /*
     * 检查新版本
     */
    public void checkVersion(final boolean silent) {
        // The server record is not fetched here: doInBackground returns mServerVerInfoStr, so
        // readVerInfo must have filled it first. If readVerInfo never ran, the result is null and
        // a non-silent check reports failure.
        new AsyncTask<Void, Void, String>() {
            // Non-null only when a dialog was shown; onPostExecute dismisses it only if one
            // exists.
            ProgressDialog processDialog = null;

            @Override
            protected void onPreExecute() {
                // A download is in progress, so the check is cancelled. Once cancelled, AsyncTask
                // calls onCancelled instead of onPostExecute.
                if (mDownloadId != -1) {
                    if (!silent) {
                        new AlertDialog.Builder(HhcApp.getCurrentActivity()).setMessage(R.string.version_manager_bg_downloading).setPositiveButton(android.R.string.ok, null).show();
                    }
                    cancel(true);

                    return;
                }

                // No progress dialog is shown when silent is true. Only the alerts and dialogs are
                // suppressed; the check itself runs either way.
                if (Utils.isConnectedToInternet()) {
                    if (!silent) {
                        processDialog = ProgressDialog.show(HhcApp.getCurrentActivity(), "", HhcApp.getInstance().getString(R.string.version_manager_checking));
                    }
                } else {
                    if (!silent) {
                        Utils.Alert(HhcApp.getCurrentActivity(), R.string.no_network);
                    }
                    cancel(true);
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                String result = null;

                // Defensive: a task cancelled in onPreExecute returns null here.
                if (!isCancelled()) {
                    result = mServerVerInfoStr;
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                if (processDialog != null) {
                    processDialog.dismiss();
                }

                // An empty string still counts as a success here. checkVersionFile then fails to
                // parse "", returns false, and the user sees no message.
                if (result != null) {
                    // 请求成功，分析版本信息
                    boolean isNewestVersion = checkVersionFile(result);
                    // A prompt for a newer version is shown even in silent mode, by
                    // checkVersionFile. silent only suppresses the "already newest" notice and the
                    // failure notices.
                    if (isNewestVersion && !silent) {
                        new AlertDialog.Builder(HhcApp.getCurrentActivity()).setMessage(R.string.version_manager_already_newest).setPositiveButton(android.R.string.ok, null).show();
                    }
                } else {
                    // 请求失败
                    if (!silent) {
                        new AlertDialog.Builder(HhcApp.getCurrentActivity()).setMessage(R.string.version_manager_check_failed).setPositiveButton(android.R.string.ok, null).show();
                    }
                }
            }
        }.execute();
    }

    /*
     * 检查版本文件
     */
    private boolean checkVersionFile(String outter) {
        // Returns true only when the installed versionCode is at least the server's, and false
        // when an update is offered or parsing fails. On the false path it also shows the prompt
        // that leads to download or install.
        final String downloadedApkName = HhcApp.getApkName();
        boolean isNewestVersion = true;

        try {
            JSONObject json = new JSONObject(outter);
            // versionCode of the APK whose download was last started, saved when the user accepted
            // the download. It tells whether the file already in Downloads is the version the
            // server now offers.
            int apkVerCode = HhcApp.getDownloadVerCode();
            // getInt and getString throw JSONException when versionCode or versionName is missing.
            // The catch below turns that into false with no prompt.
            int onlineVerCode = json.getInt("versionCode");
            String onlineVerName = json.getString("versionName");
            // 获取语言确定内容显示
            String language = Locale.getDefault().getLanguage();

            // 获取当前程序的版本号. 这里版本号相当于versionCode
            PackageManager pm = HhcApp.getInstance().getPackageManager();
            String pkName = HhcApp.getInstance().getPackageName();
            PackageInfo localPkInfo = pm.getPackageInfo(pkName, 0);
            int localVerCode = localPkInfo.versionCode;

            // 版本判定
            if (localVerCode >= onlineVerCode) {
                isNewestVersion = true;
            } else {
                isNewestVersion = false;
                // The formatted new-version text with the server's versionName is followed
                // directly by the description text, with no separator added here.
                String verCodeNumber = String.format(HhcApp.getInstance().getString(R.string.version_manager_new_version), onlineVerName);
                String updateInfo;
                if (language.endsWith("zh")) {
                    updateInfo = json.getString("versionDescription");
                } else {
                    updateInfo = json.getString("versionDescriptionEN");
                }
                verCodeNumber = verCodeNumber + updateInfo;

                // 提示用户是否下载新版本。 如果用户选OK, 开始下载.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloadedApkName);

                // Example: server 15, saved download code 15 and the APK present, so OK installs
                // the existing file. If the saved code is 14 or the file is gone, OK downloads
                // again.
                if (file.exists() && apkVerCode == onlineVerCode) {//安装文件已经下载
                    new AlertDialog.Builder(HhcApp.getCurrentActivity()).setMessage(verCodeNumber).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            installApk();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
                } else {
                    new AlertDialog.Builder(HhcApp.getCurrentActivity()).setMessage(verCodeNumber).setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Toast.makeText(HhcApp.getInstance(), R.string.version_manager_downloading, Toast.LENGTH_SHORT).show();
                            // The server code is saved before the download starts. A later check
                            // then sees the file as matching once it has been written.
                            HhcApp.saveDownloadVerCode(onlineVerCode);
                            downloadNewVersion();
                        }
                    }).setNegativeButton(android.R.string.cancel, null).show();
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
            // Parse or lookup failures return false, the same value as "update available". Callers
            // therefore cannot tell an error from a pending update.
            isNewestVersion = false;
        }
        return isNewestVersion;
    }

    /*
    * 读版本信息
    * Onlie的保存在静态对象里，Local的和本地文件同步保存在静态对象里。
    * 对象有效的前提是jSON字符串有值。
    */
    private String readVerInfoFile(String pathFileName) {
        // Returns "" when the file cannot be opened or read, and readVerInfo treats that as no
        // local record.
        String str = "";
        try {
            File file = new File(pathFileName);
            FileInputStream fis = new FileInputStream(file);
            // available() gives the byte count of the file. It sizes the char buffer, and since
            // UTF-8 never decodes to more chars than bytes, one read fits the decoded text.
            int length = fis.available();
            char [] buffer = new char[length];
            BufferedReader br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

            // A single read fills the buffer once. The string is built from the whole array, so
            // any slots not filled stay as '\0' characters.
            br.read(buffer);
            fis.close();

            // The string may be shorter in characters than the byte count when multi-byte UTF-8 is
            // present.
            str = new String(buffer);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return str;
    }

    /*
    * 初始化版本对象。
    */
    public void readVerInfo() {
        //读服务端verInfo.txt
        mServerVerInfoStr = Repo.getFileContent(false, HhcApp.getVerInfoName());
        // Normalizing to "" lets callers test length() without a null check. updateVerFile relies
        // on this.
        if (mServerVerInfoStr == null || mServerVerInfoStr.length() == 0) {
            mServerVerInfoStr = "";
        }
        try {
            // On bad or empty JSON the parse throws, the exception is ignored, and mServerVerInfo
            // keeps its previous value.
            mServerVerInfo = new JSONObject(mServerVerInfoStr);
        } catch(JSONException jsonEx) {
        }

        //读本地verInfo.txt
        mLocalVerInfoStr = readVerInfoFile(HhcApp.getDocDir() + HhcApp.getVerInfoName());
        if (mLocalVerInfoStr == null || mLocalVerInfoStr.length() == 0) {
            mLocalVerInfoStr = "";
        }
        try {
            // Same rule as for the server record: on failure the previous mLocalVerInfo stays in
            // place.
            mLocalVerInfo = new JSONObject(mLocalVerInfoStr);
        } catch(JSONException jsonEx) {
        }
    }

    /*
    * --------------------------- Local / Server Ver ----------------------------------
    */
    public int getUserGuideCnLocalVerCode() {
        // This and every getter below return 0 when the record is null or the key is missing or
        // not an int. A missing local key therefore counts as older than any positive server code.
        int verCode = 0;
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt("userGuideCnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getUserGuideCnServerVerCode() {
        int verCode = 0;
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt("userGuideCnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getUserGuideEnLocalVerCode() {
        int verCode = 0;
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt("userGuideEnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getUserGuideEnServerVerCode() {
        int verCode = 0;
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt("userGuideEnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getWifiManualCnLocalVerCode() {
        int verCode = 0;
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt("wifiManualCnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getWifiManualCnServerVerCode() {
        int verCode = 0;
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt("wifiManualCnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getWifiManualEnLocalVerCode() {
        int verCode = 0;
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt("wifiManualEnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getWifiManualEnServerVerCode() {
        int verCode = 0;
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt("wifiManualEnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getUsbManualCnLocalVerCode() {
        int verCode = 0;
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt("usbManualCnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getUsbManualCnServerVerCode() {
        int verCode = 0;
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt("usbManualCnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getUsbManualEnLocalVerCode() {
        int verCode = 0;
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt("usbManualEnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getUsbManualEnServerVerCode() {
        int verCode = 0;
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt("usbManualEnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getBleManualCnLocalVerCode() {
        int verCode = 0;
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt("bleManualCnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getBleManualCnServerVerCode() {
        int verCode = 0;
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt("bleManualCnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getBleManualEnLocalVerCode() {
        int verCode = 0;
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt("bleManualEnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getBleManualEnServerVerCode() {
        int verCode = 0;
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt("bleManualEnVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getWelcomeLocalVerCode() {
        int verCode = 0;
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt("welcomeVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getWelcomeServerVerCode() {
        int verCode = 0;
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt("welcomeVerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    /**
     * adIdx picks an entry from a two-element array, so only 0 and 1 are valid; any other index
     * throws ArrayIndexOutOfBoundsException. The value comes from the local record only.
     */
    public int isAdValid(int adIdx) {
        int verCode = 0;
        String [] tag = new String[]{"ad1Valid", "ad2Valid"};

        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt(tag[adIdx]);
            } catch(JSONException jsonEx) {
            }
        }

        return verCode;
    }

    public String getAdDownloadUrl(int  adIdx) {
        // "" is returned when there is no local record or no such key.
        String url = "";
        String [] tag = new String[]{"ad1DownloadUrl", "ad2DownloadUrl"};

        if (mLocalVerInfo == null) {
            return url;
        }

        try {
            url = mLocalVerInfo.getString(tag[adIdx]);
        } catch(JSONException jsonEx) {
        }

        return url;
    }

    public String getAdLinkUrl(int adIdx) {
        // Same lookup as getAdDownloadUrl, but for the link key of each ad.
        String url = "";
        String [] tag = new String[]{"ad1LinkUrl", "ad2LinkUrl"};

        if (mLocalVerInfo == null) {
            return url;
        }

        try {
            url = mLocalVerInfo.getString(tag[adIdx]);
        } catch(JSONException jsonEx) {
        }

        return url;
    }

    /**
     * Paired with getAdServerVerCode in updateFiles; the same index maps to the same key in both
     * records.
     */
    public int getAdLocalVerCode(int adIdx) {
        int verCode = 0;
        String [] tag = new String[]{"ad1VerCode", "ad2VerCode"};
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt(tag[adIdx]);
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getAdServerVerCode(int adIdx) {
        int verCode = 0;
        String [] tag = new String[]{"ad1VerCode", "ad2VerCode"};
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt(tag[adIdx]);
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    /**
     * Reads ad2VerCode directly, the same key getAdLocalVerCode(1) reads.
     */
    public int getAd2LocalVerCode() {
        int verCode = 0;
        if (mLocalVerInfo != null) {
            try {
                verCode = mLocalVerInfo.getInt("ad2VerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    public int getAd2ServerVerCode() {
        int verCode = 0;
        if (mServerVerInfo != null) {
            try {
                verCode = mServerVerInfo.getInt("ad2VerCode");
            } catch(JSONException jsonEx) {
            }
        }
        return verCode;
    }

    /*
    * 把比较新的文档和AD拉回doc目录。
    */
    public void updateFiles() {
        // Each item is fetched only when its local code is lower than its server code. Call this
        // after readVerInfo and before updateVerFile: once updateVerFile copies the server record
        // over the local one, every pair compares equal and nothing downloads.
        String userGuideCnName = HhcApp.getUserGuideCnName();
        String userGuideEnName = HhcApp.getUserGuideEnName();
        String wifiManualCnName = HhcApp.getWifiManualCnName();
        String wifiManualEnName = HhcApp.getWifiManualEnName();
        String usbManualCnName = HhcApp.getUsbManualCnName();
        String usbManualEnName = HhcApp.getUsbManualEnName();
        String bleManualCnName = HhcApp.getBleManualCnName();
        String bleManualEnName = HhcApp.getBleManualEnName();
        String ad1Name = HhcApp.getAd1Name();
        String ad2Name = HhcApp.getAd2Name();

        // Source URLs are the update base plus the item name, and targets are the doc directory
        // plus the same name, so a downloaded file keeps its server name.
        String updateUrl = HhcApp.getUpdateUrl();

        // Example: local 3 and server 4 downloads the file; local 4 and server 4, or server key
        // missing (0), does not.
        if (getUserGuideCnLocalVerCode() < getUserGuideCnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + userGuideCnName, HhcApp.getDocDir() + userGuideCnName);
        }
        if (getUserGuideEnLocalVerCode() < getUserGuideEnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + userGuideEnName, HhcApp.getDocDir() + userGuideEnName);
        }
        if (getWifiManualCnLocalVerCode() < getWifiManualCnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + wifiManualCnName, HhcApp.getDocDir() + wifiManualCnName);
        }
        if (getWifiManualEnLocalVerCode() < getWifiManualEnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + wifiManualEnName, HhcApp.getDocDir() + wifiManualEnName);
        }
        if (getUsbManualCnLocalVerCode() < getUsbManualCnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + usbManualCnName, HhcApp.getDocDir() + usbManualCnName);
        }
        if (getUsbManualEnLocalVerCode() < getUsbManualEnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + usbManualEnName, HhcApp.getDocDir() + usbManualEnName);
        }
        if (getBleManualCnLocalVerCode() < getBleManualCnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + bleManualCnName, HhcApp.getDocDir() + bleManualCnName);
        }
        if (getBleManualEnLocalVerCode() < getBleManualEnServerVerCode()) {
            Repo.downloadFileAndSave(updateUrl + bleManualEnName, HhcApp.getDocDir() + bleManualEnName);
        }

        // Index 0 is ad1 and index 1 is ad2, matching the key arrays in getAdLocalVerCode and
        // getAdServerVerCode.
        if (getAdLocalVerCode(0) < getAdServerVerCode(0)) {
            Repo.downloadFileAndSave(updateUrl + ad1Name, HhcApp.getDocDir() + ad1Name);
        }
        if (getAdLocalVerCode(1) < getAdServerVerCode(1)) {
            Repo.downloadFileAndSave(updateUrl + ad2Name, HhcApp.getDocDir() + ad2Name);
        }
    }

    /*
    * 把比较新的Welcome文件拉回doc目录。
    */
    public void updateWelcomeFile() {
        String welcomeName = HhcApp.getWelcomeName();
        String updateUrl = HhcApp.getUpdateUrl();

        // Unlike updateFiles, this also requires a non-empty update URL, so no request is made
        // when no base is configured.
        if (getWelcomeLocalVerCode() < getWelcomeServerVerCode() && updateUrl.length() > 0) {
            Repo.downloadFileAndSave(updateUrl + welcomeName, HhcApp.getDocDir() + welcomeName);
        }
    }

    /*
    * 用最新的JSON串覆盖本地的同名文件。
    * 条件：有更新，即Server串成功读取，而且和本地串不同
    */
    public void updateVerFile() {
        // Requires readVerInfo to have run, since mServerVerInfoStr is dereferenced directly.
        // Writing only when the server text differs from the local text avoids rewriting an
        // unchanged file.
        if (mServerVerInfoStr.length() != 0 && !mServerVerInfoStr.equals(mLocalVerInfoStr)) {
            String filePath = HhcApp.getDocDir() + HhcApp.getVerInfoName();

            try {
                // FileOutputStream truncates the existing file, so the new record replaces the old
                // one entirely.
                FileOutputStream ostrm = new FileOutputStream(filePath);
                OutputStreamWriter oStreamWriter = new OutputStreamWriter(ostrm, "UTF-8");
                BufferedWriter bw = new BufferedWriter(oStreamWriter);

                //把Server端的版本信息写到本地文件
                bw.write(mServerVerInfoStr);
                // Flushing and closing the buffered writer writes out the text. The later closes
                // of the inner streams act on streams that are already closed.
                bw.flush();
                bw.close();
                oStreamWriter.close();
                ostrm.close();

                //把local的信息换成Server端的最新信息，即下次在update就检查新的基线
                mLocalVerInfoStr = mServerVerInfoStr;
                // This normally takes the else branch, since the guard above ensured the server
                // text is non-empty.
                if (mLocalVerInfoStr == null || mLocalVerInfoStr.length() == 0) {
                    mLocalVerInfoStr = "";
                } else {
                    try {
                        // The parsed object is replaced only after a successful write. After an
                        // IOException both local fields keep their old values, so the next run
                        // sees the same update again.
                        mLocalVerInfo = new JSONObject(mLocalVerInfoStr);
                    } catch(JSONException jsonEx) {
                    }
                }
            } catch(IOException ioEx) {
            }
        }
    }
}
