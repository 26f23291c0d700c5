/*
 * Serves as the home menu: a grid of entries that open a connection screen (BLE, USB, Wi-Fi,
 * remote), settings, help, a PDF guide, an upgrade screen or a shop link, plus two optional ad
 * images read from the document directory. onCreate starts a Home-key watcher, registers for push
 * when an access key is set, marks the app initialised, builds the grid, shows the ads, prompts
 * about unread notices, requests runtime permissions and offers to remove a named package if it is
 * installed. Before dispatch, grid positions are remapped for each manufacturer. While resumed,
 * the activity receives sticky initialisation events that show and dismiss a progress dialog and
 * start native code. Back must be pressed twice within 2.5 seconds to leave.
 */
package com.quamevan.hhc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;
import com.quamevan.hhc.utils.Utils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SelectActivity extends MyBaseActivity {
	/**
	 * Request code that onRequestPermissionsResult matches to recognise the answer to the request
	 * made in onCreate.
	 */
	private static final int PERMISSION_REQUEST_CODE = 10000;
	private MyGridAdapter mGridAdapter;
	private MyGridView mGridview;
	private HomeListener mHomeWatcher;
    /**
     * Double-back flag. The first back press sets it and a timer clears it 2500 ms later. A
     * refused permission prompt also sets it, so a single onReturn call exits at once.
     */
    private boolean mIsExiting = false;

	/**
	 * Checked and requested together. On API 23 and above, every entry must be granted, or the
	 * settings prompt appears after the request.
	 */
	public String[] mPermissions = new String[]{
			"android.permission.WRITE_EXTERNAL_STORAGE",
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.ACCESS_COARSE_LOCATION",
			"android.permission.READ_PHONE_STATE"
	};
	/**
	 * Per-manufacturer tables that turn a grid position into an action code for the switch in
	 * ItemClickListener. For example, for "rock" position 2 maps to 3 (remote), so code 2 (Wi-Fi)
	 * never appears there. Each table's length must cover every position the grid shows for that
	 * manufacturer, or the lookup throws.
	 */
	public int[] mPositionRock = {0, 1, 3, 4, 5};
	public int[] mPositionKeda = {0, 1, 3, 4, 5, 6};
	public int[] mPositionPub  = {0, 1, 2, 3, 4, 7};
	
	/**
	 * Set on INITING and dismissed on INIT_FINISH. It stays null if the finish event arrives
	 * without a preceding INITING, hence the null check.
	 */
	private ProgressDialog mProcessDialog = null;

	@Override
	public void onCreate(Bundle aBundle) {
		super.onCreate(aBundle);
		setContentView(R.layout.select_activity);

		// Home presses are routed to HhcApp.onExit once startWatch begins watching.
		mHomeWatcher = new HomeListener(this);
		mHomeWatcher.setOnHomePressedListener(new HomeListener.OnHomePressedListener() {
			@Override
			public void onHomePressed() {
				HhcApp.onExit();
			}
		});
		mHomeWatcher.startWatch();

        // xg push
		Context context = getApplicationContext();
		// Push registration is skipped when the access key is empty. Both callbacks only log the
		// outcome, so a failure does not change the UI.
		if (HhcApp.getXgAccessKey().length() > 0) {
			XGPushConfig.setAccessId(context, HhcApp.getXgAccessId());
			XGPushConfig.setAccessKey(context, HhcApp.getXgAccessKey());
			XGPushManager.registerPush(context, new XGIOperateCallback() {
				@Override
				public void onSuccess(Object data, int flag) {
					Log.w("TPush", "+++ register push sucess. token:" + data);
				}

				@Override
				public void onFail(Object data, int errCode, String msg) {
					Log.w("TPush", "+++ register push fail. token:" + data
							+ ", errCode:" + errCode + ",msg:" + msg);
				}
			});
		}

		HhcApp.setInitState(true);

		initView();
		refreshAdImg();
		checkNotice();

		/* check app permissions */
		if (checkPermissionAllGranted(mPermissions) == false) {
			requestPermissions(mPermissions, PERMISSION_REQUEST_CODE);
		}

        // If the package given here is installed, a dialog offers to uninstall it.
        if (checkApkExist(this, "cn.icsys.hhc") == true) {
            uninstallApk("cn.icsys.hhc");
        }
	}

    /**
     * Builds the dialog on HhcApp.getCurrentActivity() rather than on this. Only OK starts the
     * system uninstall screen for packageName; Cancel just closes the dialog.
     */
    private void uninstallApk(final String packageName) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(HhcApp.getCurrentActivity());
        dialog.setTitle(getString(R.string.notice_dialog_title_tip));
        dialog.setMessage(getString(R.string.notice_dialog_uninstall_apk));

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Uri uri = Uri.fromParts("package", packageName, null);
                    Intent intent = new Intent(Intent.ACTION_DELETE, uri);
                    startActivity(intent);
                }
            }
        };

        dialog.setPositiveButton(android.R.string.ok, clickListener);
        dialog.setNegativeButton(android.R.string.cancel, clickListener);
        dialog.create().show();
    }

	/**
	 * Returns whether packageName is installed. Null or empty names, and a NameNotFoundException,
	 * all count as not installed.
	 */
	private boolean checkApkExist(Context context, String packageName) {
		if (packageName == null || "".equals(packageName))
			return false;
		try {
			PackageInfo packageInfo =
					context.getPackageManager().getPackageInfo(packageName,
							0);
			return packageInfo != null;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Below API 23 no check is made and the method returns true. From 23 on, it returns false at
	 * the first entry not granted, and true for an empty array.
	 */
	public boolean checkPermissionAllGranted(String[] permissions) {
		// 6.0才用动态权限
		boolean isAllGranted = true;
		if (Build.VERSION.SDK_INT >= 23) {
			for (int i = 0; i < permissions.length; i++) {
				if (checkSelfPermission(permissions[i]) !=
						PackageManager.PERMISSION_GRANTED) {
					// 只要有一个权限没有被授予, 则直接返回 false
					return false;
				}
			}
		}
		return isAllGranted;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	                                       int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only this activity's own request code is handled. An empty grantResults leaves
		// isAllGranted true, so no prompt appears then.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			boolean isAllGranted = true;
			// 判断是否所有的权限都已经授予了
			for (int grant : grantResults) {
				if (grant != PackageManager.PERMISSION_GRANTED) {
					isAllGranted = false;
					break;
				}
			}
			if (isAllGranted == false) {
				// 弹出对话框告诉用户需要权限的原因, 并引导用户去应用权限管理中手动打开权限按钮
				openAppDetails();
			}
		}
	}

	/**
	 * 打开 APP 的详情设置
	 */
	private void openAppDetails() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.permission_msg);
		builder.setPositiveButton(R.string.permission_authorize, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens this app's page in system settings. The flags start it in a new task that
				// leaves no back-stack entry and does not show in recents.
				Intent intent = new Intent();
				intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}
		});
		builder.setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting the flag first sends onReturn straight to its exit branch, skipping the
                // press-again toast.
                mIsExiting = true;
                onReturn(); // quit
            }
        });
		builder.show();
	}

	/**
	 * Connects the grid to its adapter and click dispatcher. The adapter's mImgTexts supplies the
	 * label that is passed to each action.
	 */
	private void initView() {
		mGridview = (MyGridView) findViewById(R.id.gridview);
		mGridAdapter = new MyGridAdapter(this);
		mGridview.setAdapter(mGridAdapter);
		mGridview.setOnItemClickListener(new ItemClickListener());
	}

	/**
	 * Turns a tapped grid position into an action code, then calls the matching handler with that
	 * position's label.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			String appManufactor = HhcApp.getAppManufactor();
		    int pos = position;
		    // Known manufacturers remap the position. Any other value keeps the position as the
		    // code, so codes 0 to 8 are all reachable. For example, for "keda" position 5 gives 6
		    // (user guides), and for "pub" position 5 gives 7 (upgrade).
		    if (appManufactor.equals("rock")) {
		    	pos = mPositionRock[position];
		    } else if (appManufactor.equals("keda")) {
		    	pos = mPositionKeda[position];
		    } else if (appManufactor.equals("pub")) {
		    	pos = mPositionPub[position];
		    }
		    
		    switch (pos) {
			case 0:
				// The label is read with the raw position, not with the remapped code.
				onClickBleModem(mGridAdapter.mImgTexts[position]);
				break;
				
			case 1:
				onClickUsbModem(mGridAdapter.mImgTexts[position]);
				break;
				
			case 2:
				onClickWifiModem(mGridAdapter.mImgTexts[position]);
				break;

			case 3:
				onClickRemoteModem(mGridAdapter.mImgTexts[position]);
				break;
				
			case 4:
				onClickSetting(mGridAdapter.mImgTexts[position]);
				break;
							
			case 5:
				onClickHelp(mGridAdapter.mImgTexts[position]);
				break;
				
			case 6:
				onClickUserGuides(mGridAdapter.mImgTexts[position]);
				break;
				
			case 7:
				onClickUpgrade(mGridAdapter.mImgTexts[position]);
				break;
				
			case 8:
				onClickMall(mGridAdapter.mImgTexts[position]);
				break;
			}
		}
	}

    /**
     * Shows a dialog only when the unread-notice count is positive. OK opens this app's settings
     * page and clears the stored count; Cancel keeps the count, so the prompt returns on the next
     * check.
     */
    void checkNotice() {
        if (HhcApp.getNoticeUnreadNum() > 0) {
            final Uri packageURI = Uri.parse("package:" + getPackageName());

            AlertDialog.Builder dialog = new AlertDialog.Builder(HhcApp.getCurrentActivity());
            dialog.setTitle(getString(R.string.notice_dialog_title_tip));
            // The message is the head string, then the count, then the tail string.
            dialog.setMessage(getString(R.string.notice_dialog_content_head) + HhcApp.getNoticeUnreadNum()
                    + getString(R.string.notice_dialog_content_tail));

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI);
                        startActivity(intent);

                        HhcApp.cleanNoticeNumFromFile();
                    }
                }
            };

            dialog.setPositiveButton(android.R.string.ok, clickListener);
            dialog.setNegativeButton(android.R.string.cancel, clickListener);
            dialog.create().show();
        }
    }

	@Override
	public void onResume() {
		super.onResume();

		// Sticky registration delivers an InitEvent.State that was posted before this resume.
		// Unregistering in onPause stops delivery while the screen is hidden.
		EventBus.getDefault().registerSticky(this);
		// Language and role are pushed to native code on every resume, so native code gets the
		// current values each time this menu is shown.
		HhcNative.setLang(MySettings.getMenuLanguage());
		HhcNative.setRole(MySettings.getHhcRole());
	}

	@Override
	public void onPause() {
		EventBus.getDefault().unregister(this);
		super.onPause();
	}

	/**
	 * Runs on the main thread. INITING shows a progress dialog; INIT_FINISH dismisses it,
	 * initialises widgets and native code, and applies language and role. Each event is then
	 * removed from the sticky store so it is not delivered again on the next resume.
	 */
	public void onEventMainThread(InitEvent.State e) {
		if (e == InitEvent.State.INITING) {
			mProcessDialog = ProgressDialog.show(this, "", getString(R.string.initializing));
		}
		else if (e == InitEvent.State.INIT_FINISH) {
			if (mProcessDialog != null)
				mProcessDialog.dismiss();

			MyWidget.init();
			HhcNative.init();
			HhcNative.setLang(MySettings.getMenuLanguage());
			HhcNative.setRole(MySettings.getHhcRole());
		}

		EventBus.getDefault().removeStickyEvent(e);
	}
    
    /**
     * The first call sets mIsExiting, shows a toast and schedules a Timer to clear the flag after
     * 2500 ms. A second call inside that window exits. If HhcApp.getDownloadStatus() is true, the
     * home screen is brought up and the process keeps running; otherwise the activity finishes and
     * the process is killed.
     */
    private void onReturn() {
        if (!mIsExiting) {
        	mIsExiting = true;
            Toast.makeText(SelectActivity.this, R.string.press_to_exit, Toast.LENGTH_SHORT).show();
            Timer timer = new Timer();
            timer.schedule( new TimerTask(){
                @Override
                public void run() {
                	// Runs on the Timer's own thread, not on the main thread.
                	mIsExiting = false;
                }
            }, 2500);
        } else {
            if (HhcApp.getDownloadStatus()) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);
            } else {
                super.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        // Back is consumed and sent to onReturn; every other key gets the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onReturn();
        	ret = true;
		}
        else {
            ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

   /**
    * For each of two slots, shows the GIF if the ad is valid and its file exists, otherwise the
    * JPG under the same test, otherwise leaves the view invisible. Indexes 0 and 1 select the
    * validity and link for ad_1 and ad_2.
    */
   private void refreshAdImg() {
	    final VersionManager verM = VersionManager.getInstance();
	    GifImageView ad1 = (GifImageView) findViewById(R.id.ad_1);
	    GifImageView ad2 = (GifImageView) findViewById(R.id.ad_2);

	    // The names are appended straight to HhcApp.getDocDir(), so that path must end with a
	    // separator.
	    Uri imageGif = Uri.fromFile(new File(HhcApp.getDocDir() + "ad1.gif"));
	    Uri imageJpg = Uri.fromFile(new File(HhcApp.getDocDir() + "ad1.jpg"));

	    ad1.setVisibility(View.INVISIBLE);
	    // Any nonzero isAdValid result counts as valid. When both files exist, the GIF branch
	    // wins.
	    if ((verM.isAdValid(0) != 0) && new File(imageGif.getPath()).exists()){
			ad1.setVisibility(View.VISIBLE);
	    	ad1.setImageURI(imageGif);

	    	GifDrawable gifDrawable = (GifDrawable)ad1.getDrawable();
	    	gifDrawable.start();
	    	// A loop count of 0 repeats the animation indefinitely.
	    	gifDrawable.setLoopCount(0);
	    	ad1.setClickable(true);
	    	ad1.setOnClickListener(new View.OnClickListener() {
	    		@Override
	            public void onClick(View v) {
	    			String linkUrl = verM.getAdLinkUrl(0);
	    			if (linkUrl.length() > 0) {
	    				Uri uri;
		    			if (linkUrl.startsWith("http:") || linkUrl.startsWith("https:")) {
		    			 	uri = Uri.parse(linkUrl);
		    			}
		    			else {
		    				uri = Uri.parse("http://" + linkUrl);
		    			}
		            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                startActivity(intent);
	    			}
	    		}
	    	});
	    }
	    else if (verM.isAdValid(0) != 0
	    		&& new File(imageJpg.getPath()).exists()) {
	    	ad1.setImageURI(imageJpg);
	        ad1.setVisibility(View.VISIBLE);

	        ad1.setClickable(true);
	        ad1.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                String linkUrl = verM.getAdLinkUrl(0);
	                if (linkUrl.length() > 0) {
	                    Uri uri;
	                    if (linkUrl.startsWith("http:") || linkUrl.startsWith("https:")) {
	                        uri = Uri.parse(linkUrl);
	                    } else {
	                        uri = Uri.parse("http://" + linkUrl);
	                    }
	                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                    startActivity(intent);
	                }
	            }
	        });
	    }

	    // The same two Uri variables are reused for the second slot.
	    imageGif = Uri.fromFile(new File(HhcApp.getDocDir() + "ad2.gif"));
	    imageJpg = Uri.fromFile(new File(HhcApp.getDocDir() + "ad2.jpg"));

	    ad2.setVisibility(View.INVISIBLE);
	    if ((verM.isAdValid(1) != 0) && new File(imageGif.getPath()).exists()){
	        ad2.setImageURI(imageGif);
	        ad2.setVisibility(View.VISIBLE);

	    	GifDrawable gifDrawable = (GifDrawable)ad2.getDrawable();
	    	gifDrawable.start();
	    	gifDrawable.setLoopCount(0);
	    	ad2.setClickable(true);
	    	ad2.setOnClickListener(new View.OnClickListener() {
	    		@Override
	            public void onClick(View v) {
	    			String linkUrl = verM.getAdLinkUrl(1);
	    			if (linkUrl.length() > 0) {
	    				Uri uri;
		    			if (linkUrl.startsWith("http:") || linkUrl.startsWith("https:")) {
		    			 	uri = Uri.parse(linkUrl);
		    			}
		    			else {
		    				uri = Uri.parse("http://" + linkUrl);
		    			}
		            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                startActivity(intent);
	    			}
	    		}
	    	});
	    }
	    else if (verM.isAdValid(1) != 0
	    		&& new File(imageJpg.getPath()).exists()) {
	    	ad2.setImageURI(imageJpg);
	    	ad2.setVisibility(View.VISIBLE);

	    	ad2.setClickable(true);
	    	ad2.setOnClickListener(new View.OnClickListener() {
	    		@Override
	            public void onClick(View v) {
	    			String linkUrl = verM.getAdLinkUrl(1);
	    			if (linkUrl.length() > 0) {
	    				Uri uri;
		    			if (linkUrl.startsWith("http:") || linkUrl.startsWith("https:")) {
		    			 	uri = Uri.parse(linkUrl);
		    			}
		    			else {
		    				uri = Uri.parse("http://" + linkUrl);
		    			}
		            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		                startActivity(intent);
	    			}
	    		}
	    	});
	    }
   }

    /**
     * Always returns true, so the test_date alerts in the modem handlers are never shown.
     */
    public boolean isValidDate() {
    	return true;
    }

	/**
	 * Starts MainActivity_ with the label as "title" and "wifi" as "connectType". The USB, BLE and
	 * remote handlers differ only in that value and in their checks.
	 */
	public void onClickWifiModem(String itemText) {		
		Intent intent = new Intent(this, MainActivity_.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", itemText);
		bundle.putString("connectType", "wifi");
		intent.putExtras(bundle);

		if (!isValidDate()) {
			Utils.Alert(this, R.string.test_date);
		}
		else {
			startActivity(intent);
		}
	}
	
	public void onClickUsbModem(String itemText) {		
		Intent intent = new Intent(this, MainActivity_.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", itemText);
		bundle.putString("connectType", "usb");
		intent.putExtras(bundle);

		if (!isValidDate()) {
			Utils.Alert(this, R.string.test_date);
		}
		else {
			startActivity(intent);
		}
	}

	/**
	 * Checks the date gate, then BLE hardware support, and turns the Bluetooth adapter on if it is
	 * off before opening the main screen with "ble". enable() only requests the change, so the
	 * adapter may still be switching on when the screen opens.
	 */
	public void onClickBleModem(String itemText) {
		if (!isValidDate()) {
			Utils.Alert(this, R.string.test_date);
			return;
		}

		// This uses requires feature, so need to check first
		/* if not support ble */
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.ble_not_supported);
			builder.setPositiveButton(R.string.dlg_confirm, null);
			builder.show();

			return;
		}

        /* if ble is not opened */
		BluetoothManager mBleService = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter mBleAdapter = mBleService.getAdapter();
		if (!mBleAdapter.isEnabled()) {
			mBleAdapter.enable();
		}

		Intent intent = new Intent(this, MainActivity_.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", itemText);
		bundle.putString("connectType", "ble");
		intent.putExtras(bundle);
		startActivity(intent);
	}

	/**
	 * Unlike the other modem handlers, this one skips the date check.
	 */
	public void onClickRemoteModem(String itemText) {
		Intent intent = new Intent(this, MainActivity_.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", itemText);
		bundle.putString("connectType", "remote");
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	public void onClickSetting(String itemText) {
		startActivity(new Intent(this, SettingActivity.class));	
	}
	
	public void onClickHelp(String itemText) {
		startActivity(new Intent(this, HelpActivity.class));	
	}
	
	/**
	 * Picks the Chinese guide when the default locale's language ends with "zh", otherwise the
	 * English one, and opens it in a PDF viewer. Nothing happens if the file is missing. Any
	 * exception, for example when no viewer is installed, is swallowed.
	 */
	public void onClickUserGuides(String itemText) {
		try {
			String name;
			if (Locale.getDefault().getLanguage().endsWith("zh")) {
				name = HhcApp.getUserGuideCnName();
			}
			else {
				name = HhcApp.getUserGuideEnName();
			}
			File file = new File(HhcApp.getDocDir() + name);
			if (file.exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), "application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
		} catch (Exception e) { }
	}
	
	/**
	 * Runs the same BLE support check and adapter enabling as onClickBleModem, without the date
	 * gate, before opening UpgradeActivity.
	 */
	public void onClickUpgrade(String itemText) {
 		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
 			AlertDialog.Builder builder = new AlertDialog.Builder(this);
 			builder.setMessage(R.string.ble_not_supported);
 			builder.setPositiveButton(R.string.dlg_confirm, null);
 			builder.show();
 			
 			return;
 		}

         /* if ble is not opened */
 		BluetoothManager mBleService = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
 		BluetoothAdapter mBleAdapter = mBleService.getAdapter();
 		if (!mBleAdapter.isEnabled()) {
 			mBleAdapter.enable();
 		}

 		startActivity(new Intent(this, UpgradeActivity.class));
	}
	
	public void onClickMall(String itemText) {
		String mallUrl = HhcApp.getMallUrl();

		if (mallUrl.length() > 0) {
			Uri uri;
			if (mallUrl.startsWith("http:") || mallUrl.startsWith("https:")) {
				uri = Uri.parse(mallUrl);
			}
			else {
				uri = Uri.parse("http://" + mallUrl);
			}
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		else {
			Utils.Alert(this, R.string.mall_close);
		}
	       
	}
}
