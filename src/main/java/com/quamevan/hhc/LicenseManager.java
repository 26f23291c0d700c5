package com.quamevan.hhc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.quamevan.hhc.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Licence files live in <userDir>/license/<sn>. They are only ever written from a download off
 * the licence server; nothing here makes one. A licence is JSON:
 * {"sn":..,"expire":"yyyy-MM-dd","features":[..],"dd":[..]}.
 * The checks answer R.string ids: license_manager_state_valid / _auth, or the refusal.
 */
public class LicenseManager {

    private static final String TAG = "LicenseManager";

    public interface OnLicenseCheckFinish {
        void onLicenseCheckFinish(int licenseState);
    }

    private static String getLicensePath(String sn) {
        return HhcApp.getUserDir() + "/license/" + sn;
    }

    // The licence of sn as JSON, null when there is no file or it does not parse.
    private static JSONObject readLicense(String sn) {
        File file = new File(getLicensePath(sn));
        if (!file.isFile()) {
            return null;
        }
        try {
            return new JSONObject(new String(Repo.readAll(new FileInputStream(file)), "UTF-8"));
        } catch (Exception e) {
            Log.w(TAG, "bad license " + sn + ": " + e);
            return null;
        }
    }

    private static boolean contains(JSONArray array, String value) {
        if (array == null || value == null) {
            return false;
        }
        for (int i = 0; i < array.length(); i++) {
            if (value.equals(array.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Valid when the licence file of sn exists, names sn and has not expired (the expire day
     * itself still counts).
     */
    public static int getLicenseState(String sn) {
        if (sn == null || sn.length() == 0 || !new File(getLicensePath(sn)).isFile()) {
            return R.string.license_manager_state_none;
        }
        JSONObject license = readLicense(sn);
        if (license == null || !sn.equals(license.optString("sn"))) {
            return R.string.license_manager_state_invalid;
        }
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sf.setLenient(false);
        try {
            Date expire = sf.parse(license.optString("expire"));
            if (sf.format(expire).compareTo(sf.format(new Date())) < 0) {
                return R.string.license_manager_state_invalid;
            }
        } catch (Exception e) {
            return R.string.license_manager_state_invalid;
        }
        return R.string.license_manager_state_valid;
    }

    /**
     * Authorised when the licence of sn is valid and lists feature (e.g. "remote").
     */
    public static int checkAdaperLicense(String sn, String feature) {
        return checkListed(sn, "features", feature);
    }

    // Authorised when the licence of sn is valid and its array key holds value.
    private static int checkListed(String sn, String key, String value) {
        int state = getLicenseState(sn);
        if (state != R.string.license_manager_state_valid) {
            return state;
        }
        if (contains(readLicense(sn).optJSONArray(key), value)) {
            return R.string.license_manager_state_auth;
        }
        return R.string.license_manager_state_no_auth;
    }

    /**
     * A DD that is not on the pro list needs no licence. A pro DD needs the active adapter's
     * licence to list it.
     */
    public static int checkDdLicense(String mfrId) {
        JSONObject proList = HhcApp.getInstance().getProDdList();
        if (proList == null || !contains(proList.optJSONArray("dd"), mfrId)) {
            return R.string.license_manager_state_auth;
        }
        Adapter adapter = Adapter.getActiveAdapter();
        if (adapter == null) {
            return R.string.license_manager_state_none;
        }
        return checkListed(adapter.getSn(), "dd", mfrId);
    }

    /**
     * Blocking: fetches the licence of sn from the server and saves it. True on a 200 answer.
     */
    public static boolean downloadLicense(String sn) {
        if (sn == null || sn.length() == 0) {
            return false;
        }
        new File(HhcApp.getUserDir() + "/license").mkdirs();
        return Repo.downloadFileAndSave(HhcApp.getUpdateUrl() + "license/" + sn, getLicensePath(sn));
    }

    /**
     * Downloads in the background. The callback gets 0 when a valid licence arrived, else the
     * string id of what went wrong.
     */
    public static void downloadLicense(final Activity activity, final String sn,
                                       final boolean showProgress, final OnLicenseCheckFinish callback) {
        new AsyncTask<Void, Void, Integer>() {
            ProgressDialog dialog = null;

            @Override
            protected void onPreExecute() {
                if (showProgress) {
                    dialog = ProgressDialog.show(activity, "",
                            activity.getString(R.string.license_manager_downloading));
                }
            }

            @Override
            protected Integer doInBackground(Void... params) {
                if (!downloadLicense(sn)) {
                    return R.string.license_manager_download_fail;
                }
                int state = getLicenseState(sn);
                return state == R.string.license_manager_state_valid ? 0 : state;
            }

            @Override
            protected void onPostExecute(Integer result) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (callback != null) {
                    callback.onLicenseCheckFinish(result);
                }
            }
        }.execute();
    }

    // The licence of this app's serial; the result is shown as an alert.
    public static void downloadLicense(final Activity activity) {
        downloadLicense(activity, HhcApp.getSerialNo(), true, new OnLicenseCheckFinish() {
            @Override
            public void onLicenseCheckFinish(int licenseState) {
                if (licenseState == 0) {
                    Utils.Alert(activity, R.string.license_manager_dialog_updated);
                } else {
                    Utils.Alert(activity, licenseState);
                }
            }
        });
    }
}
