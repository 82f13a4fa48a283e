/*
 * Lets the user edit one remote device's name, icon and lock state. Device id, name, icon, IP and
 * lock flag arrive as Intent extras in onCreate and fill the views, then a WAN status request
 * refreshes the lock image. A tap on the lock sends a lock or unlock, over LAN by IP or over WAN
 * by id, and flips mIsLock. Icons chosen on other screens arrive in onActivityResult and replace
 * mDeviceIcon, and Save stores the name and icon through DeviceManage and closes the screen.
 */
package com.briririo.remote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.DeviceManage;
import com.briririo.remote.tool.Tools;
import com.briririo.remote.view.IconPositionChoiceDialog;

import java.io.File;
import java.util.Calendar;

public class DeviceInfoEditActivity extends Activity implements View.OnClickListener{
	
	private final static String TAG = "DeviceInfoEditActivity";
	private final static boolean IS_DEBUG = true;
	
	private ImageView mBackIv;
	private ImageView mIconIv;
	private ImageView mLockIv;
	private EditText mNameEt;
	private ImageView mClearIv;
	private Button mSaveBt;
	
	private String mDeviceID;
	private String mDeviceName;
	/**
	 * Icon reference that is passed to Tools.getBitmap and saved: the incoming extra, a template
	 * resource name, or the path of a cached PNG.
	 */
	private String mDeviceIcon;
	
	/**
	 * Used only for LAN lock calls; WAN calls use mDeviceID instead.
	 */
	private String mIP;
	
	/**
	 * Local lock state: it starts from the device_lock extra (false if absent), is replaced by the
	 * status callback and is flipped on each lock tap.
	 */
	private boolean mIsLock;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_info_edit);
		getWindow().setBackgroundDrawable(new BitmapDrawable(this.getResources(), IconResource.getInstance().getResource(this, R.drawable.background)));
		mDeviceName=getIntent().getStringExtra("device_name");
		mDeviceIcon=getIntent().getStringExtra("device_icon");
		Log.i("heart", "icon:"+mDeviceIcon);
		mDeviceID=getIntent().getStringExtra("device_id");
		Log.i("heart", "id:"+mDeviceID);
		mIP=getIntent().getStringExtra("device_ip");
		mIsLock=getIntent().getBooleanExtra("device_lock", false);
		// initView runs before the status request so that mLockIv already exists when the callback
		// sets its image.
		initView();
		requestDeviceStatus();
	}
	
	private void requestDeviceStatus(){
		WanConnection.getInstance().requestDeviceStatus(mDeviceID, new WanConnection.DeviceLockCallback() {
			
			@Override
			public void onDeviceLockChange(final Object object) {
				// The update is posted to the UI thread so that the view and mIsLock change there,
				// whichever thread delivers the callback; the object is cast to Boolean.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						mIsLock=(Boolean)object;
						if(mIsLock){
							mLockIv.setImageResource(R.drawable.lock_on);
						}
						else{
							mLockIv.setImageResource(R.drawable.lock_off);
						}
					}
				});
			}
		});
	}
	
	private void initView(){
		mBackIv=(ImageView)findViewById(R.id.device_info_back_iv);
		mIconIv=(ImageView)findViewById(R.id.device_info_icon_iv);
		mLockIv=(ImageView)findViewById(R.id.device_info_lock_iv);
		mNameEt=(EditText)findViewById(R.id.device_info_name_et);
		mClearIv=(ImageView)findViewById(R.id.device_info_delete_iv);
		mSaveBt=(Button)findViewById(R.id.device_info_save_bt);
		
		mBackIv.setOnClickListener(DeviceInfoEditActivity.this);
		mIconIv.setOnClickListener(DeviceInfoEditActivity.this);
		mLockIv.setOnClickListener(DeviceInfoEditActivity.this);
		mNameEt.setOnClickListener(DeviceInfoEditActivity.this);
		mClearIv.setOnClickListener(DeviceInfoEditActivity.this);
		mSaveBt.setOnClickListener(DeviceInfoEditActivity.this);
		
		mNameEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The clear icon shows only when the trimmed text is non-empty: "ab" shows it, "
				// " hides it. Clearing the field through mClearIv also passes through here.
				if(mNameEt.getText()!=null){
					String txt=mNameEt.getText().toString();
					if(txt!=null&&!"".equals(txt.trim())){
						mClearIv.setVisibility(View.VISIBLE);
					}
					else {
						mClearIv.setVisibility(View.GONE);
					}
				}
			}
		});
		
		// A null bitmap, for example when no icon extra came in, falls back to the default remote
		// drawable.
		Bitmap icon=Tools.getBitmap(this, mDeviceIcon);
		if(icon==null){
			mIconIv.setImageResource(R.drawable.icon_remote);
		}
		else{
			mIconIv.setImageBitmap(icon);
		}
		mNameEt.setText(mDeviceName);
		if(mIsLock){
			mLockIv.setImageResource(R.drawable.lock_on);
		}
		else{
			mLockIv.setImageResource(R.drawable.lock_off);
		}
	}

	@Override
	public void onClick(View v) {
		if(v==mBackIv){
			finish();
		}
		else if(v==mIconIv){
			// The dialog is sized to the full screen width and one third of the screen height.
			IconPositionChoiceDialog iconChoiceDialog=new IconPositionChoiceDialog(this, Config.SCREEN_WIDTH,Config.SCREEN_HEIGHT/3, R.layout.photo_dialog, android.R.style.Theme_NoTitleBar);
			iconChoiceDialog.show();
			
		}
		else if(v==mLockIv){
			// The lock image switches as soon as the request is sent, without waiting for a reply.
			// LAN is used when Config.IS_LAN_CONNECTED is set, otherwise WAN with a null callback.
			if(mIsLock){
				if(Config.IS_LAN_CONNECTED){
					debug("unloack");
					LanConnection.getInstance().unLockDevice(mIP);
				}
				else {
					WanConnection.getInstance().unLockDevice(mDeviceID, null);
				}
				mLockIv.setImageResource(R.drawable.lock_off);
			}
			else{
				if(Config.IS_LAN_CONNECTED){
					LanConnection.getInstance().lockDevice(mIP);
				}
				else{
					WanConnection.getInstance().lockDevice(mDeviceID, null);
				}
				mLockIv.setImageResource(R.drawable.lock_on);
			}
			mIsLock=!mIsLock;
			debug("isLock:"+mIsLock);
		}
		else if(v==mClearIv){
			mClearIv.setVisibility(View.GONE);
			mNameEt.setText("");
		}
		else if(v==mSaveBt){
			// The trimmed name is saved as it is, so an all-blank entry is stored as an empty
			// string; the current mDeviceIcon is saved with it.
			mDeviceName=mNameEt.getText().toString().trim();
			DeviceManage.updateDeviceInfo(this, mDeviceID, mDeviceIcon, mDeviceName);
			finish();
		}
	}
	
	//结果处理
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		// Template choices are matched on resultCode, not requestCode, because
		// IconTemplateActivity replies with this code. The icon extra holds the drawable resource
		// name it chose, or null if none was tapped.
		if(CHOICE_ICON_RESULT_CODE==resultCode){
			String iconPath=data.getStringExtra("icon");
			mIconIv.setImageBitmap(Tools.getBitmap(this, iconPath));
			mDeviceIcon=iconPath;
		}
		else {
			switch (requestCode) {
			case RESULT_LOAD_IMAGE:        // 读取临时图片并裁剪
				// The image is expected at temp.jpg in the external storage root. Unless the camera
				// was cancelled, it goes to the crop screen, whose reply comes back as PHOTO_REQUEST_CUT.
				File temp = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
				if (resultCode == RESULT_OK) {
					startPhotoZoom(Uri.fromFile(temp));
				}
				break;
			case PHOTO_REQUEST_CUT:       // 剪切完成后
				if (data != null) {
					Bundle extras = data.getExtras();
					
					if (extras != null) {
						// Because startPhotoZoom sets return-data, the cropped bitmap comes back
						// in the data extra.
						final Bitmap photo = extras.getParcelable("data");
						mIconIv.setImageBitmap(photo);
						long now=Calendar.getInstance().getTimeInMillis();
						// The file is named by the current milliseconds, so 123456 gives CACHE_DIR
						// + "123456.png"; mDeviceIcon points to it before the write starts.
						final String filePath=Config.CACHE_DIR+now+".png";
						mDeviceIcon=filePath;
						Thread t=new Thread(){
							@Override
							public void run() {
								Tools.saveBitmapToFile(photo, filePath);
							}
						};
						t.start();
						try {
							// join makes this method wait until the PNG write has finished before
							// it returns.
							t.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				break;

			case RESULT_LOAD_IMAGE_FROM_PHONE:
				
				// A gallery pick returns its bitmap in the data extra and is cached the same way
				// as a crop result.
				if (data != null && data.getParcelableExtra("data") != null) {
					final Bitmap photo= data.getParcelableExtra("data");
					mIconIv.setImageBitmap(photo);
					//将图片写入缓存目录
					long now=Calendar.getInstance().getTimeInMillis();
					final String filePath=Config.CACHE_DIR+now+".png";
					mDeviceIcon=filePath;
					Thread t=new Thread(){
						@Override
						public void run() {
							Tools.saveBitmapToFile(photo, filePath);
						}
					};
					t.start();
					try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			default:
				break;
			}
		}
	}
	
	/**
	 * Asks the system crop screen for a square 300 by 300 image returned inline as a bitmap; the
	 * reply arrives under PHOTO_REQUEST_CUT.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}
	
	
	/**
	 * Aliases for Config codes: this one is compared with resultCode, the three below with
	 * requestCode.
	 */
	private final static int CHOICE_ICON_RESULT_CODE = Config.TEMPLATE_ICON_CHOICE_RESULT; // 选择模板图标后的返回码

	private final static int RESULT_LOAD_IMAGE_FROM_PHONE = Config.GALLERY_ICON_CHOICE_RESULT;

	private final static int RESULT_LOAD_IMAGE = Config.CAMERA_ICON_CHOICE;

	private final static int PHOTO_REQUEST_CUT = Config.CAMERA_ICON_CHOICE_RESULT;
	
	/**
	 * Logs only when IS_DEBUG is set.
	 */
	private void debug(String msg){
		if(IS_DEBUG){
			Log.d(TAG, msg);
		}
	}

}
