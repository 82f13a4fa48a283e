/*
 * Lets the user create a new remote for a device. A Gallery of templates fills in a default name,
 * a type string and an icon resource name. The icon can be replaced through a dialog, an album
 * pick, or a camera photo that is then cropped, and onActivityResult applies each of these
 * results. Album and crop bitmaps are written to a time-stamped PNG under Config.CACHE_DIR, and
 * that path becomes the icon. Saving needs a non-blank name and adds the remote one position past
 * the highest stored one, then either closes or opens RemoteActivity for the same device_id.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import com.briririo.remote.constant.Config;
import com.briririo.remote.coverflow.ImageAdapter;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.RemoteManager;
import com.briririo.remote.tool.Tools;
import com.briririo.remote.view.IconPositionChoiceDialog;

import java.io.File;
import java.util.Calendar;

public class RemoteAddActivity extends Activity implements OnClickListener{

	/**
	 * These codes come from Config. TRANSACTION_ICON_CHOICE is first matched against the
	 * resultCode in onActivityResult and again in its requestCode switch; the other three are
	 * matched only against requestCode.
	 */
	private final int TRANSACTION_ALBUM_WITH_DATA=Config.GALLERY_ICON_CHOICE_RESULT;
	private final int TRANSACTION_TAKE_PHOTO=Config.CAMERA_ICON_CHOICE;
	private final int TRANSACTION_CROP_WITH_DATA=Config.CAMERA_ICON_CHOICE_RESULT;
	private final int TRANSACTION_ICON_CHOICE=Config.TEMPLATE_ICON_CHOICE_RESULT;
	
	private ImageView mBackIv,mDeleteIv,mIconEditIv;
	private Gallery mCoverFlow;
	private EditText mNameEt;
	private Button mSaveBt;
	
	private String mDeviceID;
	/**
	 * mRemoteIcon holds either a drawable resource name (from a template) or a file path (from the
	 * dialog, album or crop). mRemoteType is the template's type string. Both stay null until a
	 * Gallery item is selected or an icon result arrives, and they are saved exactly as they
	 * stand.
	 */
	private String mRemoteIcon,mRemoteType;
	private boolean isFromMainActivity;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_remote_page);
		this.getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(),IconResource.getInstance().getResource(this, R.drawable.background)));
		initView();
		mDeviceID=getIntent().getStringExtra("device_id");
		// Defaults to false when the extra is absent, so saving then only closes this page.
		isFromMainActivity=getIntent().getBooleanExtra("is_main_activity", false);
	}

	private void initView(){
		mBackIv=(ImageView) findViewById(R.id.remote_add_remote_back_iv);
		mCoverFlow=(Gallery) findViewById(R.id.remote_add_remote_template_cf);
		mNameEt=(EditText) findViewById(R.id.remote_add_remote_name_et);
		mIconEditIv=(ImageView) findViewById(R.id.remote_add_remote_icon_edit_iv);
		mDeleteIv=(ImageView) findViewById(R.id.remote_add_remote_delete_iv);
		mSaveBt=(Button) findViewById(R.id.remote_add_remote_save_bt);
		
		mBackIv.setOnClickListener(this);
		mDeleteIv.setOnClickListener(this);
		mIconEditIv.setOnClickListener(this);
		mSaveBt.setOnClickListener(this);
		mCoverFlow.setAdapter(ImageAdapter.getInstance(this));
		// Each selection overwrites the name, type and icon, so a custom icon picked earlier is
		// replaced if the user scrolls the gallery afterwards. A position outside 0 to 9 leaves
		// all three unchanged.
		mCoverFlow.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					mNameEt.setText(getString(R.string.air_condition));
					mRemoteType="AIR_CONDITION";
					mRemoteIcon=getResources().getResourceName(R.drawable.icon_template_air_condition);
					break;
				case 1:
					mNameEt.setText(getString(R.string.tv));
					mRemoteType="TV";
					mRemoteIcon=getResources().getResourceName(R.drawable.icon_template_tv);
					break;
				case 2:
					mNameEt.setText(getString(R.string.stb));
					mRemoteType="STB";
					mRemoteIcon=getResources().getResourceName(R.drawable.icon_template_stb);
					break;
				case 3:
					mNameEt.setText(getString(R.string.sound_box));
					mRemoteType="MUSIC";
					mRemoteIcon=getResources().getResourceName(R.drawable.icon_template_music);
					break;
				case 4:
					mNameEt.setText(getString(R.string.xiaomi_box));
					mRemoteType="XIAO_MI_BOX";
					mRemoteIcon=getResources().getResourceName(R.drawable.icon_template_xioami_box);
					break;
				case 5:
					mNameEt.setText(getString(R.string.itv));
					mRemoteType="ITV";
					mRemoteIcon=getResources().getResourceName(R.drawable.icon_template_itv);
					break;
				case 6:
					mNameEt.setText(getString(R.string.custom));
					mRemoteType="COTSTOM";
					mRemoteIcon=getResources().getResourceName(R.drawable.icon_template_edit);
					break;
				case 7:
					mNameEt.setText(getString(R.string.touch_switch));
					mRemoteType="RF_ONE_KEY";
					mRemoteIcon=getResources().getResourceName(R.drawable.icon_template_rf_one_key);
					break;
				// Positions 7 to 9 share one default name and differ only in type and icon.
				case 8:
					mNameEt.setText(getString(R.string.touch_switch));
					mRemoteType="RF_TWO_KEY";
					mRemoteIcon=getResources().getResourceName(R.drawable.icon_template_rf_two_key);
					break;
				case 9:
					mNameEt.setText(getString(R.string.touch_switch));
					mRemoteType="RF_THREE_KEY";
					mRemoteIcon=getResources().getResourceName(R.drawable.icon_template_rf_three_key);
					break;

				}
				// Puts the cursor after the last character of the new name so typing appends to
				// it; blank text is skipped.
				if(mNameEt.getText()!=null){
					String text=mNameEt.getText().toString();
					if(text!=null&&!"".equals(text.trim())){
						mNameEt.setSelection(text.length());
					}
				}
				
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		// Runs once during setup, before any gallery selection, on whatever text the layout gives
		// the field.
		if(mNameEt.getText()!=null){
			String text=mNameEt.getText().toString();
			if(text!=null&&!"".equals(text.trim())){
				mNameEt.setSelection(text.length());
			}
		}
		
		// The clear icon is visible only while the name has a non-whitespace character; for
		// example, a name of "  " hides it.
		mNameEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				if(mNameEt.getText()!=null){
					String text=mNameEt.getText().toString();
					if(text!=null&&!"".equals(text.trim())){
						mDeleteIv.setVisibility(View.VISIBLE);
					}else{
						mDeleteIv.setVisibility(View.GONE);
					}
					
				}
				
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		if(v==mBackIv){
			finish();
		}else if(v==mDeleteIv){
			// setText("") also triggers afterTextChanged, which already hides the icon, so hiding
			// it here a second time is harmless.
			mNameEt.setText("");
			mDeleteIv.setVisibility(View.GONE);
		}else if(v==mSaveBt){
			// A failed save (blank name) keeps the page open. Otherwise the page closes, first
			// starting RemoteActivity with the same device_id when is_main_activity was true.
			if(saveToDatabase()){
				if(isFromMainActivity){
					Intent intent=new Intent(this,RemoteActivity.class);
					intent.putExtra("device_id", mDeviceID);
					startActivity(intent);
					finish();
				}else{
					finish();
				}
			}
			
		}else if(v==mIconEditIv){
			// The dialog spans the full screen width and a third of the screen height.
			IconPositionChoiceDialog dialog = new IconPositionChoiceDialog(this, Config.SCREEN_WIDTH, Config.SCREEN_HEIGHT/3, R.layout.photo_dialog,
					android.R.style.Theme_NoTitleBar);
			dialog.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A dialog icon is recognised by the result code, whatever the request code. The path is
		// kept only when IconResource can load a bitmap for it.
		if(TRANSACTION_ICON_CHOICE==resultCode){
			String iconPath=data.getStringExtra("icon");
			Bitmap bitmap=IconResource.getInstance().getResource(this, iconPath);
			if(bitmap!=null){
				mIconEditIv.setImageBitmap(bitmap);
				mRemoteIcon=iconPath;
			}
		}
		
		switch(requestCode)
		{
			case TRANSACTION_ICON_CHOICE:
				getIntent().getStringExtra("icon");
				break;
			// Album result: the bitmap in the "data" extra is shown at once. The file name is the
			// current milliseconds, so a time of 123456789 gives CACHE_DIR + "123456789.png".
			// mRemoteIcon takes that path before the file is written.
			case TRANSACTION_ALBUM_WITH_DATA:
				if(data!=null){
					final Bitmap photo = data.getParcelableExtra("data");
					if(photo!=null){
						mIconEditIv.setImageBitmap(photo);
						long time =Calendar.getInstance().getTimeInMillis();
						final String filePath=Config.CACHE_DIR+time+".png";
						mRemoteIcon=filePath;
						Thread thread=new Thread(){
							public void run(){
								Tools.saveBitmapToFile(photo, filePath);
							}
						};
						thread.start();
						 try {
							// join blocks this thread until the write finishes, so the PNG exists
							// by the time onActivityResult returns and a save can point at it.
							thread.join();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				break;
			case TRANSACTION_TAKE_PHOTO:
				// The camera photo is read from temp.jpg in the external storage root, not from
				// the result intent, and is then sent to cropping, unless the camera was cancelled.
				File temp = new File(Environment.getExternalStorageDirectory() + "/temp.jpg");
				if(resultCode==RESULT_OK){
					startPhotoZoom(Uri.fromFile(temp));
				}
				break;
			// Crop result: the bitmap is read from the extras bundle instead of
			// getParcelableExtra, then it is shown, named and written in the same way as an album
			// pick.
			case TRANSACTION_CROP_WITH_DATA:
				if(data!=null){
					Bundle extras = data.getExtras();
					if (extras != null) {
						final Bitmap photo = extras.getParcelable("data");
						if(photo!=null){
							mIconEditIv.setImageBitmap(photo);
							long time =Calendar.getInstance().getTimeInMillis();
							final String filePath=Config.CACHE_DIR+time+".png";
							mRemoteIcon=filePath;
							Thread thread=new Thread(){
								public void run(){
									Tools.saveBitmapToFile(photo, filePath);
								}
							};
							thread.start();
							try {
								thread.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
				break;
		}
	}

	/**
	 * With return-data set, the cropped bitmap comes back in the "data" extra under
	 * TRANSACTION_CROP_WITH_DATA.
	 */
	private void startPhotoZoom(Uri uri) {
		// Asks a crop activity for a 1:1 square scaled to 300 by 300 pixels.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, TRANSACTION_CROP_WITH_DATA);
	}
	
	private boolean saveToDatabase(){
		// The remote id is the current time in milliseconds as a decimal string.
		String remoteID=""+Calendar.getInstance().getTimeInMillis();
		String remoteName="";
		// A null or whitespace-only name shows a toast and returns false without writing anything.
		if(mNameEt.getText()!=null){
			String text=mNameEt.getText().toString();
			if(text!=null&&!"".equals(text.trim())){
				remoteName=text;
			}else{
				Toast.makeText(this, getString(R.string.remote_name_empty), Toast.LENGTH_LONG).show();
				return false;
			}
		}else{
			Toast.makeText(this, getString(R.string.remote_name_empty), Toast.LENGTH_LONG).show();
			return false;
		}

		// The new remote goes one past the highest stored position; for example, a maximum of 4
		// gives 5.
		int position=RemoteManager.queryMaxPosition(this)+1;
		RemoteManager.addRemote(this, mDeviceID, remoteID, remoteName, mRemoteType, mRemoteIcon, position);
		return true;
	}

}
