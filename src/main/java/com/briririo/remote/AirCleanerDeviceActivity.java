/*
 * Lists the paired air cleaner devices and routes the user to a control page for one of them. An
 * AsyncTask reloads the stored rows in onPostExecute, registers the list with the shared
 * DeviceMonitor and asks WanConnection for status; the monitor runs between onResume and onPause.
 * A tap probes the device's LAN address on a worker thread and updates its status, then opens
 * SocketActivity over LAN or WAN. A long tap offers edit, delete or update, and returning from
 * edit reloads the list.
 */
package com.briririo.remote;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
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

/**
 * 空气净化器设备列表页面
 */
public class AirCleanerDeviceActivity extends Activity implements
		View.OnClickListener {
	private ImageView mBackIv;

	private ListView mAirCleanerDeviceLv;

	private DeviceAdapter mDeviceAdapter;

	private DeviceMonitor mDeviceMonitor;

	/**
	 * Set to true on the UI thread just before the probe thread starts, and reset to false by that
	 * thread when it ends. It is volatile so the click handler sees the reset, and taps are
	 * ignored while it is true.
	 */
	private volatile boolean mIsQueryDeviceStatus = false;

	/**
	 * The single list instance handed to the adapter, DeviceMonitor and WanConnection. It is
	 * cleared and refilled in place rather than replaced, so all three keep seeing the same rows.
	 */
	private List<DeviceItem> mDeviceList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.air_cleaner_device_page);
		getWindow().setBackgroundDrawable(
				new BitmapDrawable(getResources(), IconResource.getInstance()
						.getResource(this, R.drawable.background)));

		mDeviceList = new ArrayList<DeviceItem>();
		mDeviceMonitor = DeviceMonitor.getInstance();
		// The monitor is a shared instance, so every creation points it at this activity again.
		mDeviceMonitor.setContext(this);
		findView();
		setListener();
		initDevicePage();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Status tracking runs only while the page is in the foreground, and onPause stops it.
		mDeviceMonitor.work();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mDeviceMonitor.stop();
	}

	/**
	 * 布局
	 */
	private void findView() {
		mBackIv = (ImageView) findViewById(R.id.air_cleaner_device_back_iv);
		mAirCleanerDeviceLv = (ListView) findViewById(R.id.air_cleaner_lv);
	}

	/**
	 * 控件 监听方法
	 */
	private void setListener() {
		mBackIv.setOnClickListener(this);

		mAirCleanerDeviceLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// position indexes mDeviceList directly, which matches the rows shown because the
				// adapter wraps this same list.
				final DeviceItem deviceItem = mDeviceList.get(position);
				if (deviceItem == null || deviceItem.getDeviceID() == null) {
					return;
				}

				Log.i("wyl", "mIsQueryDeviceStatus:" + mIsQueryDeviceStatus);
				// When a probe is already running, the tap does nothing, so no second loading
				// dialog or thread is started.
				if (!mIsQueryDeviceStatus) {
					LoadingDialog.getInstance().show(
							AirCleanerDeviceActivity.this);
					queryDeviceStatus(deviceItem, new RemoteDeviceActivity.NetQueryCallBack() {

						@Override
						public void onQuery() {
							LoadingDialog.getInstance().dismiss();
							// A NEW device is still NEW here only if its IP answered the probe,
							// because an unreachable NEW device is set to OFFLINE. It is then
							// stored and promoted to LAN_CONNECTED. The next check is a separate
							// if rather than an else-if, so the same tap goes straight on to open
							// the LAN page.
							if (DeviceNetStatus.NEW.equals(deviceItem
									.getNetStatus())) {
								DeviceManage.addDevice(
										AirCleanerDeviceActivity.this,
										deviceItem);
								deviceItem
										.setNetStatus(DeviceNetStatus.LAN_CONNECTED);
								mDeviceAdapter.notifyDataSetChanged();
							}
							if (DeviceNetStatus.LAN_CONNECTED.equals(deviceItem
									.getNetStatus())) {
								// The global flag records the transport. The LAN path passes ip
								// and device_id as extras, while the WAN path gives only the
								// device id, to WanConnection, before opening SocketActivity.
								Config.IS_LAN_CONNECTED = true;
								LanConnection.getInstance().work(
										mDeviceList.get(position));
								Intent jumpIntent = new Intent(
										AirCleanerDeviceActivity.this,
										SocketActivity.class);
								jumpIntent.putExtra("ip", mDeviceList.get(
										position).getIp());
								jumpIntent
										.putExtra("device_id",
												mDeviceList
														.get(position)
														.getDeviceID());
								startActivity(jumpIntent);
							} else if (DeviceNetStatus.WAN_CONNECTED
									.equals(deviceItem.getNetStatus())) {
								Config.IS_LAN_CONNECTED = false;
								WanConnection.getInstance().setDeviceID(
										deviceItem.getDeviceID());
								Intent jumpIntent = new Intent(
										AirCleanerDeviceActivity.this,
										SocketActivity.class);
								startActivity(jumpIntent);
							} else if (DeviceNetStatus.OFFLINE
									.equals(deviceItem.getNetStatus())) {
								Toast.makeText(
										AirCleanerDeviceActivity.this,
										getString(R.string.device_offline),
										Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
		mAirCleanerDeviceLv
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, final int position, long id) {
						final DeviceItem deviceItem = mDeviceList
								.get(position);
						if (deviceItem == null
								|| deviceItem.getDeviceID() == null) {
							return false;
						}
						// The device id and transport flag are set before the dialog shows, so
						// edit, delete and update act on this device; for an OFFLINE device the
						// flag keeps its previous value.
						WanConnection.getInstance().setDeviceID(
								deviceItem.getDeviceID());
						if (DeviceNetStatus.WAN_CONNECTED.equals(deviceItem
								.getNetStatus())) {
							Config.IS_LAN_CONNECTED = false;
						} else if (DeviceNetStatus.LAN_CONNECTED
								.equals(deviceItem.getNetStatus())) {
							Config.IS_LAN_CONNECTED = true;
						}
						// NEW devices get no menu and the method returns false, leaving the long
						// press unconsumed; otherwise it returns true, so the ordinary item click
						// does not also fire.
						if (!DeviceNetStatus.NEW.equals(deviceItem
								.getNetStatus())) {
							DeviceInfoEditDialog dialog = new DeviceInfoEditDialog(
									AirCleanerDeviceActivity.this,
									new DeviceInfoEditDialog.OnClickListern() {

										@Override
										public void onClicked(int key) {
											switch (key) {
											case DeviceInfoEditDialog.OnClickListern.EDIT:
												Intent intent = new Intent(
														AirCleanerDeviceActivity.this,
														DeviceInfoEditActivity.class);
												intent.putExtra(
														"device_name",
														deviceItem.getName());
												intent.putExtra("device_icon",
														deviceItem.getIcon());
												intent.putExtra("device_id",
														deviceItem
																.getDeviceID());
												intent.putExtra("device_ip",
														deviceItem.getIp());
												// device_lock is added only for LOCK or UNLOCK; any
												// other status, or a null one, leaves the extra out.
												if (deviceItem.getLockStatus() != null) {
													if (DeviceLockStatus.LOCK
															.equals(deviceItem
																	.getLockStatus()))
														intent.putExtra(
																"device_lock",
																true);
													else if (DeviceLockStatus.UNLOCK
															.equals(deviceItem
																	.getLockStatus()))
														intent.putExtra(
																"device_lock",
																false);
												}
												// onActivityResult handles this request code and
												// reloads the list whatever the result code is.
												startActivityForResult(intent,
														Config.DEVICE_INFO_EDIT_REQUET_CODE);
												break;
											case DeviceInfoEditDialog.OnClickListern.DELETE:
												new AlertDialog.Builder(
														AirCleanerDeviceActivity.this)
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
																		// Deletion removes the stored device, its remotes
																		// and its key records by device id, then drops the
																		// row at the captured position under the list lock
																		// and refreshes the adapter.
																		DeviceManage.deleteDevice(
																				AirCleanerDeviceActivity.this,
																				deviceItem);
																		RemoteManager
																				.deleteRemote(
																						AirCleanerDeviceActivity.this,
																						deviceItem
																								.getDeviceID());
																		KeyRecordManager
																				.delete(AirCleanerDeviceActivity.this,
																						deviceItem
																								.getDeviceID());
																		synchronized (mDeviceList) {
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
																	// Cancel needs no action, because the dialog closes
																	// itself.
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																	}
																}).show();
												break;
											case DeviceInfoEditDialog.OnClickListern.UPDATE:
												UpdateDialog updateDialog = new UpdateDialog(
														AirCleanerDeviceActivity.this,
														deviceItem
																.getDeviceID());
												updateDialog.show();
												break;
											default:
												break;
											}

										}
									});
							dialog.show();
							return true;
						}
						return false;
					}
				});

	}

	/**
	 * 查询配对的设备
	 */
	private void queryPairedDevice() {
		// Rows are read from the store filtered by the air_cleaner type, and the list is cleared
		// and rebuilt inside one lock on mDeviceList.
		Cursor cursor = DeviceManage
				.queryDevice(this, "air_cleaner");
		if (cursor != null) {
			if (mDeviceList != null) {
				String deviceID = null;
				String deviceName = null;
				String deviceIcon = null;
				synchronized (mDeviceList) {
					mDeviceList.clear();
					while (cursor.moveToNext()) {
						final int deviceIDIndex = cursor
								.getColumnIndex("device_id");
						final int deviceNameIndex = cursor
								.getColumnIndex("device_name");
						final int deviceIconIndex = cursor
								.getColumnIndex("device_icon");
						deviceID = cursor.getString(deviceIDIndex);
						deviceName = cursor.getString(deviceNameIndex);
						deviceIcon = cursor.getString(deviceIconIndex);
						// A null or empty icon falls back to the resource name of icon_socket, so
						// every item carries a drawable name.
						if (deviceIcon == null || "".equals(deviceIcon)) {
							deviceIcon = getResources().getResourceName(
									R.drawable.icon_socket);
						}
						// Every loaded item starts as OFFLINE and UNLOCK until a tap probe or the
						// status sources registered in onPostExecute change it.
						DeviceItem device = new DeviceItem(deviceIcon,
								deviceName, DeviceType.AIR_CLEANER, deviceID,
								DeviceNetStatus.OFFLINE, DeviceLockStatus.UNLOCK);
						mDeviceList.add(device);
					}
				}
			}
			// The cursor is closed only when it is non-null, but DeviceManage.close() runs on
			// every call.
			cursor.close();
		}
		DeviceManage.close();
	}
	/**
	 * 设备页面 初始化
	 */
	private void initDevicePage() {
		// The adapter wraps mDeviceList itself, so changes made in place appear after
		// notifyDataSetChanged.
		mDeviceAdapter = new DeviceAdapter(this, mDeviceList);
		mAirCleanerDeviceLv.setAdapter(mDeviceAdapter);
		synchronized (mDeviceList) {
			mDeviceList.clear();
			mDeviceAdapter.notifyDataSetChanged();
		}

		// Rows are read in onPostExecute, on the UI thread that shows the list, which is then
		// registered for monitoring and asked for WAN status.
		new RemoteInitAsyncTask().execute();
	}

	@Override
	public void onClick(View v) {
		if (v == mBackIv) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Config.DEVICE_INFO_EDIT_REQUET_CODE) {
			// queryPairedDevice rebuilds every item as OFFLINE, so status is requested again for
			// the same list instance, which the monitor also still holds.
			queryPairedDevice();
			mDeviceAdapter.notifyDataSetChanged();
			WanConnection.getInstance().requestDeviceStatus(mDeviceList,
					new DeviceMonitor.DeviceListener() {
						@Override
						public void deviceStatusChange(
								final List<DeviceItem> deviceList) {
							runOnUiThread(new Runnable() {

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

	/**
	 * Loads the stored devices and starts status tracking, both on the UI thread.
	 */
	private class RemoteInitAsyncTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected Integer doInBackground(Integer... params) {
			// No work happens off the main thread; the task only defers loading to onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			queryPairedDevice();

			mDeviceAdapter.notifyDataSetChanged();
			Log.i("wyq", "mDeviceList in socket device activity");
			// The monitor registration and the WanConnection request both pass a listener that
			// posts notifyDataSetChanged to the UI thread, so the adapter refresh runs there
			// whichever thread reports the change.
			mDeviceMonitor.setDeviceList(mDeviceList, DeviceType.AIR_CLEANER,
					new DeviceMonitor.DeviceListener() {
						@Override
						public void deviceStatusChange(
								final List<DeviceItem> deviceList) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Log.i("wyq",
											"notifyDataSetChanged in socket device activity");
									mDeviceAdapter.notifyDataSetChanged();
								}
							});
						}
					});
			WanConnection.getInstance().requestDeviceStatus(mDeviceList,
					new DeviceMonitor.DeviceListener() {
						@Override
						public void deviceStatusChange(
								final List<DeviceItem> deviceList) {
							runOnUiThread(new Runnable() {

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

	/**
	 * Probes the device's IP with a 1000 ms isReachable on a new thread. A reachable device that
	 * is OFFLINE or WAN_CONNECTED becomes LAN_CONNECTED. An unreachable device in any state but
	 * WAN_CONNECTED, NEW included, becomes OFFLINE. A reachable NEW or LAN_CONNECTED device and an
	 * unreachable WAN_CONNECTED one stay as they are.
	 */
	private void queryDeviceStatus(final DeviceItem deviceItem,
			final RemoteDeviceActivity.NetQueryCallBack callback) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				Log.i("wyl", "run method is run");
				final boolean isStatusChanged;
				boolean isStatusChange = false;
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				if (cm != null && deviceItem != null) {
					boolean isLanReachable = false;
					String ip = deviceItem.getIp();
					// A null IP counts as unreachable, and lookup or I/O failures are logged and
					// leave the result false.
					if (ip != null) {
						try {
							isLanReachable = InetAddress.getByName(ip)
									.isReachable(1000);
						} catch (UnknownHostException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (isLanReachable
							&& !DeviceNetStatus.NEW.equals(deviceItem
									.getNetStatus())
							&& !DeviceNetStatus.LAN_CONNECTED
									.equals(deviceItem.getNetStatus())) {
						isStatusChange = true;
						deviceItem.setNetStatus(DeviceNetStatus.LAN_CONNECTED);
					} else if (!isLanReachable
							&& !DeviceNetStatus.WAN_CONNECTED.equals(deviceItem
									.getNetStatus())) {
						isStatusChange = true;
						deviceItem.setNetStatus(DeviceNetStatus.OFFLINE);
					}
					// The decision is copied into a final local so the Runnable on the UI thread
					// can capture it.
					isStatusChanged = isStatusChange;
					// The refresh and the callback are posted only when both the
					// ConnectivityManager and the device are non-null; otherwise the callback is
					// not invoked.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Log.i("wyl", "runOnUiThread");
							if (isStatusChanged) {
								mDeviceAdapter.notifyDataSetChanged();
							}
							if (callback != null) {
								Log.i("wyl", "call back");
								callback.onQuery();
							}
						}
					});
				}
				// The flag is reset on this thread right after posting, so it may already be false
				// when the posted callback runs.
				mIsQueryDeviceStatus = false;
				Log.i("wyl", "run method is over");
			}
		};
		// The flag is set before start(), so it is already true once the new thread can run.
		mIsQueryDeviceStatus = true;
		thread.start();
	}

}
