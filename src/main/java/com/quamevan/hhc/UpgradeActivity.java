/*
 * Drives a firmware upgrade of a Bluetooth LE device and shows it in a six-row read-only list. A
 * sticky BLE connection event starts queryLocalVer, whose thread polls the device until a checked
 * info reply arrives. It then hands off to queryServerVer, which fetches the version file for that
 * device type and hardware version and marks the status row READ_WRITE. That mark gates
 * onUpgradeStartClick, which asks for a software number and runs doUpgrade to download the binary
 * and stream it in OTA packets. Volatile flags shared between the UI thread and these workers end
 * their loops.
 */
package com.quamevan.hhc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.quamevan.hhc.bleAdapter.BleAdapter;
import com.quamevan.hhc.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeActivity extends MyBaseActivity {
    /**
     * Row positions in mDdMenuList; varListInit adds rows in this order and stores the same number
     * as each row's id, so the two always agree.
     */
    private static final int LOCAL_VAR_DEV_TYPE = 0;
    private static final int LOCAL_VAR_HW_VER   = 1;
    private static final int LOCAL_VAR_SW_VER   = 2;
    private static final int LOCAL_VAR_NEW_VER  = 3;
    private static final int LOCAL_VAR_PERCENT  = 4;
    private static final int LOCAL_VAR_STATUS   = 5;

    /**
     * Software number typed in upgradeSoftNum; it becomes a path segment of the binary's download
     * URL.
     */
    private  String mSoftNum;
    /**
     * Device values decoded from the info reply as 0 to 255; they pick the server folder, and
     * mDevSwVerCode is compared with mSrvVerCode.
     */
    private  int    mDeviceType;
    private  int    mDevHwVerCode;
    private  int    mDevSwVerCode;
    private  int    mSrvVerCode;
    /**
     * Set by the doUpgrade thread and read by the runnables it posts to the UI thread.
     */
    private  int    mOtaPercent;
    private  DdMenuItem mPercentItem;
    /**
     * Written on the UI thread and polled by worker loops; volatile so each loop sees a change on
     * its next check. mIsExit is never reset, so once it is set no query or transfer loop runs
     * again in this activity instance.
     */
    private volatile boolean mIsExit;
    private volatile boolean mIsConnected;
    private volatile boolean mIsUpgrade;

    private Menu    mOptionMenu;
    /**
     * Server layout: base, device type, hardware version, then verInfo for the version file, or
     * the software number and soft.bin for the binary; type 3 with hardware 1 reads mUrlBase
     * followed by 3/1/verInfo.
     */
    private static final String mUrlBase    = "http://updates.example/Transmitter/";
    private static final String mVerName    = "verInfo";
    private static final String mSwName     = "soft.bin";

    private ListView mListView;

    private ArrayList<DdMenuItem> mDdMenuList = new ArrayList<DdMenuItem>();
    private MenuAdapter mDdMenuAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.upgrade_activity);

        mSoftNum     = "";
        mIsExit      = false;
        mIsConnected = false;
        mIsUpgrade   = false;
        // Stays null until onPrepareOptionsMenu stores the menu.
        mOptionMenu  = null;

        mListView = (ListView) findViewById( R.id.listView );
        // No adapter is active on entry; a link comes from the adapter list that the connect
        // action opens.
        Adapter.setActiveAdapter(null);
        varListInit();
    }

    private void varListInit() {
        String varName[] ={
                getString( R.string.upgrade_dev_type    ),
                getString( R.string.upgrade_dev_hw_ver  ),
                getString( R.string.upgrade_dev_sw_ver   ),
                getString( R.string.upgrade_new_sw_ver   ),
                getString( R.string.upgrade_percent      ),
                getString( R.string.upgrade_status       ),
        };

        for( int i=0; i<varName.length; i++ ) {
            DdMenuItem item = new DdMenuItem();
            item.id = i;
            item.type = MitObjectType.LOCAL_VAR;
            item.label = varName[i];
            // Only the status and device type rows get help text; the rest get an empty string.
            if( i == LOCAL_VAR_STATUS ) {
                item.help = getString( R.string.upgrade_status_help );
            }
            else if( i == LOCAL_VAR_DEV_TYPE ) {
                item.help = getString( R.string.upgrade_dev_type_help );
            }
            else {
                item.help = "";
            }
            item.value = "...";
            item.unit = "";
            // Every row starts READ. On the status row, READ means the server query has not
            // finished, and onUpgradeStartClick refuses to start until queryServerVer changes it.
            item.handling = MitVarHandlingType.READ;
            mDdMenuList.add(item);
        }

        mDdMenuAdapter = new MenuAdapter( mDdMenuList, this );
        mListView.setAdapter( mDdMenuAdapter );
        // The click listener is empty, so rows only display values; the upgrade starts from
        // onUpgradeStartClick.
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        // Hides actions this screen does not use; these ids must exist in main_option_menu, or
        // findItem returns null and this line throws.
        menu.findItem(R.id.action_start_hotspot).setVisible(false);
        menu.findItem(R.id.action_about_adapter).setVisible(false);
        menu.findItem(R.id.action_start_remote).setVisible(false);
        mOptionMenu = menu;
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_option_menu, menu);

        // Restyles the connect action title at 1.5 times size, with a gray background and a light
        // blue text color, rgb 0, 191, 255.
        MenuItem item = menu.findItem(R.id.action_adapter_connect);
        SpannableString s = new SpannableString(item.getTitle());
        final float sizeSpan = 1.5f;
        s.setSpan(new RelativeSizeSpan(sizeSpan), 0, s.length(), 0);
        final BackgroundColorSpan BACKGROUND_COLOR_SPAN = new BackgroundColorSpan(Color.GRAY);
        s.setSpan(BACKGROUND_COLOR_SPAN, 0, s.length(), 0);
        final ForegroundColorSpan FOREGROUND_COLOR_SPAN = new ForegroundColorSpan(
                Color.rgb(0, 191, 255));
        s.setSpan(FOREGROUND_COLOR_SPAN, 0, s.length(), 0);
        item.setTitle(s);

        return super.onCreateOptionsMenu(menu);
    }

    private boolean gpsIsOpen() {
        boolean bRet = true;
        // Asks the application context, not this activity, whether the GPS provider is enabled;
        // the initial true is always overwritten.
        LocationManager locationManager = (LocationManager) HhcApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
        bRet = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return bRet;
    }

    private boolean onConnect() {
        // On Android 6 and later, with GPS off, this only shows a dialog that can open location
        // settings and connects nothing, so the user must press connect again.
        if(Build.VERSION.SDK_INT >= 23 && !gpsIsOpen()){
            new AlertDialog.Builder(HhcApp.getCurrentActivity())
                    .setTitle(R.string.dlg_title)
                    .setMessage(R.string.dlg_message)
                    .setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which){}
                    })
                    .setPositiveButton(R.string.dlg_confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            HhcApp.getCurrentActivity().startActivityForResult(intent, 10);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }

        else {
            final BleAdapter bleAdapter = (BleAdapter) Adapter.getActiveAdapter();
            // The same menu action toggles: with a live BLE link it asks to disconnect, otherwise
            // it opens the adapter list with connectType ble-u.
            if (bleAdapter != null && bleAdapter.isConnected()) {
                new AlertDialog.Builder(UpgradeActivity.this)
                        .setMessage(R.string.disconnect_ask)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bleAdapter.disconnect();
                            }
                        })
                        .setNegativeButton(android.R.string.no, null)
                        .show();
            } else {
                Intent intent = new Intent(getApplicationContext(), AdapterListActivity_.class);
                Bundle bundle = new Bundle();
                bundle.putString("connectType", "ble-u");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        }
        // Returns true in every branch, so the action always counts as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;
        switch (item.getItemId()) {
            case R.id.action_adapter_connect:
                bRet = onConnect();
                break;

            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }

        return bRet;
    }

    public void onEventMainThread(AdapterEvent.ConnectionTo event) {
        // The sticky event comes again on each resume; only a new connection starts a query.
        if (event.equals(AdapterEvent.ConnectionTo.BLE) && !mIsConnected) {
            // Already on the main thread, so runOnUiThread runs the reset at once, before
            // queryLocalVer starts its thread; rows 0 to 4 show ... again and the status row shows
            // the query message.
            getActionBar().setSubtitle(getString(R.string.connect_state_connected));
            mIsConnected = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for( int i=0; i<LOCAL_VAR_STATUS; i++ ) {
                        DdMenuItem item =  mDdMenuList.get(i);
                        if (item != null) {
                            item.value = "...";
                        }
                    }
                    DdMenuItem item =  mDdMenuList.get(LOCAL_VAR_STATUS);
                    if (item != null) {
                        item.value = getString(R.string.upgrade_status_query);
                    }
                    mDdMenuAdapter.refresh();
                }
            });
            queryLocalVer();
        }
        else if (event.equals(AdapterEvent.ConnectionTo.NULL)) {
            // Clearing mIsConnected ends both query loops at their next check; the doUpgrade loop
            // instead stops when the adapter reports it is not connected.
            mIsConnected = false;
            getActionBar().setSubtitle(getString(R.string.connect_state_disconnected));
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DdMenuItem item =  mDdMenuList.get(LOCAL_VAR_STATUS);
                    if (item != null) {
                        item.value = getString(R.string.upgrade_status_connect);
                    }
                    mDdMenuAdapter.refresh();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sticky registration delivers the last ConnectionTo at once; events are only received
        // between onResume and onPause.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        EventBus.getDefault().unregister(this);
    }

    private void onExit() {
        // Setting mIsExit before the disconnect lets every worker loop stop at its next check
        // instead of retrying.
        mIsExit = true;
        final BleAdapter bleAdapter = (BleAdapter) Adapter.getActiveAdapter();
        if (bleAdapter != null) bleAdapter.disconnect();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home action exits and finishes, then still passes to the base class.
        if (item.getItemId() == android.R.id.home) {
            onExit();
            finish();
        }
            return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            onExit();
            finish();
            bRet = true;
        } else {
            bRet = super.onKeyDown(keyCode, event);
        }
        return bRet;
    }

    private void upgradeSleep( long millis ) {
        // An interrupt only ends the sleep early; the calling loops go on.
        try { Thread.sleep( millis ); } catch (InterruptedException ex) {  }
    }

    private void queryLocalVer() {
        // Runs off the UI thread because each try sleeps two seconds and then calls
        // bleWaitSemaphore(500); it retries until a valid reply, exit or disconnect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int[]  nSize = new int[1];
                byte[] rxBuf = new byte[20];
                boolean bIsOk = false;

                while( !mIsExit &&  mIsConnected) {
                    upgradeSleep(2000);

                    final BleAdapter bleAdapter = (BleAdapter) Adapter.getActiveAdapter();
                    if (bleAdapter != null && bleAdapter.isConnected()) {
                        bleAdapter.mBleService.writeRXCharacteristic( "get-info".getBytes() );
                        bleAdapter.bleWaitSemaphore(500);
                        // A reply shorter than seven bytes is ignored and the query is sent again
                        // on the next pass.
                        nSize[0] = 7;
                        if( nSize[0] <= bleAdapter.getRecvedData(rxBuf) ) {
                            // reply: type, hw, sw repeated twice, then a byte-sum checksum
                            byte check = 0x00;
                            for (int i=0; i<6; i++) check += rxBuf[i];
                            // For example 5, 1, 3, 5, 1, 3 sums to 18, so byte 6 must be 18; sums
                            // above 127 wrap around in the byte, matching a signed byte 6.
                            if( rxBuf[0] == rxBuf[3] && rxBuf[1] == rxBuf[4] && rxBuf[2] == rxBuf[5] && check == rxBuf[6] ) {
                                // Masking with 0xff reads each byte as 0 to 255, so byte -1
                                // becomes 255.
                                mDeviceType   = rxBuf[0]&0xff;
                                mDevHwVerCode = rxBuf[1]&0xff;
                                mDevSwVerCode = rxBuf[2]&0xff;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        DdMenuItem item = mDdMenuList.get( LOCAL_VAR_DEV_TYPE );
                                        if (item != null) {
                                            item.value = String.valueOf(mDeviceType);
                                        }
                                        item = mDdMenuList.get( LOCAL_VAR_HW_VER );
                                        if (item != null) {
                                            item.value = String.valueOf(mDevHwVerCode);
                                        }
                                        item = mDdMenuList.get( LOCAL_VAR_SW_VER );
                                        if (item != null) {
                                            item.value = String.valueOf(mDevSwVerCode);
                                        }
                                        mDdMenuAdapter.refresh();
                                    }
                                });
                                bIsOk = true;
                                break;
                            }
                        }
                    }
                }

                // The server is queried only after a valid device reply; a loop ended by exit or
                // disconnect leaves the rows as they are.
                if (bIsOk) {
                    queryServerVer();
                }
            }
        }).start();
    }

    private void queryServerVer() {
        // Retries each second until the version file parses; a null or empty body, or JSON without
        // an integer versionCode, loops again, and only exit or disconnect stop it otherwise.
        new Thread(new Runnable() {
            @Override
            public void run() {

                while( !mIsExit &&  mIsConnected) {
                    upgradeSleep(1000);
                    String s = Repo.getFileContent(mUrlBase + mDeviceType + "/" + mDevHwVerCode + "/" + mVerName);
                    if (s != null && s.length() > 0) {
                        try {
                            JSONObject reader = new JSONObject(s);
                            mSrvVerCode = reader.getInt("versionCode");
                            // The server version, narrowed to a char, goes to OTA before the rows
                            // update.
                            OTA.otaInit( (char)mSrvVerCode );

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    DdMenuItem item = mDdMenuList.get(LOCAL_VAR_NEW_VER);
                                    if (item != null) {
                                        item.value = String.valueOf(mSrvVerCode);
                                    }
                                    item = mDdMenuList.get(LOCAL_VAR_STATUS);
                                    if( item != null ) {
                                        // Either branch sets READ_WRITE, so an upgrade can start
                                        // even when the device already has the latest version.
                                        if( mSrvVerCode > mDevSwVerCode ) {
                                            item.value = getString(R.string.upgrade_status_found_ver);
                                        }
                                        else {
                                            item.value = getString(R.string.upgrade_status_latest_ver);
                                        }
                                        item.handling = MitVarHandlingType.READ_WRITE;
                                    }
                                    mDdMenuAdapter.refresh();
                                }
                            });
                            break;
                        } catch (JSONException ex) {
                        }
                    }
                }
            }
        }).start();
    }

    private void doUpgrade() {

        // Set on the UI thread before the worker starts, so a second start click sees the upgrade
        // as running.
        mIsUpgrade = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The download lands in a 128 KiB buffer; a returned length of zero or less skips
                // the transfer loop, and the final status reports the software number as missing.
                byte[] dataBuf = new byte[128*1024];
                byte[] txData = new byte[ OTA.OTA_PACKET_DATA_LEN ];
                int    dataLen;
                int    txLen;
                int    dataOffset;

                mPercentItem = mDdMenuList.get(LOCAL_VAR_PERCENT);
                dataLen = Repo.downloadFileContent(mUrlBase + mDeviceType + "/" + mDevHwVerCode + "/" + mSoftNum + "/" + mSwName, dataBuf);
                dataOffset = 0;
                mOtaPercent = 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(mPercentItem != null) {
                            mPercentItem.value = mOtaPercent + "%";
                        }
                        DdMenuItem item = mDdMenuList.get( LOCAL_VAR_STATUS );
                        if (item != null) {
                            item.value = getString(R.string.upgrade_status_doing);
                        }
                        mDdMenuAdapter.refresh();
                    }
                });

                // Each pass sends one packet from dataOffset and reads the reply; the loop ends on
                // exit, on OTA_CODE_COMPLETE, or when the link drops, and a failed download never
                // enters it.
                while (!mIsExit && 0 < dataLen) {
                    final BleAdapter bleAdapter = (BleAdapter) Adapter.getActiveAdapter();
                    if( bleAdapter != null && bleAdapter.isConnected() ) {
                        // OTA.rxCode is set by otaParsRxPacket on an earlier pass; once it reports
                        // completion the link is closed and no more packets go out.
                        if( OTA.rxCode == OTA.OTA_CODE_COMPLETE ) {
                            bleAdapter.disconnect();
                            break;
                        }

                        // Full packets are sent while they fit, and only the last one carries the
                        // remaining dataLen minus dataOffset bytes.
                        if( OTA.OTA_PACKET_DATA_LEN + dataOffset <= dataLen ) txLen = OTA.OTA_PACKET_DATA_LEN;
                        else txLen = dataLen - dataOffset;

                        // Sized for txLen bytes plus 12; the same array is reused to receive the
                        // reply.
                        byte[] buf = new byte[ txLen+12 ];

                        System.arraycopy( dataBuf, dataOffset, txData, 0, txLen );
                        OTA.otaBuildTxPacket(buf, txData, txLen, dataOffset);

                        bleAdapter.mBleService.writeRXCharacteristic(buf);
                        bleAdapter.bleWaitSemaphore(500);

                        int nSize = bleAdapter.getRecvedData(buf);

                        if( 0 < nSize ) {
                            OTA.otaParsRxPacket(buf, nSize);
                            // The offset follows what the reply reports through OTA.completeSize,
                            // not dataOffset plus txLen; with no reply it stays put and the same
                            // chunk is sent again.
                            dataOffset = OTA.completeSize;
                            // Integer percent of dataLen; for example 3000 of 12000 bytes shows
                            // 25%.
                            mOtaPercent = 100 * dataOffset / dataLen;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mPercentItem != null) {
                                        mPercentItem.value = mOtaPercent + "%";
                                    }
                                    mDdMenuAdapter.refresh();
                                }
                            });
                        }
                    }
                    else {
                        break;
                    }
                }

                mIsUpgrade =false;
                // Copied to a final local for the runnable; an nOver of zero or less means the
                // download failed.
                final int nOver = dataLen;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DdMenuItem item =  mDdMenuList.get( LOCAL_VAR_STATUS );
                        if( item != null ) {
                            // An aborted transfer (link lost or exit) keeps the status it has.
                            if( OTA.rxCode == OTA.OTA_CODE_COMPLETE ) {
                                item.value = getString(R.string.upgrade_status_complete);
                            }
                            else if( nOver <= 0 ) {
                                item.value = mSoftNum + getString(R.string.soft_not_exist);
                            }
                        }
                        mDdMenuAdapter.refresh();
                    }
                });
            }
        }).start();
    }

    private void upgradeSoftNum(Context context) {
        // Reuses the pair_adapter_box layout and its adapter id field as the input for the
        // software number.
        final View viewInputVar = LayoutInflater.from(context).inflate(R.layout.pair_adapter_box, null);
        final EditText editInputAdapterId = (EditText) viewInputVar.findViewById(R.id.edit_input_adapter_id);

        // Preset before the dialog, so choosing no leaves 000000 and starts nothing; only yes
        // reads the field and starts doUpgrade, even with an empty entry.
        mSoftNum = "000000";
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.soft_ver_num)
                .setView(viewInputVar)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSoftNum = editInputAdapterId.getText().toString();
                        doUpgrade();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .create();
        // Asks for the soft keyboard as soon as the dialog shows.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    public void onUpgradeStartClick( View v ) {
        // Three checks in order: a connected BLE adapter, no upgrade running, and a status row no
        // longer READ, which queryServerVer changes only after the server version is read.
        final BleAdapter bleAdapter = (BleAdapter) Adapter.getActiveAdapter();
        if(bleAdapter != null && bleAdapter.isConnected()) {
            if( mIsUpgrade) {
                Utils.Alert(this, R.string.upgrade_status_doing );
            }
            else {
                DdMenuItem item =  mDdMenuList.get( LOCAL_VAR_STATUS );
                if( item != null && item.handling != MitVarHandlingType.READ ) {
                    upgradeSoftNum( this );
                }
                else {
                    Utils.Alert(this, R.string.upgrade_query_undo );
                }
            }
        } else {
            Utils.Alert(this, R.string.upgrade_unconnected);
        }
    }
}
