/*
 * Lists the socket devices stored in the local device DB and opens SocketActivity for the one the
 * user taps. The list is loaded from the DB with every item OFFLINE. That same list object goes to
 * DeviceMonitor and WanConnection, which change item statuses in place and call back so the
 * adapter redraws. A tap first pings the device's LAN ip on a worker thread to correct its status.
 * It then sets Config.IS_LAN_CONNECTED and WanConnection's device ID and starts the socket screen.
 * A long press offers edit, delete and update, and the monitor only runs between onResume and
 * onPause.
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
import android.view.View;
import android.view.Window;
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

/**
 * 本类为插座设备界面
 *
 */
public class SocketDeviceActivity extends Activity implements
		android.view.View.OnClickListener {

	private ImageView mBackIv;
	private ListView mSocketDeviceLv;
	/**
	 * Shared by the adapter, DeviceMonitor and WanConnection. It is assigned once and only cleared
	 * and refilled afterwards, so all of them keep seeing the current items; structural changes
	 * hold its lock.
	 */
	private List<DeviceItem> mDeviceList;
	private DeviceAdapter mDeviceAdapter;
	/**
	 * Process-wide instance; this screen gives it a context and the list, and starts it only while
	 * resumed.
	 */
	private DeviceMonitor mDeviceMonitor;
	/**
	 * Set as a query thread starts and cleared by that thread; read by the item-click listener on
	 * the UI thread. While it is true, item clicks are ignored.
	 */
	private volatile boolean mIsQueryDeviceStatus = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.socket_device_page);
		
		// 设置背景
		Window win = getWindow();
		win.setBackgroundDrawable(new BitmapDrawable(this.getResources(),
				IconResource.getInstance().getResource(this,
						R.drawable.background)));

		//  初始化设备队列和设备监视类
		mDeviceList = new ArrayList<DeviceItem>();
		mDeviceMonitor = DeviceMonitor.getInstance();

		//  获取到该类的上下文
		mDeviceMonitor.setContext(this);
		findView();
		setListener();
		initDevicePage();
	}

	/**
	 * Paired with stop() in onPause, so background monitoring runs only while this list is
	 * visible.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		//  启动设备监视类 
		mDeviceMonitor.work();
	}

	@Override
	protected void onPause() {
		super.onPause();
		//  暂停监视类
		mDeviceMonitor.stop();
	}


	private void findView() {
		mBackIv = (ImageView) findViewById(R.id.socket_device_back_iv);
		mSocketDeviceLv = (ListView) findViewById(R.id.socket_lv);
	}

	private void setListener() {

		mBackIv.setOnClickListener(this);

		//  注册单击每一项的响应，添加Toast提示
		mSocketDeviceLv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// position indexes mDeviceList directly, so the list must match what the
						// adapter shows; items without an ID are not opened.
						final DeviceItem deviceItem = mDeviceList.get(position);
						if (deviceItem == null || deviceItem.getDeviceID() == null) {
							return;
						}
						Log.i("wyl","mIsQueryDeviceStatus:"+mIsQueryDeviceStatus);
						// A tap during a running ping is dropped, not queued, so at most one
						// status query is started from here at a time.
						if(mIsQueryDeviceStatus){
							return;//加载时暂不响应点击
						}
						LoadingDialog.getInstance().show(
								SocketDeviceActivity.this);

						//  ### 1、 通知线程进行插座设备的状态维护
						queryDeviceStatus(deviceItem,
								new RemoteDeviceActivity.NetQueryCallBack() {
									// Runs on the UI thread after the worker thread has updated
									// deviceItem's status.
									@Override
									public void onQuery() {
										LoadingDialog.getInstance().dismiss();

										// A device that is still NEW here was reachable, because
										// an unreachable NEW device was set to OFFLINE by the
										// query. It is saved to the DB and promoted to
										// LAN_CONNECTED, so the next check opens it over LAN.
										if (DeviceNetStatus.NEW.equals(deviceItem
												.getNetStatus())) {
											DeviceManage.addDevice(
													SocketDeviceActivity.this,
													deviceItem);
											deviceItem
													.setNetStatus(DeviceNetStatus.LAN_CONNECTED);
											mDeviceAdapter
													.notifyDataSetChanged();
										}

										if (DeviceNetStatus.LAN_CONNECTED
												.equals(deviceItem.getNetStatus())) {// 连接局域网
											// SocketActivity reads this global flag to choose its
											// connection, so it must be set before startActivity.
											Config.IS_LAN_CONNECTED = true;
											LanConnection.getInstance().work(
													mDeviceList.get(position));
											// SocketActivity also asks the relay for this socket's state.
											WanConnection.getInstance().setDeviceID(deviceItem.getDeviceID());

											Intent intent = new Intent(
													SocketDeviceActivity.this,
													SocketActivity.class);
											intent.putExtra("ip",
													mDeviceList.get(position)
															.getIp());
											intent.putExtra(
													"device_id",
													mDeviceList.get(position)
															.getDeviceID());
											startActivity(intent);

										} else if (DeviceNetStatus.WAN_CONNECTED
												.equals(deviceItem
														.getNetStatus())) {// 连接广域网
											// No ip or device_id extras are sent, so
											// SocketActivity keeps its empty defaults and works
											// through the device ID set on WanConnection.
											Config.IS_LAN_CONNECTED = false;
											WanConnection.getInstance()
													.setDeviceID(
															deviceItem
																	.getDeviceID());
											Intent intent = new Intent(
													SocketDeviceActivity.this,
													SocketActivity.class);
											startActivity(intent);
										} else if (DeviceNetStatus.OFFLINE
												.equals(deviceItem
														.getNetStatus())) {
											// Reached by a device that did not answer the ping and
											// is not marked WAN_CONNECTED; nothing is opened.
											Toast.makeText(
													SocketDeviceActivity.this,
													getString(R.string.device_offline),
													Toast.LENGTH_SHORT).show();
										}
									}
								});
					}
				});

		//  注册长按每一项的响应，长按时有修改和删除之类的操作
		mSocketDeviceLv
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(
							AdapterView<?> parent,
							View view,
							final int position, long id) {
						final DeviceItem deviceItem = mDeviceList.get(position);
						if (deviceItem == null || deviceItem.getDeviceID() == null) {
							return false;
						}
						// Set for every item with an ID before any dialog choice, so the actions
						// below find this device as WanConnection's current one.
						WanConnection.getInstance().setDeviceID(deviceItem.getDeviceID());

						if (DeviceNetStatus.WAN_CONNECTED.equals(deviceItem.getNetStatus())) {
							// OFFLINE and NEW items leave Config.IS_LAN_CONNECTED at its previous
							// value.
							Config.IS_LAN_CONNECTED = false;
						} else if (DeviceNetStatus.LAN_CONNECTED.equals(deviceItem.getNetStatus())) {
							Config.IS_LAN_CONNECTED = true;
						}

						//  新发现的设备不弹出操作框
						if (DeviceNetStatus.NEW.equals(deviceItem.getNetStatus())) {
							// NEW devices are only saved through DeviceManage.addDevice on a tap,
							// so there is nothing to edit or delete yet; false reports the long
							// press as not handled.
							return false;
						} else {
						    
							DeviceInfoEditDialog dialog = new DeviceInfoEditDialog(
									SocketDeviceActivity.this,
									new DeviceInfoEditDialog.OnClickListern() {
										@Override
										public void onClicked(int key) {
											Intent intent = null;
											switch (key) {
											case DeviceInfoEditDialog.OnClickListern.EDIT:
												intent = new Intent(
														SocketDeviceActivity.this,
														DeviceInfoEditActivity.class);
												intent.putExtra("device_name",
														deviceItem.getName());
												intent.putExtra(
														"device_icon",
														deviceItem.getIcon());
												intent.putExtra("device_id",
														deviceItem.getDeviceID());
												intent.putExtra("device_ip",
														deviceItem.getIp());
												// device_lock is put only for LOCK or UNLOCK; a null
												// or other lock status sends no extra.
												if (deviceItem.getLockStatus() != null) {
													if (DeviceLockStatus.LOCK
															.equals(deviceItem
																	.getLockStatus())) {
														intent.putExtra(
																"device_lock",
																true);
													} else if (DeviceLockStatus.UNLOCK
															.equals(deviceItem
																	.getLockStatus())) {
														intent.putExtra(
																"device_lock",
																false);
													}
												}
												// The result comes back in onActivityResult, which
												// reloads the list from the DB.
												startActivityForResult(intent,
														Config.DEVICE_INFO_EDIT_REQUET_CODE);
												break;
											case DeviceInfoEditDialog.OnClickListern.DELETE:
												new AlertDialog.Builder(
														SocketDeviceActivity.this)
														.setTitle(
																getString(R.string.delete_dialog_title))
														.setMessage(
																getString(R.string.delete_dialog_message))
														.setPositiveButton(
																getString(R.string.confirm),
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		// Removes the device row, its remotes and its key
																		// records by device ID, then drops the list row.
																		DeviceManage
																				.deleteDevice(
																						SocketDeviceActivity.this,
																						deviceItem);
																		RemoteManager
																				.deleteRemote(
																						SocketDeviceActivity.this,
																						deviceItem
																								.getDeviceID());
																		KeyRecordManager
																				.delete(SocketDeviceActivity.this,
																						deviceItem
																								.getDeviceID());
																		synchronized (mDeviceList) {
																			// Removes by the position captured at long-press
																			// time, so the list must not have been reloaded in
																			// between, or another row is removed.
																			mDeviceList
																					.remove(position);
																			mDeviceAdapter
																					.notifyDataSetChanged();
																		}
																	}
																})
														.setNegativeButton(
																getString(R.string.cancel),
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																	}
																}).show();
												break;
											case DeviceInfoEditDialog.OnClickListern.UPDATE:
												UpdateDialog updateDialog = new UpdateDialog(
														SocketDeviceActivity.this,
														deviceItem.getDeviceID());
												updateDialog.show();
											}
										}
									});
							dialog.show();
						}
						return true;
					}
				});

	}

	/**
	 * 查询所有自己的插座设备
	 */
	private void queryPairedDevice() {

		//  去DB中查询到所有的插座设备
		Cursor cursor = DeviceManage.queryDevice(this,
				"socket");
		// Called on the UI thread, from the AsyncTask's onPostExecute and from onActivityResult,
		// since the adapter shows this list. Every row is rebuilt as OFFLINE and UNLOCK. The
		// monitor and WAN status requests update the status later, in place.
		if (cursor != null) {
			if (mDeviceList != null) {

				synchronized (mDeviceList) {
					mDeviceList.clear();
					while (cursor.moveToNext()) {
						int deviceIDIndex = cursor
								.getColumnIndex("device_id");
						int deviceNameIndex = cursor
								.getColumnIndex("device_name");
						int deviceIconIndex = cursor
								.getColumnIndex("device_icon");
						String deviceID = cursor.getString(deviceIDIndex);
						String deviceName = cursor.getString(deviceNameIndex);
						String deviceIcon = cursor.getString(deviceIconIndex);
						// Rows with no icon name fall back to getResourceName of icon_socket,
						// which is a package:type/entry string.
						if ((deviceIcon == null) || ("".equals(deviceIcon))) {
							deviceIcon = getResources().getResourceName(
									R.drawable.icon_socket);
						}
						DeviceItem device = new DeviceItem(deviceIcon,
								deviceName, DeviceType.SOCKET, deviceID,
								DeviceNetStatus.OFFLINE,
								DeviceLockStatus.UNLOCK);
						mDeviceList.add(device);
					}
				}
			}
			cursor.close();
		}
		// Called even when the query returned no cursor.
		DeviceManage.close();
	}

	private void initDevicePage() {

		//  适配器，将数据源和view对应上
		mDeviceAdapter = new DeviceAdapter(this, mDeviceList);

		//  设置listview的适配器
		mSocketDeviceLv.setAdapter(mDeviceAdapter);
		// The adapter is bound while the list is empty, so the view shows nothing until the task's
		// onPostExecute fills it.
		synchronized (mDeviceList) {
			mDeviceList.clear();
			mDeviceAdapter.notifyDataSetChanged();
		}
		new RemoteInitAsyncTask().execute();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackIv) {
			this.finish();
		}
	}

	/**
	 * Reads the DB in onPostExecute, on the UI thread that shows the list. The same list object is
	 * shared with the monitor and WanConnection, so their listeners only need to refresh the
	 * adapter.
	 */
	private class RemoteInitAsyncTask extends AsyncTask<Integer, Integer, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			return null;
		}
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			queryPairedDevice();
			mDeviceAdapter.notifyDataSetChanged();
			//  把设备队列传给监视者，并设置一个开始监视的回调函数
			Log.i("wyq", "mDeviceList in socket device activity");
			// SOCKET tells the monitor which device type this list holds. The redraw is posted to
			// the UI thread and relies on the items having been changed in place.
			mDeviceMonitor.setDeviceList(mDeviceList, DeviceType.SOCKET, new DeviceMonitor.DeviceListener() {
				@Override
				public void deviceStatusChange(final List<DeviceItem> deviceList) {
				    //  ### 1.  发现设备的网络状态有所改变，通知设备转变网络状态
					SocketDeviceActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i("wyq", "notifyDataSetChanged in socket device activity");
							mDeviceAdapter.notifyDataSetChanged();
						}
					});
				}
			});
			//  ### 2.  进行广域网连接的通知和状态维护
			WanConnection.getInstance().requestDeviceStatus(mDeviceList, new DeviceMonitor.DeviceListener() {
				@Override
				public void deviceStatusChange(final List<DeviceItem> deviceList) {
					//  在网络状态改变时更改视图
					SocketDeviceActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i("wyq", "notifyDataSetChanged");
							mDeviceAdapter.notifyDataSetChanged();
						}
					});
				}
			});
		}
	}
	
	//  从编辑界面返回时也需要通知服务器和刷新界面
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code, a cancelled edit included, reloads the list and so resets every row to
		// OFFLINE. The monitor still sees the new rows because the same list object is refilled,
		// and the WAN status request is repeated so WAN rows get their status back.
		if (requestCode == Config.DEVICE_INFO_EDIT_REQUET_CODE) {
			// 刷新列表
			queryPairedDevice();
			mDeviceAdapter.notifyDataSetChanged();

			// 通知服务器
			WanConnection.getInstance().requestDeviceStatus(mDeviceList,
					new DeviceMonitor.DeviceListener() {
						@Override
						public void deviceStatusChange(
								final List<DeviceItem> deviceList) {
							SocketDeviceActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.i("wyq", "notifyDataSetChanged");
									mDeviceAdapter.notifyDataSetChanged();
								}
							});
						}
					});
		}
	}

	private void queryDeviceStatus(final DeviceItem deviceItem,
			final RemoteDeviceActivity.NetQueryCallBack callback) {
		//  开启一个线程，来进行这段操作的
		Thread thread = new Thread() {
			@Override
			public void run() {
				Log.i("wyl","run method is run");
				final boolean isStatusChanged;

				boolean isLanIpPingReachable = false; // 是否能访问局域网设备
				boolean isStatusChange = false; // 设备的网络状态是否有更改

				// Used only as a null check: with no connectivity service or no item, nothing is
				// pinged and the callback never runs.
				ConnectivityManager connectivityManager = (ConnectivityManager) SocketDeviceActivity.this.getSystemService(CONNECTIVITY_SERVICE);
				if (connectivityManager != null && deviceItem != null) {

					String lanIp = deviceItem.getIp();
					
					//  查看是否能ping通
					if (lanIp != null) {
						//  从DeviceItem获取了Ip地址之后，域名解析获取InetAddress，判断isReachable
						try {
							// isReachable waits at most 1000 ms; an unknown host or an I/O error
							// leaves the device counted as unreachable.
							isLanIpPingReachable = InetAddress.getByName(lanIp)
									.isReachable(1000);
						} catch (UnknownHostException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}

					//  通过查看设备网络状态和是否能ping通，更新设备网络状态
					if (isLanIpPingReachable == true
							&& (DeviceNetStatus.NEW.equals(deviceItem.getNetStatus()) == false)
							&& (DeviceNetStatus.LAN_CONNECTED.equals(deviceItem
									.getNetStatus()) == false)) {
						// If reachable, any status but NEW or LAN_CONNECTED becomes LAN_CONNECTED,
						// and NEW stays NEW for the callback to save. If unreachable, anything but
						// WAN_CONNECTED becomes OFFLINE. For example, a LAN_CONNECTED socket that
						// no longer answers shows offline, while a WAN_CONNECTED one keeps its
						// status.
						isStatusChange = true;
						deviceItem.setNetStatus(DeviceNetStatus.LAN_CONNECTED);
					} else if (isLanIpPingReachable == false
							&& (DeviceNetStatus.WAN_CONNECTED.equals(deviceItem
									.getNetStatus()) == false)) {
						isStatusChange = true;
						deviceItem.setNetStatus(DeviceNetStatus.OFFLINE);
					}
					// Copied into a final local so the UI-thread runnable can read it.
					isStatusChanged = isStatusChange;
					// The status is written on this worker thread; the adapter refresh and the
					// callback run later on the UI thread.
					SocketDeviceActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i("wyl", "runOnUiThread");
							// 查看网络状态是否改变
							if (isStatusChanged == true) {
								mDeviceAdapter.notifyDataSetChanged();
							}

							// 如果设置了回调函数，就进行回调修改网络状态
							if (callback != null) {
								Log.i("wyl", "call back");
								callback.onQuery();
							}
						}
					});
				}
				// Cleared when the thread ends, including when nothing was pinged; the UI runnable
				// posted above may still be waiting at this point.
				mIsQueryDeviceStatus = false;
				Log.i("wyl","run method is over");
			}
		};

	    //  记录现在已经处于设备网络状态检测的过程中
		mIsQueryDeviceStatus = true;
		// mIsQueryDeviceStatus is already true before the thread starts, so a second tap that
		// comes before the thread runs is blocked too.
		thread.start();
	}
}
