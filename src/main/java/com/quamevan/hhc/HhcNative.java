/*
 * Declares the native entry points as static methods that take and return plain values, with int
 * ids for variables and menus. The static notify methods turn state changes into EventBus events
 * for subscribers. Busy, channel and license events are posted sticky, so a subscriber that
 * registers later still receives the latest one. MIT, online and scan changes reach only current
 * subscribers. The two license checks combine the active adapter's serial number with
 * LicenseManager results.
 */
package com.quamevan.hhc;

import com.quamevan.hhc.utils.HttpUtils;

import de.greenrobot.event.EventBus;

public class HhcNative {

    /**
     * Guards init so initHhc is called at most once per process.
     */
    private static boolean mNativeInited = false;

    /**
     * Passes the folders that HhcApp.initDir sets up, so it must run after HhcApp.init has filled
     * them in; before that, both paths are null.
     */
    public static void init(){
        if(!mNativeInited){
            initHhc(HhcApp.getRuntimeDir(), HhcApp.getUserDir());
            mNativeInited = true;
        }
    }

    public static native int    initHhc(String runtimeDir, String userDir);

    public static native int    setRole(int role);

    public static native int    setLang(String lang);

    public static native int    setDebugMode(boolean enable);

    public static native int    moveTo(int menuId);

    public static native int    moveUp();

    public static native int    moveToRoot();

    public static native int    setVar(int varId, String value);

    public static native boolean isConnected();

    public static native boolean isOnlineMode();

    public static native boolean isInRoot();

    public static native boolean isInDeviceRoot();

    public static native String  getOnlineDdId();

    public static native boolean getLicenseControl(int varId);

    public static native boolean doesVarSupportTrend(int varId);

    public static native int    getVarSize(int varId);

    public static native int    getVarType(int varId);

    public static native String getVarDecimalFormat(int varId);

    public static native boolean isVarEdited(int varId);

    public static native String getVarValue(int varId);

    public static native String getVarUnit(int varId);

    public static native String getVarRange(int varId);

    public static native int    getVarTrendRange(int varId, MitVarTrendRange r);

    public static native int    getVarEnumIndex(int varId);

    public static native String[] getVarEnumStrings(int varId);

    public static native boolean isVarDynamic(int varId);

    public static native boolean isVarWritable(int varId);

    public static native boolean isVarInited(int varId);

    public static native int    getItemType(int varId);

    public static native String getLabel(int varId);

    public static native String getHelp(int varId);

    public static native int    getCursorId();

    public static native DdMenuItem[] getMenuItems();

    public static native boolean getBusyState();

    public static native String[] getPath();

    public static native int getIdByString(String idString);

    public static native String getIdString(int idString);

    public static native int log(String msg);

    /**
     * A plain post, so only subscribers registered at this moment see the change.
     */
    public static void notifyMitUpdate(int mitId) {
        EventBus.getDefault().post(new HhcNativeEvent.MitStateChange(mitId));
    }

    public static void notifyHartBusyStateChange(boolean busyState) {
        EventBus.getDefault().postSticky(new HhcNativeEvent.BusyStateChange(busyState));
    }

    public static void notifyHartOnlineStateChange(boolean onlineState) {
        EventBus.getDefault().post(new HhcNativeEvent.OnlineStateChange(onlineState));
    }

    public static void notifyHartScanStateChange(boolean scanState, int scanAddress) {
        EventBus.getDefault().post(new HhcNativeEvent.ScanStateChange(scanState, scanAddress));
    }

    public static void notifyHartL2UdpChannelStateChange(int udpChannelState, int error) {
        EventBus.getDefault().postSticky(new HhcNativeEvent.HartL2UdpChannelStateChange(udpChannelState, error));
    }

    public static void notifyHartL2ChannelOpenStateChange(boolean channelOpenState) {
        EventBus.getDefault().postSticky(new HhcNativeEvent.HartL2ChannelStateChange(channelOpenState));
    }

    public static void notifyHartNoLicense() {
        EventBus.getDefault().postSticky(new HhcNativeEvent.NoLicense());
    }

    /**
     * Sends the active adapter's serial and mfrId through HttpUtils, then returns true only when
     * LicenseManager reports the auth state string id for mfrId.
     */
    public static boolean checkDdLicense(String mfrId) {
        HttpUtils.HttpPost(Adapter.getActiveAdapter().getSn(), mfrId);
        return LicenseManager.checkDdLicense(mfrId) == R.string.license_manager_state_auth;
    }

    public static boolean checkAdapterLicense() {
        boolean licenseInfo = true;
        // Any state other than the valid one posts a sticky NoLicense event, the same event
        // notifyHartNoLicense posts, and returns false.
        if (LicenseManager.getLicenseState(Adapter.getActiveAdapter().getSn()) != R.string.license_manager_state_valid) {
            EventBus.getDefault().postSticky(new HhcNativeEvent.NoLicense());
            licenseInfo = false;
        }
        return licenseInfo;
    }
}
