/*
 * Drives a USB serial adapter through one of three chip back-ends (a port found by the serial
 * prober, a CH34x driver, or an FT232 D2xx device) and then hands the link to native master or
 * slave protocol code. UsbAdapterConnect opens the first back-end that works, fills fixed device
 * info, queries the 24 V output state, starts the native protocol and posts sticky EventBus
 * events. After that, send and receive move bytes through whichever back-end mUsbChip names.
 * mUsbChip, mOpenState and mConnectionState are shared by every method and by a one-second timer
 * thread, which calls resetInfo when the open device is no longer enumerated.
 */
package com.quamevan.hhc.usbAdapter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.ftdi.j2xx.D2xxManager;
import com.ftdi.j2xx.FT_Device;
import com.quamevan.hhc.Adapter;
import com.quamevan.hhc.AdapterEvent.ConnectionTo;
import com.quamevan.hhc.AdapterEvent.OtgRemoteConnectionState;
import com.quamevan.hhc.HhcApp;
import com.quamevan.hhc.R;
import com.quamevan.hhc.utils.HexDump;
import com.quamevan.hhc.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class UsbAdapter extends Adapter {
    
    /**
     * NULL means no session, MASTER starts the local native protocol, and SLAVE starts the remote
     * protocol and then waits for slaveStateChange to report progress.
     */
    public enum UsbChannelType{
    	USB_CHANNEL_NULL,
    	USB_CHANNEL_MASTER,
    	USB_CHANNEL_SLAVE
    }
    
    /**
     * Selects which back-end each I/O and close path uses; CP210x is the default and covers any
     * port the prober finds.
     */
    public enum UsbChipType{
    	CP210x,
    	CH34x,
    	FT232
    }
    
    // 24V输出状态
    public enum Usb24VState {
        /**
         * Set by readAdapterState from the byte five places after a 0xBB in the reply; UNKNOWN
         * means no matching reply was parsed.
         */
        UNKNOWN, NOT_USED, USED, ABNORMAL
    }

    // 广播固定参数
    private static final String ACTION_USB_PERMISSION = "com.quamevan.hhc.USB_PERMISSION";
    
    private final String TAG = UsbAdapter.class.getSimpleName();
    
    // 远程服务器地址
    public static final String REMOTE_ADAPTOR_ADDRESS = "remote.example";
    
    // USB设备与控制
    private UsbManager mUsbManager;
    /**
     * Set only on the prober path and nulled again whenever that path fails or closes.
     */
    private UsbSerialPort mPort = null;
    private CH34xUARTDriver mCh34xDriver;  // CH34x
    private D2xxManager ftD2xx = null;	//FT232
	private FT_Device ftDev = null;
	
	/**
	 * Public and also read by the timer thread; true once any back-end has opened.
	 */
	public boolean mOpenState = false;
	private Usb24VState m24VState;
	private OtgRemoteConnectionState mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
	private UsbChannelType mChannelType = UsbChannelType.USB_CHANNEL_NULL;

    /**
     * receive returns 0 until send has run at least once since the last open, so nothing is read
     * before the first write.
     */
    private boolean mHasSend;
    /**
     * 200-byte scratch buffer reused by receive for every chunk, which is then copied out to the
     * caller's buffer.
     */
    private byte[] mHartBuf;
    
    // USB断开检测
    private Timer mTimer;
    private TimerTask mTimerTask;

    private Context mDeviceContext;
    
    // USB基本参数设备信息
    private String mName = "";
    private String mUsbModel = "";
    private String mUsbSN = "";
    private String mUsbSwVer = "";
    private String mProductionDay = "";
    private String mSaleDay = "";
    /**
     * Keeps the chip of the last successful open, which resetInfo, hasDevice and UsbAdapterReadSn
     * use to pick how to probe or close.
     */
    private UsbChipType mUsbChip;
    
    public UsbAdapter(Context deviceCtx) {
    	
    	mDeviceContext = deviceCtx;
    	
    	mUsbManager = (UsbManager) mDeviceContext.getSystemService(Context.USB_SERVICE);
    	mCh34xDriver = new CH34xUARTDriver(mUsbManager, mDeviceContext, ACTION_USB_PERMISSION);

        try {
			ftD2xx = D2xxManager.getInstance(mDeviceContext);
		} catch (D2xxManager.D2xxException e) {
			// On failure the exception is only printed and ftD2xx stays null.
			e.printStackTrace();
		}

		ftDev = null;
		mOpenState = false;
    
        mUsbChip = UsbChipType.CP210x;
        
        // The watcher starts at construction but acts only while mOpenState is true.
        startTimer();

        mHartBuf = new byte[200];
    }
    
    /**
     * Stops the native protocol first, then closes the back-end named by mUsbChip and clears the
     * flags; the sticky ConnectionTo.NULL lets subscribers that register later still see the
     * disconnect. mProductionDay and mSaleDay are left as they were.
     */
    private void resetInfo() {
    	mName = "";
        mUsbModel = "";
        mUsbSN = "";
        mUsbSwVer = "";
        m24VState = Usb24VState.NOT_USED;
        hartL2OtgClose();
        
        if (mUsbChip == UsbChipType.CH34x) {
	    	if (mCh34xDriver != null)
		       mCh34xDriver.CloseDevice();	
	    } else if (mUsbChip == UsbChipType.FT232) {
	    	closeDeviceFT232();
	    } else {
        	if (mPort != null) {
	            try {
	                // Close errors are swallowed so the rest of the reset still runs.
	                mPort.close();
	            } catch (Exception e) {}
	        }

	        mPort = null;
	    }
        
        mOpenState = false;
        mHasSend = false;
        mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
        mChannelType = UsbChannelType.USB_CHANNEL_NULL;

        EventBus.getDefault().postSticky(ConnectionTo.NULL);
    }

    /**
     * Checks only that a device of the current chip type is enumerated, not that the open handle
     * still works.
     */
    private boolean hasDevice() {
    	boolean ret = false;
    	if (mUsbChip == UsbChipType.CH34x) {
        	if (mCh34xDriver.EnumerateDevice() != null) {
            	ret = true;
        	}
        } else if (mUsbChip == UsbChipType.FT232) {
        	if (ftD2xx.createDeviceInfoList(mDeviceContext) > 0) {
        		ret = true;
        	}
        } else {
        	List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(
                    mUsbManager);
        	if (!drivers.isEmpty()) {
        		ret = true;
        	}
        }
    	return ret;
    }
    
    private void startTimer() {
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                if (mOpenState) {
                    // Exceptions are caught here because an uncaught exception in a TimerTask ends
                    // the Timer thread and would stop all later checks.
                    try {
                        if (!hasDevice()) {
                            resetInfo();
                        }
                    } catch (Exception e) {
                    }
                }
            }
        };
        // First run after 1 s, then every 1 s on the Timer's own thread, so resetInfo can run
        // while another thread is using the device.
        mTimer.schedule(mTimerTask, 1000, 1000);
    }

    /**
     * Each byte becomes two upper-case hex digits separated by spaces, e.g. {0x0A, (byte) 0xFF}
     * gives "0A FF"; trim drops the trailing space and an empty array gives "".
     */
    public static String byte2HexStr(byte[] s) {
        StringBuilder b = new StringBuilder("");
        for (int i = 0; i < s.length; i++) {
            // Masking with 0xFF stops sign extension, otherwise (byte) 0xFF would print as
            // "ffffffff".
            String s1 = Integer.toHexString(s[i] & 0xFF);
            b.append((s1.length() == 1) ? "0" + s1 : s1);
            b.append(" ");
        }
        return b.toString().toUpperCase().trim();
    }
    
    /**
     * Reads up to 100 bytes at a time, appending to recvBuf until a read returns nothing or at
     * least 100 bytes are collected, e.g. reads of 60, 30 and 0 return 90. An exception is logged
     * and the count so far is returned.
     */
    private int receiveData(byte[] recvBuf) {
        byte[] buf = new byte[100];
        int totalLen = 0;

        try {
            int recLen;
            do {
                if (mUsbChip == UsbChipType.CH34x) {
	                recLen = mCh34xDriver.ReadData(buf, 100);
                } else if (mUsbChip == UsbChipType.FT232) {
                	// For FT232 the queue status gives the number of bytes waiting, and exactly
                	// that many are read.
                	recLen = ftDev.getQueueStatus();
					if (recLen > 0) {
						ftDev.read(buf, recLen);
					}
                } else {
                	recLen = mPort.read(buf, 100);
                }
	            
	            if (recLen > 0) {
	                System.arraycopy(buf, 0, recvBuf, totalLen, recLen);
	                totalLen += recLen;
	            }
            } while (recLen > 0 && totalLen < 100);
        } catch (Exception e) {
        	Log.e(TAG, e.toString());
        }
        return totalLen;
    }

    /**
     * Queries nothing from the device: bRet starts false, so the branch always runs, fills fixed
     * model, version and zero dates plus the serial from HhcApp.getSerialNo(), and returns true.
     */
    private boolean readInfo() {
    	boolean bRet = false;

        // 设备信息取固定值, 电源状态由readAdapterState读取

    	if (!bRet) {
    		mUsbModel = "M195";
            mUsbSN = HhcApp.getSerialNo();
            mUsbSwVer = "V1.0";
            mProductionDay = "00000000";
            mSaleDay = "00000000";

            bRet = true;
    	}
    	
        return bRet;
    }

    /**
     * Makes up to two attempts: CMD_GET_DEV_STATE first, then CMD_GET_WORK_STATE only if the first
     * reply held no match. Each attempt waits 150 ms and then scans the reply for 0xBB with at
     * least five bytes after it; e.g. with 0xBB at index 2, len 8 reads buf[7], but len 7 skips
     * it.
     */
    private boolean readAdapterState() {
        boolean bRet = false;
        
        // 读适配器工作状态
        byte[] buf = new byte[100];
        byte[] CMD_GET_DEV_STATE = {(byte) 0xF0, (byte) 0xAA, 0x02, 0x00, (byte) 0xAC};
        byte[] CMD_GET_WORK_STATE = {(byte) 0xAA, 0x02, 0x00, (byte) 0xAC};

        // Stays UNKNOWN, and the method returns false, when neither attempt finds a match.
        m24VState = Usb24VState.UNKNOWN;

        for (int i = 0; i < 2; i++) {
	        try {
		        if (mUsbChip == UsbChipType.CH34x) {
		        	if(i < 1){
		        		mCh34xDriver.WriteData(CMD_GET_DEV_STATE, CMD_GET_DEV_STATE.length);
		        	} else {
		        		mCh34xDriver.WriteData(CMD_GET_WORK_STATE, CMD_GET_WORK_STATE.length);
		        	}
		        } else if (mUsbChip == UsbChipType.FT232) {
		        	if(i < 1){
		        		ftDev.write(CMD_GET_DEV_STATE, CMD_GET_DEV_STATE.length);
		        	} else {
		        		ftDev.write(CMD_GET_WORK_STATE, CMD_GET_WORK_STATE.length);
		        	}
		        } else {
	        		if(i < 1) {
	        			// On the prober path the second argument is the same value send passes as
	        			// its timeout, not a length.
	        			mPort.write(CMD_GET_DEV_STATE, 100);
	        		} else {
	        			mPort.write(CMD_GET_WORK_STATE, 100);
	        		}
			        
		        }
		
		        // Gives the adapter time to reply before receiveData polls.
		        SystemClock.sleep(150);
		
		        // 读数据
		        int len = receiveData(buf);
	            if (len > 0) {
	                for (int ii = 0; ii < len; ii++) {
	                    if (buf[ii] != (byte) 0xBB || ii + 5 >= len) {
	                        continue;
	                    }
	                    if (buf[ii + 5] == 0x00) {
	                    	m24VState = Usb24VState.NOT_USED;
	                    } else if (buf[ii + 5] == 0x01) {
	                    	m24VState = Usb24VState.USED;
	                    } else {
	                    	m24VState = Usb24VState.ABNORMAL;
	                    }
	
	                    bRet = true;
	                    break;
	                }

        			if (bRet) {
        				break;
        			}
	            }
	        } catch (Exception e) {
	        	Log.e(TAG, e.toString());
	        }
        }

        return bRet;
    }
    
    
    /**
     * mPort must already be set by the caller. A missing USB permission surfaces as a
     * SecurityException and is treated like a null connection. On any later failure the port is
     * closed and mPort nulled, so the next driver in UsbAdapterOpen starts clean.
     */
    private boolean openDeviceCP210x() {
        boolean bRet = false;
        UsbDeviceConnection connection = null;
        try {
            connection = mUsbManager.openDevice(mPort.getDriver().getDevice());
        } catch (SecurityException e) {
            // no USB permission for this device
            Log.e(TAG, e.toString());
        }
        if (connection == null) {
            Log.e(TAG, "Opening device failed");
        } else {
            try {
                mPort.open(connection);
                mPort.setParameters(1200, 8, 1, 1);
                // Both hardware buffers are purged so stale bytes cannot be mistaken for the first
                // reply.
                mPort.purgeHwBuffers(true, true);

                mHasSend = false;
            
                if (readInfo()) {
                	bRet = true;
	                        
	                mUsbChip = UsbChipType.CP210x;
                } else {
                	mPort.close();
                	mPort = null;
                }
            }catch (Exception e) {
            	Log.e(TAG, e.toString());

                try {
                    mPort.close();
                } catch (Exception e2) {}

                mPort = null;
            }
        }
        
        return bRet;
    }
    
    /**
     * Each step (permission, device list, connection, UartInit, SetConfig) must succeed before the
     * next runs, and only full success returns true; CloseDevice runs only if the device list
     * fails or readInfo fails.
     */
    private boolean openDeviceCH34x() {
    	boolean bRet = false;

    	if (mCh34xDriver.ResumeUsbPermission() == 0) {
        	if (mCh34xDriver.ResumeUsbList() == 0) {
        		
                if (mCh34xDriver.mDeviceConnection != null) {
                	if (mCh34xDriver.UartInit()) {
	                    if (mCh34xDriver.SetConfig(1200, (byte) 0x08, (byte) 0x01, (byte) 0x01, (byte) 0x00)) {
	                        mCh34xDriver.SetTimeOut(100, 100);
	                        mHasSend = false;

	                        if (readInfo()) {
	                        	bRet = true;
	                            
	                            mUsbChip = UsbChipType.CH34x;
	                        }
	                        else {
	                        	mCh34xDriver.CloseDevice();
	                        }
	                    }
                	}
                }
        	} else {
        		mCh34xDriver.CloseDevice();
        	}
        }
        
        return bRet;
    }
    
    /**
     * Closes under a lock on the device object. ftDev is not nulled, so a later openDeviceFT232
     * takes its synchronized branch.
     */
    private void closeDeviceFT232() {
    	if (ftDev != null) {
			synchronized (ftDev) {
				if (ftDev.isOpen()) {
					ftDev.close();
				}
			}
		}
    }
    
    /**
     * Opens the FT232 device at index, which UsbAdapterOpen always passes as 0, and configures it
     * for 1200 baud; the result depends only on isOpen, since readInfo's return is ignored.
     */
    private boolean openDeviceFT232(int index) {
    	boolean bRet = false;

    	if (ftDev == null) {
			ftDev = ftD2xx.openByIndex(mDeviceContext, index);
		} else {
			synchronized (ftDev) {
				ftDev = ftD2xx.openByIndex(mDeviceContext, index);
			}
		}
    	
        if (ftDev.isOpen()) {
        	ftDev.setBitMode((byte)0, (byte) 0);
        	ftDev.setBaudRate(1200);
        	ftDev.setDataCharacteristics((byte) 8, (byte) 0, (byte) 1);
        	ftDev.setFlowControl((short) 0, (byte) 0x0b,	(byte) 0x0d);

        	readInfo();
            
            mUsbChip = UsbChipType.FT232;
        
            bRet = true;
        }
        
        return bRet;
    }
    
    /**
     * Does nothing if a device is already open. Otherwise it tries, in order, the first port of
     * each prober driver, then CH34x, then FT232 device 0, and stops at the first success. mName
     * holds the IDs of the last prober device tried, even if that one failed.
     */
    private void UsbAdapterOpen(Context deviceCtx) {
    	String str;
    	
        if (!mOpenState) {
		    // Find all available drivers from attached devices.
		    List<UsbSerialDriver> drivers = UsbSerialProber.getDefaultProber().findAllDrivers(
		            mUsbManager);
		    for (UsbSerialDriver driver : drivers) {
		        UsbDevice device = driver.getDevice();
		        int id = device.getVendorId();
		        str = String.format("Vendor %s Product %s", HexDump.toHexString((short) id),
		                HexDump.toHexString((short) device.getProductId()));
		        mName = str;
		        
	            mPort = driver.getPorts().get(0);
                
		        mOpenState = openDeviceCP210x();

	        	if(mOpenState) {
	        		break;
	        	}
	        }
	    }
	    
        if (!mOpenState) {
        	mOpenState = openDeviceCH34x();
        	if (!mOpenState) {
        		int devCount = 0;
        		devCount = ftD2xx.createDeviceInfoList(mDeviceContext);
        		// The toasts show only in the FT232 stage: "open fail" when an FT232 device exists
        		// but would not open, "num 0" when none is listed.
        		if (devCount > 0) {
        			mOpenState = openDeviceFT232(0);
        			if (!mOpenState) {
        				Toast.makeText(deviceCtx, "open fail", Toast.LENGTH_LONG).show();
        			}
        		} else {
        			Toast.makeText(deviceCtx, "num 0", Toast.LENGTH_LONG).show();
        		}
			}
		}
    }
    
    public void UsbCheckLicense(String sn) {
    }
    
    public boolean UsbAdapterConnect(Context deviceCtx, UsbChannelType channelType) {
    	// Repeating the current channel returns early only when the master is already at PEER or
    	// the slave is not DISCONNECTED; otherwise the device is opened again.
    	if (channelType == mChannelType) {
    		if (mChannelType == UsbChannelType.USB_CHANNEL_MASTER && mConnectionState == OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER) {
    			Utils.Alert(deviceCtx, R.string.connect_has_connected);
    			return mOpenState;
    		} else if (mChannelType == UsbChannelType.USB_CHANNEL_SLAVE && mConnectionState != OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED) {
    			return mOpenState;
    		}
    	} else {
    		mChannelType = channelType;
    	}
    	this.setActiveAdapter(this);
    	UsbAdapterOpen(deviceCtx);//打开usb
    	if (mOpenState) {
        	 UsbCheckLicense(mUsbSN);//检查license，是否允许
             // Runs before the protocol starts so the 24 V alert below reflects the reply; its
             // return value is ignored, and an UNKNOWN state raises no alert.
             readAdapterState();//电源检测
             
            if (mChannelType == UsbChannelType.USB_CHANNEL_MASTER) {
	            // The master counts as connected at once, while the slave stays CONNECTING until
	            // slaveStateChange reports a later state.
	            mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER;
        		// start hart Master
        		hartL2OtgOpenMaster();//启动本地协议
        		 EventBus.getDefault().postSticky(ConnectionTo.USB);
                 Utils.Alert(deviceCtx, R.string.connect_usb_success);
        	} else if (mChannelType == UsbChannelType.USB_CHANNEL_SLAVE) {
        		mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_CONNECTING;
	    		// start hart Slave
        		//启动远程协议
	    		hartL2OtgOpenSlave(REMOTE_ADAPTOR_ADDRESS, mUsbSN, "");//启动USBOTG远程协议，mUsbSN作为指标SN号
	    		EventBus.getDefault().postSticky(ConnectionTo.USB);
        	}
        	
        	if (m24VState == Usb24VState.USED) {
                Utils.Alert(deviceCtx, R.string.state_output_24v);
            } else if (m24VState == Usb24VState.ABNORMAL) {
                Utils.Alert(deviceCtx, R.string.state_output_24v_abnormal);
            }
        	
    	} else {
    		// Clears state and posts ConnectionTo.NULL before the alert explains whether USB host
    		// mode is supported at all.
    		resetInfo();
    		if (!mCh34xDriver.UsbFeatureSupported()) {
	            Utils.Alert(deviceCtx, R.string.otg_not_support);
	        } else {
	        	Utils.Alert(deviceCtx, R.string.otg_not_open);
	        }
    	}
    	
    	return mOpenState;
    }

    /**
     * Stops only the native protocol. The device stays open and mOpenState stays true, so a later
     * UsbAdapterConnect skips reopening and the timer keeps watching.
     */
    public void UsbAdapterDisconnect() {
    	hartL2OtgClose();
    	mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
        mChannelType = UsbChannelType.USB_CHANNEL_NULL;
        
    	EventBus.getDefault().postSticky(ConnectionTo.NULL);
    }
    
    /**
     * Opens the device if needed, captures the serial, then closes the back-end and clears the
     * info without stopping the native protocol or posting an event; returns "" if no device
     * opens. If a session is already open, its device is closed too.
     */
    public String UsbAdapterReadSn(Context context){
    	String usbSn = "";
    	UsbAdapterOpen(context);
    	if(mOpenState){
    		usbSn = mUsbSN;
    	}
    	mName = "";
        mUsbModel = "";
        mUsbSN = "";
        mUsbSwVer = "";
        m24VState = Usb24VState.NOT_USED;
        if(mUsbChip == UsbChipType.CH34x){
        	if (mCh34xDriver != null)
                mCh34xDriver.CloseDevice();	
        }else if (mUsbChip == UsbChipType.FT232) {
	    	closeDeviceFT232();
	    }else{
        	if (mPort != null) {
                try {
                    mPort.close();
                } catch (Exception e) {}
            }

            mPort = null;
        }
        
        mOpenState = false;
        mHasSend = false;
    	mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
        mChannelType = UsbChannelType.USB_CHANNEL_NULL;
    	return usbSn;
    }

	@Override
	public void connect(Context deviceCtx) {
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public String getSn() {
		return mUsbSN;
	}

	@Override
	public String getVer() {
		return mUsbSwVer;
	}

	@Override
	public int getRssi() {
		return 0;
	}


    /**
     * Drops the command silently when nothing is open. mHasSend is set before the write, so
     * receive is enabled even if the write throws; timeout is used only by the prober path.
     */
    public void send(byte[] cmd, int timeout) {
    	if (!mOpenState) {
    		return;
        }
    	try {

            mHasSend = true;

            if (mUsbChip == UsbChipType.CH34x) {
                mCh34xDriver.WriteData(cmd, cmd.length);
            } else if (mUsbChip == UsbChipType.FT232) {
            	ftDev.write(cmd, cmd.length);
            } else {
	            mPort.write(cmd, timeout);
	        }
        } catch (Exception e) {
        	Log.e(TAG, e.toString());
        }
    }
    
    /**
     * Appends chunks from mHartBuf until a read returns nothing or the next chunk would not fit.
     * That chunk is dropped, e.g. with a 100-byte recvBuf, chunks of 60 then 50 return 60.
     */
    public int receive(byte[] recvBuf) {
        int totalLen = 0;
        
        if (!mOpenState || !mHasSend) {
            return totalLen;
        }

        try {
            int length;
            do {
                if (mUsbChip == UsbChipType.CH34x) {
                    length = mCh34xDriver.ReadData(mHartBuf, mHartBuf.length);
                } else if (mUsbChip == UsbChipType.FT232) {
                    length = ftDev.getQueueStatus();
                    if (length > 0) {
                    	ftDev.read(mHartBuf, length);
                    	// Waits 50 ms after each FT232 read so more bytes can reach the queue
                    	// before the next status check.
                    	Thread.sleep(50);
					}
                } else {
                    length = mPort.read(mHartBuf, 80);
                }
                
                if (length <= 0 || totalLen + length > recvBuf.length) {
                    break;
                }
                System.arraycopy(mHartBuf, 0, recvBuf, totalLen, length);
                totalLen += length;
            } while (length > 0);
        } catch (Exception e) {
        	Log.e(TAG, e.toString());
        }
        return totalLen;
    }

    /**
     * True only at PEER; a slave that is CONNECTING or at SERVER reports false.
     */
    public boolean isConnected() {
        return mConnectionState == OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER;
    }
    
    /**
     * Maps native slave states 0 to 3 to the connection state and sticky events; other values are
     * ignored.
     */
    public void slaveStateChange(int newState) {
		switch (newState) {
		// slave state
		// 0是未联网，1是联网中，2是server上线,3是peer在线
		case 0:
			mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED;
			EventBus.getDefault().postSticky(OtgRemoteConnectionState.OTG_REMOTE_DISCONNECTED);
			break;
		case 1:
			mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_CONNECTING;
			EventBus.getDefault().postSticky(OtgRemoteConnectionState.OTG_REMOTE_CONNECTING);
			break;
		case 2:
			mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_SERVER;
			EventBus.getDefault().postSticky(OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_SERVER);
			break;
		case 3:
			mConnectionState = OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER;
			EventBus.getDefault().postSticky(OtgRemoteConnectionState.OTG_REMOTE_CONNECTED_PEER);
			break;
		default:
			break;
		}
	}

    /**
     * Callers ignore the int these native methods return; hartL2OtgClose is also reached from the
     * timer thread through resetInfo.
     */
    private native int hartL2OtgOpenSlave(String serverName, String adapterId, String regIdUserName);
    
    private native int hartL2OtgOpenMaster();

    private native int hartL2OtgClose();

}
