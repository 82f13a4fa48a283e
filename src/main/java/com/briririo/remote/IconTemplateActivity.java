/*
 * Shows twelve template icons, lets the user pick one and returns the pick to the caller. Views
 * and drawables are paired by array index, so tapping a view highlights it and records that
 * drawable's resource name. Save sets result code Config.TEMPLATE_ICON_CHOICE_RESULT with the name
 * in an icon extra, while back only closes the screen without setting a result.
 */
package com.briririo.remote;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;

public class IconTemplateActivity extends Activity implements View.OnClickListener {
	
	private ImageView mBackIv;
	private Button mSaveBt;
	
	private ImageView[] mIconBtArray=new ImageView[12];
	/**
	 * The order must match mIconBtArray: index i here is the drawable shown in view i and the one
	 * reported for it.
	 */
	private int[] mIconResourceArray={
			R.drawable.icon_template_air_condition,
			R.drawable.icon_template_light,
			R.drawable.icon_template_could_ac,
			R.drawable.icon_template_stb,
			R.drawable.icon_template_socket,
			R.drawable.icon_template_music,
			R.drawable.icon_template_dish,
			R.drawable.icon_template_ir,
			R.drawable.icon_template_tv,
			R.drawable.icon_template_game,
			R.drawable.icon_template_love,
			R.drawable.icon_template_star,
	};
	
	private String mDeviceIconName;
	
	/**
	 * Caller code from the activityCode extra, -1 when absent; it decides which result Intent is
	 * built.
	 */
	private int mActivityCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityCode=getIntent().getIntExtra("activityCode", -1);
		setContentView(R.layout.photo_choice_page);
		getWindow().setBackgroundDrawable(new BitmapDrawable(this.getResources(), IconResource.getInstance().getResource(this, R.drawable.background)));
		initView();
	}
	
	private void initView() {
		mBackIv = (ImageView) findViewById(R.id.photo_choice_back_iv);
		mSaveBt = (Button) findViewById(R.id.photo_choice_save_bt);
		
		mIconBtArray[0] = (ImageView) findViewById(R.id.photo_choice_ac_iv);
		mIconBtArray[1] = (ImageView) findViewById(R.id.photo_choice_light_iv);
		mIconBtArray[2] = (ImageView) findViewById(R.id.photo_choice_could_ac_iv);
		mIconBtArray[3] = (ImageView) findViewById(R.id.photo_choice_stb_iv);
		mIconBtArray[4] = (ImageView) findViewById(R.id.photo_choice_socket_iv);
		mIconBtArray[5] = (ImageView) findViewById(R.id.photo_choice_music_iv);
		mIconBtArray[6] = (ImageView) findViewById(R.id.photo_choice_dish_iv);
		mIconBtArray[7] = (ImageView) findViewById(R.id.photo_choice_ir_iv);
		mIconBtArray[8] = (ImageView) findViewById(R.id.photo_choice_tv_iv);
		mIconBtArray[9] = (ImageView) findViewById(R.id.photo_choice_game_iv);
		mIconBtArray[10] = (ImageView) findViewById(R.id.photo_choice_love_iv);
		mIconBtArray[11] = (ImageView) findViewById(R.id.photo_choice_star_iv);
		
		mBackIv.setOnClickListener(IconTemplateActivity.this);
		mSaveBt.setOnClickListener(IconTemplateActivity.this);
		
		// Each view gets its drawable from the same index in mIconResourceArray.
		for (int i = 0; i < this.mIconBtArray.length; i++) {
			mIconBtArray[i].setOnClickListener(IconTemplateActivity.this);
			mIconBtArray[i].setImageBitmap(IconResource.getInstance().getResource(this, this.mIconResourceArray[i]));
		}
	}

	@Override
	public void onClick(View v) {
		if(mBackIv==v){
			finish();
		}
		else if(mSaveBt==v){
			Intent data=null;
			// The class on the result Intent does not route it, because setResult always goes back
			// to the activity that started this one. If the code matches neither constant, data
			// stays null but the result code is still set.
			if(mActivityCode==Config.DEVICE_INFO_EDIT_ACTIVITY_CODE){
				data=new Intent(IconTemplateActivity.this,DeviceInfoEditActivity.class);
				data.putExtra("icon", mDeviceIconName);
				Log.i("test", "pos 1");
			}
			else if(Config.REMOTE_ADD_ACTIVITY_CODE==mActivityCode){
				data=new Intent(IconTemplateActivity.this,RemoteAddActivity.class);
				data.putExtra("icon", mDeviceIconName);
			}
			setResult(Config.TEMPLATE_ICON_CHOICE_RESULT, data);
			finish();
		}
		else{
			changeBackColor(v);
			for(int i=0;i<this.mIconBtArray.length;i++){	//获取选中图标名称
				if(v==mIconBtArray[i]){
					// getResourceName gives a full name such as
					// com.briririo.remote:drawable/icon_template_tv.
					mDeviceIconName=getResources().getResourceName(mIconResourceArray[i]);
				}
			}
		}
	}
	
	/**
	 * All twelve backgrounds are cleared first so that only the tapped view stays highlighted.
	 */
	private void changeBackColor(View v){
		for(int i=0;i<mIconBtArray.length;i++){
			this.mIconBtArray[i].setBackgroundColor(Color.TRANSPARENT);
		}
		v.setBackgroundColor(Color.parseColor("#9400d3"));
	}

}
