/*
 * Adapter reached over the network by serial number. connect asks the user for the serial and
 * checks its license; on success it opens the UDP channel and becomes the active adapter. Name and
 * serial stay null until a login succeeds, while version and signal strength are fixed values.
 */
package com.quamevan.hhc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.quamevan.hhc.utils.Utils;
import com.quamevan.hhc.wifiAdapter.UdpHartChannel;

public class RemoteAdapter extends Adapter {

	private String mPeerName;
	private String mSn;
	
	@Override
	public void connect(Context context) {
		login(context);
	}

	@Override
	public String getName() {
		return mPeerName;
	}

	@Override
	public String getSn() {
		return mSn;
	}

	@Override
	public String getVer() {
		return "1.0";
	}

	@Override
	public int getRssi() {
		return 0;
	}

	private void tryLogin( final Context context, String adapterSn, final String pairCode ) {
		
		// The result is a string resource id: only the auth id proceeds, and any other id is shown
		// to the user. With an empty pair code the name becomes, for example, "A1B2:".
		final int result = LicenseManager.checkAdaperLicense(adapterSn, "remote" );
		if( R.string.license_manager_state_auth == result ) {
	    	// connect to the remote adapter
	        UdpHartChannel.connectToRemote( adapterSn, pairCode );
	        setActiveAdapter(this);
	        mPeerName = new StringBuilder(String.valueOf(adapterSn)).append(":").append(pairCode).toString();
	        mSn = adapterSn;
		} else {
            Utils.Alert(context, result);
		}
	}

	/**
	 * Shows the serial-entry dialog with the keyboard up; only Yes triggers a login, and always
	 * with an empty pair code.
	 */
	private void login(final Context context) {
		// get dialog input variable
		View viewInputVar = LayoutInflater.from(context).inflate( R.layout.pair_adapter_box, null); 
		
		final EditText editInputAdapterId = (EditText) viewInputVar.findViewById(R.id.edit_input_adapter_id);
		final AlertDialog d = new AlertDialog.Builder(context)
			.setTitle(R.string.pair_dialog_title) 
			.setView( viewInputVar )
			.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String adapterSn = editInputAdapterId.getText().toString();
					tryLogin( context, adapterSn, "" );
				}
			})
			.setNegativeButton(android.R.string.no, null)
			.create();
		d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		d.show();
	}

}
