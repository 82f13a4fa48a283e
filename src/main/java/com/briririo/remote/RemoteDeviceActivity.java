/*
 * Shows the paired remote devices stored in the local database, keeps their network status fresh
 * and opens the right control screen for a tapped device. The list is loaded on the UI thread
 * after start-up and on return from the edit screen. Every reload resets each device to OFFLINE,
 * then hands the same list to DeviceMonitor and WanConnection, whose status callbacks refresh the
 * adapter. A tap runs a short LAN reachability probe on a worker thread, then sets the static
 * Config.IS_LAN_CONNECTED flag and the device IDs of the LAN and WAN connections before opening a
 * screen. The monitor runs only between onResume and onPause.
 */
package com.briririo.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.briririo.remote.been.DeviceItem;
import com.briririo.remote.been.DeviceLockStatus;
import com.briririo.remote.been.DeviceNetStatus;
import com.briririo.remote.been.DeviceType;
import com.briririo.remote.connection.DeviceMonitor;
import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.DeviceManage;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.RemoteManager;
import com.briririo.remote.view.DeviceInfoEditDialog;
import com.briririo.remote.view.LoadingDialog;
import com.briririo.remote.view.UpdateDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class RemoteDeviceActivity extends Activity implements View.OnClickListener {
	private ListView mRemoteDeviceLv;
	private DeviceAdapter mRemoteAdapter;
	private List<DeviceItem> mDeviceList;
	private ImageView mBackIv;
	/**
	 * Singleton shared with other screens, so onCreate points its context at this activity before
	 * the monitor is used.
	 */
	private DeviceMonitor mDeviceMonitor;
	/**
	 * Set when a status probe starts and cleared by its thread. Item taps are ignored while it
	 * is true.
	 */
	private volatile boolean mIsQueryDeviceStatus = false;
	public interface NetQueryCallBack{
		public void onQuery();
	}
	/**
	 * The monitor context must be set before initDevicePage, because the init task later hands the
	 * monitor the device list.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.remote_device_page);
		getWindow().setBackgroundDrawable(
				new BitmapDrawable(getResources(), IconResource.getInstance()
						.getResource(this, R.drawable.background)));
		mDeviceList = new ArrayList<DeviceItem>();
		mDeviceMonitor = DeviceMonitor.getInstance();
		mDeviceMonitor.setContext(this);
		findView();
		setListener();
		initDevicePage();
	}
	@Override
	protected void onResume() {
		super.onResume();
		mDeviceMonitor.work();
	}
	private void findView() {
		mRemoteDeviceLv =(ListView) findViewById(R.id.remote_lv);
		mBackIv = (ImageView) findViewById(R.id.remote_device_back_iv);
	}

	private void setListener() {
		mBackIv.setOnClickListener(this);
	}

	private void initDevicePage() {
		mRemoteAdapter = new DeviceAdapter(RemoteDeviceActivity.this, mDeviceList);
		mRemoteDeviceLv.setAdapter(mRemoteAdapter);
		
		
		// Empties the shared list under its own lock before the init task refills it, so the first
		// frame shows no stale rows.
		synchronized (mDeviceList) {
			mDeviceList.clear();
			mRemoteAdapter.notifyDataSetChanged();
		
		}
		
		// Paired devices are loaded in the task's onPostExecute, on the UI thread that draws the list,
		// which then registers the monitor and the WAN status request.
		new RemoteInitAsyncTask().execute();
    	mRemoteDeviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// Reads the row at the tapped position from the same list the adapter draws, so
				// positions match what the user sees.
				final DeviceItem deviceItem = mDeviceList.get(position);
				if(null == deviceItem || null == deviceItem.getDeviceID()) return;
				Log.i("wyl", "mIsQueryDeviceStatus:"+mIsQueryDeviceStatus);
				if(!mIsQueryDeviceStatus){
					// The loading dialog stays up until the probe callback dismisses it on the UI
					// thread.
					LoadingDialog.getInstance().show(RemoteDeviceActivity.this);
					queryDeviceStatus(deviceItem, new NetQueryCallBack() {
					
						@Override
						public void onQuery() {
							LoadingDialog.getInstance().dismiss();
					
							// The probe leaves a reachable NEW device as NEW, so it is saved and
							// promoted here. It then falls through to the LAN branch below in the
							// same call, for example NEW and answering within 1 s, then saved,
							// then LAN_CONNECTED, then opened.
							if(DeviceNetStatus.NEW.equals(deviceItem.getNetStatus())){
								DeviceManage.addDevice(RemoteDeviceActivity.this, deviceItem);
								deviceItem.setNetStatus(DeviceNetStatus.LAN_CONNECTED);
								mRemoteAdapter.notifyDataSetChanged();
							}
						
							// LAN mode starts the LAN connection for this device and still sets
							// the WAN device ID, so both connections target the same device.
							if(DeviceNetStatus.LAN_CONNECTED.equals(deviceItem.getNetStatus())){
								Config.IS_LAN_CONNECTED = true;
						
								LanConnection.getInstance().work(deviceItem);
								WanConnection.getInstance().setDeviceID(deviceItem.getDeviceID());
								jumpActivity(deviceItem);
							}else if(DeviceNetStatus.WAN_CONNECTED.equals(deviceItem.getNetStatus())){
								Config.IS_LAN_CONNECTED = false;
								WanConnection.getInstance().setDeviceID(deviceItem.getDeviceID());
								jumpActivity(deviceItem);
							}else if(DeviceNetStatus.OFFLINE.equals(deviceItem.getNetStatus())){
								Toast.makeText(RemoteDeviceActivity.this, getString(R.string.device_offline), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
    	mRemoteDeviceLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				final DeviceItem deviceItem = mDeviceList.get(position);
				if(null == deviceItem || null == deviceItem.getDeviceID()) return false;
				// The WAN target and LAN flag are set even if no dialog is shown; an OFFLINE
				// device leaves the flag unchanged.
				WanConnection.getInstance().setDeviceID(deviceItem.getDeviceID());
				if(DeviceNetStatus.WAN_CONNECTED.equals(deviceItem.getNetStatus())){
					Config.IS_LAN_CONNECTED = false;
				}else if(DeviceNetStatus.LAN_CONNECTED.equals(deviceItem.getNetStatus())){
					Config.IS_LAN_CONNECTED = true;
				}
				// NEW devices are not yet saved, so they get no edit, delete or update menu.
				if(!DeviceNetStatus.NEW.equals(deviceItem.getNetStatus())){
					DeviceInfoEditDialog dialog = new DeviceInfoEditDialog(RemoteDeviceActivity.this, new DeviceInfoEditDialog.OnClickListern() {
						
						@Override
						public void onClicked(int flag) {
							switch(flag){
							case DeviceInfoEditDialog.OnClickListern.EDIT:
								Intent intent = new  Intent(RemoteDeviceActivity.this, DeviceInfoEditActivity.class);
								intent.putExtra("device_name", deviceItem.getName());
								intent.putExtra("device_icon", deviceItem.getIcon());
								intent.putExtra("device_id", deviceItem.getDeviceID());
								intent.putExtra("device_ip", deviceItem.getIp());
								// The lock extra is put only for LOCK or UNLOCK; any other lock
								// status leaves it out of the intent.
								if(null != deviceItem.getLockStatus()){
									if(DeviceLockStatus.LOCK.equals(deviceItem.getLockStatus())){
										intent.putExtra("device_lock", true);
									}else if(DeviceLockStatus.UNLOCK.equals(deviceItem.getLockStatus())){
										intent.putExtra("device_lock", false);
									}
								}
								
								// The result comes back in onActivityResult, which reloads the
								// list from the database.
								RemoteDeviceActivity.this.startActivityForResult(intent, Config.DEVICE_INFO_EDIT_REQUET_CODE);
								
								break;
							case DeviceInfoEditDialog.OnClickListern.DELETE:
								new AlertDialog.Builder(RemoteDeviceActivity.this)
								.setTitle(getString(R.string.delete_dialog_title))
								.setMessage(getString(R.string.delete_dialog_message))
								.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Removes the device row, its saved remotes and its key
										// records before the in-memory row, using the position
										// captured at the long press.
										DeviceManage.deleteDevice(RemoteDeviceActivity.this, deviceItem);
										RemoteManager.deleteRemote(RemoteDeviceActivity.this, deviceItem.getDeviceID());
										KeyRecordManager.delete(RemoteDeviceActivity.this, deviceItem.getDeviceID());
										synchronized (mDeviceList) {
											mDeviceList.remove(position);
											mRemoteAdapter.notifyDataSetChanged();
										}
										
									}
								}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										
									}
								}).show();
								break;
							case DeviceInfoEditDialog.OnClickListern.UPDATE:
								UpdateDialog updateDialog = new UpdateDialog(RemoteDeviceActivity.this, deviceItem.getDeviceID());
								updateDialog.show();
								break;
								default:
								break;
							}
						}
					});
					dialog.show();
				}
				// Consumed, so the release after a long press does not also tap the row.
				return true;
			}
		});
	}
	/**
	 * Replaces the list contents with the rows of type "remote". Each item is built as OFFLINE and
	 * UNLOCK, and real status arrives later from the monitor and WAN callbacks. A null cursor
	 * leaves the list as it was. The database helper is closed either way.
	 */
	private void queryPairedDevice() {
    	Cursor cursor = DeviceManage.queryDevice(RemoteDeviceActivity.this, "remote");
    	if(null!=cursor){
    		if(null!=mDeviceList){
    			synchronized (mDeviceList) {
    			mDeviceList.clear();
    				
    			
    			while(cursor.moveToNext()){
    				int deviceIDIndex = cursor.getColumnIndex("device_id");
    				int deviceNameIndex = cursor.getColumnIndex("device_name");
    				int deviceIconIndex = cursor.getColumnIndex("device_icon");
    				String deviceID = cursor.getString(deviceIDIndex);
    				String deviceName = cursor.getString(deviceNameIndex);
    				String deviceIcon = cursor.getString(deviceIconIndex);
    				DeviceItem device = new DeviceItem(deviceIcon, deviceName, DeviceType.REMOTE, deviceID, DeviceNetStatus.OFFLINE, DeviceLockStatus.UNLOCK);
    				mDeviceList.add(device);
    			}
    			}
    		}
			cursor.close();
    	}	
    	DeviceManage.close();
    }
	/**
	 * Probes one device off the UI thread and reports back on the UI thread through the callback.
	 * Callers must check mIsQueryDeviceStatus first, because only one probe is meant to run at a
	 * time.
	 */
	private void queryDeviceStatus(final DeviceItem deviceItem, final NetQueryCallBack callback){
		Thread thread = new Thread(){
    		@Override
    		public void run() {
    			Log.i("wyl", "run method is run");
    			boolean isStatusChange = false;
    			ConnectivityManager cm= (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    			if(null!=cm){
    				
    				//try to connect to device
    				if(null!=deviceItem){
    					boolean isLanReachable = false;
    					String ip = deviceItem.getIp();
        				if(null != ip){
        					InetAddress deviceAddress;
    						try {
    							deviceAddress = InetAddress.getByName(ip);
    							// Waits at most 1000 ms; a bad host or I/O error leaves the device
    							// counted as unreachable.
    							isLanReachable = deviceAddress.isReachable(1000);
    						} catch (UnknownHostException e1) {
    							e1.printStackTrace();
    						} catch (IOException e1) {
    							e1.printStackTrace();
    						}
    						
        				}
        				// Reachable devices other than NEW or LAN_CONNECTED become LAN_CONNECTED,
        				// so a reachable WAN_CONNECTED or OFFLINE device is moved to LAN.
        				// Unreachable devices become OFFLINE unless already WAN_CONNECTED, so a
        				// NEW device that does not answer becomes OFFLINE.
        				if(isLanReachable && !DeviceNetStatus.NEW.equals(deviceItem.getNetStatus()) && !DeviceNetStatus.LAN_CONNECTED.equals(deviceItem.getNetStatus())){
							isStatusChange = true;
							deviceItem.setNetStatus(DeviceNetStatus.LAN_CONNECTED);
						}else if(!isLanReachable && !DeviceNetStatus.WAN_CONNECTED.equals(deviceItem.getNetStatus())){
							isStatusChange = true;
							deviceItem.setNetStatus(DeviceNetStatus.OFFLINE);
						}
    					final boolean isChanged = isStatusChange;
    					// The adapter and callback must run on the UI thread; the adapter is
    					// refreshed only when the status actually changed.
    					runOnUiThread(new Runnable() {
						
							@Override
							public void run() {
								Log.i("wyl", "runOnUiThread");
								if(isChanged){
		    						mRemoteAdapter.notifyDataSetChanged();
		    					}
							
								if(null!=callback){
									Log.i("wyl", "call back");
									callback.onQuery();
								}
							}
						});
    				}
    				
    				
    			}
    			// Cleared on every path of the thread, including a null ConnectivityManager or
    			// device. It may clear before the posted UI runnable has run.
    			mIsQueryDeviceStatus = false;
    			Log.i("wyl", "run method is over");
    		}
    	};
    	// Set on the UI thread before the thread starts, so a second tap arriving before the
    	// worker runs is already ignored.
    	mIsQueryDeviceStatus = true;
    	thread.start();
	}

	/**
	 * Opens the remote screen if this device already has saved remotes, otherwise the add-remote
	 * screen marked as started from the main flow. A null cursor opens neither.
	 */
	private void jumpActivity(DeviceItem deviceItem) {
		Cursor cursor = RemoteManager.queryRemote(RemoteDeviceActivity.this, deviceItem.getDeviceID());
		if(null!=cursor){
			if(cursor.getCount()>0){
				Intent intent = new Intent(RemoteDeviceActivity.this, RemoteActivity.class);
				intent.putExtra("device_id", deviceItem.getDeviceID());
				startActivity(intent);
			}else{
				Intent intent = new Intent(RemoteDeviceActivity.this,RemoteAddActivity.class);
				intent.putExtra("device_id", deviceItem.getDeviceID());
				intent.putExtra("is_main_activity", true);
				startActivity(intent);
			}
			cursor.close();
		}
		RemoteManager.close();
	}
	@Override
	public void onClick(View v) {
		if(v == mBackIv){
			finish();
		}
		
	}
	/**
	 * The background step does nothing; all loading happens in onPostExecute so the list is only
	 * touched on the UI thread.
	 */
	private class RemoteInitAsyncTask extends AsyncTask<Integer, Integer, Integer>{

		@Override
		protected Integer doInBackground(Integer... params) {
			
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			queryPairedDevice();
			mRemoteAdapter.notifyDataSetChanged();
			// The monitor and WAN request get the same list instance the adapter draws, so their
			// status changes show after notifyDataSetChanged. Their callbacks post the refresh
			// with runOnUiThread.
			mDeviceMonitor.setDeviceList(mDeviceList, DeviceType.REMOTE, new DeviceMonitor.DeviceListener(){

				@Override
				public void deviceStatusChange(List<DeviceItem> list) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.i("wyq", "notifyDataSetChanged");
							mRemoteAdapter.notifyDataSetChanged();
						}
					});
				}
				
			
			});
			WanConnection.getInstance().requestDeviceStatus(mDeviceList, new DeviceMonitor.DeviceListener() {
				
				@Override
				public void deviceStatusChange(List<DeviceItem> list) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.i("wyq", "notifyDataSetChanged");
							mRemoteAdapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		mDeviceMonitor.stop();
	}
	/**
	 * Back finishes the activity directly; false is returned for every key, so other keys keep
	 * their default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(KeyEvent.KEYCODE_BACK == keyCode)
			finish();
		return false;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Reloading resets all statuses to OFFLINE, so WAN status is requested again for the new
    	// list.
    	if(requestCode == Config.DEVICE_INFO_EDIT_REQUET_CODE){
    		queryPairedDevice();
    		mRemoteAdapter.notifyDataSetChanged();
    		WanConnection.getInstance().requestDeviceStatus(mDeviceList, new DeviceMonitor.DeviceListener() {
				
				@Override
				public void deviceStatusChange(List<DeviceItem> list) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							Log.i("wyq", "notifyDataSetChanged");
							mRemoteAdapter.notifyDataSetChanged();
						}
					});
				}
			});
    	}
    }
}
