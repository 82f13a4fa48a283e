/*
 * Wraps a remote-control panel view inflated from a layout and ties it to a device id and remote
 * id. Clearing key records deletes them through KeyRecordManager for that pair. The constructor
 * runs initKeyList and then initView, so getView returns the panel once construction finishes.
 */
package com.briririo.remote.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.briririo.remote.R;
import com.briririo.remote.been.RemotePanel;
import com.briririo.remote.tool.KeyRecordManager;

public class DishRemotePanel implements View.OnClickListener , RemotePanel{

	private Context mContext;
	private LinearLayout mView;
	private String mDeviceID;
	private String mRemoteID;

	public DishRemotePanel(Context context,String deviceID,String remoteID){
		mContext = context ;
		mDeviceID = deviceID;
		mRemoteID = remoteID;
		initKeyList();
		initView();
	}
	

	private void initKeyList() {
		
	}

	@Override
	public void initView(Object... preference) {
		// Inflates the whole layout without a parent and keeps only the inner LinearLayout found
		// by its id.
		LinearLayout dishHDView = (LinearLayout) View.inflate(mContext, R.layout.dish_hd_view, null);
		mView = (LinearLayout) dishHDView.findViewById(R.id.dish_hd_remote_panel);
	}

	public LinearLayout getView() {
		return mView;
	}

	@Override
	public void refreshPartView() {
		
	}

	@Override
	public void onKeyRecordClear() {
		// Deletes the stored key records for this device and remote pair only.
		KeyRecordManager.delete(mContext, mDeviceID,mRemoteID);
	}
	

	@Override
	public void onClick(View v) {
		
	}

}
