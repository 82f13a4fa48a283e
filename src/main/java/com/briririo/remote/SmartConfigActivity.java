/*
 * Sends the current Wi-Fi name and password to a device through SmartConfig and shows its progress
 * in a dialog. On start the SSID of the joined network is filled in, with the password saved
 * earlier for that SSID in the "wifi_info" preferences. Start saves the password, stops any
 * running transfer and begins a new one. The transfer callback either advances the dialog's
 * progress or, when finished, closes the dialog, ends the screen and broadcasts an acknowledgement
 * over UDP. When Wi-Fi was unavailable at creation, Start opens the system Wi-Fi settings instead.
 */
package com.briririo.remote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.SmartConfig;
import com.briririo.remote.view.SmartConfigDialog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;

@SuppressLint("DefaultLocale")
public class SmartConfigActivity extends Activity implements View.OnClickListener {
	private ImageView mBackIv;
	private EditText mWifiNameEt;
	private EditText mWifiPasswordEt;
	private ImageView mDisplayPasswordIv;
	private Button mStartConfigBt;
	private boolean mIsShowPassword = false;
	/**
	 * Decided once in initView, so a Wi-Fi change after creation is not seen until the screen is
	 * recreated.
	 */
	private boolean mIsWifiConnected = true;
	private SmartConfig mSmartConfig;
	private SmartConfigDialog mSmartConfigDialog;
	private LinearLayout mMainLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mMainLayout=(LinearLayout)(((View.inflate(this, R.layout.smart_config, null).findViewById(R.id.smart_config_view_ll))));
		setContentView(mMainLayout);
		getWindow().setBackgroundDrawable(
				new BitmapDrawable(getResources(), IconResource.getInstance()
						.getResource(this, R.drawable.background)));
		findView();
		initView();
	}

	private void findView() {
		mBackIv = (ImageView) mMainLayout.findViewById(R.id.add_new_device_back_iv);
		mWifiNameEt = (EditText) mMainLayout.findViewById(R.id.add_new_device_wifi_name_et);
		mWifiPasswordEt = (EditText) mMainLayout.findViewById(R.id.add_new_device_wifi_password_et);
		mDisplayPasswordIv = (ImageView) mMainLayout.findViewById(R.id.add_new_device_wifi_display_password_iv);
		mStartConfigBt = (Button) mMainLayout.findViewById(R.id.add_new_device_wifi_start_config_bt);
		
		mBackIv.setOnClickListener(this);
		mDisplayPasswordIv.setOnClickListener(this);
		mStartConfigBt.setOnClickListener(this);
	}
	private void initView() {
		WifiManager wifiManager = (WifiManager) this.getSystemService( Context.WIFI_SERVICE );
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String SSID = wifiInfo.getSSID();
		// Android reports a UTF-8 SSID wrapped in double quotes, so "\"Home\"" becomes Home before
		// use as the text and as the preference key.
		if(null != SSID && SSID.startsWith("\"") && SSID.endsWith("\"")){
			SSID = SSID.substring(1, SSID.length() - 1);
		}
		if(SSID!=null){
			mWifiNameEt.setText(SSID);
			String password = this.getSharedPreferences("wifi_info", Activity.MODE_PRIVATE).getString(SSID, "");
			mWifiPasswordEt.setText(password);
		}
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Checks availability only, not an active connection.
		if (!wifi.isAvailable()) {
			mIsWifiConnected = false;
			mWifiNameEt.setHint(getString(R.string.wifi_not_connected));
		}
	}
	@Override
	public void onClick(View v) {
		if(v ==  mBackIv){
			finish();
		}else if(v == mDisplayPasswordIv){
			mIsShowPassword = !mIsShowPassword;
			if(mIsShowPassword){
				mDisplayPasswordIv.setImageResource(R.drawable.point_sel);
				mWifiPasswordEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
			}else{
				mDisplayPasswordIv.setImageResource(R.drawable.point_nor);
				mWifiPasswordEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_CLASS_TEXT);
			}
			// Moves the caret to the end of the text after the input type changes.
			Editable etPassword = mWifiPasswordEt.getText();
			mWifiPasswordEt.setSelection(etPassword.length());
		}else if(v == mStartConfigBt){
			
			if(mIsWifiConnected){
				
				// Closes any dialog left from an earlier run before starting a new one.
				if(null!=mSmartConfigDialog){
					mSmartConfigDialog.close();
				}
				
				String wifiName = mWifiNameEt.getText().toString().trim();
				// The name is trimmed but the password is kept exactly as typed, spaces included.
				final String password = mWifiPasswordEt.getText().toString();
				if(!"".equals(wifiName.trim())){
					SharedPreferences sharedPreferences = this.getSharedPreferences("wifi_info", Activity.MODE_PRIVATE);
					SharedPreferences.Editor spEditor = sharedPreferences.edit();
					// Saved under the SSID so initView can prefill it next time.
					spEditor.putString(wifiName, password);
					spEditor.commit();
					if(null!=mSmartConfig){
						mSmartConfig.stopTransfer();
					}
					
					
					
					try {
						Log.i("wyq", "create object");
						mSmartConfig = new SmartConfig(this, wifiName, password, new SmartConfig.SendCallback() {
							
							@Override
							public void onSend(final boolean isFinished, final long time) {
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										
										if(isFinished){
											Toast.makeText(SmartConfigActivity.this.getApplicationContext(), SmartConfigActivity.this.getString(R.string.config_finish), Toast.LENGTH_LONG).show();
											if(null!=mSmartConfigDialog){
												mSmartConfigDialog.close();
											}
											// The acknowledgement thread is started after finish
											// and keeps running on its own.
											finish();
											sendConfigACK();
										}else{
											if(null!=mSmartConfigDialog){
												// Maps elapsed time to progress in two linear
												// stages: 0 to 40 covers 0 to 70, and beyond 40
												// every 80 units add 50. For example 20 gives 35, 40
												// gives 70 and 80 gives 95.
												if(time<=40){
													mSmartConfigDialog.changeProgress((int) (time*70L/40L));
												}else{
													mSmartConfigDialog.changeProgress((int) (70L+50L*(time-40L)/80L));
												}
											}
										}
									}
								});
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
						mSmartConfig = null;
					}
					// mSmartConfig is null if the constructor threw, so the stopped one is not restarted.
					if(null!=mSmartConfig){
						try {
							mSmartConfig.transferSetting();
						} catch (Exception e) {
							e.printStackTrace();
							// Returns before the dialog is built, so the button text stays
							// unchanged after a failed start.
							Toast.makeText(this, this.getString(R.string.smart_config_failed), Toast.LENGTH_LONG).show();
							return;
						}
					}
					mSmartConfigDialog = new SmartConfigDialog(this, new SmartConfigDialog.CancelCallback() {
						
						@Override
						public void onCancel() {
							// Cancelling stops the transfer and restores the button text.
							if(null!=mSmartConfig){
								mSmartConfig.stopTransfer();
							}
							mStartConfigBt.setText(R.string.start_config);
						}
					});
					mSmartConfigDialog.show();
					mStartConfigBt.setText(this.getString(R.string.configing));
				}else{
					Toast.makeText(this, this.getString(R.string.wifi_info_not_completion), Toast.LENGTH_LONG).show();	
				}
			}else{
				// Opens the system Wi-Fi settings screen.
				Intent intent = new Intent("android.settings.WIFI_SETTINGS");
				startActivity(intent);
			}
		}
	} 
	
	/**
	 * The DHCP gateway int holds the first octet in its lowest byte, so 0x0101A8C0 formats as
	 * 192.168.1.1.
	 */
	public String getGatewayIpAddress() {
		WifiManager wifiManager = (WifiManager) getSystemService( Context.WIFI_SERVICE );
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		int gatewayVal = dhcpInfo.gateway;
		return String.format("%d.%d.%d.%d", (gatewayVal & 0xff),
		        (gatewayVal >> 8 & 0xff),
		        (gatewayVal >> 16 & 0xff),
		        (gatewayVal >> 24 & 0xff)).toString();
	}
	/**
	 * Broadcasts the acknowledgement 10 times, one second apart, to Config.BROADCAST_ADDRESS on
	 * Config.SMART_CONFIG_PORT. Each round opens a new socket and closes it after the sleep. A
	 * failed send is logged and the loop goes on.
	 */
	private void  sendConfigACK(){
		Thread thread = new Thread(){
			@Override
			public void run() {
				DatagramSocket sendSocket = null;
				for(int i = 0; i< 10; i++){
					try{
						sendSocket = new DatagramSocket();
						InetAddress deviceAddress = InetAddress.getByName(Config.BROADCAST_ADDRESS);	
						// The packet length uses the string length, which equals the byte count
						// for this ASCII text.
						DatagramPacket sendPacket = new DatagramPacket("RMTSMARTCONFIGACK".getBytes(), "RMTSMARTCONFIGACK".length(), deviceAddress, Config.SMART_CONFIG_PORT);
						sendSocket.send(sendPacket);
					} catch (UnknownHostException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(null != sendSocket){
						sendSocket.close();
					}
				}
			}
		};
		thread.start();
	}
}
