/*
 * Shows a four-button RF remote panel for one device and remote: buttons one to three are single
 * keys and button four is a combination key. Key rows for the device and remote are loaded from
 * KeyRecordManager into mKeyItemList, and initView paints each button as studied or unstudied from
 * that list. A click on a studied key sends its stored code over LAN or WAN, as
 * Config.IS_LAN_CONNECTED selects. A click on an unstudied key opens a StudyDialog and queues a
 * study task; its result comes back through onTaskStudy, which saves the code and reloads the list
 * and icons. onTouch shows a pressed icon and restores the normal icons 200 ms after release.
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
 * 射频遥控皮肤, 四个按键
 * 
 */
@SuppressLint("NewApi")
public class RfThreeKeyPanel implements RemotePanel, LanConnection.StudyTaskCallback, View.OnClickListener,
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
	 * 记录按钮
	 */
	private ImageView mThreeIv;
	
	/**
	 * 组合按钮
	 */
	private ImageView mFourIv;
	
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
	public RfThreeKeyPanel(Activity context, String deviceID, String remoteID, String name) {
		this.mContext = context;
		this.mDeviceID = deviceID;
		this.mRemoteID = remoteID;
		this.mName = name;
		this.mKeyItemList = new ArrayList<KeyItem>();
		
		// Only the inner LinearLayout of the inflated layout is kept, and findView looks up the
		// four buttons under it, so their ids must sit inside that layout.
		this.mView = (LinearLayout) LinearLayout.inflate(mContext,
				R.layout.rf_three_key, null).findViewById(R.id.rf_three_key_page_ll);
		// The order matters: the buttons must be bound before initView paints them, and the list
		// must be loaded before initView reads it; listeners are attached last, once the icons are
		// set.
		findView();
		initKeyList();
		initView();
		setListener();
	}
	
	/**
	 * 绑定组件
	 */
	private void findView() {
		mOneIv = (ImageView) mView.findViewById(R.id.rf_three_key_one_iv);
		mTwoIv = (ImageView) mView.findViewById(R.id.rf_three_key_two_iv);
		mThreeIv = (ImageView) mView.findViewById(R.id.rf_three_key_three_iv);
		mFourIv = (ImageView) mView.findViewById(R.id.rf_three_key_four_iv);
	}

	/**
	 * 获取遥控下按键的集合
	 */
	private void initKeyList() {
		// Cleared first so that each reload replaces the list instead of appending duplicate rows.
		mKeyItemList.clear();

		// When no cursor comes back the list stays empty, and initView then shows every button as
		// unstudied.
		Cursor cursor = KeyRecordManager.queryKeyRecord(mContext, mDeviceID, mRemoteID);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int tagIndex = cursor.getColumnIndex("key_tag");
				int keyCodeIndex = cursor.getColumnIndex("key_code1");
				int keyNameIndex = cursor.getColumnIndex("key_name");
				String tag = cursor.getString(tagIndex);
				String keyCode = cursor.getString(keyCodeIndex);
				String keyName = cursor.getString(keyNameIndex);

				// key_code1 may be null for a row; onClick treats a matching item with a null code
				// as unstudied and starts learning instead of sending.
				KeyItem item = new KeyItem(tag, mDeviceID, mRemoteID, false, keyCode, keyName);
				mKeyItemList.add(item);
			}
			cursor.close();
		}
		// Called whether or not a cursor was returned, after the cursor itself is closed.
		KeyRecordManager.close();
	}
	
	/**
	 * 设置监听器
	 */
	private void setListener() {
		// Each button shares this object as both its click and its touch listener; onClick tells
		// buttons apart by view tag and onTouch by view identity.
		this.mOneIv.setOnClickListener(this);
		this.mTwoIv.setOnClickListener(this);
		this.mThreeIv.setOnClickListener(this);
		this.mFourIv.setOnClickListener(this);
		
		this.mOneIv.setOnTouchListener(this);
		this.mTwoIv.setOnTouchListener(this);
		this.mThreeIv.setOnTouchListener(this);
		this.mFourIv.setOnTouchListener(this);
	}
	
	@Override
	public void onKeyRecordClear() {
		// Deletes the stored keys of this device and remote, then reloads the now empty list and
		// repaints, leaving all four buttons unstudied.
		KeyRecordManager.delete(mContext, mDeviceID, mRemoteID);
		initKeyList();
		initView();
	}
	
	@Override
	public void initView(Object...parameter) {
		// All four buttons are first reset to the unstudied icons, so a button with no matching
		// row keeps that look; the loop below then overlays studied icons.
		mOneIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_unstudy));
		mTwoIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_unstudy));
		mThreeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_unstudy));
		mFourIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_combination_unstudy));
		
		// Tags map to buttons: "01" to one, "02" to two, "03" to three and "04" to the combination
		// button. For example, a single row with tag "03" turns only button three to the studied
		// icon.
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
					mThreeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_study));
				} else if ("04".equals(item.getTag())) {
					mFourIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_combination_study));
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
		// Returns the inner layout the host places on screen; the constructor has already set its
		// icons and listeners.
		return mView;
	}
	
	@Override
	public void onTaskStudy(boolean isBusy, boolean isTimeOut, KeyItem key, int index) {
		// The study dialog is dismissed first, whatever the outcome: busy, timed out or learned.
		if (mStudyDialog != null) {
			mStudyDialog.dismiss();
		}
		
		// isBusy is checked before isTimeOut, so a busy report shows only the busy message even
		// when both flags are set.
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
					// The list is reloaded before repainting so the newly saved code turns this
					// key's icon to studied.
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
		// A click finds its row only when the button's tag string equals that row's key_tag.
		String tag = v.getTag().toString();
		
		if (tag != null) {
			int index = 0;
			boolean isStudy = false;
			
			// The first item whose tag matches ends the search with index on that item, which the
			// send branches read. With no match, index ends equal to the list size and isStudy
			// stays false, so the study branch runs and index is not used.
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
					// On LAN the stored code is sent in real time; a false isRecv shows the
					// device_in_study message.
					LanConnection.getInstance().sendRemoteCode(mKeyItemList.get(index).getKeyCode1(), TimeType.REALTIME, null, new LanConnection.SendMessageCallback() {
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
					// On WAN a phone that is not online gets the phone_offline message; an online
					// phone whose write was not sent gets the device_offline message.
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
					// The old dialog is closed before its reference is replaced, so no dialog is
					// left showing without a handle.
					mStudyDialog.dismiss();
				}
				
				// 开始学习
				mStudyDialog = new StudyDialog(mContext, mDeviceID);
				mStudyDialog.show();
				
				// 学习按键
				if (Config.IS_LAN_CONNECTED) { // LAN
					// The study item carries only the tag, with a null code; this panel is passed
					// as the callback, so the outcome arrives in onTaskStudy.
					LanConnection.getInstance().addRfStudyTask(new KeyItem(tag, mDeviceID,
							mRemoteID, false, null), 1, this);
				} else { // WAN
					// The WAN path also takes a write callback, which acts only when the phone is
					// not online: it closes the dialog and shows phone_offline on the UI thread.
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
			// A new press cancels a restore still pending from an earlier release, so the pressed
			// icon drawn below is not overwritten within those 200 ms.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
			if (v == mOneIv) {
				mOneIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_sel));
			} else if (v == mTwoIv) {
				mTwoIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_sel));
			} else if (v == mThreeIv) {
				mThreeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_sel));
			} else if (v == mFourIv) {
				mFourIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.rf_key_icon_combination_sel));
			}
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			// A fresh Timer restores the icons 200 ms after release by calling initView, which
			// repaints from the list rather than only undoing the pressed icon.
			mTimer = new Timer();
			
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// Timer tasks run on the Timer's own thread, so the view work is posted to the
					// UI thread.
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							initView();
							
							// The timer is cancelled once its single task has run, so its
							// background thread ends.
							mTimer.cancel();
							mTimer.purge();
						}
					});
				}
			}, 200);
			
			
			Log.i("key", "up");
		} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
			// A cancelled gesture restores the icons the same way as a release.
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
		// Returning false leaves the event unconsumed, so the click listener still runs when the
		// finger lifts.
		return false;
	}
}
