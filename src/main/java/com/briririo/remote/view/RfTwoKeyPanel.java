/*
 * Shows a three-button RF remote panel for one device and remote: buttons one and two are single
 * keys and button three is a combination key. Stored key rows are read into mKeyItemList, and
 * initView paints each button as studied or unstudied from it. Clicking a studied key sends its
 * code over LAN or WAN, as Config.IS_LAN_CONNECTED selects. Clicking an unstudied key opens a
 * StudyDialog and queues a study task whose result returns through onTaskStudy, which stores the
 * code and repaints. onTouch swaps in a pressed icon on press and restores the icons 200 ms after
 * the finger lifts.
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

/**
 * 射频遥控皮肤, 两个按键加一个组合按键
 * 
 */
@SuppressLint("NewApi")
public class RfTwoKeyPanel implements RemotePanel, LanConnection.StudyTaskCallback, View.OnClickListener,
		View.OnTouchListener {
	
	/**
	 * 上下文
	 */
	private Activity mContext;
	
	/**
	 * view
	 */
	private LinearLayout mView;
	
	/**
	 * 设备ID
	 */
	private String mDeviceID;
	
	/**
	 * 遥控ID
	 */
	private String mRemoteID;
	
	/**
	 * 名称
	 */
	private String mName;
	
	/**
	 * 记录按钮
	 */
	private ImageView mOneIv;
	
	/**
	 * 记录按钮
	 */
	private ImageView mTwoIv;
	
	/**
	 * 组合按钮
	 */
	private ImageView mThreeIv;
	
	/**
	 * 按键集合
	 */
	private List<KeyItem> mKeyItemList;
	
	/**
	 * 按键图标恢复计时器
	 */
	private Timer mTimer;
	
	/**
	 * 学习进度对话框
	 */
	private StudyDialog mStudyDialog;
	
	/**
	 * 构造函数
	 * @param context
	 * @param deviceID
	 * @param remoteID
	 * @param name
	 */
	public RfTwoKeyPanel(Activity context, String deviceID, String remoteID, String name) {
		this.mContext = context;
		this.mDeviceID = deviceID;
		this.mRemoteID = remoteID;
		this.mName = name;
		this.mKeyItemList = new ArrayList<KeyItem>();
		
		// Only the inner LinearLayout is kept from the inflated layout, and the three buttons are
		// looked up beneath it.
		this.mView = (LinearLayout) LinearLayout.inflate(mContext,
				R.layout.rf_two_key, null).findViewById(R.id.rf_two_key_page_ll);
		// Buttons are bound before initView uses them, and the list is loaded before initView
		// reads it; listeners come last.
		findView();
		initKeyList();
		initView();
		setListener();
	}
	
	/**
	 * 绑定组件
	 */
	private void findView() {
		mOneIv = (ImageView) mView.findViewById(R.id.rf_two_key_one_iv);
		mTwoIv = (ImageView) mView.findViewById(R.id.rf_two_key_two_iv);
		mThreeIv = (ImageView) mView.findViewById(R.id.rf_two_key_three_iv);
	}

	/**
	 * 获取遥控下按键的集合
	 */
	private void initKeyList() {
		// Emptied before each load so a reload replaces rows instead of adding duplicates.
		mKeyItemList.clear();

		Cursor cursor = KeyRecordManager.queryKeyRecord(mContext, mDeviceID, mRemoteID);
		// With no cursor the list stays empty and every button is painted unstudied.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int tagIndex = cursor.getColumnIndex("key_tag");
				int keyCodeIndex = cursor.getColumnIndex("key_code1");
				int keyNameIndex = cursor.getColumnIndex("key_name");
				String tag = cursor.getString(tagIndex);
				String keyCode = cursor.getString(keyCodeIndex);
				String keyName = cursor.getString(keyNameIndex);

				// A row may carry a null key_code1; onClick then treats that key as unstudied and
				// starts learning it.
				KeyItem item = new KeyItem(tag, mDeviceID, mRemoteID, false, keyCode, keyName);
				mKeyItemList.add(item);
			}
			cursor.close();
		}
		// Runs after the cursor is closed, and also when no cursor was returned.
		KeyRecordManager.close();
	}
	
	/**
	 * 设置监听器
	 */
	private void setListener() {
		// This object serves as both click and touch listener for every button; onClick
		// distinguishes buttons by view tag, onTouch by view identity.
		this.mOneIv.setOnClickListener(this);
		this.mTwoIv.setOnClickListener(this);
		this.mThreeIv.setOnClickListener(this);
		
		this.mOneIv.setOnTouchListener(this);
		this.mTwoIv.setOnTouchListener(this);
		this.mThreeIv.setOnTouchListener(this);
	}
	
	@Override
	public void onKeyRecordClear() {
		// Removes the stored keys for this device and remote, then reloads and repaints, so all
		// three buttons show as unstudied.
		KeyRecordManager.delete(mContext, mDeviceID, mRemoteID);
		initKeyList();
		initView();
	}
	
	@Override
	public void initView(Object...parameter) {
		// Every button is reset to its unstudied icon first, so buttons without a matching row
		// keep that look after the loop.
		mOneIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_unstudy));
		mTwoIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_unstudy));
		mThreeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_combination_unstudy));
		
		// Tag "01" maps to button one, "02" to button two and "03" to the combination button; for
		// example, rows tagged "01" and "03" light buttons one and three and leave two unstudied.
		for (int i = 0; mKeyItemList != null && i < mKeyItemList.size(); i++) {
			KeyItem item = mKeyItemList.get(i);
			
			if (item != null) {
				String tag = item.getTag();
				String keycode = item.getKeyCode1();
				if ("01".equals(tag) && keycode != null && !"".equals(keycode)) {
					mOneIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_study));
				} else if ("02".equals(item.getTag())) {
					mTwoIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_study));
				} else if ("03".equals(item.getTag())) {
					mThreeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_combination_study));
				}
			} 
		}
	}
	
	@Override
	public void refreshPartView() {
		
	}
	
	/**
	 * 获取视图
	 * @return
	 */
	public LinearLayout getView() {
		// Returns the inner layout for the host to place on screen, with icons and listeners
		// already set.
		return mView;
	}
	
	@Override
	public void onTaskStudy(boolean isBusy, boolean isTimeOut, KeyItem key, int index) {
		// Whatever the outcome, the study dialog is closed first.
		if (mStudyDialog != null) {
			mStudyDialog.dismiss();
		}
		
		// Busy is tested before timeout, so only the busy message appears when both flags are set.
		if (isBusy) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 正在学习其他按键, 提示
					Toast.makeText(mContext,
							mContext.getString(R.string.device_in_study),
							Toast.LENGTH_LONG).show();
				}
			});
		} else if (isTimeOut) {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// 学习超时
					Toast.makeText(mContext,
							mContext.getString(R.string.study_timeout),
							Toast.LENGTH_LONG).show();
				}
			});
		} else {
			// 更新键值
			KeyRecordManager.update(mContext, key);
			// The list is reloaded and the icons refreshed on the UI thread, where the clicks
			// read the list.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Reloading before repainting lets the just-saved code show this key as
					// studied.
					initKeyList();
					initView();
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		Log.i("key", "onClick");
		Tools.smartVibrate(mContext);
		// A click finds its row only when the button's tag string matches that row's key_tag.
		String tag = v.getTag().toString();
		
		if (tag != null) {
			int index = 0;
			boolean isStudy = false;
			
			// The break leaves index on the first matching item, which the send branches read.
			// Without a match, index reaches the list size, isStudy stays false and the study
			// branch runs without using index.
			for (index = 0; mKeyItemList != null && index < mKeyItemList.size(); index ++) {
				KeyItem item = mKeyItemList.get(index);
				if (tag.equals(item.getTag())) {
					if (item.getKeyCode1() != null) {
						isStudy = true;
					}
					break;
				}
			}
			
			if (isStudy) {				
				// 已经学习过, 发送控制遥控命令
				if (Config.IS_LAN_CONNECTED) { // LAN
					// On LAN the stored code goes out in real time; a false isRecv shows the
					// device_in_study message.
					LanConnection.getInstance().sendRemoteCode(mKeyItemList.get(index).getKeyCode1(),
							TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
								@Override
								public void onMessageSend(boolean isRecv) {
									if (!isRecv) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// 正在学习其他按键, 提示
												Toast.makeText(mContext,
														mContext.getString(R.string.device_in_study),
														Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							});
				} else { // WAN
					// On WAN, not online shows phone_offline; online but not sent shows
					// device_offline.
					WanConnection.getInstance().sendIRCode(mKeyItemList.get(index).getKeyCode1(), TimeType.REALTIME, null,
							new WanConnection.WriteMessageCallback() {
								
								@Override
								public void onMessageWrite(boolean isOnline, boolean isSend,
										boolean isBusy) {
									if (!isOnline) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// 手机离线, 提示
												Toast.makeText(mContext,
														mContext.getString(R.string.phone_offline),
														Toast.LENGTH_LONG).show();
											}
										});
									} else if (!isSend) {
										mContext.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// 智能设备离线, 提示
												Toast.makeText(mContext,
														mContext.getString(R.string.device_offline),
														Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							});
				}
			} else {
				// 关闭旧学习对话框
				if (mStudyDialog != null && mStudyDialog.isShowing()) {
					// The previous dialog is closed before the field is overwritten, so none stays
					// on screen unreachable.
					mStudyDialog.dismiss();
				}
				
				// 开始学习
				mStudyDialog = new StudyDialog(mContext, mDeviceID);
				mStudyDialog.show();
				
				// 学习按键
				if (Config.IS_LAN_CONNECTED) { // LAN
					// The study item holds only the tag, with a null code, and this panel is the
					// callback that receives the outcome in onTaskStudy.
					LanConnection.getInstance().addRfStudyTask(new KeyItem(tag, mDeviceID,
							mRemoteID, false, null), 1, this);
				} else { // WAN
					// The extra write callback acts only when the phone is not online, closing the
					// dialog and showing phone_offline on the UI thread.
					WanConnection.getInstance().addRfStudyTask(new KeyItem(tag, mDeviceID,
							mRemoteID, false, null), 1, this, new WanConnection.WriteMessageCallback() {
						@Override
						public void onMessageWrite(boolean isOnline, boolean isSend,
								boolean isBusy) {
							if (!isOnline) {
								mContext.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (mStudyDialog != null) {
											mStudyDialog.dismiss();
										}
										
										// 手机离线, 提示
										Toast.makeText(mContext,
												mContext.getString(R.string.phone_offline),
												Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Pressing again cancels a restore still pending from the last release, so it cannot
			// overwrite the pressed icon set below.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
			if (v == mOneIv) {
				mOneIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_sel));
			} else if (v == mTwoIv) {
				mTwoIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_sel));
			} else if (v == mThreeIv) {
				mThreeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_combination_sel));
			}
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			// On release a new Timer waits 200 ms, then calls initView to repaint every button
			// from the list.
			mTimer = new Timer();
			
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The task runs on the Timer's thread, so the icon change is posted to the UI
					// thread.
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initView();
							
							// Cancelling after the task runs ends the Timer's background thread.
							mTimer.cancel();
							mTimer.purge();
						}
					});
				}
			}, 200);
			
			
			Log.i("key", "up");
		} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
			// A cancelled gesture is restored the same way as a release.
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
		// Returning false leaves the event unconsumed, so onClick still fires when the finger
		// lifts.
		return false;
	}
}
