/*
 * Runs startup on a background thread when the process is created and keeps app-wide state in
 * static fields that other classes read through static getters. init parses two JSON assets and
 * creates the folders under the app's external files folder. It then restores the serial number
 * and unread-notice count from files and refreshes resources. After posting INIT_FINISH it runs
 * the version check, which waits until setInitState(true) is called. Path getters return null and
 * config getters have no data until init has run. The class also tracks live activities for onExit
 * and watches foreground changes to rerun the version check.
 */
package com.quamevan.hhc;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import com.quamevan.hhc.utils.HttpUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EApplication;
import org.json.JSONException;
import org.json.JSONObject;

@EApplication
public class HhcApp extends Application {

    private static final String TAG = HhcApp.class.getSimpleName();

    public static boolean isOemVersion   = true;
    /**
     * Parsed contents of the doc/app.cfg asset; the config getters read keys from it and
     * substitute a default when a key is missing.
     */
    private static JSONObject mAppCfg;
    private static JSONObject mProDdList;

    private static HhcApp mSingleInstance;
    private static  Activity mCurrentActivity;
    /**
     * Volatile because checkNewVersion polls it on the background init thread while setInitState
     * may write it from another thread.
     */
    private static volatile boolean inited = false;
    /**
     * While true, onExit returns without finishing activities or killing the process.
     */
    private static boolean mIsDownload = false;
    /**
     * Set when the app goes to the background and cleared on return, so the version check reruns
     * once per return to the foreground.
     */
    private static boolean mRunBackground = false;
    private static String mRuntimeDir;
    private static String mExtRuntimeDir;
    private static String mUserDir;
    private static String mNoticePath;
    /**
     * Cached unread count; addNoticeNumToFile adds to this value, not to what is currently in the
     * file.
     */
    private static int    mUnreadNotice;
    private static String mAppSerialNo;
    private static String mSerialPath;
    private static String mDownloadVerPath;
    /**
     * First byte of the version-info file, or 0 when that file is absent.
     */
    private static int mDownloadVerCode;
    private static List<Activity> mActivities = new ArrayList();
    private static Set<Activity>  mSet         = new HashSet<Activity>();

    /**
     * Does nothing while setDownloadStatus(true) is in effect. Otherwise it finishes every tracked
     * activity, blocks the calling thread for one second, then kills its own process.
     */
    public static void onExit() {
        if (!mIsDownload) {
            for (Activity activity : mActivities) {
                if (activity != null) {
                    activity.finish();
                }
            }
            SystemClock.sleep(1000);
            int pid = android.os.Process.myPid();
            android.os.Process.killProcess(pid);
        }
    }

    public JSONObject getProDdList(){
        return mProDdList;
    }

    /**
     * Each asset is parsed on its own; a missing or malformed asset leaves its field null rather
     * than stopping startup.
     */
    private void initAppCfg(){
        mAppCfg = readJson("doc/app.cfg");
        mProDdList = readJson("dd/adv-dd-list");
    }

    /**
     * The \A delimiter matches only at the start of input, so one next() returns the whole asset
     * as a single string. Any failure, including an empty asset where next() throws, is logged and
     * yields null.
     */
    private JSONObject readJson(String file) {
        JSONObject object = null;
        InputStream simpleIn  = null;
        Scanner scanner = null;
        try {
            simpleIn = getAssets().open(file);
            scanner  = new Scanner(simpleIn, "UTF-8");
            String jsonStr = scanner.useDelimiter("\\A").next();
            object = new JSONObject(jsonStr);
        }
        catch (Exception e){
            Log.e(TAG, e.toString());
        }
        finally {
            // Runs on success and failure alike, so the asset stream and the scanner are closed
            // either way.
            if(simpleIn != null){
                try {
                    simpleIn.close();
                }
                catch (IOException ee){
                    Log.e(TAG, ee.toString());
                }
            }
            if(scanner != null){
                scanner.close();
            }
        }
        return object;
    }

    /**
     * All three paths come from the same app-specific external files folder, and only the user
     * path adds a suffix. mkdirs creates the user and license folders and is a no-op if they
     * exist. The serial number and notice count are read only after mRuntimeDir is set, because
     * their file paths are built from it.
     */
    private void initDir(){
        mRuntimeDir    = mSingleInstance.getExternalFilesDir(null).getAbsolutePath();
        mExtRuntimeDir = mSingleInstance.getExternalFilesDir(null).getAbsolutePath();
        mUserDir       = mSingleInstance.getExternalFilesDir(null).getAbsolutePath() + "/user";
        new File(mUserDir).mkdirs();
        new File(mUserDir + "/license").mkdirs();
        initAppSerialNo();
        initNotice();
    }

    private void initNotice(){
        mNoticePath  = mRuntimeDir + "/notice";
        mUnreadNotice = readNoticeNumFromFile();
    }

    private void initResource(){
        // Resources are copied only when AssetsManager reports a changed time stamp, so later
        // launches without a change skip the copy.
        if (AssetsManager.timeStampChanged()) {
            AssetsManager.copyAssets();
        }
    }

    /**
     * Ten digits for month, day, hour, minute and second in the default time zone; for example, 15
     * March at 14:25:30 gives 0315142530.
     */
    private String getCurTimeStr(){
        long time = System.currentTimeMillis();
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("MMddHHmmss");
        return sf.format(d);
    }

    /**
     * On the first launch the current time string is stored as the serial number. Later launches
     * read that string back, so the value stays fixed across runs. A file that exists but is empty
     * yields a fixed fallback string. Ignored I/O errors leave the freshly computed time string in
     * place.
     */
    private void initAppSerialNo(){
        mSerialPath  = mRuntimeDir + "/serialNo";
        mAppSerialNo = getCurTimeStr();
        File file    = new File(mSerialPath);
        if(false == file.exists()){
            try{
                file.createNewFile();
                OutputStream fout = new FileOutputStream(file);
                byte[] bytes   = mAppSerialNo.getBytes();
                fout.write(bytes);
                fout.close();
            }
            catch (IOException e){}
        }
        else{
            try{
                InputStream instream = new FileInputStream(file);
                if (instream != null){
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader     = new BufferedReader(inputreader);
                    if((mAppSerialNo = buffreader.readLine()) == null){
                        mAppSerialNo = "0101006060";
                    }
                    instream.close();
                }
            }
            catch(IOException e){}
        }
    }

    /**
     * Reads only one byte, so the stored code ranges from 0 to 255, and an empty file reads as -1.
     */
    private void checkDownloadVer(){
        mDownloadVerCode = 0;
        // This path is later used by deleteDownloadVerFile and saveDownloadVerCode, so they must
        // not run before this method has set it.
        mDownloadVerPath = mRuntimeDir + "/" + getVerInfoName();
        File file = new File(mDownloadVerPath);
        if(file.exists()){
            try {
                InputStream fin = new FileInputStream(file);
                mDownloadVerCode = fin.read();
                fin.close();
            } catch (IOException ee) {}
        }
    }

    /**
     * The version info is read and files are updated first. The welcome and version files, the
     * download check and checkVersion run only after setInitState(true), which is polled every 100
     * ms. An interrupt just prints the stack trace, and the loop keeps waiting.
     */
    private void checkNewVersion(){
        VersionManager.getInstance().readVerInfo();
        VersionManager.getInstance().updateFiles();
        while (!inited){
            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        VersionManager.getInstance().updateWelcomeFile();
        VersionManager.getInstance().updateVerFile();
        checkDownloadVer();
        VersionManager.getInstance().checkVersion(true);
    }
    /**
     * AndroidAnnotations runs this on a background thread, so onCreate returns at once and the
     * polling in checkNewVersion never blocks the main thread.
     */
    @Background
    public void init(){
        // Reset so the wait in checkNewVersion needs a fresh setInitState(true) during this run.
        inited = false;
        // Sticky, so a subscriber that registers later still receives the current startup state.
        EventBus.getDefault().postSticky(InitEvent.State.INITING);
        // !!! Attention, must be called in sequence
        initAppCfg();
        initDir();
        initResource();
        // Subscribers start the engine on INIT_FINISH, so it is posted once the folders, the
        // config and the resources are in place, before the version check waits for the home screen.
        EventBus.getDefault().postSticky(InitEvent.State.INIT_FINISH);
        checkNewVersion();
        HttpUtils.HttpPost("","");
        // Posted again once the version check and the statistics post are done. A sticky post keeps
        // only the latest value per event type.
        EventBus.getDefault().postSticky(InitEvent.State.INIT_FINISH);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before init() because initDir reads it from the background thread.
        mSingleInstance = this;
        init();
        // Since mRunBackground starts false, checkVersion here runs only on a return from the
        // background, not on the first start.
        ForegroundCallbacks.init(this).addListener(new ForegroundCallbacks.Listener() {
            @Override
            public void onBecameForeground() {
                if(mRunBackground){
                    mRunBackground = false;
                    VersionManager.getInstance().checkVersion(true);
                }
            }

            @Override
            public void onBecameBackground() {
                mRunBackground = true;
            }
        });
    }

    // for global instance
    public static HhcApp getInstance() {
        return mSingleInstance;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    /**
     * mSet stops the same activity from being added to mActivities twice, and null is ignored.
     * removeActivity drops an activity from both when it is destroyed.
     */
    public static void   setCurrentActivity(Activity currentActivity) {
        if (null != currentActivity){
            if(true == mSet.add(currentActivity)){
                mActivities.add(currentActivity);
            }
            mCurrentActivity = currentActivity;
        }
    }

    public static void removeActivity(Activity activity) {
        // Removing an activity that was never added is a no-op for both collections.
        mSet.remove(activity);
        mActivities.remove(activity);
    }

    public static String  getDocDir() {
        // Ends with a slash so a file name can be appended directly, giving the runtime folder,
        // then /doc/, then the name.
        return mRuntimeDir + "/doc/";
    }

    public static String getRuntimeDir() {
        return mRuntimeDir;
    }

    public static String getUserDir() {
        return mUserDir;
    }

    public static String getExtRuntimeDir() {
        return mExtRuntimeDir;
    }

    public static String getNoticePath() {
        return mNoticePath;
    }

    public static int getNoticeUnreadNum() {
        return mUnreadNotice;
    }

    /**
     * Parses the first line as a decimal count, and a missing or empty file gives 0. It reads
     * mNoticePath, so it depends on initNotice having set that path.
     */
    public static int readNoticeNumFromFile() {
        int noticeNum = 0;
        File file = new File(mNoticePath);
        if(file.exists()){
            try{
                InputStream instream = new FileInputStream(file);
                if (instream != null){
                    InputStreamReader inputreader = new InputStreamReader(instream);
                    BufferedReader buffreader     = new BufferedReader(inputreader);
                    String line = buffreader.readLine();
                    if(line != null){
                        noticeNum = Integer.parseInt(line);
                    }
                    instream.close();
                }
            }
            catch(FileNotFoundException e){}
            catch(IOException e){}
        }
        return noticeNum;
    }

    /**
     * Adds num to the cached count (a negative num subtracts) and floors the result at 0; for
     * example, 2 plus -5 stores 0. The file is overwritten with the decimal text. If creating or
     * writing the file fails, 0 is returned and the cached count stays unchanged.
     */
    public static int addNoticeNumToFile(int num) {
        int noticeNum = mUnreadNotice + num;
        if(noticeNum < 0){
            noticeNum = 0;
        }
        String data = Integer.toString(noticeNum);
        File file   = new File(mNoticePath);
        if(false == file.exists()){
            try{
                file.createNewFile();
            }
            catch(Exception e){return 0;}
        }
        try{
            OutputStream fout = new FileOutputStream(file);
            byte[] bytes      = data.getBytes();
            fout.write(bytes);
            fout.close();
        }
        catch(Exception e){return 0;}
        mUnreadNotice = noticeNum;
        return noticeNum;
    }

    /**
     * Writes 0 and resets the cached count; unlike addNoticeNumToFile, the cache is reset even
     * when the write fails.
     */
    public static void cleanNoticeNumFromFile() {
        String data = "0";
        File file   = new File(mNoticePath);
        if(false == file.exists()){
            try{
                file.createNewFile();
            }
            catch(Exception e){}
        }
        try{
            OutputStream fout = new FileOutputStream(file);
            byte[] bytes      = data.getBytes();
            fout.write(bytes);
            fout.close();
        }
        catch(Exception e){}
        mUnreadNotice = 0;
    }

    // for app cfg
    public static String getAppManufactor(){
        // A missing key falls back to a built-in default name. The config getters below follow the
        // same pattern, and most of them default to an empty string.
        String appManufactor;
        try {
            appManufactor = mAppCfg.getString("manufactor");
        }
        catch (JSONException e){
            appManufactor = "examplemaker";
        }
        return appManufactor;
    }

    public static String getApkName(){
        String apkName;
        try {
            apkName = mAppCfg.getString("app-name");
        }
        catch (JSONException e){
            apkName = "hhc-examplemaker.apk";
        }
        return apkName;
    }

    public static long getXgAccessId(){
        long id;
        try {
            // Gives 0 when the key is missing or its value is not a number.
            id = mAppCfg.getLong("AccessId");
        }
        catch (JSONException e){
            id = 0L;
        }
        return id;
    }

    public static String getXgAccessKey(){
        String key;
        try {
            key = mAppCfg.getString("AccessKey");
        }
        catch (JSONException e){
            key = "YOUR_XG_ACCESS_KEY";
        }
        return key;
    }

    public static String getCompanyName(){
        // The two keys are joined with a newline and then URL-decoded, so both %20 and + become
        // spaces. If either key is missing, the result is an empty string.
        String urlStr = "";
        String companyName = "";
        try {
            urlStr = mAppCfg.getString("companyCN") + "\n" + mAppCfg.getString("companyEN");
            companyName = URLDecoder.decode(urlStr,"UTF-8");
        }
        catch (JSONException | UnsupportedEncodingException e){ return companyName; }
        return companyName;
    }

    public static String getCompanyWeb(){
        String companyWeb;
        try {
            companyWeb = mAppCfg.getString("web");;
        }
        catch (JSONException e){
            companyWeb = "";
        }
        return companyWeb;
    }

    public static String getCompanyEmail(){
        String companyEmail;
        try {
            companyEmail = mAppCfg.getString("email");;
        }
        catch (JSONException e){
            companyEmail = "";
        }
        return companyEmail;
    }

    public static String getCompanyTel(){
        String companyTel;
        try {
            companyTel = mAppCfg.getString("tel");;
        }
        catch (JSONException e){
            companyTel = "";
        }
        return companyTel;
    }

    public static String getCompanyFax(){
        String companyFax;
        try {
            companyFax = mAppCfg.getString("Fax");;
        }
        catch (JSONException e){
            companyFax = "";
        }
        return companyFax;
    }

    public static String getCompanyAddress(){
        String companyAddress;
        try {
            companyAddress = mAppCfg.getString("Address");;
        }
        catch (JSONException e){
            companyAddress = "";
        }
        return companyAddress;
    }

    public static String getCompanyQQ(){
        String companyQQ;
        try {
            companyQQ = mAppCfg.getString("QQ");
        }
        catch (JSONException e){
            companyQQ = "";
        }
        return companyQQ;
    }

    public static String getMallUrl(){
        String mallUrl;
        try {
            // Only the exact menu language ENGLISH picks the first key; any other value reads
            // Mall.
            if(MySettings.getMenuLanguage().equals("ENGLISH")){
                mallUrl = mAppCfg.getString("Aliexpress");
            }
            else{
                mallUrl = mAppCfg.getString("Mall");
            }
        }
        catch (JSONException e){
            mallUrl = "";
        }
        return mallUrl;
    }

    public static String getUpdateUrl(){
        String updateUrl;
        try {
            updateUrl = mAppCfg.getString("update-url");
        }
        catch (JSONException e){
            updateUrl = "";
        }
        return updateUrl;
    }

    /**
     * Setting true releases the wait loop in checkNewVersion.
     */
    public static void setInitState(boolean state) {
        inited   = state;
    }

    public static boolean getInitState() {
        return inited;
    }

    /**
     * Also names the download-version file under the runtime folder.
     */
    public static String getVerInfoName() {
        return "verInfo";
    }

    public static String getWifiManualCnName() {
        return "wifiManualCN.pdf";
    }

    public static String getWifiManualEnName() {
        return "wifiManualEN.pdf";
    }

    public static String getUsbManualCnName() {
        return "usbManualCN.pdf";
    }

    public static String getUsbManualEnName() {
        return "usbManualEN.pdf";
    }

    public static String getBleManualCnName() {
        return "bleManualCN.pdf";
    }

    public static String getBleManualEnName() {
        return "bleManualEN.pdf";
    }

    public static String getUserGuideCnName() {
        return "userGuideCN.pdf";
    }

    public static String getUserGuideEnName() {
        return "userGuideEN.pdf";
    }

    public static String getWelcomeName() {
        return "welcome.jpg";
    }

    public static String getAd1Name() {
        return "ad1.jpg";
    }

    public static String getAd2Name() {
        return "ad2.jpg";
    }

    public static String getAd1GifName() {
        return "ad1.gif";
    }

    public static String getAd2GifName() {
        return "ad2.gif";
    }

    public static String getSerialNo(){
        return mAppSerialNo;
    }

    public static void setDownloadStatus(boolean status){
        mIsDownload = status;
    }

    public static boolean getDownloadStatus(){
        return mIsDownload;
    }

    public static int getDownloadVerCode(){
        return mDownloadVerCode;
    }

    /**
     * Needs checkDownloadVer to have set mDownloadVerPath.
     */
    public static void deleteDownloadVerFile(){
        File file = new File(mDownloadVerPath);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * The in-memory code changes first, so it holds the new value even if the write fails.
     * write(int) stores only the low 8 bits, so for example 300 is read back by checkDownloadVer
     * as 44.
     */
    public static void saveDownloadVerCode(int versionCode){
        File file = new File(mDownloadVerPath);
        mDownloadVerCode = versionCode;
        if(file.exists()){
            file.delete();
        }
        try {
            file.createNewFile();
            OutputStream fout = new FileOutputStream(file);
            fout.write(mDownloadVerCode);
            fout.close();
        } catch (IOException ee) {}
    }

    static {
        // Runs when the class is loaded, which for the application class happens before onCreate;
        // stlport_shared is loaded ahead of hhc-native.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("hhc-native");
    }
}
