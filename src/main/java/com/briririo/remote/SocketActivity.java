/*
 * Shows one smart socket as an on/off icon, switches it on tap and opens the timing screen for it.
 * The ip and device_id extras from the launching intent name the device, and
 * Config.IS_LAN_CONNECTED decides whether commands and pushed status go through LanConnection or
 * WanConnection. mIsSocketOn is the state on screen. It is set by a tap and by the status query in
 * onResume, and set again by messages pushed to mHandler. The WAN write callback puts it back when
 * a command does not get through. A tap records mClickTime, so pushed status that arrives within
 * five seconds cannot flip the icon back.
 */
package com.briririo.remote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;

public class SocketActivity extends Activity implements
		android.view.View.OnClickListener {

	private ImageView mBackIv;
	private ImageView mSocketIv;
	private ImageView mTimingDelayIv;
	/**
	 * State currently drawn on mSocketIv. onClick flips it before the command is sent, so it runs
	 * ahead of the real socket until a status message or a rollback arrives.
	 */
	private boolean mIsSocketOn;
	/**
	 * Stays empty when the extra is missing, as when SocketDeviceActivity opens this screen for a
	 * WAN device without extras.
	 */
	private String mDeviceId = "";   //设备的ID
	private String mIp = "";         //设备的ip
	/**
	 * elapsedRealtime of the last socket tap. It is 0 until the first tap, so before any tap the
	 * five-second window in mHandler blocks nothing, unless the device has been up for less than
	 * five seconds.
	 */
	private long mClickTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.socket_page);
		
		//  获取Intent传过来的参数，ip和deviceId
		if(getIntent() != null && getIntent().getExtras() != null) {  
			String extra = getIntent().getExtras().getString("ip");
			if(extra != null) {
				mIp = extra;
			}
					
			extra = getIntent().getExtras().getString("device_id");
			if(extra != null) {
				mDeviceId = extra;
			}
		}
		
		//  设置背景
		Window win = this.getWindow();
		win.setBackgroundDrawable(new BitmapDrawable(this.getResources(), IconResource.getInstance().getResource(this, R.drawable.background)));

		//  如果是局域网连接的情况下
		if (Config.IS_LAN_CONNECTED) {
			LanConnection.getInstance().setHadler(mHandler);   //在局域网连接的控制中同步socket的当前状态
		} else {
			WanConnection.getInstance().setHadler(mHandler);  // 在广域网连接的控制中同步socket的当前状态
		}

		findView();
		initView();
		setListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

		//  向服务器获取插座当前的状态： 是打开还是关闭
		WanConnection.getInstance().getSocketStatus(null,
				new WanConnection.SocketStatusCallback() {
					@Override
					public void onSocketStatusChange(boolean socketStatus) {
						// Runs on each resume, so coming back from the timing screen refreshes the
						// icon. The view change is posted to the UI thread so mSocketIv is only
						// touched there.
						mIsSocketOn = socketStatus;
						SocketActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//  改变图标，根据状态设置插座的图标
								if (mIsSocketOn) {
									mSocketIv.setImageBitmap(IconResource
											.getInstance().getResource(
													SocketActivity.this,
													R.drawable.socket_on));
								} else {
									mSocketIv.setImageBitmap(IconResource
											.getInstance()
											.getResource(SocketActivity.this, R.drawable.socket_off));
								}
							}
						});
					}
				});
	}

	private void findView() {
		mBackIv = (ImageView) findViewById(R.id.socket_on_off_page_back_iv); //返回键
		mSocketIv = (ImageView) findViewById(R.id.socket_on_off_iv); //开关按钮
		mTimingDelayIv = (ImageView) findViewById(R.id.timing_delay_iv);  //定时消息按钮
	}

	private void initView() {
		
	}

	private void setListener() {
	    mBackIv.setOnClickListener(this);
		mSocketIv.setOnClickListener(this);
		mTimingDelayIv.setOnClickListener(this);
	}

	/**
	 * Built with the default constructor while the activity is created, so it is bound to the main
	 * looper and handleMessage runs on the UI thread, where it can set the icon directly.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg == null) {
				return;
			}
			
			//  忽略在进行操作之后的5秒钟之内收到的socket状态信息
			if(SystemClock.elapsedRealtime() - mClickTime < 5000L) {
				return;
			}
			
			Bundle data = msg.getData();

			//  将传过来的socket状态信息，改变当前按钮显示的状态
			boolean isOn = data.getBoolean("status_f", false);
			mIsSocketOn = isOn;
			if (isOn) {
				mSocketIv.setImageBitmap(IconResource.getInstance().getResource(
						SocketActivity.this, R.drawable.socket_on));
			} else {
				mSocketIv.setImageBitmap(IconResource.getInstance().getResource(
						SocketActivity.this, R.drawable.socket_off));
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The connections outlive this screen: the handler registered in onCreate is dropped.
		if (Config.IS_LAN_CONNECTED) {
			LanConnection.getInstance().setHadler(null);
		} else {
			WanConnection.getInstance().setHadler(null);
		}
	}

	@Override
	public void onClick(View v) {
		// The state before this tap, shown again when the tap does not reach the socket.
		final boolean isSocketOn = mIsSocketOn;
		//  ### 1、处理点击插座时返回的结果
		WanConnection.WriteMessageCallback wanWriteCallback = new WanConnection.WriteMessageCallback() {

			@Override
			public void onMessageWrite(boolean isOnline,
					boolean isDeviceConnected, boolean isDeviceBusy) {
				// Only the phone-offline and device-not-connected results roll back; any other
				// result keeps the toggled icon.
				if (isOnline == false) {
					//  如果点击关闭或打开时没有在线
					SocketActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SocketActivity.this,
									getString(R.string.phone_offline), Toast.LENGTH_LONG)
									.show();
							mIsSocketOn = isSocketOn;
							mSocketIv.setImageBitmap(IconResource.getInstance().getResource(SocketActivity.this,
									isSocketOn ? R.drawable.socket_on : R.drawable.socket_off));
						}
					});
				} else if (isDeviceConnected == false) {
					//  如果点击关闭或打开时没有发送到设备
					SocketActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SocketActivity.this,
									getString(R.string.device_offline), Toast.LENGTH_LONG).show();
							mIsSocketOn = isSocketOn;
							mSocketIv.setImageBitmap(IconResource.getInstance().getResource(SocketActivity.this,
									isSocketOn ? R.drawable.socket_on : R.drawable.socket_off));
						}
					});
				}
			}
		};

		if (v == mBackIv) {
			this.finish();
		} else if (v == mSocketIv) {
			// Recorded before the command is sent, so mHandler's five-second window starts with
			// it.
			mClickTime = SystemClock.elapsedRealtime();
			mIsSocketOn = (mIsSocketOn == false);

			//  ### 2、点击插座，更改按钮图标
			if (mIsSocketOn) {
				mSocketIv.setImageBitmap(IconResource.getInstance()
						.getResource(SocketActivity.this,
								R.drawable.socket_on));
				//  ### 3、 实时控制插座
				if (Config.IS_LAN_CONNECTED) {
					LanConnection.getInstance().controlRealtimeSocket(mIp, 1);
				} else {
					WanConnection.getInstance()
							.realTimeControSocket(1, wanWriteCallback);
				}
			} else {
				mSocketIv.setImageBitmap(IconResource.getInstance()
						.getResource(SocketActivity.this,
								R.drawable.socket_off));
				if (Config.IS_LAN_CONNECTED) {
					LanConnection.getInstance().controlRealtimeSocket(mIp, 0);
				} else {
					WanConnection.getInstance()
							.realTimeControSocket(0, wanWriteCallback);
				}
			}
		} else if (v == mTimingDelayIv) {//在点击设定后跳转
			// Passes on the device_id and ip this screen received, which are empty strings when
			// none came.
			Intent intent = new Intent(this, SocketTimingDelayTaskActivity.class);
			intent.putExtra("device_id", mDeviceId);//传递deviceId
			intent.putExtra("ip", mIp);//传递ip
			startActivity(intent);
		}
	}
}
