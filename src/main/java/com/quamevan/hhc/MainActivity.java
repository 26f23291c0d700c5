/*
 * Drives the device-menu screen: it reads the link type from the launching intent, starts a Wi-Fi,
 * USB, BLE or remote connection, and shows the current HhcNative menu level as a list. While
 * resumed it is registered as a sticky EventBus subscriber, and its onEventMainThread handlers
 * update the status icons, action-bar subtitle, PV/AO text and list as connection, channel, scan,
 * online, busy, menu/variable, device-state and license events arrive. List taps go into menus,
 * methods and variables by list position through HhcNative. Back and Home move up one level; at
 * the root they run onExit, which tears down the link for the current type and finishes the
 * activity.
 */
package com.quamevan.hhc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamevan.hhc.AdapterEvent.ConnectionTo;
import com.quamevan.hhc.AdapterEvent.DeviceStateUpdate;
import com.quamevan.hhc.AdapterEvent.WifiConnection;
import com.quamevan.hhc.HhcNativeEvent.BusyStateChange;
import com.quamevan.hhc.HhcNativeEvent.HartL2ChannelStateChange;
import com.quamevan.hhc.HhcNativeEvent.HartL2UdpChannelStateChange;
import com.quamevan.hhc.HhcNativeEvent.MitStateChange;
import com.quamevan.hhc.HhcNativeEvent.NoLicense;
import com.quamevan.hhc.HhcNativeEvent.OnlineStateChange;
import com.quamevan.hhc.HhcNativeEvent.ScanStateChange;
import com.quamevan.hhc.MyWidget.DialogType;
import com.quamevan.hhc.bleAdapter.BleAdapter;
import com.quamevan.hhc.usbAdapter.UsbAdapter;
import com.quamevan.hhc.usbAdapter.UsbAdapter.UsbChannelType;
import com.quamevan.hhc.utils.Utils;
import com.quamevan.hhc.wifiAdapter.UdpHartChannel;
import com.quamevan.hhc.wifiAdapter.WifiAdapter;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.WindowFeature;

@SuppressLint("InflateParams")
@EActivity(R.layout.main_activity)
@WindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS)
public class MainActivity extends MyBaseActivity {
	/**
	 * Chosen in onCreate from the "connectType" extra; it picks the connect path in onConnect,
	 * which options items onPrepareOptionsMenu shows, which device-state events are honoured and
	 * how onExit tears the link down.
	 */
	public static enum ConnectType {
		WIFI,USB,BLE,REMOTE
	}
	/**
	 * Stays null when the extra is not one of "wifi", "usb", "ble" or "remote"; every branch on it
	 * is then skipped, so nothing connects and no menu visibility changes.
	 */
	private ConnectType mConnectType;
	
	@ViewById(R.id.listView) 				ListView  mListView;
	@ViewById(R.id.text_bar_pv) 			TextView  mStatusTextPV;
	@ViewById(R.id.text_bar_ao) 			TextView  mStatusTextAO;
	@ViewById(R.id.textDir) 				TextView  mDirText;
	@ViewById(R.id.imgDir)          		ImageView mImgDir; 
	@ViewById(R.id.imgConnection)  			ImageView mImgConnection;
	@ViewById(R.id.imgBattery)  			ImageView mImgBattery;
	@ViewById(R.id.imgResistor)  			ImageView mImgResistorState;
	@ViewById(R.id.imgElectric) 			ImageView mImgPowerSwitchState;
	@ViewById(R.id.imgCloud) 	            ImageView mImgCloud;
	@ViewById(R.id.imgUsb)                  ImageView mImgUsb;
	@ViewById(R.id.imgBle)                  ImageView mImgBle;
	

	/**
	 * Bound to mListView in afterCreateViews over mDdMenuList; refreshDdMenu calls its update()
	 * whenever the menu or a listed variable changes.
	 */
	private MenuAdapter mDdMenuAdapter;
    /**
     * The same list instance backs the adapter, the click listener and inCurrentMenu, so a row
     * position here is the position passed to HhcNative.moveTo.
     */
    private ArrayList<DdMenuItem> mDdMenuList = new ArrayList<DdMenuItem>();
    
    /**
     * Captured in onPrepareOptionsMenu; until the menu is first prepared it is null and
     * onMenuChanged skips toggling the root-only item group.
     */
    private Menu mOptionMenu;
    /**
     * Shown on the INITING sticky event and dismissed on INIT_FINISH.
     */
    private ProgressDialog mProcessDialog=null;
    
    /**
     * Static so both adapters outlive a single activity instance; onCreate creates each only the
     * first time it finds it null.
     */
    private static UsbAdapter mUsbAdapter=null;
    private static RemoteAdapter mRemoteAdapter = null; 
    
    /**
     * Hides every status icon, then shows the connection icon again for Wi-Fi, remote and an
     * unknown type, because USB and BLE show their own icons instead.
     */
    private void changeImgVisibility(){
    	mImgCloud.setVisibility(View.GONE);
    	mImgUsb.setVisibility(View.GONE);
        mImgBle.setVisibility(View.GONE);
        
        // 还原使用HHC的时候的设置
        mImgConnection.setVisibility(View.GONE);
        mImgResistorState.setVisibility(View.GONE);
        mImgBattery.setVisibility(View.GONE);
        mImgPowerSwitchState.setVisibility(View.GONE);
        
        if(!(mConnectType == ConnectType.USB || mConnectType == ConnectType.BLE))
            mImgConnection.setVisibility(View.VISIBLE);
    }
    
    /**
     * Shows the cloud, USB or BLE icon matching the new link target; USB and BLE also toast and
     * set the subtitle to connected, NULL sets it to closed, and LOCAL only hides all three.
     */
    public void onEventMainThread(AdapterEvent.ConnectionTo e){
    	if(e.equals(AdapterEvent.ConnectionTo.REMOTE)){
    		mImgCloud.setVisibility(View.VISIBLE);
    		mImgUsb.setVisibility(View.GONE);
    		mImgBle.setVisibility(View.GONE);
    	}else if(e.equals(AdapterEvent.ConnectionTo.LOCAL)){
    		mImgCloud.setVisibility(View.GONE);
    		mImgUsb.setVisibility(View.GONE);
    		mImgBle.setVisibility(View.GONE);
    	}else if(e.equals(AdapterEvent.ConnectionTo.USB)){
    		mImgCloud.setVisibility(View.GONE);
            mImgBle.setVisibility(View.GONE);
            mImgUsb.setVisibility(View.VISIBLE);
            int connectStateText = R.string.connect_state_connected;
            Toast.makeText(this, connectStateText, Toast.LENGTH_SHORT).show();
            getActionBar().setSubtitle(connectStateText);
        }else if(e.equals(AdapterEvent.ConnectionTo.BLE)){
            mImgCloud.setVisibility(View.GONE);
            mImgUsb.setVisibility(View.GONE);
            mImgBle.setVisibility(View.VISIBLE);
            int connectStateText = R.string.connect_state_connected;
            Toast.makeText(this, connectStateText, Toast.LENGTH_SHORT).show();
            getActionBar().setSubtitle(connectStateText);
        }else if(e.equals(AdapterEvent.ConnectionTo.NULL)){
    		mImgCloud.setVisibility(View.GONE);
    		mImgUsb.setVisibility(View.GONE);
            mImgBle.setVisibility(View.GONE);
    		int connectStateText = R.string.connect_state_closed;
    		getActionBar().setSubtitle(connectStateText);
    	}
    	// Recorded after the icons change; the NoLicense handler reads it back to decide whether a
    	// license prompt makes sense.
    	Adapter.setConnectionType(e);
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		Bundle bundle = getIntent().getExtras();
		mOptionMenu = null;
		// Both "title" and "connectType" are read from the extras the launching screen puts in.
		getActionBar().setTitle(bundle.getString("title"));
		
		String connectType = bundle.getString("connectType"); 
        if (connectType.equals("wifi"))
        	mConnectType=ConnectType.WIFI;
        else if(connectType.equals("usb"))
        	mConnectType=ConnectType.USB;
        else if(connectType.equals("ble"))
            mConnectType=ConnectType.BLE;
        else if(connectType.equals("remote"))
        	mConnectType=ConnectType.REMOTE;
		
		
		
		if(mUsbAdapter==null)
			mUsbAdapter = new UsbAdapter(this);
		
		if(mRemoteAdapter==null){
			mRemoteAdapter = new RemoteAdapter();
		}
		
		// Clearing the active adapter makes the DeviceStateUpdate and NoLicense handlers ignore
		// events until a new adapter becomes active.
		Adapter.setActiveAdapter(null);
		
		// Done here so the overflow button exists before the action bar builds the options menu.
		createOverflowMenu();
	}
	
    /**
     * Initialization progress arrives as a sticky event; INIT_FINISH dismisses the dialog before
     * MyWidget and HhcNative are initialised.
     */
    public void onEventMainThread(InitEvent.State e){
        if(e == InitEvent.State.INITING){
            mProcessDialog = ProgressDialog.show(MainActivity.this, "",  
                    getString(R.string.initializing));
        }else if (e == InitEvent.State.INIT_FINISH){
            if(mProcessDialog!=null)
                mProcessDialog.dismiss();
            MyWidget.init();
            HhcNative.init();
        }
        // Removing the sticky event stops registerSticky in a later onResume from replaying it and
        // showing the progress dialog again.
        EventBus.getDefault().removeStickyEvent(e);
    }
    
    
	/**
	 * Runs once the injected views exist; the adapter must be set before onMenuChanged, whose
	 * refreshDdMenu calls mDdMenuAdapter.update(), and connecting is started last.
	 */
	@AfterViews
	void afterCreateViews(){
		mDdMenuAdapter = new MenuAdapter(mDdMenuList, this);

		mListView.setAdapter(mDdMenuAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);
		
		changeImgVisibility();
		
		onMenuChanged();
		
		onConnect();	
    }
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Sticky registration replays the latest posted state events, such as channel state, so
		// the screen catches up on anything it missed while paused.
		EventBus.getDefault().registerSticky(this);
		
		// PV/AO text is cleared on each resume and filled again by later variable, scan or
		// device-state events.
		resetStatusBar();
	}
	
	@Override
	public void onPause() {
		// Events posted while paused are not delivered; only sticky ones come back on the next
		// resume.
		EventBus.getDefault().unregister(this);
		super.onPause();
	}
	
    /**
     * A UDP channel update is shown only when the sticky HartL2ChannelStateChange says the channel
     * is open; with no such event or a closed channel it is ignored.
     */
    public void onEventMainThread(HartL2UdpChannelStateChange e){
    	HartL2ChannelStateChange openState = EventBus.getDefault().getStickyEvent(HartL2ChannelStateChange.class);
    	if (null != openState && openState.opened){
    		showHartChannelState(e);
    	}
    }
    
    /**
     * Only the closing case is handled: subtitle closed, disconnected icon, and the battery,
     * resistor and power icons hidden.
     */
    public void onEventMainThread(HartL2ChannelStateChange e){
        if (!e.opened) {
        	getActionBar().setSubtitle(R.string.connect_state_closed);
    		mImgConnection.setImageResource(R.drawable.ic_disconnected);
			mImgBattery.setVisibility(View.GONE);
			mImgResistorState.setVisibility(View.GONE);
			mImgPowerSwitchState.setVisibility(View.GONE);
        }
    }
    
    public void onEventMainThread(WifiConnection e){
    	// Losing Wi-Fi hides the device-state icons, which DeviceStateUpdate shows again on the
    	// next report.
    	if(e.equals(WifiConnection.DISCONNECTED)){
    		mImgBattery.setVisibility(View.GONE);
        	mImgResistorState.setVisibility(View.GONE);
        	mImgPowerSwitchState.setVisibility(View.GONE);
    	}
    }
    
    public void onEventMainThread(ScanStateChange e){
        // While scanning, the AO line shows the scanning label followed by the address being
        // probed; when the scan stops both status lines are cleared.
        if (e.scanState){
            StringBuffer scanStatus = new StringBuffer();
            scanStatus.append(getString(R.string.status_bar_scanning));
            scanStatus.append(e.scanAddress);

            mStatusTextAO.setText(scanStatus.toString());
        } else {
            mStatusTextPV.setText("");
            mStatusTextAO.setText("");
        }
    }
    
   
    public void onEventMainThread(OnlineStateChange e){
        // On going online, the loaded DD is checked against the license manager and an alert is
        // shown unless it reports the authorised state.
        if (e.onlineState){
        	if (LicenseManager.checkDdLicense(HhcNative.getOnlineDdId()) != R.string.license_manager_state_auth){
	        	Utils.Alert(MainActivity.this, R.string.main_alert_dd_not_licensed);
	        }
        } else {
        	mStatusTextPV.setText("");
            mStatusTextAO.setText("");
        }
    }
    
    public void onEventMainThread(BusyStateChange e){
        // Mirrors the native busy flag in the action-bar spinner enabled by the
        // indeterminate-progress window feature.
        setProgressBarIndeterminateVisibility(e.busyState);
    }
    
    /**
     * At the root the directory bar is hidden and options group 0 is shown, and
     * invalidateOptionsMenu makes onPrepareOptionsMenu run again; below the root the group is
     * hidden and the bar shows the path with a pressure icon online or a folder icon offline.
     */
    private void onMenuChanged(){
    	refreshDdMenu();
        
    	if(HhcNative.isInRoot()){
        	findViewById(R.id.dirBar).setVisibility(View.GONE);
        	if(mOptionMenu!=null){
        		mOptionMenu.setGroupVisible(0, true);
        		invalidateOptionsMenu();
        	}
        }
        else{
        	findViewById(R.id.dirBar).setVisibility(View.VISIBLE);
        	if(mOptionMenu!=null){
        			mOptionMenu.setGroupVisible(0, false);
        	}
        	
        	mDirText.setText(getPath());
        	if (HhcNative.isOnlineMode()) {
        		mImgDir.setImageResource(R.drawable.ic_pressure);
        	} else {
        		mImgDir.setImageResource(R.drawable.ic_folder);
        	}
        }
    }
    
    /**
     * The list is refreshed only when the changed variable is one of the visible rows, which
     * avoids redrawing for unrelated variables.
     */
    private void onVarChanged(int varId){
    	if(inCurrentMenu(varId))
    		refreshDdMenu();
    	
    	if(varId==HhcNative.getIdByString("VAR_PV")){
    		// PV/AO text is written only under the PV_AO status-bar setting; with a value of
    		// "4.00" and a unit of "mA", the line reads "PV: 4.00mA".
    		if (MySettings.getVarInStatusBar() == MySettings.VarInStatusBar.PV_AO)
    			mStatusTextPV.setText("PV: " + HhcNative.getVarValue(varId) + HhcNative.getVarUnit(varId));
    	}else if(varId==HhcNative.getIdByString("VAR_AO")){
    		if (MySettings.getVarInStatusBar() == MySettings.VarInStatusBar.PV_AO)
    			mStatusTextAO.setText("AO: " + HhcNative.getVarValue(varId) + HhcNative.getVarUnit(varId));
    	}
    }
    
    /**
     * Splits native item changes by type: menu changes rebuild the view and variable changes
     * update rows and the status bar; other types are ignored.
     */
    public void onEventMainThread(MitStateChange e){
    	int idType = HhcNative.getItemType(e.mitId);
    	
    	if(idType == MitObjectType.MENU){
    		onMenuChanged();
    	}else if(idType == MitObjectType.VAR){
    		onVarChanged(e.mitId);
        }
    }
    
    /**
     * The download prompt appears only when an adapter is active and the link is not NULL; on OK
     * the license for that adapter's serial number is fetched off the main thread and the result
     * is toasted.
     */
    public void onEventMainThread(NoLicense e){
    	if(Adapter.getActiveAdapter()!=null && Adapter.getConnectionType()!=ConnectionTo.NULL){
	    	Utils.askDialog(MainActivity.this, R.string.license_manager_warning_no_license, 			R.string.license_manager_warning_ok, R.string.license_manager_warning_cancel, 		new Utils.askDialogCallback() {
				@Override
				public void onButtonCheckFinish(final Context context, boolean result) {
					if(result){
						new AsyncTask<String, Void, Integer>() {
							// The serial number is read when the task is built on the main thread,
							// before doInBackground runs.
							String adapterSn = Adapter.getActiveAdapter().getSn();
							boolean download = false;
							@Override
							protected void onPreExecute() { }
							@Override
							protected Integer doInBackground(String... arg0) {
								download = LicenseManager.downloadLicense(adapterSn);
								return null;
							}
							@Override
							protected void onPostExecute(Integer result) {
								if(download){
									Toast.makeText(context, getString(R.string.license_manager_download_success), Toast.LENGTH_SHORT).show();
								}else{
									Toast.makeText(context, getString(R.string.license_manager_download_fail), Toast.LENGTH_LONG).show();
								}
							}
						}.execute();
					}
				}
			});
    	}
    }
    
    
	/**
	 * A level above 80 shows the 90 icon, 61 to 80 the 75 icon, 41 to 60 the 50 icon, and 40 or
	 * less the 25 icon on a red background; for example 60 falls to the 50 icon.
	 */
	private void updateBatteryStatus(int batteryLevel){
		// 电池状态：20% 40% 60% 80% 
		//			●	 ○    ○   ○ 
		//			●	 ●    ○   ○ 
		//			●	 ●    ●	 ○ 
		// 			●	 ●	  ●	 ●	
		if (batteryLevel > 80){
			mImgBattery.setImageResource(R.drawable.ic_battery90);
			mImgBattery.setBackgroundResource(R.color.status_img_normal);
		}else if (batteryLevel > 60){
			mImgBattery.setImageResource(R.drawable.ic_battery75);
			mImgBattery.setBackgroundResource(R.color.status_img_normal);
		}else if (batteryLevel > 40){
			mImgBattery.setImageResource(R.drawable.ic_battery50);
			mImgBattery.setBackgroundResource(R.color.status_img_normal);
		}else{
			mImgBattery.setImageResource(R.drawable.ic_battery25);
			mImgBattery.setBackgroundResource(android.R.color.holo_red_dark);
		}
	}
	
	/**
	 * A red background marks power output off; otherwise the normal status colour is restored.
	 */
	private void updatePowerStatus(boolean powerOutputState){
        if(!powerOutputState)
            mImgPowerSwitchState.setBackgroundResource(android.R.color.holo_red_dark);
        else
            mImgPowerSwitchState.setBackgroundResource(R.color.status_img_normal);
	}
	
	/**
	 * Device-state reports are only shown for Wi-Fi and BLE links with an active adapter.
	 */
	public void onEventMainThread(DeviceStateUpdate e){		
		if(!(mConnectType==ConnectType.WIFI ||mConnectType==ConnectType.BLE) || Adapter.getActiveAdapter()==null)
			return;
		
		// A battery level of 255 hides the battery icon instead of drawing it.
		if (e.mBatteryLevel == 255) {
			mImgBattery.setVisibility(View.GONE);
		} else {
			mImgBattery.setVisibility(View.VISIBLE);
			updateBatteryStatus(e.mBatteryLevel);
		}
		
		// The resistor icon is shown when either the resistor flag or the power-switch flag is
		// set.
		if (!e.mResistorState && !e.mPowerSwtichState) {
			mImgResistorState.setVisibility(View.GONE);
		} else {
			mImgResistorState.setVisibility(View.VISIBLE);
		}
		
		if (e.mPowerSwtichState) {
			mImgPowerSwitchState.setVisibility(View.VISIBLE);
			updatePowerStatus(e.mPowerOutputState);
		} else {
			mImgPowerSwitchState.setVisibility(View.GONE);
		}
		
		// Loop current is shown only when the device supports it and the setting asks for it; the
		// raw value is divided by 1000 and given three decimals, so 12345 reads "12.345mA", and
		// the line is cleared while power output is off.
		if (e.mSupportLoopCurrent && MySettings.getVarInStatusBar() == MySettings.VarInStatusBar.LOOP_CURRENT){
			if (e.mPowerOutputState) {
				mStatusTextAO.setText(new StringBuilder(getString(R.string.status_loop_current)).append(String.format("%.3f", e.mLoopCurrent/1000f)).append("mA").toString());
			} else {
				mStatusTextAO.setText(null);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Click(R.id.imgConnection)
    void imgConnectionClicked(){
		// Connected means the sticky L2 channel is open and the sticky UDP channel state is 1; a
		// missing event of either kind counts as disconnected.
		HartL2UdpChannelStateChange connectivity = EventBus.getDefault().getStickyEvent(HartL2UdpChannelStateChange.class);
		HartL2ChannelStateChange openState = EventBus.getDefault().getStickyEvent(HartL2ChannelStateChange.class);
		boolean connected = true;
		if (null == openState || !openState.opened || null == connectivity || connectivity.channelState != 1){
			connected = false;
		}
		Toast.makeText(MainActivity.this, connected ? R.string.status_connected : R.string.status_disconnected, Toast.LENGTH_SHORT).show();
    }
	
	@SuppressWarnings("deprecation")
	@Click(R.id.imgBattery)
    void imgBatteryClicked(){
		// Reads the battery level from the last sticky device-state report.
		DeviceStateUpdate deviceState = EventBus.getDefault().getStickyEvent(DeviceStateUpdate.class);
        Toast.makeText(MainActivity.this, getString(R.string.status_battery, deviceState.mBatteryLevel), Toast.LENGTH_SHORT).show();
    }
	
	@SuppressWarnings("deprecation")
	@Click(R.id.imgResistor)
    void imgResistorClicked(){
		Toast.makeText(MainActivity.this, R.string.status_resistor_state, Toast.LENGTH_SHORT).show();
    }
	
	@SuppressWarnings("deprecation")
	@Click(R.id.imgElectric)
    void imgElectricClicked(){
		DeviceStateUpdate deviceState = EventBus.getDefault().getStickyEvent(DeviceStateUpdate.class);
		// When the output state matches the switch state a short status toast is enough; a
		// mismatch raises the power-output alert dialog.
		if(deviceState.mPowerOutputState==deviceState.mPowerSwtichState)
			Toast.makeText(MainActivity.this, getString(R.string.status_power_state), Toast.LENGTH_SHORT).show();
		else
			MyWidget.getInstance().messageBox(getString(R.string.status_power_output_alert), DialogType.MESSAGE);
    }
	
	@SuppressWarnings("deprecation")
	@Click(R.id.imgCloud)
    void imgCloudClicked(){
		// Shows the remote-link label with the adapter id that UdpHartChannel reports.
		String tip = getString(R.string.status_cloud)+"\n"+getString(R.string.status_cloud_adapter_id) + UdpHartChannel.getAdapterId();
		Toast.makeText(MainActivity.this, tip, Toast.LENGTH_SHORT).show();
    }
	
	@SuppressWarnings("deprecation")
    @Click(R.id.imgUsb)
    void imgUsbClicked(){
        // Uses the serial number of the currently active adapter.
        String tip = getString(R.string.status_usb_adapter_connected)
                +", SN["+(Adapter.getActiveAdapter().getSn())+"]";
        Toast.makeText(MainActivity.this, tip, Toast.LENGTH_SHORT).show();
    }
	
	@SuppressWarnings("deprecation")
    @Click(R.id.imgBle)
    void imgBleClicked(){
        // Same as the USB tip, but with the BLE label.
        String tip = getString(R.string.status_ble_adapter_connected)
                +", SN["+(Adapter.getActiveAdapter().getSn())+"]";
        Toast.makeText(MainActivity.this, tip, Toast.LENGTH_SHORT).show();
    }
    
	/**
	 * Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey flag to false, so
	 * the action bar shows its overflow button even on devices with a hardware menu key; if the
	 * field cannot be reached, the error is printed and the default menu behaviour stays.
	 */
	private void createOverflowMenu(){
		try {
	         ViewConfiguration config = ViewConfiguration.get(this);
	         Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	         if(menuKeyField != null) {
	             menuKeyField.setAccessible(true);
	             menuKeyField.setBoolean(config, false);
	         }
	     } catch (Exception ex) {
	    	 ex.printStackTrace();
	     }
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Wi-Fi shows hotspot and about-adapter, USB and BLE show start-remote, remote shows none
		// of the three; an unknown type leaves the inflated defaults.
		if(mConnectType==ConnectType.WIFI){
			menu.findItem(R.id.action_start_hotspot).setVisible(true);
			menu.findItem(R.id.action_about_adapter).setVisible(true);
			menu.findItem(R.id.action_start_remote).setVisible(false);
		}else if(mConnectType==ConnectType.USB){
			menu.findItem(R.id.action_start_hotspot).setVisible(false);
			menu.findItem(R.id.action_about_adapter).setVisible(false);
			menu.findItem(R.id.action_start_remote).setVisible(true);
		}else if(mConnectType==ConnectType.BLE){
            menu.findItem(R.id.action_start_hotspot).setVisible(false);
            menu.findItem(R.id.action_about_adapter).setVisible(false);
            menu.findItem(R.id.action_start_remote).setVisible(true);
        }else if(mConnectType==ConnectType.REMOTE){
			menu.findItem(R.id.action_start_hotspot).setVisible(false);
			menu.findItem(R.id.action_about_adapter).setVisible(false);
			menu.findItem(R.id.action_start_remote).setVisible(false);
		}
		mOptionMenu = menu;
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.main_option_menu, menu);
		
		MenuItem item = menu.findItem(R.id.action_adapter_connect);
		// The connect item's whole title is enlarged 1.5 times and drawn in deep-sky-blue on grey.
		SpannableString  spannableString = new SpannableString(item.getTitle());
		spannableString.setSpan(new RelativeSizeSpan(1.5f), 0, spannableString.length(), 0);
		spannableString.setSpan(new BackgroundColorSpan(0xFF888888), 0, spannableString.length(), 0);
		spannableString.setSpan(new ForegroundColorSpan(Color.rgb(0, 191, 255)), 0, spannableString.length(), 0);
		item.setTitle(spannableString);
		
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * 功能描述：判断定位（GPS或网络）是否打开
	 * 
	 * @return true 表示开启
	 */
	private boolean locationIsOpen() {
		boolean bRet = true;
		LocationManager alm = (LocationManager) HhcApp.getInstance().getSystemService(Context.LOCATION_SERVICE);
		// Location counts as open if either the GPS or the network provider is enabled; it is
		// false only when both are off.
		if (!alm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER) && 
			!alm.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
				bRet = false;
		}
		
		return bRet;
	}

	
	private void connecToWifiAdapter(){
		// Android 6.0 and later need location on for Wi-Fi and BLE scanning, so with it off the
		// user is sent to location settings (request code 10) instead of the adapter list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !locationIsOpen()) {
			new AlertDialog.Builder(HhcApp.getCurrentActivity())
					.setTitle(R.string.dlg_title)
					.setMessage(R.string.dlg_message)
					.setNegativeButton(R.string.dlg_cancel, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							})
					.setPositiveButton(R.string.dlg_confirm, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									HhcApp.getCurrentActivity().startActivityForResult(intent, 10);
								}
							})
					.setCancelable(false).show();
		}else{
			// Otherwise the adapter list opens in "wifi" mode to choose an adapter.
			Intent intent = new Intent(getApplicationContext(),
                    AdapterListActivity_.class);
        	Bundle bundle = new Bundle();
        	bundle.putString("connectType", "wifi");
        	intent.putExtras(bundle);
        	startActivity(intent);
		 }
	}
	
	private void connecToUsbAdapter(){
		// The USB link opens on the master channel; onStartRemote uses the null channel type
		// instead.
		mUsbAdapter.UsbAdapterConnect(this, UsbChannelType.USB_CHANNEL_MASTER);
	}
	
	private void connecToBleAdapter(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !locationIsOpen()) {
			new AlertDialog.Builder(HhcApp.getCurrentActivity())
					.setTitle(R.string.dlg_title)
					.setMessage(R.string.dlg_message)
					.setNegativeButton(R.string.dlg_cancel, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {}
							})
					.setPositiveButton(R.string.dlg_confirm, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									HhcApp.getCurrentActivity().startActivityForResult(intent, 10);
								}
							})
					.setCancelable(false)
					.show();
		}else{
			// If a connected BLE adapter is already active, the user is asked whether to
			// disconnect rather than shown the list again.
			final BleAdapter bleAdapter = (BleAdapter) Adapter.getActiveAdapter();
			if(bleAdapter!=null && bleAdapter.isConnected() ){
				new AlertDialog.Builder(this)
					    .setMessage(R.string.disconnect_ask)
					    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
							@Override
							 public void onClick(DialogInterface dialog, int which) {
								bleAdapter.disconnect();
							}
						})
					    .setNegativeButton(android.R.string.no, null).
					    show();
			}else{
				// The BLE list opens in "ble-m" mode.
				Intent intent = new Intent(getApplicationContext(), AdapterListActivity_.class);
	            Bundle bundle = new Bundle();
	            bundle.putString("connectType", "ble-m");
	            intent.putExtras(bundle);
	            startActivity(intent);
			}
		}
	}
	
	/**
	 * With no internet an alert is shown and no connection is tried; it returns true in every
	 * case.
	 */
	private boolean connectToRemoteAdapter(){
    	if(!Utils.isConnectedToInternet()){
    		Utils.Alert(this,R.string.main_alert_no_network);
    	}else{
    		mRemoteAdapter.connect(this);
    	}
        return true;
    }
	
	/**
	 * Dispatches on the link type; an unknown type does nothing, and it still returns true so the
	 * menu tap counts as handled.
	 */
	private boolean onConnect(){
		if(mConnectType==ConnectType.WIFI){
			connecToWifiAdapter();
		}else if(mConnectType==ConnectType.USB){
			connecToUsbAdapter();
		}else if(mConnectType==ConnectType.BLE){
            connecToBleAdapter();
        }else if(mConnectType==ConnectType.REMOTE){
			connectToRemoteAdapter();
		}
		return true;
	}
	
	private boolean onAboutAdapter(){
		// The adapter info screen opens only while an adapter is connected; otherwise a plain
		// alert explains why.
		if(!Utils.isConnectedToAdapter()){
			new AlertDialog.Builder(this)
			.setMessage(R.string.main_alert_no_adapter)
			.setPositiveButton(android.R.string.ok, null)
			.show();
		}
		else{
        	Intent intent = new Intent(getApplicationContext(), AboutAdapterActivity.class);
        	startActivity(intent);
		}
		return true;
	}
	
	private boolean onStartRemote(){
		// USB opens UsbRemoteActivity only if reconnecting on the null channel type succeeds; BLE
		// passes the same location check as connecting, then drops any live BLE link before
		// BleRemoteActivity opens; Wi-Fi and remote do nothing.
		if(mConnectType==ConnectType.USB){
			if(mUsbAdapter.UsbAdapterConnect(this,UsbChannelType.USB_CHANNEL_NULL)){
	        	Intent intent = new Intent(getApplicationContext(), UsbRemoteActivity.class);
	        	startActivity(intent);
			}
		}else if(mConnectType==ConnectType.BLE){
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !locationIsOpen()) {
				new AlertDialog.Builder(HhcApp.getCurrentActivity()).
					setTitle(R.string.dlg_title).
					setMessage(R.string.dlg_message).
					setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}})
					.setPositiveButton(R.string.dlg_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							HhcApp.getCurrentActivity().startActivityForResult(intent, 10);
						}
					})
					.setCancelable(false)
					.show();
			}else{
				BleAdapter bleAdapter = (BleAdapter) Adapter.getActiveAdapter();
				if(bleAdapter!=null && bleAdapter.isConnected() )
					bleAdapter.disconnect();
				
				Intent intent = new Intent(getApplicationContext(), BleRemoteActivity.class);
	        	startActivity(intent);
	        	
			}
		}
		return true;
	}
	
	private boolean onStartHotspot(){
		Intent intent = new Intent(this,HotSpotActivity_.class);
        startActivity(intent);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Home is not handled here; onMenuItemSelected deals with it.
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.action_adapter_connect:
			handled = onConnect();
			break;
		case R.id.action_start_remote:
			handled = onStartRemote();
			break;
		case R.id.action_start_hotspot:
			handled = onStartHotspot();
			break;
		case R.id.action_about_adapter:
			handled = onAboutAdapter();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Joins every path element after the first with leading slashes; for ["A","B","C"] it gives
	 * "/B/C", and a one-element path gives an empty string.
	 */
	private String getPath(){
    	String[] pathList = HhcNative.getPath();
    	StringBuilder path = new StringBuilder();
    	
    	for(int i = 1;i<pathList.length;i++){
    		path.append('/').append(pathList[i]);
    	}
    	
    	return path.toString();
    }
	
	private void returnToParentMenu(){
		// Leaving the device's own root asks for confirmation first; deeper levels move up at
		// once.
		if(HhcNative.isInDeviceRoot()){
			new AlertDialog.Builder(this).
		    setMessage(R.string.main_alert_exit_device_menu).
		    setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
				@Override
				 public void onClick(DialogInterface dialog, int which) {   
					HhcNative.moveUp();
				}
			}).setNegativeButton(android.R.string.no, null).show();
		}else{
			HhcNative.moveUp();
		}
	}
	
	/**
	 * Each link type is closed its own way: USB disconnects the adapter, BLE disconnects the
	 * active BLE adapter, Wi-Fi drops the UDP channel and rejoins the last Wi-Fi network, and
	 * remote or unknown types only drop the UDP channel. The connection type is then set to NULL
	 * before finishing.
	 */
	public void onExit(){
		if(mConnectType==ConnectType.USB){
			mUsbAdapter.UsbAdapterDisconnect();
		}else if(mConnectType==ConnectType.BLE) {
			BleAdapter bleAdapter = (BleAdapter) Adapter.getActiveAdapter();
			if(bleAdapter!=null)
				bleAdapter.disconnect();
		}else if(mConnectType==ConnectType.WIFI){
			UdpHartChannel.connectToNull();
			WifiAdapter wifiAdapter = (WifiAdapter) Adapter.getActiveAdapter();
			if(wifiAdapter!=null){
				wifiAdapter.reconnectLastWifi();
			}
		}else{
			UdpHartChannel.connectToNull();
		}
		Adapter.setConnectionType(ConnectionTo.NULL);
        finish();
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The action-bar Home item behaves like Back: up one level, or exit at the root; the super
		// call still runs afterwards.
		if (item.getItemId() == android.R.id.home) {
			if (!HhcNative.isInRoot()) {
				returnToParentMenu();
			}else{
				onExit();
			}
		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back is always consumed so it never finishes the activity directly; exit goes only
        // through onExit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!HhcNative.isInRoot()) {
                returnToParentMenu();
            }else{
                onExit();
            }
            handled=true;
        }else{
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }
	
	/**
	 * A linear scan of the visible rows by id; an empty list returns false.
	 */
	private boolean inCurrentMenu(int id){
		boolean found = false;
		for(DdMenuItem item:mDdMenuList){
			if(id==item.id){
				found = true;
				break;
			}
		}
		return found;
	}
	
	private void refreshDdMenu(){
		mDdMenuAdapter.update();
	}

	private void resetStatusBar(){
        // Clears both status lines; nothing else is reset.
        mStatusTextPV.setText("");
        mStatusTextAO.setText("");
	}

	private void showHartChannelState(HartL2UdpChannelStateChange state){
		int connectStateText = 0;
		// Channel state 0 means disconnected, 2 connecting and 1 connected, which also toasts; 3
		// is an error whose code 1, 2 or 3 picks occupied, offline or wrong pair code, and any
		// other code shows a generic error.
		if (state.channelState == 0){
			mImgConnection.setImageResource(R.drawable.ic_disconnected);
			connectStateText = R.string.connect_state_disconnected;
		} else if (state.channelState == 2){
			mImgConnection.setImageResource(R.drawable.ic_disconnected);
			connectStateText = R.string.connect_state_connecting;
		} else if (state.channelState == 1){
			mImgConnection.setImageResource(R.drawable.ic_connected);
			connectStateText = R.string.connect_state_connected;
            Toast.makeText(this, connectStateText, Toast.LENGTH_SHORT).show();
		} else if (state.channelState == 3){
		    if (state.errorCode == 1)
		        connectStateText = R.string.connect_error_adapter_occupied;
            else if (state.errorCode == 2)
                connectStateText = R.string.connect_error_adapter_offline;
            else if (state.errorCode == 3)
                connectStateText = R.string.connect_error_wrong_pair_code;
            else 
                connectStateText = R.string.connect_error_abnormal;
            
            mImgConnection.setImageResource(R.drawable.ic_disconnected);
		}
		
		// The subtitle always shows the text chosen above.
		getActionBar().setSubtitle(getString(connectStateText));
	}
	
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// At the root with no connection, the first two menu rows (positions 0 and 1) start
			// connecting instead of entering a menu; other rows are routed by their item type.
			if (mDdMenuList.get(position).type == MitObjectType.MENU) {
				if(HhcNative.isInRoot() && !HhcNative.isConnected() && position<2){
					onConnect();
				}else{
					processMenu(position);
				}
			} else if (mDdMenuList.get(position).type == MitObjectType.VAR) {
				processVar(position);
			} else if (mDdMenuList.get(position).type == MitObjectType.METHOD) {
				processMethod(position);
			}
		}
	};
	
	private void processMenu(int position) {
		// Navigation is by list position, so the list must match the native menu level it was
		// built from.
		HhcNative.moveTo(position);
	}

	
	private void processVar(int position) {
		if (HhcNative.isVarWritable(mDdMenuList.get(position).id)) {
			// In online mode a writable variable that is not yet initialised cannot be edited;
			// otherwise its range goes to the edit dialog.
			if (HhcNative.isOnlineMode() && !HhcNative.isVarInited(mDdMenuList.get(position).id)) {
				Toast.makeText(this, getString(R.string.initializing_var), Toast.LENGTH_SHORT).show();
			} else {
				String varRange = HhcNative.getVarRange(mDdMenuList.get(position).id);
				MyWidget.getInstance().setVarDialog(varRange, mDdMenuList.get(position).id);
			}
		} else {
			// A read-only variable opens the trend screen, with its id under "varId", only in
			// online mode when it supports trends; otherwise a read-only toast is shown.
			if (HhcNative.isOnlineMode() && HhcNative.doesVarSupportTrend(mDdMenuList.get(position).id)) {
				Intent serverIntent = new Intent(this, VarTrendActivity.class);
				Bundle b = new Bundle();
				b.putInt("varId", mDdMenuList.get(position).id);
				serverIntent.putExtras(b);
				startActivity(serverIntent); 
			} else {
				Toast.makeText(this, getString(R.string.read_only_var), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Methods are entered the same way as menus, by moving to their list position.
	 */
	private void processMethod(int position) {
		HhcNative.moveTo(position);
	}
}
