/*
 * Lets the user pick an air-conditioner mode and a temperature, then hands both to a
 * caller-supplied callback. The constructor sizes the window, defaults the mode to the
 * refrigeration icon and fills a Gallery with temperature labels. onClick then updates mIcon and
 * the highlight colours when a mode is tapped. On save it reads the Gallery's selected label and
 * reports it together with mIcon. The mode travels as a drawable resource name string rather than
 * an id, so the receiver gets the full "package:type/entry" form.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import com.briririo.remote.R;
import com.briririo.remote.constant.Config;

/**
 * 空调-->模式学习中模式和温度选择对话框.
 */
public class AirConditionAddKeyDialog extends Dialog implements android.view.View.OnClickListener {
	private Context mContext;
	private Gallery mGallery;
	private TextView mRefrigerationTv, mHeatTv, mExhaustTv, mAutoTv;
	private Button mSaveBt;
	private String mIcon;
	private AddCallBack mAddCallback;
	
	public interface AddCallBack {
		void onAdd(String icon, String temperature);
	}
	
	public AirConditionAddKeyDialog(Context context, AddCallBack callback) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.ac_add_key_view);

		Window window = getWindow();
		WindowManager.LayoutParams lay = window.getAttributes();
		// Width is the stored screen width minus 40 pixels and height is half the stored screen
		// height, so the dialog's size follows whatever Config holds when it is built.
		lay.width = Config.SCREEN_WIDTH - 40;
		lay.height = Config.SCREEN_HEIGHT/2;
		lay.gravity = Gravity.CENTER; 
		window.setAttributes(lay);
		
		mAddCallback = callback;
		mContext = context;
		
		// Starting from the refrigeration icon means saving without tapping any mode still sends a
		// valid mode name.
		mIcon = mContext.getResources().getResourceName(R.drawable.ac_refrigeration_study);
		mRefrigerationTv = (TextView) findViewById(R.id.add_key_refrigeration_tv);
		mHeatTv = (TextView) findViewById(R.id.add_key_heat_tv);
		mExhaustTv = (TextView) findViewById(R.id.add_key_exhaust_tv);
		mAutoTv = (TextView) findViewById(R.id.add_key_auto_tv);
		mSaveBt = (Button) findViewById(R.id.add_key_save_bt);
		mGallery = (Gallery) findViewById(R.id.add_key_temperature_gallery);
		mGallery.setAdapter(new SimpleAdapter(context));
		
		mSaveBt.setOnClickListener(this);
		mRefrigerationTv.setOnClickListener(this);
		mHeatTv.setOnClickListener(this);
		mExhaustTv.setOnClickListener(this);
		mAutoTv.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each mode branch swaps mIcon, paints the tapped label white and paints the other three
		// #303030, so after any mode tap exactly one label is highlighted.
		if(v == mRefrigerationTv) {
			mIcon = mContext.getResources().getResourceName(R.drawable.ac_refrigeration_study);
			mRefrigerationTv.setTextColor(Color.parseColor("#FFFFFF"));
			mHeatTv.setTextColor(Color.parseColor("#303030"));
			mExhaustTv.setTextColor(Color.parseColor("#303030"));
			mAutoTv.setTextColor(Color.parseColor("#303030"));
		} else if(v == mHeatTv) {
			mIcon = mContext.getResources().getResourceName(R.drawable.ac_heating_study);
			mRefrigerationTv.setTextColor(Color.parseColor("#303030"));
			mHeatTv.setTextColor(Color.parseColor("#FFFFFF"));
			mExhaustTv.setTextColor(Color.parseColor("#303030"));
			mAutoTv.setTextColor(Color.parseColor("#303030"));
		} else if(v == mExhaustTv) {
			mIcon = mContext.getResources().getResourceName(R.drawable.ac_aeration_study);
			mRefrigerationTv.setTextColor(Color.parseColor("#303030"));
			mHeatTv.setTextColor(Color.parseColor("#303030"));
			mExhaustTv.setTextColor(Color.parseColor("#FFFFFF"));
			mAutoTv.setTextColor(Color.parseColor("#303030"));
		} else if(v == mAutoTv) {
			mIcon = mContext.getResources().getResourceName(R.drawable.ac_automatic_study);
			mRefrigerationTv.setTextColor(Color.parseColor("#303030"));
			mHeatTv.setTextColor(Color.parseColor("#303030"));
			mExhaustTv.setTextColor(Color.parseColor("#303030"));
			mAutoTv.setTextColor(Color.parseColor("#FFFFFF"));
		} else if(v == mSaveBt){
			// With no callback a save tap does nothing and the dialog stays open. Otherwise the
			// selected Gallery item's text (for example "16" for position 0) is sent as the
			// temperature and the dialog is dismissed.
			if(mAddCallback != null) {
				mAddCallback.onAdd(mIcon, ((TextView)mGallery.getSelectedView()).getText().toString());
				dismiss();
			} 
		}
	}

	/**
	 * Supplies the 25 temperature labels shown in the Gallery; getItem and getItemId just return
	 * the position.
	 */
	public class SimpleAdapter extends BaseAdapter {
		private Context mContext;

		public SimpleAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return 25;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView text = new TextView(mContext);
			text.setGravity(Gravity.CENTER);
			text.setLayoutParams(new Gallery.LayoutParams(120, 80));
			// Labels are offset by 16, so positions 0 through 24 show 16 through 40.
			text.setText(""+(position + 16));
			return text;
		}
	}
}
