/*
 * Panel for an RF remote with a single key, backed by the key records KeyRecordManager stores for
 * this device and remote. Tapping the key sends its stored code over LAN when
 * Config.IS_LAN_CONNECTED is set, otherwise over WAN. If no code is stored, the tap opens a
 * StudyDialog and queues an RF study task with this panel as callback. onTaskStudy handles the
 * result and, on success, saves the record and reloads the list and icon. A touch listener shows a
 * pressed icon on down and restores the state icon 200 ms after up or cancel.
 */
package com.briririo.remote.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.briririo.remote.R;
import com.briririo.remote.been.KeyItem;
import com.briririo.remote.been.RemotePanel;
import com.briririo.remote.been.TimeType;
import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class RfSingleKeyPanel implements RemotePanel, LanConnection.StudyTaskCallback {
	
	private Activity mContext;
	private LinearLayout mView;
	private ImageView mOnOffIv;
	private String mDeviceID;
	private String mRemoteID;
	private StudyDialog mStudyDialog;
	private List<KeyItem> mKeyItemList;
	private String mName;
	private Timer mTimer;
	
	public RfSingleKeyPanel(Activity context, String deviceId, String remoteId, String remoteName) {
		this.mContext = context;
		this.mDeviceID = deviceId;
		this.mRemoteID = remoteId;
		this.mName = remoteName;
		this.mKeyItemList = new ArrayList<KeyItem>();
		// Order matters here: mOnOffIv is looked up before initView and setListener use it. The
		// list is loaded before initView so the first icon reflects stored codes.
		this.mView = (LinearLayout) View.inflate(mContext, R.layout.rf_one_key, null).findViewById(R.id.rf_one_key_page_ll);
		findView();
		initKeyList();
		initView();
		setListener();
	}
	
	private void findView() {
		mOnOffIv = (ImageView) mView.findViewById(R.id.rf_one_key_one_iv);
	}
	
	/**
	 * Clears the list before reloading so repeated calls do not duplicate entries. A null cursor
	 * leaves the list empty, and the icon then shows unstudied. The manager is closed in either
	 * case.
	 */
	private void initKeyList() {
		mKeyItemList.clear();
		Cursor cursor = KeyRecordManager.queryKeyRecord(mContext, mDeviceID, mRemoteID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int tagIndex = cursor.getColumnIndex("key_tag");
				int keyCodeIndex = cursor.getColumnIndex("key_code1");
				int keyNameIndex = cursor.getColumnIndex("key_name");
				String tag = cursor.getString(tagIndex);
				String keyCode = cursor.getString(keyCodeIndex);
				String keyName = cursor.getString(keyNameIndex);
				// A null key_code1 is what the click handler treats as an unstudied key.
				KeyItem item = new KeyItem(tag, mDeviceID, mRemoteID, false, keyCode, keyName);
				mKeyItemList.add(item);
			}
			cursor.close();
		}
		KeyRecordManager.close();
	}

	private void setListener() {
		mOnOffIv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Log.i("key", "onClick");
				Tools.smartVibrate(mContext);
				String tag = v.getTag().toString();
				if (tag != null) {
					boolean isStudy = false;
					int i = 0;
					// The search stops with i on the first record whose tag matches. isStudy is
					// true only when that record has a non-null code, so the later get(i) calls
					// always hit that record. With no match, i ends at size, but isStudy stays
					// false.
					while (mKeyItemList != null && i < mKeyItemList.size()) {
						KeyItem item = mKeyItemList.get(i);
						if (tag.equals(item.getTag())) {
							String keycode1 = item.getKeyCode1();
							if (keycode1 != null) {
								isStudy = true;
							}
							break;
						}
						i++;
					}
					if (isStudy) {
						if (Config.IS_LAN_CONNECTED) {
							LanConnection.getInstance().sendRemoteCode(mKeyItemList.get(i).getKeyCode1(), TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
								@Override
								public void onMessageSend(boolean isRecv) {
									// A false isRecv shows the device-busy message. The Toast is
									// posted to the UI thread because Android requires it to be
									// shown there.
									if (!isRecv) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							});
						} else {
							WanConnection.getInstance().sendIRCode(mKeyItemList.get(i).getKeyCode1(), TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
								@Override
								public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
									// The phone-offline check comes first. A failed send while the
									// phone is online means the device is offline. isBusy is not
									// used here.
									if (!isOnline) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();
											}
										});
									} else {
										if (!isSend) {
											mContext.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								}
							});
						}
					} else {
						// A previous dialog is closed first, so only one study dialog is on
						// screen.
						if (mStudyDialog != null && mStudyDialog.isShowing()) {
							mStudyDialog.dismiss();
						}
						mStudyDialog = new StudyDialog(mContext, mDeviceID);
						mStudyDialog.show();
						if (Config.IS_LAN_CONNECTED) {
							// The panel passes itself as StudyTaskCallback, so the result arrives
							// in onTaskStudy. The new KeyItem carries no code yet.
							LanConnection.getInstance().addRfStudyTask(new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, RfSingleKeyPanel.this);
						} else {
							WanConnection.getInstance().addRfStudyTask(new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, RfSingleKeyPanel.this, new WanConnection.WriteMessageCallback() {
								@Override
								public void onMessageWrite(boolean isOnline, boolean isSend, boolean isBusy) {
									// Over WAN, only an offline phone closes the dialog here.
									// Other outcomes wait for onTaskStudy.
									if (!isOnline) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (mStudyDialog != null) {
													mStudyDialog.dismiss();
												}
												Toast.makeText(mContext, mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							});
						}
					}
				}
			}
		});
		mOnOffIv.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction()==MotionEvent.ACTION_DOWN) {
					// Cancels a pending restore from an earlier release, so it cannot overwrite
					// the pressed icon just set.
					if (mTimer != null) {
						mTimer.cancel();
						mTimer.purge();
					}
					if (v == mOnOffIv) {
						mOnOffIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_sel));
					}
				} else if (MotionEvent.ACTION_UP==event.getAction()) {
					// After 200 ms, initView runs on the UI thread to restore the icon for the
					// studied state. The timer is then cancelled, ending its thread after the
					// single task.
					mTimer = new Timer();
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initView();
									mTimer.cancel();
									mTimer.purge();
								}
							});
						}
					}, 200);
					Log.i("key", "up");
				} else if (MotionEvent.ACTION_CANCEL==event.getAction()) {
					mTimer = new Timer();
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							mContext.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initView();
									mTimer.cancel();
									mTimer.purge();
								}
							});
						}
					}, 200);
					Log.i("key", "cancel");
				}
				// Returning false leaves the event unconsumed, so the click listener still fires.
				return false;
			}
		});
	}

	@Override
	public void onKeyRecordClear() {
		KeyRecordManager.delete(mContext, mDeviceID, mRemoteID);
		Log.d("rf", "device id:" + mDeviceID);
		Log.d("rf", "remote id:" + mRemoteID);
		initKeyList();
		initView();
	}

	@Override
	public void initView(Object... parameter) {
		mOnOffIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_unstudy));
		for (int i = 0; mKeyItemList != null && i < mKeyItemList.size(); i++) {
			KeyItem item = mKeyItemList.get(i);
			if (item != null) {
				String tag = item.getTag();
				String keycode = item.getKeyCode1();
				if ("01".equals(tag) && (keycode != null && !"".equals(keycode))) {
					mOnOffIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_study));
				}
			}
		}
	}

	@Override
	public void refreshPartView() {}

	public LinearLayout getView() {
		return mView;
	}

	@Override
	public void onTaskStudy(boolean isBusy, boolean isTimeOut, final KeyItem key, int index) {
		if (mStudyDialog != null) {
			mStudyDialog.dismiss();
		}
		// Busy takes precedence over timeout. On success, the record is saved on the calling
		// thread, and the reload and redraw are posted to the UI thread.
		if (isBusy) {
			mContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(mContext, mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
				}
			});
		} else if (isTimeOut) {
			mContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(mContext, mContext.getString(R.string.study_timeout), Toast.LENGTH_LONG).show();
				}
			});
		} else {
			// The record is saved before the reload is posted, so initKeyList reads the new code.
			KeyRecordManager.update(mContext, key);
			mContext.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					initKeyList();
					initView();
				}
			});
		}
	}

}
