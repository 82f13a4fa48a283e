/*
 * Shows a full-width dialog in the bottom quarter of the screen with edit, delete and cancel
 * buttons, and reports the choice to a callback as one of the int codes in OnClickListern. The
 * dialog is the listener for every button. It tells them apart by reference, notifies the
 * callback, then dismisses itself. Cancel dismisses without notifying.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.briririo.remote.R;
import com.briririo.remote.constant.Config;

public class DeviceInfoEditDialog extends Dialog implements View.OnClickListener {

	private Button mEditBt;
	private Button mDeleteBt;
	private Button mCancelBt;
	private Button mUpdateBt;
	/**
	 * May be null. Each branch checks it before calling and still dismisses.
	 */
	private OnClickListern mCallback ;
	
	public DeviceInfoEditDialog(Context context , OnClickListern callback ) {
		super(context, android.R.style.Theme_Light_NoTitleBar);
		mCallback = callback;
		setContentView(R.layout.device_info_edit_dialog);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = Config.SCREEN_WIDTH;
		// For example, a screen height of 1920 gives a 480-pixel dialog anchored at the bottom.
		params.height= Config.SCREEN_HEIGHT/4;
		params.gravity = Gravity.BOTTOM;
		window.setAttributes(params);
		mEditBt = (Button) findViewById(R.id.device_info_edit_bt);
		mDeleteBt = (Button) findViewById(R.id.device_delete_bt);
		mCancelBt = (Button) findViewById(R.id.device_info_cancel_bt);
		mEditBt.setOnClickListener(this);
		mDeleteBt.setOnClickListener(this);
		mCancelBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Compares against the stored button references by identity, not by id.
		if(v == mEditBt){
			if(mCallback!= null)
				mCallback.onClicked(OnClickListern.EDIT);
			dismiss();
		}else if(v == mUpdateBt){
			if(mCallback!=null)
				mCallback.onClicked(OnClickListern.UPDATE);
			dismiss();
		}else if(v == mDeleteBt){
			if(mCallback!=null)
				mCallback.onClicked(OnClickListern.DELETE);
			dismiss() ;
		}else if(v == mCancelBt){
			dismiss();
		}
	}

	/**
	 * These are the codes passed to onClicked: EDIT is 1, DELETE is 2 and UPDATE is 3. Constants
	 * in an interface are implicitly public static final.
	 */
	public interface OnClickListern{
		public void onClicked(int select);
		public static final int EDIT = 1 ;
		public static final int DELETE = 2;
		public static final int UPDATE = 3;
	}
}
