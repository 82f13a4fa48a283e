/*
 * Shared holder for one loading progress dialog centred on screen. show builds a new
 * ProgressDialog on each call and keeps it in a static field. dismiss closes only the most
 * recently shown one.
 */
package com.briririo.remote.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.briririo.remote.R;
import com.briririo.remote.constant.Config;

public class LoadingDialog {
	
	private static LoadingDialog INSTANCE = new LoadingDialog();
	private static ProgressDialog PROGRESS_DIALOG;
	
	private LoadingDialog() {}
	
	public static LoadingDialog getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new LoadingDialog();
		}
		return INSTANCE;
	}
	
	public void show(Context context) {
		PROGRESS_DIALOG = new ProgressDialog(context);
		PROGRESS_DIALOG.setMessage(context.getString(R.string.load_dialog_message));
		PROGRESS_DIALOG.setMax(1000);
		// Window size is set after show(). For example, on a 1080x1920 screen the dialog gets 864
		// by 768 pixels.
		PROGRESS_DIALOG.show();
		Window window = PROGRESS_DIALOG.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		double widthPercentage = 0.8;
		double heightPercentage = 0.4;
		lp.width = (int)(Config.SCREEN_WIDTH * widthPercentage);
		lp.height = (int)(Config.SCREEN_HEIGHT * heightPercentage); // 高度设置为屏幕的0.4
		lp.gravity = Gravity.CENTER;
		window.setAttributes(lp);
	}
	
	public void dismiss() {
		// Safe to call before any show, because the field is null until then.
		if (PROGRESS_DIALOG != null) {
			PROGRESS_DIALOG.dismiss();
		}
	}

}
