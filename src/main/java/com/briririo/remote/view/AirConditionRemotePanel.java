/*
 * Drives an air-conditioner remote screen with six fixed keys and any number of user-added keys.
 * Each key is tied to a stored key record, and whether that record holds a key code decides if a
 * press sends the code or starts learning one. The constructor inflates the layout, loads this
 * device and remote's records sorted by numeric tag, then draws every key from that list; each
 * later record change repeats the same initKeyList then initView pair. Touches swap in a pressed
 * image and restore it 200 ms after release. Clicks either send a code or open a study dialog
 * whose result arrives in onTaskStudy, which saves the record and redraws. Config.IS_LAN_CONNECTED
 * is read at each request to choose between the LAN and WAN connection.
 */
package com.briririo.remote.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.remote.R;
import com.briririo.remote.been.KeyItem;
import com.briririo.remote.been.RemotePanel;
import com.briririo.remote.been.TimeType;
import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.LanConnection.SendMessageCallback;
import com.briririo.remote.connection.LanConnection.StudyTaskCallback;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.connection.WanConnection.WriteMessageCallback;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.Tools;
import com.briririo.remote.view.AirConditionAddKeyDialog.AddCallBack;
import com.briririo.remote.view.KeyLongClickedChoiceDialog.ChoiceCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The panel is the click, touch and long-click listener for every key view and the study callback
 * given to both connections, so all key events and study results land in this one object.
 */
@SuppressLint("NewApi")
public class AirConditionRemotePanel implements OnClickListener, RemotePanel, OnTouchListener,
		StudyTaskCallback, OnLongClickListener {

	/**
	 * Root view handed out by getView; every other view is looked up inside it.
	 */
	private RelativeLayout mView;
	/**
	 * Container that receives the frames built for added keys.
	 */
	private RelativeLayout mKeyRl;
	private ImageView mPowerOnIv;
	private ImageView mPowerOffIv;
	private ImageView mRefrigerationIv;
	private ImageView mHeatIv;
	private ImageView mAerationIv;
	private ImageView mAutoIv;
	private TextView mRefrigerationTempTv;
	private TextView mHeatTempTv;
	private TextView mAerationTv;
	private TextView mAutoTv;
	private TextView mNameTv;
	private ImageView mAddIv;
	/**
	 * Used both as a Context and for runOnUiThread, because connection callbacks and timer tasks
	 * can run off the UI thread.
	 */
	private Activity mContext;
	/**
	 * Device and remote ids are passed to every query, delete and new KeyItem, which keeps the
	 * records scoped to this one remote.
	 */
	private String mDeviceID;
	private String mRemoteID;
	private String mName;
	/**
	 * Only one study dialog is tracked; each new study dismisses a showing one before replacing
	 * it, and onTaskStudy or an offline WAN reply closes it.
	 */
	private StudyDialog mStudyDialog;
	/**
	 * One timer shared by all keys to restore a key's resting image; a touch down on any key
	 * cancels it.
	 */
	private Timer mTimer;
	/**
	 * Key records in ascending numeric tag order, rebuilt by initKeyList; views find their record
	 * by comparing their tag string with the record's tag.
	 */
	private List<KeyItem> mKeyItemList;
	/**
	 * Numeric tag of the last added key placed in the layout, or 0 when none is drawn; it is both
	 * the view id the next added key is placed below and the base for the next new tag.
	 */
	private int mLastKeyId = 0;
	/**
	 * Frames built for added keys are kept here so initView can remove them before rebuilding
	 * instead of stacking duplicates.
	 */
	private List<FrameLayout> mAddList;

	/**
	 * The order matters: findView must bind the views before initView touches them, and
	 * initKeyList must load the records first so the drawn state matches what is stored.
	 */
	public AirConditionRemotePanel(Activity context, String deviceID, String remoteID, String name) {
		mContext = context;
		mDeviceID = deviceID;
		mRemoteID = remoteID;
		mName = name;
		mKeyItemList = new ArrayList<KeyItem>();
		mAddList = new ArrayList<FrameLayout>();
		findView();
		initKeyList();
		initView();
	}

	private void findView() {
		mView = (RelativeLayout) View.inflate(mContext, R.layout.air_condition_view, null)
				.findViewById(R.id.air_condition_rl);

		mNameTv = (TextView) mView.findViewById(R.id.ac_remote_name_tv);

		mPowerOnIv = (ImageView) mView.findViewById(R.id.ac_remote_on_iv);
		mPowerOffIv = (ImageView) mView.findViewById(R.id.ac_remote_off_iv);

		mRefrigerationIv = (ImageView) mView.findViewById(R.id.ac_remote_refrigeration_iv);
		mHeatIv = (ImageView) mView.findViewById(R.id.ac_remote_heat_iv);
		mAerationIv = (ImageView) mView.findViewById(R.id.ac_remote_aeration_iv);
		mAutoIv = (ImageView) mView.findViewById(R.id.ac_remote_auto_iv);

		mRefrigerationTempTv = (TextView) mView.findViewById(R.id.ac_remote_refrigeration_tv);
		mHeatTempTv = (TextView) mView.findViewById(R.id.ac_remote_heat_tv);
		mAerationTv = (TextView) mView.findViewById(R.id.ac_remote_aeration_tv);
		mAutoTv = (TextView) mView.findViewById(R.id.ac_remote_auto_tv);
		
		mAddIv = (ImageView) mView.findViewById(R.id.air_condition_add_iv);
		mKeyRl = (RelativeLayout) mView.findViewById(R.id.ac_key_rl);

		// The fixed keys get all three listeners, while the add button gets only a click listener,
		// so it has no pressed image and no long-press menu.
		mPowerOnIv.setOnClickListener(this);
		mPowerOffIv.setOnClickListener(this);
		mRefrigerationIv.setOnClickListener(this);
		mHeatIv.setOnClickListener(this);
		mAerationIv.setOnClickListener(this);
		mAutoIv.setOnClickListener(this);
		mAddIv.setOnClickListener(this);
		

		mPowerOnIv.setOnTouchListener(this);
		mPowerOffIv.setOnTouchListener(this);
		mRefrigerationIv.setOnTouchListener(this);
		mHeatIv.setOnTouchListener(this);
		mAerationIv.setOnTouchListener(this);
		mAutoIv.setOnTouchListener(this);

		mPowerOnIv.setOnLongClickListener(this);
		mPowerOffIv.setOnLongClickListener(this);
		mRefrigerationIv.setOnLongClickListener(this);
		mHeatIv.setOnLongClickListener(this);
		mAerationIv.setOnLongClickListener(this);
		mAutoIv.setOnLongClickListener(this);
	}

	/**
	 * Restores one key's resting image after a press. It finds the record whose tag matches the
	 * view's tag, then for tags "01" to "06" picks the study or unstudy drawable depending on
	 * whether that record has a key code, and for any other tag shows the record's own icon.
	 * Labels are left alone. If several records share a tag, the last match wins.
	 */
	private void initSingleView(View view) {
		boolean isHaveKeyRecord = false;
		String icon = null;
		for (int i=0; mKeyItemList!=null && i<mKeyItemList.size(); i++) {
			if (mKeyItemList.get(i) != null && view.getTag().equals(mKeyItemList.get(i).getTag())) {
				if (mKeyItemList.get(i).getKeyCode1() != null) {
					isHaveKeyRecord = true;
				}
				if (mKeyItemList.get(i) != null) {
					icon = mKeyItemList.get(i).getIcon();
				}
			}
		}
		if ("01".equals(view.getTag())) {
			if (isHaveKeyRecord) {
				mPowerOnIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.power_on_study));
			} else {
				mPowerOnIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.power_on_unstudy));
			}
		} else if ("02".equals(view.getTag())) {
			if (isHaveKeyRecord) {
				mRefrigerationIv.setImageBitmap(IconResource.getInstance().getResource(
						mContext, R.drawable.ac_refrigeration_study));
			} else {
				mRefrigerationIv.setImageBitmap(IconResource.getInstance().getResource(
						mContext, R.drawable.ac_refrigeration_unstudy));
			}
		} else if ("03".equals(view.getTag())) {
			if (isHaveKeyRecord) {
				mHeatIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.ac_heating_study));
			} else {
				mHeatIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.ac_heating_unstudy));
			}
		} else if ("04".equals(view.getTag())) {
			if (isHaveKeyRecord) {
				mAerationIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.ac_aeration_study));
			} else {
				mAerationIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.ac_aeration_unstudy));
			}
		} else if ("05".equals(view.getTag())) {
			if (isHaveKeyRecord) {
				mAutoIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.ac_automatic_study));
			} else {
				mAutoIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.ac_automatic_unstudy));
			}
		} else if ("06".equals(view.getTag())) {
			if (isHaveKeyRecord) {
				mPowerOffIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.power_off_study));
			} else {
				mPowerOffIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.power_off_unstudy));
			}
		} else {
			((ImageView) view).setImageBitmap(IconResource.getInstance().getResource(mContext,
					icon));
		}
	}

	@Override
	public void initView(Object... parameter) {
		if (mName != null) {
			mNameTv.setText(mName);
		}
		mPowerOnIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
				R.drawable.power_on_unstudy));
		mPowerOffIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
				R.drawable.power_off_unstudy));

		mRefrigerationIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
				R.drawable.ac_refrigeration_unstudy));
		mHeatIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
				R.drawable.ac_heating_unstudy));
		mAerationIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
				R.drawable.ac_aeration_unstudy));
		mAutoIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
				R.drawable.ac_automatic_unstudy));

		mRefrigerationTempTv.setText(mContext.getString(R.string.temperature));
		mRefrigerationTempTv.setTextColor(Color.BLACK);
		mHeatTempTv.setText(mContext.getString(R.string.temperature));
		mHeatTempTv.setTextColor(Color.BLACK);
		mAerationTv.setText(mContext.getString(R.string.temperature));
		mAerationTv.setTextColor(Color.BLACK);
		mAutoTv.setText(mContext.getString(R.string.temperature));
		mAutoTv.setTextColor(Color.BLACK);
		
		// Removing the old frames first stops repeated calls after a study, delete or clear from
		// leaving stale added keys on screen.
		int i = 0;
		for (i=0; i<mAddList.size(); i++) {
			mKeyRl.removeView(mAddList.get(i));
		}
		mAddList.clear();
		for (i=0; mKeyItemList != null && i < mKeyItemList.size(); i++) {
			KeyItem item = mKeyItemList.get(i);
			if (item != null) {
				String tag = item.getTag();
				String keycode = item.getKeyCode1();
				String name = item.getName();
				// Records without a key code are skipped, so an unlearned fixed key keeps the
				// reset look, and an added key without a code is not drawn at all.
				if (tag != null && keycode != null) {
					if ("01".equals(tag)) {
						mPowerOnIv.setImageBitmap(IconResource.getInstance().getResource(
								mContext, R.drawable.power_on_study));
					} else if ("02".equals(tag)) {
						mRefrigerationIv.setImageBitmap(IconResource.getInstance().getResource(
								mContext, R.drawable.ac_refrigeration_study));
						// For the four mode keys the stored name, such as a temperature followed
						// by the centigrade string, replaces the placeholder label and turns
						// white.
						mRefrigerationTempTv.setText(name);
						mRefrigerationTempTv.setTextColor(Color.WHITE);
					} else if ("03".equals(tag)) {
						mHeatIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
								R.drawable.ac_heating_study));
						mHeatTempTv.setText(name);
						mHeatTempTv.setTextColor(Color.WHITE);
					} else if ("04".equals(tag)) {
						mAerationIv.setImageBitmap(IconResource.getInstance().getResource(
								mContext, R.drawable.ac_aeration_study));
						mAerationTv.setText(name);
						mAerationTv.setTextColor(Color.WHITE);
					} else if ("05".equals(tag)) {
						mAutoIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
								R.drawable.ac_automatic_study));
						mAutoTv.setText(name);
						mAutoTv.setTextColor(Color.WHITE);
					} else if ("06".equals(tag)) {
						mPowerOffIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
								R.drawable.power_off_study));
					} else {
						// Any tag beyond the six fixed ones is an added key. It is built as a 200
						// by 50 dp frame with the icon centred and the name right-aligned, and it
						// is chained below the previous added key.
						Log.i("heart", "add list size is:"+mAddList.size());
						Log.i("heart", "parameter size is:"+parameter.length);
						FrameLayout fl = new FrameLayout(mContext);
						ImageView keyIcon = new ImageView(mContext);
						keyIcon.setImageBitmap(IconResource.getInstance().getResource(mContext, item.getIcon()));
						FrameLayout.LayoutParams iconLP = new FrameLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						iconLP.gravity = Gravity.CENTER;
						keyIcon.setLayoutParams(iconLP);
						LayoutParams lp = new RelativeLayout.LayoutParams(
								LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						// The first added key sits below the auto-mode frame and each later one
						// below the frame whose id is the previous key's tag. With tags 7, 8 and 9
						// in sorted order, 7 goes below ac_remote_auto_fl, 8 below id 7 and 9
						// below id 8.
						if (mLastKeyId == 0) {
							lp.addRule(RelativeLayout.BELOW, R.id.ac_remote_auto_fl);
						} else {
							lp.addRule(RelativeLayout.BELOW, mLastKeyId);
						}

						// The frame's id is the numeric tag so the next key's BELOW rule can refer
						// to it; Integer.valueOf throws on a tag that is not a number.
						fl.setId(Integer.valueOf(item.getTag()));
						lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
						lp.width = dp2px(200);
						lp.height = dp2px(50);
						fl.addView(keyIcon);
						
						TextView keyName = new TextView(mContext);
						keyName.setGravity(Gravity.CENTER);
						keyName.setTextColor(Color.WHITE);
						FrameLayout.LayoutParams nameLP = new FrameLayout.LayoutParams(
								dp2px(80), LayoutParams.WRAP_CONTENT);
						nameLP.rightMargin = dp2px(8);
						nameLP.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
						keyName.setLayoutParams(nameLP);
						keyName.setText(item.getName());
						fl.addView(keyName);
						
						// Because the list is sorted in ascending order, mLastKeyId ends as the
						// highest added tag drawn, and onClick adds one to it for the next new
						// key.
						mLastKeyId = Integer.parseInt(tag);
						Log.i("heart", "init view,tag :"+mLastKeyId);
						mAddList.add(fl);
						mKeyRl.addView(fl, lp);
						keyIcon.setOnClickListener(this);
						// The touch, click and long-click handlers read the icon's tag to find the
						// record, so the listeners go on the icon rather than on the frame.
						keyIcon.setTag(tag);
						keyIcon.setOnTouchListener(this);
						keyIcon.setOnLongClickListener(this);
					}
				}
			}
		}
	}

	/**
	 * Reloads mKeyItemList from the stored records of this device and remote. mLastKeyId is reset
	 * here and only set again by initView, so every call here is followed by initView.
	 */
	private void initKeyList() {
		mLastKeyId = 0;
		mKeyItemList.clear();
		Cursor cursor = KeyRecordManager.queryKeyRecord(mContext, mDeviceID, mRemoteID);
		if (cursor != null) {
			// Each row becomes a KeyItem carrying the stored tag, code and name; the icon is set
			// afterwards through setIcon.
			while (cursor.moveToNext()) {
				int tagIndex = cursor.getColumnIndex("key_tag");
				int keyCodeIndex = cursor.getColumnIndex("key_code1");
				int keyNameIndex = cursor.getColumnIndex("key_name");
				int keyIconIndex = cursor.getColumnIndex("icon");
				String tag = cursor.getString(tagIndex);
				String keyCode = cursor.getString(keyCodeIndex);
				String keyName = cursor.getString(keyNameIndex);
				String icon = cursor.getString(keyIconIndex);
				KeyItem item = new KeyItem(tag, mDeviceID, mRemoteID, false, keyCode, keyName);
				item.setIcon(icon);
				mKeyItemList.add(item);
			}
			cursor.close();
		}
		// Sorting by numeric value rather than string order matters once added tags pass 9. As
		// strings "10" would sort before "7", so the last added key drawn, and with it mLastKeyId,
		// would not be the highest tag.
		Collections.sort(mKeyItemList, new Comparator<KeyItem>() {

			@Override
			public int compare(KeyItem lhs, KeyItem rhs) {
				int i = 0;
				try{
					// Tags such as "01" and "7" compare as 1 and 7; a tag that fails to parse
					// compares as equal to anything.
					i = Integer.parseInt(lhs.getTag())
							- Integer.parseInt(rhs.getTag());
				}catch(NumberFormatException e) {
					e.printStackTrace();
				}
				return i;
			}
		});
		KeyRecordManager.close();
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onTouch(final View v, MotionEvent event) {
		// Down cancels any pending restore, so a quick second press is not reset to the resting
		// image midway.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
			if (v == mPowerOnIv) {
				mPowerOnIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.power_on_sel));
			} else if (v == mPowerOffIv) {
				mPowerOffIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.power_off_sel));
			} else if (v == mRefrigerationIv) {
				mRefrigerationIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.ac_refrigeration_sel));
			} else if (v == mHeatIv) {
				mHeatIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.ac_heating_sel));
			} else if (v == mAerationIv) {
				mAerationIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.ac_aeration_sel));
			} else if (v == mAutoIv) {
				mAutoIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
						R.drawable.ac_automatic_sel));
			} else {
				// For an added key the pressed image comes from its stored icon name with "_study"
				// replaced by "_sel"; a name without "_study" is shown unchanged.
				String icon = null;
				for (int i=0; mKeyItemList!=null && i<mKeyItemList.size(); i++) {
					if (mKeyItemList.get(i) != null && v.getTag().equals(mKeyItemList.get(i).getTag())) {
						if (mKeyItemList.get(i) != null) {
							icon = mKeyItemList.get(i).getIcon();
						}
					}
				}
				Log.i("heart", "icon:"+icon);
				((ImageView) v).setImageBitmap(IconResource.getInstance().getResource(
						mContext, icon.replace("_study", "_sel")));
			}
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			// A TimerTask runs on the timer's own thread, so the restore is posted to the UI
			// thread 200 ms after release, and the timer then cancels itself.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					mContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							initSingleView(v);
							mTimer.cancel();
							mTimer.purge();
						}
					});
				}
			}, 200);
			Log.i("key", "up");
		} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
			// A cancelled touch gets the same delayed restore so the key does not stay in its
			// pressed image.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					mContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							initSingleView(v);
							mTimer.cancel();
							mTimer.purge();
						}
					});
				}
			}, 200);
			Log.i("key", "cancel");
			// A cancelled gesture, for example one the gallery takes over to scroll, is no click.
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v == mAddIv) {
			Log.i("heart", "add");
			if (mStudyDialog != null && mStudyDialog.isShowing()) {
				mStudyDialog.dismiss();
			}
			mStudyDialog = new StudyDialog(mContext, mDeviceID);
			mStudyDialog.show();
			String tag = null;
			// New tags continue after the highest added tag. With no added key the first tag is
			// "7", right after the six fixed tags; with mLastKeyId at 9 the next tag is "10".
			if (mLastKeyId == 0) {
				tag = "7";
			} else {
				tag = (mLastKeyId + 1) + "";
			}
			Log.i("heart", "key tag:"+tag);
			// The new KeyItem carries no key code, and the learned result comes back later through
			// onTaskStudy with this panel as the callback.
			if (Config.IS_LAN_CONNECTED) {
				LanConnection.getInstance().addStudyTask(
						new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, this);
			} else {
				WanConnection.getInstance().addIrStudyTask(
						new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, this,
						new WriteMessageCallback() {

							@Override
							public void onMessageWrite(boolean isOnline, boolean isSend,
									boolean isBusy) {
								// Only the offline case is handled here: the study dialog is
								// dismissed and the phone-offline message is shown.
								if (!isOnline) {
									mContext.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if (mStudyDialog != null) {
												mStudyDialog.dismiss();
											}
											Toast.makeText(mContext,
													mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG)
													.show();
										}
									});
								}
							}
						});
			}
		} else {
			Log.i("key", "onClick");
			Tools.smartVibrate(mContext);
			// The loop stops at the first record with a matching tag, leaving i on that record,
			// and the send calls below read the key code from it again.
			String tag = v.getTag().toString();
			if (tag != null) {
				boolean isStudy = false;
				int i = 0;
				for (i=0; mKeyItemList!=null && i<mKeyItemList.size(); i++) {
					KeyItem item = mKeyItemList.get(i);
					if (tag.equals(item.getTag())) {
						if (item.getKeyCode1() != null) {
							isStudy = true;
						}
						break;
					}
				}
				// A key with a stored code sends it in real time. A key whose record lacks a code,
				// or that has no record, starts learning for that same tag instead.
				if (isStudy) {
					if (Config.IS_LAN_CONNECTED) {
						LanConnection.getInstance().sendRemoteCode(mKeyItemList.get(i).getKeyCode1(),
								TimeType.REALTIME, null, new SendMessageCallback() {
									
									@Override
									public void onMessageSend(boolean isRecv) {
										// Over the LAN, an unreceived send is reported with the
										// device-in-study message.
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
						WanConnection.getInstance().sendIRCode(mKeyItemList.get(i).getKeyCode1(),
								TimeType.REALTIME, null, new WriteMessageCallback() {

									@Override
									public void onMessageWrite(boolean isOnline, boolean isSend,
											boolean isBusy) {
										// Over the WAN, the phone being offline is reported first;
										// if the phone is online but the code was not sent, the
										// device is reported offline.
										if (!isOnline) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(
															mContext,
															mContext.getString(R.string.phone_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (!isSend) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(
															mContext,
															mContext.getString(R.string.device_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								});
					}
				} else {
					if (mStudyDialog != null && mStudyDialog.isShowing()) {
						mStudyDialog.dismiss();
					}
					mStudyDialog = new StudyDialog(mContext, mDeviceID);
					mStudyDialog.show();
					if (Config.IS_LAN_CONNECTED) {
						LanConnection.getInstance().addStudyTask(
								new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, this);
					} else {
						WanConnection.getInstance().addIrStudyTask(
								new KeyItem(tag, mDeviceID, mRemoteID, false, null), 1, this,
								new WriteMessageCallback() {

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
													Toast.makeText(mContext,
															mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG)
															.show();
												}
											});
										}
									}
								});
					}
				}

			}
		}

	}

	@Override
	public boolean onLongClick(View v) {
		final String tag = v.getTag().toString();
		if (tag != null) {
			boolean isStudy = false;
			int i = 0;
			for (i=0; mKeyItemList!=null && i<mKeyItemList.size(); i++) {
				KeyItem item = mKeyItemList.get(i);
				if (tag.equals(item.getTag())) {
					if (item.getKeyCode1() != null) {
						isStudy = true;
					}
					break;
				}
			}
			if (isStudy) {
				KeyLongClickedChoiceDialog dialog = new KeyLongClickedChoiceDialog(mContext,
						new ChoiceCallback() {

							@Override
							public void onChoice(int choice) {
								// 1: study the key again, 2: delete the key record
								if (choice == KeyLongClickedChoiceDialog.STUDY_AGAIN) {
									if (mStudyDialog != null && mStudyDialog.isShowing()) {
										mStudyDialog.dismiss();
									}
									mStudyDialog = new StudyDialog(mContext, mDeviceID);
									mStudyDialog.show();
									// Re-study reuses the key's own tag, so the newly learned code
									// is saved under the same tag in onTaskStudy.
									if (Config.IS_LAN_CONNECTED) {
										LanConnection.getInstance().addStudyTask(
												new KeyItem(tag, mDeviceID, mRemoteID, false, null),
												1, AirConditionRemotePanel.this);
									} else {
										WanConnection.getInstance().addIrStudyTask(
												new KeyItem(tag, mDeviceID, mRemoteID, false, null),
												1, AirConditionRemotePanel.this,
												new WriteMessageCallback() {

													@Override
													public void onMessageWrite(boolean isOnline,
															boolean isSend, boolean isBusy) {
														if (!isOnline) {
															mContext.runOnUiThread(new Runnable() {
																
																@Override
																public void run() {
																	if (mStudyDialog != null) {
																		mStudyDialog.dismiss();
																	}
																	Toast.makeText(
																			mContext,
																			mContext.getString(R.string.phone_offline),
																			Toast.LENGTH_LONG).show();
																}
															});
														}
													}
												});
									}

								} else if (choice == KeyLongClickedChoiceDialog.DELETE_KEY_CODE) {
									// Deleting just this tag's record, then reloading and
									// redrawing, returns a fixed key to its unstudied look and
									// removes an added key's frame.
									KeyRecordManager.delete(mContext, mDeviceID, mRemoteID, tag);
									initKeyList();
									initView();
								}
							}
						});
				dialog.show();
			}
			return true;
		}
		return true;
	}

	public RelativeLayout getView() {
		return mView;
	}

	@Override
	public void onKeyRecordClear() {
		KeyRecordManager.delete(mContext, mDeviceID, mRemoteID);
		initKeyList();
		initView();
	}

	@Override
	public void onTaskStudy(final boolean isBusy, final boolean isTimeOut, final KeyItem key,
			final int index) {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mStudyDialog != null && mStudyDialog.isShowing()) {
					mStudyDialog.dismiss();
				}
				if (isBusy) {
					Toast.makeText(mContext, mContext.getString(R.string.device_in_study),
							Toast.LENGTH_LONG).show();
				} else if (isTimeOut) {
					Toast.makeText(mContext, mContext.getString(R.string.study_timeout),
							Toast.LENGTH_LONG).show();
				} else if ("01".equals(key.getTag()) || "06".equals(key.getTag())) {
					KeyRecordManager.update(mContext, key);
					initKeyList();
					initView();
				} else {
					// Tags above 6 are added keys and the user picks an icon and a temperature;
					// the mode keys 02 to 05 ask only for a temperature. Integer.valueOf throws on
					// a tag that is not a number.
					if (Integer.valueOf(key.getTag())>6) {
						AirConditionAddKeyDialog dialog = new AirConditionAddKeyDialog(mContext, new AddCallBack() {
							
							@Override
							public void onAdd(String icon, String temperature) {
								// Name and icon are set on the key before update so the stored
								// record holds them and the reload shows them. A temperature of 26
								// becomes "26" followed by the centigrade string.
								key.setName(temperature
										+ mContext.getString(R.string.centigrade));
								key.setIcon(icon);
								KeyRecordManager.update(mContext, key);
								initKeyList();
								initView();
							}
						});
						dialog.show();
					} else {
						TemperatureDialog dialog = new TemperatureDialog(mContext,
								new TemperatureDialog.CallBack() {

									@Override
									public void onResult(String temperature) {
										key.setName(temperature
												+ mContext.getString(R.string.centigrade));
										KeyRecordManager.update(mContext, key);
										initKeyList();
										initView();
									}
								});
						dialog.show();
					}
				}
			}
		});
	}
	
	/**
	 * Converts dp to pixels with the screen density, adding 0.5 before truncating so the result
	 * rounds to the nearest pixel. At density 1.5, 50 dp gives 75.5 and then 75; at density 2.0,
	 * 200 dp gives 400.
	 */
	private int dp2px(int dp) {
		float scale = mContext.getResources().getDisplayMetrics().density;
		return (int) (dp*scale+0.5f);
	}

	@Override
	public void refreshPartView() {
	}

}
