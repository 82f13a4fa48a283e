/*
 * Shows a full-width choice panel pinned to the bottom of the screen, a quarter of the screen
 * tall, for acting on a custom key. It offers single-key study, combination-key study, delete and
 * cancel. The constructor inflates the layout, sizes the window, then binds the buttons and their
 * listeners. onClick maps each action button to one of three choice constants and reports it
 * through ChoiceCallback.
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

public class CustomKeyLongClickedChoiceDialog extends Dialog implements View.OnClickListener{
	/**
	 * Choice codes passed to onChoice are 1 for single-key study, 2 for delete and 3 for
	 * combination-key study.
	 */
	public static final int SINGLE_KEY_STUDY = 1;
	public static final int DELETE_KEY_CODE = SINGLE_KEY_STUDY + 1;
	public static final int COMBINATION_KEY_STUDY = SINGLE_KEY_STUDY + 2;
	private Button mSingleKeyStudyBt, mDeleteBt, mCombinationKeyStudyBt, mCloseBt;
	private ChoiceCallback mCallback;
	
	public interface ChoiceCallback {
		void onChoice(int choice);
	}
	
	public CustomKeyLongClickedChoiceDialog(Context context, ChoiceCallback callback) {
		super(context, android.R.style.Theme_Light_NoTitleBar);
		setContentView(R.layout.custom_key_long_clicked_choice);
		mCallback = callback;
		Window window = getWindow();
		WindowManager.LayoutParams lay = window.getAttributes();
		lay.width = Config.SCREEN_WIDTH;
		lay.height = Config.SCREEN_HEIGHT/4;
		lay.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		window.setAttributes(lay);
		// findView must run before setListener, because setListener dereferences the buttons that
		// findView assigns.
		findView();
		setListener();
	}

	private void findView() {
		mSingleKeyStudyBt = (Button) findViewById(R.id.custom_key_single_key_study_bt);
		mCombinationKeyStudyBt = (Button) findViewById(R.id.custom_key_combination_key_study_bt);
		mDeleteBt = (Button) findViewById(R.id.custom_key_delete_bt);
		mCloseBt = (Button) findViewById(R.id.custom_key_cancel_bt);
	}

	private void setListener() {
		mSingleKeyStudyBt.setOnClickListener(this);
		mCombinationKeyStudyBt.setOnClickListener(this);
		mDeleteBt.setOnClickListener(this);
		mCloseBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each action button reports its code only if a callback exists, but it dismisses the
		// dialog either way. Cancel dismisses without reporting anything.
		if (v == mSingleKeyStudyBt) {
			if(mCallback != null) 
				mCallback.onChoice(SINGLE_KEY_STUDY);
			dismiss();
		} else if (v == mCombinationKeyStudyBt) {
			if(mCallback != null) 
				mCallback.onChoice(COMBINATION_KEY_STUDY);
			dismiss();
		} else if (v == mDeleteBt) {
			if(mCallback != null) 
				mCallback.onChoice(DELETE_KEY_CODE);
			dismiss();
		} else if(v == mCloseBt){
			dismiss();
		}
	}
}
