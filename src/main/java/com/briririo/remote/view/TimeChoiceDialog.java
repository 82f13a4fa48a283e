/*
 * Works like TemperatureDialog but for a delay: a Gallery of 60 numbers, 1 through 60, reusing its
 * NumberAdapter. The selected number goes as a string to the CallBack when Save is tapped.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;

import com.briririo.remote.R;

/**
 * 组合键延时选择对话框: the chosen delay, in whole seconds, goes to the callback when Save is
 * pressed.
 */
public class TimeChoiceDialog extends Dialog implements View.OnClickListener {
	private Gallery mGallery;
	private Button mSaveBt;
	private CallBack mCallBack;

	public interface CallBack {
		void onResult(String time);
	}

	public TimeChoiceDialog(Context context, CallBack callBack) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.time_setting_view);
		mCallBack = callBack;
		mGallery = (Gallery) findViewById(R.id.time_gallery);
		// first 1 and count 60: position 0 is 1 second and position 59 is 60.
		mGallery.setAdapter(new TemperatureDialog.NumberAdapter(context, 1, 60));
		mSaveBt = (Button) findViewById(R.id.time_save_bt);
		mSaveBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mSaveBt) {
			mCallBack.onResult(mGallery.getSelectedItem().toString());
			// Dismisses only after the callback has returned.
			dismiss();
		}
	}
}
