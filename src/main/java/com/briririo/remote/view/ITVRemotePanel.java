/*
 * Shows a remote-control panel with a direction ring, a centre key, a menu key and a play/pause
 * key, and sends a fixed code string for each key press. Touches on the centre image go through
 * annulusTouch, which places them either in a centre circle or in one of four diagonal wedges, and
 * each of these has its own code and highlight image. Menu and play/pause send their codes from
 * onClick instead. Each send goes over LanConnection when Config.IS_LAN_CONNECTED is set,
 * otherwise over WanConnection, whose result flags turn into a toast. A short timer after a touch
 * ends calls initView to put the normal images back.
 */
package com.briririo.remote.view;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

public class ITVRemotePanel implements RemotePanel, View.OnClickListener,
		View.OnTouchListener {

	/**
	 * Root panel handed out by getView; it is found inside the inflated layout, which is created
	 * with no parent view.
	 */
	private RelativeLayout mView;

	/**
	 * Activity used to inflate views, load bitmaps, vibrate, and post toasts and icon resets onto
	 * the UI thread.
	 */
	private Activity mContext;

	private ImageView mDirIv, mCentreIv, mMenuIv, mPlayPauseIv;

	/**
	 * Pending icon-reset timer; ACTION_UP and ACTION_CANCEL each create a new one, and ACTION_DOWN
	 * cancels whichever is current.
	 */
	private Timer mTimer;

	/**
	 * Used only when the key record is cleared, passed to KeyRecordManager.delete.
	 */
	private String mDeviceID, mRemoteID;

	/**
	 * 
	 * @param context
	 *            根据此上下文解析view
	 */
	public ITVRemotePanel(Activity context, String deviceID, String remoteID) {
		mContext = context;
		mDeviceID = deviceID;
		mRemoteID = remoteID;
		// findView must run first, because initView writes bitmaps into the image views that
		// findView looks up.
		findView();
		initView();
	}

	/**
	 * 获取界面上的view
	 */
	private void findView() {
		View rootView = View.inflate(mContext, R.layout.apple_tv_view, null);
		mView = (RelativeLayout) rootView
				.findViewById(R.id.apple_tv_remote_panel);
		mDirIv = (ImageView) mView.findViewById(R.id.apple_tv_remote_dir_iv);
		mCentreIv = (ImageView) mView
				.findViewById(R.id.apple_tv_remote_centre_iv);
		mMenuIv = (ImageView) mView.findViewById(R.id.apple_tv_remote_menu_iv);
		mPlayPauseIv = (ImageView) mView
				.findViewById(R.id.apple_tv_remote_play_pause_iv);
		// Menu and play/pause get both listeners: onTouch swaps the highlight image and returns
		// false, so the same gesture still reaches onClick, which sends the code. The centre image
		// has only a touch listener, so its codes are sent from annulusTouch on ACTION_DOWN.
		mMenuIv.setOnClickListener(this);
		mPlayPauseIv.setOnClickListener(this);
		mCentreIv.setOnTouchListener(this);
		mDirIv.setOnClickListener(this);
		mMenuIv.setOnTouchListener(this);
		mPlayPauseIv.setOnTouchListener(this);
	}

	/**
	 * Sets the normal, unselected image on all four keys; the parameter array is ignored. The
	 * reset timer also calls this after a touch ends, so every key returns to normal, not only the
	 * one touched.
	 */
	@Override
	public void initView(Object... parameter) {
		mDirIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
				R.drawable.itv_dir_nor));
		mCentreIv.setImageBitmap(IconResource.getInstance().getResource(
				mContext, R.drawable.itv_dir_centre_nor));
		mMenuIv.setImageBitmap(IconResource.getInstance().getResource(mContext,
				R.drawable.itv_menu_nor));
		mPlayPauseIv.setImageBitmap(IconResource.getInstance().getResource(
				mContext, R.drawable.itv_play_pause_nor));
	}

	/**
	 * 
	 * @param v
	 *            中间点击区域则返回这个view
	 * @param px
	 *            touch点x坐标
	 * @param py
	 *            touch点y坐标
	 */
	private void annulusTouch(View v, float px, float py, final int mapWidth,
			int mapHeight) {
		// Moves the origin to the view's centre and makes y grow upward. With a 200 by 200 view, a
		// touch at (130, 100) gives translateX 30 and translateY 0. mapWidth / 2 is integer
		// division, done before the float subtraction.
		float translateX = px - mapWidth / 2;
		float translateY = mapHeight / 2 - py;
		// 因为y是向下增长的，所以全部取-y
		// 因为touch点是用y向下增长的
		if (py > mapHeight / 2) {
			translateY = 0 - (py - mapHeight / 2);
		}

		// A point inside a circle of radius mapWidth / 4 counts as the centre key. For width 200
		// the radius is 50, so the point (30, 0), with squared distance 900 against 2500, selects
		// it. Only the width is used, so a non-square view still gets a circular zone.
		if (translateX * translateX + translateY * translateY <= mapWidth / 4
				* (mapWidth / 4)) {
			mCentreIv.setImageBitmap(IconResource.getInstance().getResource(
					mContext, R.drawable.itv_dir_centre_sel));
			// 点击了centre区域
			Tools.smartVibrate(mContext);
			// Each key has its own fixed code string, and the same string goes to either
			// connection.
			String keyCode = "0200012BAC191214421442154115171541144215411442144115411516141618141516154116401616153F1840154116161442141715161540163F163F143F164015161641160001A300012BAC151615411541173D1616183E163F173F173E183F173E1814161515171515174016161713164018141715151618141517151614411441143F163F15401715183F15000D";
			// The LAN send passes no callback, so it shows no toast. Over WAN the callback reports
			// the outcome.
			if (Config.IS_LAN_CONNECTED) {
				LanConnection.getInstance().sendRemoteCode(keyCode,
						TimeType.REALTIME, null, null);
			} else {
				WanConnection.getInstance().sendIRCode(keyCode,
						TimeType.REALTIME, null,
						new WanConnection.WriteMessageCallback() {

							// The flags are checked in order and only the first failure shows a
							// toast: isOnline false shows phone_offline, else isSend false shows
							// device_offline, else isBusy shows device_in_study. A sent, idle
							// result shows nothing.
							@Override
							public void onMessageWrite(boolean isOnline,
									boolean isSend, boolean isBusy) {
								if (!isOnline) {
									// The toast is posted with runOnUiThread so it runs on the
									// main thread, whichever thread delivers the callback.
									mContext.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mContext,
													mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();
										}
									});
								} else if (!isSend) {
									mContext.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mContext,
													mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();
										}
									});
								} else if (isBusy) {
									mContext.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mContext,
													mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
			}

		}
		// directly match the widget or match the tv remote panel
		else if (v == mCentreIv
				|| (v == mDirIv && translateX * translateX + translateY
						* translateY <= mapWidth / 2 * (mapWidth / 2))) {
			// Outside the centre circle, the two diagonals place the point: isNorth means above
			// the line y = x, isEast means above y = -x. For the centre view any such point
			// counts; for mDirIv it must also lie within radius mapWidth / 2. Example: translateX
			// -30 and translateY 10 give isNorth true (10 > -30) and isEast false (10 > 30 fails),
			// so the left wedge is chosen.
			boolean isNorth = translateY > translateX;
			boolean isEast = translateY > (-translateX);
			// All four true/false pairs have a branch, so every point that reaches here sends
			// exactly one code. A point on a diagonal goes where the strict test fails: translateX
			// = translateY = 40 gives isNorth false and isEast true, so it goes right.
			if (isNorth && isEast) {
				// 点击了北方区域
				mDirIv.setImageBitmap(IconResource.getInstance().getResource(
						mContext, R.drawable.itv_dir_up));
				Tools.smartVibrate(mContext);
				// The up wedge first shows mDirIv's up image; the timer started on release later
				// restores the normal image.
				String keyCode = "0200012BA91613173F1A3B1A3D1914163E163F1540173F183E173E1914151616161715164015411541141715411813161516161516181516401441153E1A3C174017151542140001AD00012B5318000D";
				if (Config.IS_LAN_CONNECTED) {
					LanConnection.getInstance().sendRemoteCode(keyCode,
							TimeType.REALTIME, null, null);
				} else {
					WanConnection.getInstance().sendIRCode(keyCode,
							TimeType.REALTIME, null,
							new WanConnection.WriteMessageCallback() {

								@Override
								public void onMessageWrite(boolean isOnline,
										boolean isSend, boolean isBusy) {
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
									} else if (isBusy) {
										mContext.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(
														mContext,
														mContext.getString(R.string.device_in_study),
														Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							});
				}
			} else if (!isNorth && !isEast) {
				// 点击了南方区域
				mDirIv.setImageBitmap(IconResource.getInstance().getResource(
						mContext, R.drawable.itv_dir_down));
				Tools.smartVibrate(mContext);
				// Down is chosen when the point lies below both diagonals.
				String keyCode = "0200012BAC16141840183D163E1814173E173F183E183F153C1A3F1616161418131814173F163E1715173E173F16151813171618121715173F163F163E1640164016161840140001AD00012C4D19000D";
				if (Config.IS_LAN_CONNECTED) {
					LanConnection.getInstance().sendRemoteCode(keyCode,
							TimeType.REALTIME, null, null);
				} else {
					WanConnection.getInstance().sendIRCode(keyCode,
							TimeType.REALTIME, null,
							new WanConnection.WriteMessageCallback() {

								@Override
								public void onMessageWrite(boolean isOnline,
										boolean isSend, boolean isBusy) {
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
									} else if (isBusy) {
										mContext.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(
														mContext,
														mContext.getString(R.string.device_in_study),
														Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							});
				}
			} else if (isNorth && !isEast) {
				// 点击了西部区域
				mDirIv.setImageBitmap(IconResource.getInstance().getResource(
						mContext, R.drawable.itv_dir_left));
				Tools.smartVibrate(mContext);
				// Left is chosen when the point is above y = x but not above y = -x.
				String keyCode = "0200012BA91813183F173F193B1715193D1640163F1640183D14411615181417151715154014161A1217151640161616141813181418141341173F183E173F193C1416193E170001B800012B5119C9090001BF08000D";
				if (Config.IS_LAN_CONNECTED) {
					LanConnection.getInstance().sendRemoteCode(keyCode,
							TimeType.REALTIME, null, null);
				} else {
					WanConnection.getInstance().sendIRCode(keyCode,
							TimeType.REALTIME, null,
							new WanConnection.WriteMessageCallback() {

								@Override
								public void onMessageWrite(boolean isOnline,
										boolean isSend, boolean isBusy) {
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
									} else if (isBusy) {
										mContext.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(
														mContext,
														mContext.getString(R.string.device_in_study),
														Toast.LENGTH_LONG).show();
											}
										});
									}
								}
							});
				}
			} else if (!isNorth && isEast) {
				// 点击了东部区域
				mDirIv.setImageBitmap(IconResource.getInstance().getResource(
						mContext, R.drawable.itv_dir_right));
				Tools.smartVibrate(mContext);
				// Right is chosen when the point is above y = -x but not above y = x.
				String keyCode = "0200012AAC17141640143F173F161615411540154115401440173F1814171416171616153F16401640163F1913171516161516171614161640173F1541154115411516183E180001AD00012B5116000D";
				if (Config.IS_LAN_CONNECTED) {
					LanConnection.getInstance().sendRemoteCode(keyCode,
							TimeType.REALTIME, null, null);
				} else {
					WanConnection.getInstance().sendIRCode(keyCode,
							TimeType.REALTIME, null,
							new WanConnection.WriteMessageCallback() {

								@Override
								public void onMessageWrite(boolean isOnline,
										boolean isSend, boolean isBusy) {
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
									} else if (isBusy) {
										mContext.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												Toast.makeText(
														mContext,
														mContext.getString(R.string.device_in_study),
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

	/**
	 * Returns the panel layout for the caller to place; this class never attaches it to a parent
	 * itself.
	 */
	public RelativeLayout getView() {
		return mView;
	}

	@Override
	public void onClick(View v) {
		// Vibration runs for any clicked view before the key check; only the menu and play/pause
		// views send a code here.
		Tools.smartVibrate(mContext);
		if (v == mMenuIv) {
			String keyCode = "0200012BAD1416173D1640193D16151540164016401541173F15411716141616151516183E181515401616141815171515151616161715163F15411442154115411516183F150001B800012B5714000D";
			if (Config.IS_LAN_CONNECTED) {
				LanConnection.getInstance().sendRemoteCode(keyCode,
						TimeType.REALTIME, null, null);
			} else {
				WanConnection.getInstance().sendIRCode(keyCode,
						TimeType.REALTIME, null,
						new WanConnection.WriteMessageCallback() {

							@Override
							public void onMessageWrite(boolean isOnline,
									boolean isSend, boolean isBusy) {
								if (!isOnline) {
									mContext.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mContext,
													mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();
										}
									});
								} else if (!isSend) {
									mContext.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mContext,
													mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();
										}
									});
								} else if (isBusy) {
									mContext.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mContext,
													mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
			}
		} else if (v == mPlayPauseIv) {
			String keyCode = "0200012BA7161715411441164016151441154115411541173E173F1815171416161518153D1815173E183F154015411615173F16161616163F153F17401B3A17401516173F140001A300012CA4181515401640173F16161640173E183E183D183E183E1815151618141913173F1516141616401616161517141715181417151640173F1541144116401516173E18000D";
			if (Config.IS_LAN_CONNECTED) {
				LanConnection.getInstance().sendRemoteCode(keyCode,
						TimeType.REALTIME, null, null);
			} else {
				WanConnection.getInstance().sendIRCode(keyCode,
						TimeType.REALTIME, null,
						new WanConnection.WriteMessageCallback() {

							@Override
							public void onMessageWrite(boolean isOnline,
									boolean isSend, boolean isBusy) {
								if (!isOnline) {
									mContext.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mContext,
													mContext.getString(R.string.phone_offline), Toast.LENGTH_LONG).show();
										}
									});
								} else if (!isSend) {
									mContext.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mContext,
													mContext.getString(R.string.device_offline), Toast.LENGTH_LONG).show();
										}
									});
								} else if (isBusy) {
									mContext.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											Toast.makeText(mContext,
													mContext.getString(R.string.device_in_study), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						});
			}
		}

	}

	@Override
	public void onKeyRecordClear() {
		// Passes the device and remote IDs given to the constructor to KeyRecordManager.delete.
		KeyRecordManager.delete(mContext, mDeviceID, mRemoteID);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN shows the pressed state. The centre view also sends its code here, since it
		// has no click listener.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Cancelling a reset still pending from an earlier release stops it from overwriting
			// the selected image set below.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer.purge();
			}

			if (v == mMenuIv) {
				mMenuIv.setImageBitmap(IconResource.getInstance().getResource(
						mContext, R.drawable.itv_menu_sel));
			} else if (v == mPlayPauseIv) {
				mPlayPauseIv.setImageBitmap(IconResource.getInstance()
						.getResource(mContext, R.drawable.itv_play_pause_sel));
			} else if (v == mCentreIv) {
				annulusTouch(v, event.getX(), event.getY(),
						mCentreIv.getWidth(), mCentreIv.getHeight());
			} else if (v == mDirIv) {
				// mDirIv is measured with mCentreIv's width and height, so both views share one
				// coordinate scale in annulusTouch.
				annulusTouch(v, event.getX(), event.getY(),
						mCentreIv.getWidth(), mCentreIv.getHeight());
			}

		} else if (MotionEvent.ACTION_UP == event.getAction()) {
			// 松开后短暂延时，恢复按键的默认图片
			mTimer = new Timer();
			// After 50 ms the task hops to the UI thread, stops this timer and calls initView,
			// which resets every key image.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mTimer.cancel();
							mTimer.purge();
							initView();
						}
					});
				}
			}, 50);
		} else if (MotionEvent.ACTION_CANCEL == event.getAction()) {
			// A cancelled gesture is reset the same way as a release.
			mTimer = new Timer();
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mTimer.cancel();
							mTimer.purge();
							initView();
						}
					});
				}
			}, 50);
		}
		// Returning false leaves the event unconsumed, so the click listeners on the menu and
		// play/pause views still fire.
		return false;
	}

	/**
	 * Left empty; this panel has nothing partial to refresh.
	 */
	@Override
	public void refreshPartView() {
	}

}
