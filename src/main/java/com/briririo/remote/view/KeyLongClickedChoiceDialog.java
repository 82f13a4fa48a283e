/*
 * Bottom-anchored dialog shown after a key long-press, offering to study the key again, delete its
 * code, or close. The constructor sizes the window to full screen width and one fifth of screen
 * height. It then routes all three buttons to one click handler, which reports the choice through
 * the callback and dismisses.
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

public class KeyLongClickedChoiceDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Codes passed to ChoiceCallback.onChoice, so callers can tell the two actions apart.
	 */
	public static final int STUDY_AGAIN = 1;
	public static final int DELETE_KEY_CODE = 2;
	private Button mStudyAgainBt;
	private Button mDeleteBt;
	private Button mCloseBt;
	private ChoiceCallback mCallback;
	
	public interface ChoiceCallback {
		void onChoice(int code);
	}

	public KeyLongClickedChoiceDialog(Context context, ChoiceCallback callback) {
		super(context, android.R.style.Theme_Light_NoTitleBar);
		// The content view must be set before findView, because findViewById searches it;
		// otherwise the buttons stay null and setListener throws.
		setContentView(R.layout.key_long_clicked_choice);
		this.mCallback = callback;
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = Config.SCREEN_WIDTH;
		params.height = Config.SCREEN_HEIGHT / 5;
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		window.setAttributes(params);
		findView();
		setListener();
	}

	private void findView() {
		mStudyAgainBt = (Button) findViewById(R.id.key_long_click_study_again_bt);
		mDeleteBt = (Button) findViewById(R.id.key_long_click_delete_bt);
		mCloseBt = (Button) findViewById(R.id.key_long_click_close_bt);
	}
	
	private void setListener() {
		mStudyAgainBt.setOnClickListener(this);
		mDeleteBt.setOnClickListener(this);
		mCloseBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The callback runs before dismiss, and a null callback just closes the dialog. The close
		// button never reports a choice.
		if (v == mStudyAgainBt) {
			if (mCallback != null) {
				mCallback.onChoice(STUDY_AGAIN);
			}
			dismiss();
		} else if (v == mDeleteBt) {
			if (mCallback != null) {
				mCallback.onChoice(DELETE_KEY_CODE);
			}
			dismiss();
		} else if (v == mCloseBt) {
			dismiss();
		}
	}

}
