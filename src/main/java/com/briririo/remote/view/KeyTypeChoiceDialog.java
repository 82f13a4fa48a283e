/*
 * Bottom-anchored dialog asking whether to study a single key or a combination key, sized to full
 * screen width and a quarter of screen height. Each choice dismisses the dialog first and then
 * reports false for single or true for combination. Cancel only dismisses.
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

public class KeyTypeChoiceDialog extends Dialog implements View.OnClickListener {
	
	private Button mSingleBt;
	private Button mCombinationBt;
	private Button mCancelBt;
	private KeyTypeCallback mCallback;
	
	public interface KeyTypeCallback {
		void onKeyTypeCallback(boolean isCombination);
	}

	public KeyTypeChoiceDialog(Context context, KeyTypeCallback callback) {
		super(context, android.R.style.Theme_Light_NoTitleBar);
		this.mCallback = callback;
		// Set before initView, which looks up the three buttons in this content view and attaches
		// this click listener to each.
		setContentView(R.layout.key_type_dialog);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = Config.SCREEN_WIDTH;
		params.height = Config.SCREEN_HEIGHT / 4;
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		window.setAttributes(params);
		initView();
		mCancelBt.setOnClickListener(this);
	}

	private void initView() {
		mSingleBt = (Button) findViewById(R.id.single_key_study_bt);
		mCombinationBt = (Button) findViewById(R.id.combination_key_study_bt);
		mCancelBt = (Button) findViewById(R.id.key_type_cancel_bt);
		mSingleBt.setOnClickListener(this);
		mCombinationBt.setOnClickListener(this);
		mCancelBt.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mCancelBt) {
			this.dismiss();
		} else if (v == mSingleBt) {
			// Dismissal happens before the callback here, the reverse of
			// KeyLongClickedChoiceDialog, so the callback runs with this dialog already closed.
			this.dismiss();
			if (mCallback != null) {
				mCallback.onKeyTypeCallback(false);
			}
		} else if (v == mCombinationBt) {
			this.dismiss();
			if (mCallback != null) {
				mCallback.onKeyTypeCallback(true);
			}
		}
	}

}
