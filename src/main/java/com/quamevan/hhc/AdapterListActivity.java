/*
 * Dialog-sized activity that scans for adapters and lets the user pick one to connect. onCreate
 * picks a Wi-Fi or BLE scanner from the connectType extra, and once the views are bound the window
 * is narrowed and a first scan starts. The scanner reports through onScanFinish, which sorts the
 * results, stores them in a static list and rebuilds the list rows. Tapping a row stops scanning
 * and connects the adapter at that position. Scanner and results are static, so every instance of
 * the activity shares them.
 */
package com.quamevan.hhc;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quamevan.hhc.bleAdapter.BleAdapterScanner;
import com.quamevan.hhc.wifiAdapter.WifiAdapterScanner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.adapter_list_activity)
public class AdapterListActivity extends MyBaseActivity implements AdapterScanner.Listener{

    @ViewById(R.id.adapterList)
    ListView mDevicesListView;
    @ViewById(R.id.titleDeviceList)
    TextView mTitle;
    @ViewById(R.id.deviceListProgressBar)
    ProgressBar  mProgress;
    @ViewById(R.id.btnScanAdapter)
    Button mBtnScan;

    private String mConnectType;


    static AdapterScanner mScanner;
    static List<? extends Adapter> mAdapters;

    private ListAdapter mAdapterArrayAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // connectType is expected to be "wifi" or to start with "ble-". For any other value no
        // scanner is created, and the later scanner calls rely on one having been created.
        mConnectType = this.getIntent().getExtras().getString("connectType");
        if (mConnectType.equals("wifi")) {
            mScanner = new WifiAdapterScanner(this, this);
        }
        else if (mConnectType.startsWith("ble-")) {

            // The whole connectType string is passed on, so the scanner also sees the part after
            // "ble-".
            mScanner = new BleAdapterScanner(this, this, mConnectType);
        }
    }

    @AfterViews
    void afterCreateViews() {

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window is 80% of the screen width: on a 1080-pixel-wide display it becomes 864
        // pixels.
        lp.width = (int) ((dm.widthPixels) * 0.8);
        getWindow().setAttributes(lp);

        mAdapterArrayAdapter = new ListAdapter(this, new ArrayList<Map<String, String>>(), mAdapters);
        mDevicesListView.setAdapter(mAdapterArrayAdapter);

        scan();
    }

    @Override
    public void onResume() {
        super.onResume();
        mScanner.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mScanner.onPause();
    }

    void scan() {
        setTitle(R.string.device_list_title_scanning);
        mProgress.setIndeterminate(true);
        mBtnScan.setVisibility(View.GONE);
        // Old rows are cleared before the scan starts, so no stale adapter row can be tapped while
        // the new scan runs.
        mAdapterArrayAdapter.clear();
        mAdapterArrayAdapter.notifyDataSetChanged();

        mScanner.scan();
    }

    @Override
    public void setTitle(int id) {
        mTitle.setText(getString(id));
    }

    @Click(R.id.btnScanAdapter)
    void onScanAdapter() {
        scan();
    }

    @ItemClick(R.id.adapterList)
    void adapterListItemClicked(int position) {
        mScanner.stop();
        // position indexes mAdapters directly, which works because rows are appended in the same
        // sorted order as that list.
        mAdapters.get(position).connect(this);
    }

    @Override
    public void onScanFinish(List<? extends Adapter> adapters) {
        mProgress.setIndeterminate(false);
        mBtnScan.setVisibility(View.VISIBLE);

        mScanner.stop();

        // Sorting before storing keeps the list rows and mAdapters in the same order, the one
        // SortComparator defines.
        Collections.sort(adapters, new SortComparator());

        mAdapters = adapters;

        mAdapterArrayAdapter.clear();

        mAdapterArrayAdapter.updateAdapter(mAdapters);

        setTitle(R.string.device_list_select_device);

        // With no results the list stays empty, and the title and scan button have already been
        // reset above.
        if (adapters.isEmpty()) {
            return;
        }


        // Rows are added in place to the adapter's own item list, and notifyDataSetChanged then
        // makes the ListView redraw them.
        ArrayList<Map<String, String>> items = mAdapterArrayAdapter.getItems();

        for (Adapter a : adapters) {
            Map<String, String> item = new HashMap<String, String>();
            item.put("dev_name", a.getName());
            item.put("dev_rssi", "rssi:" + a.getRssi());
            items.add(item);
        }


        mAdapterArrayAdapter.notifyDataSetChanged();
    }

    private void cannotScanTip() {
        SharedPreferences sp = this.getSharedPreferences("config", android.content.Context.MODE_PRIVATE);
        boolean show = sp.getBoolean("cannotScanTip", true);
        if (show) {
            if (mConnectType.equals("wifi")) {
                new AlertDialog.Builder(this).setTitle(R.string.device_dialog_title_no_deivce)
                        .setMessage(R.string.device_dialog_message_no_deivce)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
            else {
                new AlertDialog.Builder(this).setTitle(R.string.device_dialog_title_no_deivce)
                        .setMessage(R.string.device_dialog_message_no_ble_deivce)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    }
}
