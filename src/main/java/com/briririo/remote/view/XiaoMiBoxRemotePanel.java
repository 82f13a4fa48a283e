/*
 * Builds a remote-control panel view and turns presses on it into fixed IR code strings sent to a
 * device. The constructor inflates the layout and wires the listeners (findView), then draws every
 * button in its idle image (initView). The four plain buttons send their code from onClick, while
 * the direction pad and centre key send theirs from onTouch on ACTION_DOWN after working out which
 * region was hit; onTouch also swaps in a pressed image. Each send goes through LanConnection when
 * Config.IS_LAN_CONNECTED is set and through WanConnection otherwise. On release or cancel, a 50
 * ms Timer held in the shared mTimer field restores the idle images on the UI thread.
 */
package com.briririo.remote.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briririo.remote.R;
import com.briririo.remote.been.RemotePanel;
import com.briririo.remote.been.TimeType;
import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.Tools;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The class is its own click and touch listener, so both handlers tell the buttons apart by
 * comparing the incoming View with the fields by identity.
 */
public class XiaoMiBoxRemotePanel implements RemotePanel, View.OnTouchListener, View.OnClickListener {
	/**
	 * Activity used to inflate the layout, load bitmaps, read strings, vibrate, and post toasts
	 * and image resets back to the UI thread.
	 */
	private Activity mContext;
	private LinearLayout mView;
	private ImageView mPowerIv;
	private ImageView mHomeIv;
	private ImageView mMenuIv;
	private ImageView mBackIv;
	/**
	 * The direction pad image gets only a touch listener, so its keys are sent from onTouch and
	 * never from onClick.
	 */
	private ImageView mDirIv;
	/**
	 * The centre key image sits over the pad and, like mDirIv, is touch-only. A press near its
	 * middle sends the OK code, and any other press on it is handled as a direction.
	 */
	private ImageView mCenterIv;
	private TextView mNameTv;

	/**
	 * The device and remote ids are read only by onKeyRecordClear; mName, when not null, becomes
	 * the label text in initView.
	 */
	private String mDeviceID, mRemoteID, mName;

	/**
	 * Pending timer that restores the idle images after a release. It is replaced on each
	 * ACTION_UP or ACTION_CANCEL and cancelled on the next ACTION_DOWN.
	 */
	private Timer mTimer;

	/**
	 * Stores the ids and the name before building the view, because initView reads mName and the
	 * image fields that findView fills in.
	 */
	public XiaoMiBoxRemotePanel(Activity context, String deviceID, String remoteID, String name) {
		mContext = context;
		mDeviceID = deviceID;
		mRemoteID = remoteID;
		mName = name;
		// findView must run first, since initView dereferences the image fields and would throw a
		// NullPointerException while they are still null.
		findView();
		initView();
	}

	/**
	 * Looks up every view from one inflated layout and registers this object as their listener.
	 */
	private void findView() {
		// The layout is inflated without a parent, and the panel root is taken out of it by id;
		// getView hands that root to the caller to attach.
		mView = (LinearLayout) View.inflate(mContext, R.layout.xiaomi_box, null).findViewById(
				R.id.xiaomi_box_remote_panel);
		mNameTv = (TextView) mView.findViewById(R.id.xiaomi_name_tv);
		mPowerIv = (ImageView) mView.findViewById(R.id.xiaomi_power_iv);
		mHomeIv = (ImageView) mView.findViewById(R.id.xiaomi_home_iv);
		mMenuIv = (ImageView) mView.findViewById(R.id.xiaomi_menu_iv);
		mDirIv = (ImageView) mView.findViewById(R.id.xiaomi_dir_iv);
		mCenterIv = (ImageView) mView.findViewById(R.id.xiaomi_center_iv);
		mBackIv = (ImageView) mView.findViewById(R.id.xiaomi_back_iv);

		// Only the four plain buttons get click listeners, so onClick never receives the pad or
		// the centre key.
		mPowerIv.setOnClickListener(this);
		mHomeIv.setOnClickListener(this);
		mMenuIv.setOnClickListener(this);
		mBackIv.setOnClickListener(this);
		
		mCenterIv.setOnTouchListener(this);
		mDirIv.setOnTouchListener(this);

		// The plain buttons also get the touch listener, which only swaps their pressed image.
		// Because onTouch returns false, the view still runs its own click handling, and onClick
		// fires for the same press.
		mPowerIv.setOnTouchListener(this);
		mHomeIv.setOnTouchListener(this);
		mMenuIv.setOnTouchListener(this);
		mBackIv.setOnTouchListener(this);
	}

	/**
	 * Draws every button in its idle image and sets the label; the varargs parameter is ignored.
	 * It runs once from the constructor and again 50 ms after each release, which is how a pressed
	 * image gets undone.
	 */
	@Override
	public void initView(Object... parameter) {
		// With a null name the label keeps whatever text the layout gives it.
		if (mName != null) {
			mNameTv.setText(mName);
		}
		// The idle power image is power_study; onTouch swaps it for power_sel while the button is
		// pressed.
		mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.power_study));
		mHomeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_home_nor));
		mMenuIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_menu_nor));
		mDirIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_dir_nor));
		mCenterIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_dir_centre_nor));
		mBackIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_back_nor));
	}

	/**
	 * Returns the root layout built in findView; every call returns the same instance.
	 */
	public LinearLayout getView() {
		return mView;
	}

	/**
	 * Removes the stored key records for this device and remote pair through KeyRecordManager.
	 */
	@Override
	public void onKeyRecordClear() {
		KeyRecordManager.delete(mContext, mDeviceID, mRemoteID);
	}

	public void onTaskStudy(boolean result, String deviceId, String remoteId, String tag, int index) {

	}

	/**
	 * Handles the four plain buttons by sending that button's fixed code over LAN or WAN.
	 * Vibration runs before the view is matched, so a view that matches none of the four still
	 * vibrates but sends nothing.
	 */
	@Override
	public void onClick(View v) {
		Tools.smartVibrate(mContext);
		if (v == mPowerIv) {
			// Config.IS_LAN_CONNECTED is read on every press, so a change between LAN and WAN
			// takes effect on the next key.
			if (Config.IS_LAN_CONNECTED) {
				// On the LAN path the code goes out with TimeType.REALTIME and no callback, so
				// nothing here reports how that send ended.
				LanConnection.getInstance()
						.sendRemoteCode(
								"022C121B131C341B331C121C331C121C331C121B3519361B0001332A121B131C331C331C121C331C121C331C111C3519361A0001332B121C111C341C331C121B341C111C341C111C341A361B0001332A121C111B351C331C111B351C111C331C121C331A371B0001332A121C111C331C341C111C341C111C331C121C331C341C0001332A111C121C331C341C111B341C121C331C121C331C331C0001332B111C121C331C331C121C331B131C331C111B351C331C0001332A121C121C331C331C121B341C111C341C111C341C331B0001332B121C111C341C331C111B351B121B351C111C331C341B0001332B121B121C331B351C111C341C111B341B131C331C331D000D",
								TimeType.REALTIME, null, null);
			} else {
				// The WAN callback shows at most one toast. The checks run in order: phone not
				// connected, then device offline, then device busy. The same handling repeats
				// for every key below.
				WanConnection.getInstance()
						.sendIRCode(
								"022C121B131C341B331C121C331C121C331C121B3519361B0001332A121B131C331C331C121C331C121C331C111C3519361A0001332B121C111C341C331C121B341C111C341C111C341A361B0001332A121C111B351C331C111B351C111C331C121C331A371B0001332A121C111C331C341C111C341C111C331C121C331C341C0001332A111C121C331C341C111B341C121C331C121C331C331C0001332B111C121C331C331C121C331B131C331C111B351C331C0001332A121C121C331C331C121B341C111C341C111C341C331B0001332B121C111C341C331C111B351B121B351C111C331C341B0001332B121B121C331B351C111C341C111B341B131C331C331D000D",
								TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
									// Reports the WAN send through three flags. Each toast is
									// posted with runOnUiThread, so it is shown on the UI thread
									// whichever thread delivers the callback.
									@Override
									public void onMessageWrite(boolean isConnected, boolean isDeviceOnline,
											boolean isBusy) {
										// When the phone is connected, the device is online and
										// the device is not busy, no toast is shown.
										if (!isConnected) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.phone_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (!isDeviceOnline) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (isBusy) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_in_study),
															Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								});
			}
		} else if (v == mHomeIv) {
			// Home follows the same LAN-or-WAN pattern as power, with its own code string passed
			// unchanged on both paths.
			if (Config.IS_LAN_CONNECTED) {
				LanConnection.getInstance()
						.sendRemoteCode(
								"022B131B291C121B1F1A291B121B131B291B121B1E1B291B00013F25121B291B131B1E1B291B121B121C291B121B1E1B291B00013F24131B291B121B1E1B291C121B121B2A1A131B1D1B291C00013F24131C281B121B1F1A291C111B131B291B121B1E1B291C00013F24121B291B131B1E1B291B121B131B291B121C1E1A291B00013F25121B291B131B1D1B2A1A131B121B291C121C1D1C281B00013F24131B291B121B1E1B291B131B121B291B131C1C1B291B00013F25131B291B121C1D1C281B121B131B291B121B1F1A291B00013F25121B291B131C1D1B291B121C111C291B121B1E1C281B00013F25121B291B121C1D1B291B131B121B291B131B1D1B2A1C00013E2B131B291B121B1E1B291C111C121B291B121C1E1A291B000D",
								TimeType.REALTIME, null, null);
			} else {
				WanConnection.getInstance()
						.sendIRCode(
								"022B131B291C121B1F1A291B121B131B291B121B1E1B291B00013F25121B291B131B1E1B291B121B121C291B121B1E1B291B00013F24131B291B121B1E1B291C121B121B2A1A131B1D1B291C00013F24131C281B121B1F1A291C111B131B291B121B1E1B291C00013F24121B291B131B1E1B291B121B131B291B121C1E1A291B00013F25121B291B131B1D1B2A1A131B121B291C121C1D1C281B00013F24131B291B121B1E1B291B131B121B291B131C1C1B291B00013F25131B291B121C1D1C281B121B131B291B121B1F1A291B00013F25121B291B131C1D1B291B121C111C291B121B1E1C281B00013F25121B291B121C1D1B291B131B121B291B131B1D1B2A1C00013E2B131B291B121B1E1B291C111C121B291B121C1E1A291B000D",
								TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
									@Override
									public void onMessageWrite(boolean isConnected, boolean isDeviceOnline,
											boolean isBusy) {
										if (!isConnected) {
											mContext.runOnUiThread(new Runnable() {
	
												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.phone_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (!isDeviceOnline) {
											mContext.runOnUiThread(new Runnable() {
	
												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (isBusy) {
											mContext.runOnUiThread(new Runnable() {
	
												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_in_study),
															Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								});
			}
		} else if (v == mMenuIv) {
			// The menu key sends its own code, and the WAN callback below shows the same three
			// toasts as for power.
			if (Config.IS_LAN_CONNECTED) {
				LanConnection.getInstance()
						.sendRemoteCode(
								"022C121C281C121B1E1C281B121B131B1D1B131C281B291C00013E2C121B291B131C1C1C281C121C111C1D1C121B291C281C00013E2C121B291B121C1E1A2A1B121C111C1D1B121C281C281B00013F26121B291C111B1E1B291C111C121B1E1B121C281C281C00013F25111C281C121C1D1B291C111B131B1D1C121C281B291C00013E2C121B291B131B1D1C291A131C111C1D1B131B291B291C00013E2C131A291B121C1D1B291B131B121B1E1C121A291C281C00013F25121B291C111B1E1B291C111B131B1E1B121B291C291B00013E2D111B291B131C1D1A2A1B121C111C1D1B131B291C281B000D",
								TimeType.REALTIME, null, null);
			} else {
				WanConnection.getInstance()
						.sendIRCode(
								"022C121C281C121B1E1C281B121B131B1D1B131C281B291C00013E2C121B291B131C1C1C281C121C111C1D1C121B291C281C00013E2C121B291B121C1E1A2A1B121C111C1D1B121C281C281B00013F26121B291C111B1E1B291C111C121B1E1B121C281C281C00013F25111C281C121C1D1B291C111B131B1D1C121C281B291C00013E2C121B291B131B1D1C291A131C111C1D1B131B291B291C00013E2C131A291B121C1D1B291B131B121B1E1C121A291C281C00013F25121B291C111B1E1B291C111B131B1E1B121B291C291B00013E2D111B291B131C1D1A2A1B121C111C1D1B131B291C281B000D",
								TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
									@Override
									public void onMessageWrite(boolean isConnected, boolean isDeviceOnline,
											boolean isBusy) {
										if (!isConnected) {
											mContext.runOnUiThread(new Runnable() {
	
												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.phone_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (!isDeviceOnline) {
											mContext.runOnUiThread(new Runnable() {
	
												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (isBusy) {
											mContext.runOnUiThread(new Runnable() {
	
												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_in_study),
															Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								});
			}
		} else if (v == mBackIv) {
			// The back key is the last click-driven button; a click on any other view falls
			// through every branch after the vibration.
			if (Config.IS_LAN_CONNECTED) {
				LanConnection.getInstance()
						.sendRemoteCode(
								"022C121B291B131C1D1C291B111B131B1D1C341C281B1E1B00013C27111B291C121B1E1B291B131B111C1D1C341B291C1C1C00013C26121B291C111C1D1B2A1B121B121C1E1A341C291B1D1B00013C27121B291B121C1D1B291C121A131C1D1B351B281C1D1C00013C26121B291C111C1D1C291B111B131B1E1B341C281C1D1C00013C26111C281C121C1D1B291B121B131B1D1C341B291B1D1C00013C26121C281C121B1D1B291C121C111C1D1C341B281B1E1C00013C25131C281B121B1E1C281B131B121C1D1C331C281B1E1B00013C27121C281C111C1D1B291C111C121B1E1C331C281B1E1C00013C26111B291C121C1D1C281C111B131C1D1A351C281C1D1B00013C27111C281C121B1D1B291C121C111C1D1C341C281B1D1C00013C26121C281C121C1C1C281C121C111B1E1C341A2A1B1D1C000D",
								TimeType.REALTIME, null, null);
			} else {
				WanConnection.getInstance()
						.sendIRCode(
								"022C121B291B131C1D1C291B111B131B1D1C341C281B1E1B00013C27111B291C121B1E1B291B131B111C1D1C341B291C1C1C00013C26121B291C111C1D1B2A1B121B121C1E1A341C291B1D1B00013C27121B291B121C1D1B291C121A131C1D1B351B281C1D1C00013C26121B291C111C1D1C291B111B131B1E1B341C281C1D1C00013C26111C281C121C1D1B291B121B131B1D1C341B291B1D1C00013C26121C281C121B1D1B291C121C111C1D1C341B281B1E1C00013C25131C281B121B1E1C281B131B121C1D1C331C281B1E1B00013C27121C281C111C1D1B291C111C121B1E1C331C281B1E1C00013C26111B291C121C1D1C281C111B131C1D1A351C281C1D1B00013C27111C281C121B1D1B291C121C111C1D1C341C281B1D1C00013C26121C281C121C1C1C281C121C111B1E1C341A2A1B1D1C000D",
								TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
									@Override
									public void onMessageWrite(boolean isConnected, boolean isDeviceOnline,
											boolean isBusy) {
										if (!isConnected) {
											mContext.runOnUiThread(new Runnable() {
	
												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.phone_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (!isDeviceOnline) {
											mContext.runOnUiThread(new Runnable() {
	
												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (isBusy) {
											mContext.runOnUiThread(new Runnable() {
	
												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_in_study),
															Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								});
			}
		}
	}

	@Override
	public void refreshPartView() {
		
	}

	/**
	 * Drives the pressed images and the pad keys. ACTION_DOWN cancels any pending reset, converts
	 * the touch to centre-relative coordinates, swaps the pressed image and, for the pad or the
	 * centre key, picks and sends a key; ACTION_UP and ACTION_CANCEL schedule the reset. Other
	 * actions, such as ACTION_MOVE, match no branch, so sliding a finger never changes the key
	 * already sent.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// getAction() is compared whole, without masking, so only the plain single-pointer action
		// codes match these branches.
		if (MotionEvent.ACTION_DOWN == event.getAction()) {
			// Cancelling the reset left by an earlier release stops it from firing later and
			// wiping the image this press is about to set. purge removes the cancelled task from
			// the timer's queue.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}
			// Touch coordinates are relative to the view's top-left corner.
			float moveX = event.getX();
			float moveY = event.getY();

			float width = view.getWidth();
			float height = view.getHeight();

			// positiveX grows to the right of the centre and positiveY grows upward, giving the
			// view a centred axis. For example, a 200 x 200 view touched at (150, 60) gives
			// positiveX 50 and positiveY 40.
			float positiveX = moveX - width / 2;
			float positiveY = height / 2 - moveY;

			// A touch below the middle gives a negative value: a touch at y 150 in a 200-high view
			// gives -50.
			if (moveY > height / 2) {
				positiveY = 0 - (moveY - height / 2);
			}

			// The plain buttons only change their image here, because onClick sends their code.
			if (view == mPowerIv) {
				mPowerIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.power_sel));
			} else if (view == mHomeIv) {
				mHomeIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_home_sel));
			} else if (view == mMenuIv) {
				mMenuIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_menu_sel));
			} else if (view == mBackIv) {
				mBackIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_back_sel));
			} else if ( view == mCenterIv || view == mDirIv) {
				//OK
				if (view == mCenterIv && positiveX > -(width * 0.81 / 2) && positiveX < width * 0.81 / 2 && positiveY > -(height * 0.81 / 2) && positiveY < height * 0.81 / 2) {
					// This branch is reached when the centre key is pressed inside the middle 81
					// percent of its width and height, that is, with both offsets under 0.405 of
					// the size. With a 200 x 200 view, a touch at (150, 60) gives 50 and 40, both
					// under 81, so the OK code is sent on ACTION_DOWN rather than on release.
					mCenterIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_dir_centre_sel));
					Tools.smartVibrate(mContext);
					if (Config.IS_LAN_CONNECTED) {
						LanConnection.getInstance()
						.sendRemoteCode(
								"022C121C281C121C1D1B291C111C111C341C1D1C111C331C00013C26121B291B131C1C1C281C121C111C341C1C1C121B341B00013C27121C291B111C1D1C281C121C111C331C1D1C121C331C00013C26121B291C111C1D1C281C111C121B341C1D1C111C341B00013C27111C281B131B1E1C281C111C121C331C1D1C111C331C00013C27111C281C121C1C1C281C121C121B351A1D1C121C331C00013C26121B291C111C1D1C281C121C111B341C1D1C121B341C00013C26121C281B121C1D1B291C111C121C331C1D1C111C341C000D",
								TimeType.REALTIME, null, null);
					} else {
						// WAN path for the OK key, with the same three-way toast callback as the
						// plain buttons.
						WanConnection.getInstance()
						.sendIRCode(
								"022C121C281C121C1D1B291C111C111C341C1D1C111C331C00013C26121B291B131C1C1C281C121C111C341C1C1C121B341B00013C27121C291B111C1D1C281C121C111C331C1D1C121C331C00013C26121B291C111C1D1C281C111C121B341C1D1C111C341B00013C27111C281B131B1E1C281C111C121C331C1D1C111C331C00013C27111C281C121C1C1C281C121C121B351A1D1C121C331C00013C26121B291C111C1D1C281C121C111B341C1D1C121B341C00013C26121C281B121C1D1B291C111C121C331C1D1C111C341C000D",
								TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
									@Override
									public void onMessageWrite(boolean isConnected, boolean isDeviceOnline,
											boolean isBusy) {
										if (!isConnected) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.phone_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (!isDeviceOnline) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_offline),
															Toast.LENGTH_LONG).show();
												}
											});
										} else if (isBusy) {
											mContext.runOnUiThread(new Runnable() {

												@Override
												public void run() {
													Toast.makeText(mContext, mContext.getString(R.string.device_in_study),
															Toast.LENGTH_LONG).show();
												}
											});
										}
									}
								});
					}
					
					
				} else if ( positiveX > -(width * 0.9 / 2) && positiveX < width * 0.9 / 2 && positiveY > -(height * 0.9 / 2) && positiveY < height * 0.9 / 2 || view == mCenterIv) {
					// This branch is reached for a pad touch inside the middle 90 percent box, or
					// for any centre-key touch that missed the OK box, because && binds tighter
					// than || in the condition above. A pad touch outside the box, such as
					// positiveX -95 on a 200-wide view where the limit is 90, changes nothing and
					// sends nothing.
					boolean isUpper1 = true;
					boolean isUpper2 = true;
					
					// isUpper1 is true above the diagonal positiveY = positiveX, and isUpper2 is
					// true above positiveY = -positiveX. The two diagonals split the area into
					// four triangles, one for each direction.
					if (positiveY > positiveX) {
						isUpper1 = true;
					} else {
						isUpper1 = false;
					}
					
					if (positiveY > -positiveX) {
						isUpper2 = true;
					} else {
						isUpper2 = false;
					}

					
					
					// Both flags true means up, both false means down, only isUpper1 means left,
					// and only isUpper2 means right. For example, positiveX 10 and positiveY 50
					// give 50 > 10 and 50 > -10, so up, while positiveX -60 and positiveY 20 give
					// 20 > -60 but not 20 > 60, so left. Because the comparisons are strict,
					// positiveX = positiveY = 30 yields right and the exact centre (0, 0) yields
					// down.
					if (isUpper1 && isUpper2) {
						// Top
						mDirIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_dir_up));
						// The pad image shows the chosen direction even when the touch started on
						// the centre key.
						Tools.smartVibrate(mContext);
						// Each pad key reads Config.IS_LAN_CONNECTED at press time, just as
						// onClick does.
						if (Config.IS_LAN_CONNECTED) {
							LanConnection.getInstance()
							.sendRemoteCode(
									"022C121B291C121C1D1B291C111C121C1C1C1D1C281B351C00013C25121C281B131B1E1C281C111C121B1D1C1D1C291B341B00013C26121C281C111B1E1B291C121C111C1D1B1E1C281C331C00013C26121C291B111C1D1C281C121B121C1D1C1D1B291B341B00013C27121C281B121C1D1C281C111C121B1E1C1C1C281B351C00013C26111C281C121C1D1C281C111C121C1C1B1E1C281C341B00013C27111B291C121C1C1C281B131C111C1D1B1E1B291C331C00013C25131C281C111C1D1B291B131C111B1E1B1E1B291C331B000D",
									TimeType.REALTIME, null, null);
						} else {
							WanConnection.getInstance()
							.sendIRCode(
									"022C121B291C121C1D1B291C111C121C1C1C1D1C281B351C00013C25121C281B131B1E1C281C111C121B1D1C1D1C291B341B00013C26121C281C111B1E1B291C121C111C1D1B1E1C281C331C00013C26121C291B111C1D1C281C121B121C1D1C1D1B291B341B00013C27121C281B121C1D1C281C111C121B1E1C1C1C281B351C00013C26111C281C121C1D1C281C111C121C1C1B1E1C281C341B00013C27111B291C121C1C1C281B131C111C1D1B1E1B291C331C00013C25131C281C111C1D1B291B131C111B1E1B1E1B291C331B000D",
									TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
										@Override
										public void onMessageWrite(boolean isConnected, boolean isDeviceOnline,
												boolean isBusy) {
											if (!isConnected) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.phone_offline),
																Toast.LENGTH_LONG).show();
													}
												});
											} else if (!isDeviceOnline) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_offline),
																Toast.LENGTH_LONG).show();
													}
												});
											} else if (isBusy) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study),
																Toast.LENGTH_LONG).show();
													}
												});
											}
										}
									});
						}
						
					} else if (!isUpper1 && !isUpper2) {
						// Bottom
						mDirIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_dir_down));
						// Down press; like every pad key, it vibrates and sends once per
						// ACTION_DOWN, so holding the finger does not repeat the key.
						Tools.smartVibrate(mContext);
						if (Config.IS_LAN_CONNECTED) {
							LanConnection.getInstance()
							.sendRemoteCode(
									"022C121C281B131C1D1C281C111C121C1C1B291C291B121C00013E2C121C281C121C1C1B291B141B111C1D1C281B291C121C00013E2B131C281C111C1D1C281C121C111C1D1C281C281C111C00013F24131B291C111C1D1B291C111C121C1C1C291B291C111C00013F25111C281C121B1E1B291C111C111C1D1C281C281C121C00013E2C121C281B121B1E1C281B131B121C1D1C281C281C121C00013E2C121C281C111C1D1C281C111B131C1D1C281C281C111C00013F25111C281C121C1D1B291B121C121C1C1C281C281B131C000D",
									TimeType.REALTIME, null, null);
						} else {
							WanConnection.getInstance()
							.sendIRCode(
									"022C121C281B131C1D1C281C111C121C1C1B291C291B121C00013E2C121C281C121C1C1B291B141B111C1D1C281B291C121C00013E2B131C281C111C1D1C281C121C111C1D1C281C281C111C00013F24131B291C111C1D1B291C111C121C1C1C291B291C111C00013F25111C281C121B1E1B291C111C111C1D1C281C281C121C00013E2C121C281B121B1E1C281B131B121C1D1C281C281C121C00013E2C121C281C111C1D1C281C111B131C1D1C281C281C111C00013F25111C281C121C1D1B291B121C121C1C1C281C281B131C000D",
									TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
										@Override
										public void onMessageWrite(boolean isConnected, boolean isDeviceOnline,
												boolean isBusy) {
											if (!isConnected) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.phone_offline),
																Toast.LENGTH_LONG).show();
													}
												});
											} else if (!isDeviceOnline) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_offline),
																Toast.LENGTH_LONG).show();
													}
												});
											} else if (isBusy) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study),
																Toast.LENGTH_LONG).show();
													}
												});
											}
										}
									});
						}
					} else if (isUpper1 && !isUpper2) {
						// Left
						mDirIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_dir_left));
						// Left press, sent over LAN or WAN with its own code string and the same
						// toast handling.
						Tools.smartVibrate(mContext);
						if (Config.IS_LAN_CONNECTED) {
							LanConnection.getInstance()
							.sendRemoteCode(
									"022C121C281C121C1D1C281C111C121C281B341B1E1C1D1C00013C25121C291B121C1C1C291C111C111B2A1C331C1D1C1C1C00013C26121C291B121A1E1B291B131C111C281C341B1D1B1E1C00013C26121B291C111C1D1B291C121B121C281C331C1E1B1D1C00013C26121C281C111C1D1C281C111C121B291C331B1E1C1E1B00013C26111C281C121C1D1C281C111B131C281C331C1D1C1C1C00013C26121C281C121C1C1C291B121C111C281C341B1D1C1E1B00013C26121C281C111C1D1C291B121C111C281C331C1D1C1D1B00013C27121C281C111C1D1B291B121B131B2A1A341C1D1C1D1C00013C25121C281C121B1E1C281C111B131C281C341A1F1B1C1C000D",
									TimeType.REALTIME, null, null);
						} else {
							WanConnection.getInstance()
							.sendIRCode(
									"022C121C281C121C1D1C281C111C121C281B341B1E1C1D1C00013C25121C291B121C1C1C291C111C111B2A1C331C1D1C1C1C00013C26121C291B121A1E1B291B131C111C281C341B1D1B1E1C00013C26121B291C111C1D1B291C121B121C281C331C1E1B1D1C00013C26121C281C111C1D1C281C111C121B291C331B1E1C1E1B00013C26111C281C121C1D1C281C111B131C281C331C1D1C1C1C00013C26121C281C121C1C1C291B121C111C281C341B1D1C1E1B00013C26121C281C111C1D1C291B121C111C281C331C1D1C1D1B00013C27121C281C111C1D1B291B121B131B2A1A341C1D1C1D1C00013C25121C281C121B1E1C281C111B131C281C341A1F1B1C1C000D",
									TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
										@Override
										public void onMessageWrite(boolean isConnected, boolean isDeviceOnline,
												boolean isBusy) {
											if (!isConnected) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.phone_offline),
																Toast.LENGTH_LONG).show();
													}
												});
											} else if (!isDeviceOnline) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_offline),
																Toast.LENGTH_LONG).show();
													}
												});
											} else if (isBusy) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study),
																Toast.LENGTH_LONG).show();
													}
												});
											}
										}
									});
						}
						
					} else if (!isUpper1 && isUpper2) {
						// Right
						mDirIv.setImageBitmap(IconResource.getInstance().getResource(mContext, R.drawable.xiaomi_box_dir_right));
						// Right press, the last of the four triangles, sent the same way with its
						// own code string.
						Tools.smartVibrate(mContext);
						if (Config.IS_LAN_CONNECTED) {
							LanConnection.getInstance()
							.sendRemoteCode(
									"022C121C281B131C1D1C281C111C121C341B111C121C281C00013E2C121C281C121C1C1C281C121C111B351C111C121C281B00013F25121C281C111C1D1B291C121C111C331C121B121B2A1B00013F25111C291B121C1D1C281C111C121C331C121C111B291C00013E2D111C281C121C1D1B291B121C121A351C121B121B291C00013E2C121B291C111C1D1C281C121B121C341B121B121C281C00013F25121C281C111C1D1C281B121C121C331C121C111C281C00013F24121C281C121C1D1C281C111C121C341A131A131C281C00013E2D111C281C121C1C1C281B131C111C341A141B121C281C000D",
									TimeType.REALTIME, null, null);
							
						} else {
							WanConnection.getInstance()
							.sendIRCode(
									"022C121C281B131C1D1C281C111C121C341B111C121C281C00013E2C121C281C121C1C1C281C121C111B351C111C121C281B00013F25121C281C111C1D1B291C121C111C331C121B121B2A1B00013F25111C291B121C1D1C281C111C121C331C121C111B291C00013E2D111C281C121C1D1B291B121C121A351C121B121B291C00013E2C121B291C111C1D1C281C121B121C341B121B121C281C00013F25121C281C111C1D1C281B121C121C331C121C111C281C00013F24121C281C121C1D1C281C111C121C341A131A131C281C00013E2D111C281C121C1C1C281B131C111C341A141B121C281C000D",
									TimeType.REALTIME, null, new WanConnection.WriteMessageCallback() {
										@Override
										public void onMessageWrite(boolean isConnected, boolean isDeviceOnline,
												boolean isBusy) {
											if (!isConnected) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.phone_offline),
																Toast.LENGTH_LONG).show();
													}
												});
											} else if (!isDeviceOnline) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_offline),
																Toast.LENGTH_LONG).show();
													}
												});
											} else if (isBusy) {
												mContext.runOnUiThread(new Runnable() {

													@Override
													public void run() {
														Toast.makeText(mContext, mContext.getString(R.string.device_in_study),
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
			
		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			// A release starts a fresh timer that restores the idle images after 50 ms. The
			// TimerTask runs on the timer's own thread, so the reset is posted to the UI thread,
			// where views may be changed, and the timer is then cancelled to end its background
			// thread.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					mContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							initView();
							if (mTimer != null) {
								mTimer.cancel();
								mTimer.purge();
							}
						}
					});
				}
			}, 50);

		} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
			// A cancel gets the same delayed reset as a release, so a pressed image is not left on
			// screen when the gesture is taken away.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					mContext.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							initView();
							if (mTimer != null) {
								mTimer.cancel();
								mTimer.purge();
							}
						}
					});
				}
			}, 50);

		}
		// Returning false leaves the event unconsumed, which lets the plain buttons go on to
		// deliver onClick for the same press.
		return false;
	}
}
