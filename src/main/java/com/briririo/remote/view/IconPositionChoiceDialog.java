/*
 * Offers three sources for a device icon and starts each one with startActivityForResult on the
 * owning activity, so the answer arrives in that activity's onActivityResult under
 * TEMPLATE_REQUEST, CAMERA_REQUEST or ALBUM_REQUEST. The dialog only sends the request and never
 * reads the result. Its window is sized to the width and height given to the constructor.
 */
package com.briririo.remote.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.briririo.remote.DeviceInfoEditActivity;
import com.briririo.remote.IconTemplateActivity;
import com.briririo.remote.R;
import com.briririo.remote.constant.Config;

import java.io.File;

/**
 * 图标来源选择对话框: a template (IconTemplateActivity), a photo taken with the camera (saved to
 * temp.jpg in the external storage root) or a picture from the album (returned in "data").
 */
public class IconPositionChoiceDialog extends Dialog implements View.OnClickListener {
	/**
	 * The owning activity must match these request codes in onActivityResult to tell the three
	 * sources apart.
	 */
	private static final int TEMPLATE_REQUEST = 3020;
	private static final int ALBUM_REQUEST = 3021;
	private static final int CAMERA_REQUEST = 3022;

	private Activity mActivity;
	private Button mTemplateBt, mTakePhotoBt, mAlbumBt, mCancelBt;

	public IconPositionChoiceDialog(Activity activity, int width, int height, int layoutRes, int theme) {
		super(activity, theme);
		setContentView(layoutRes);
		mActivity = activity;
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = width;
		params.height = height;
		window.setAttributes(params);

		mTemplateBt = (Button) findViewById(R.id.choice_photo_from_template_bt);
		mTakePhotoBt = (Button) findViewById(R.id.choice_photo_from_take_photo_bt);
		mAlbumBt = (Button) findViewById(R.id.choice_photo_from_photo_album_bt);
		mCancelBt = (Button) findViewById(R.id.choice_photo_cancel_bt);
		mTemplateBt.setOnClickListener(this);
		mTakePhotoBt.setOnClickListener(this);
		mAlbumBt.setOnClickListener(this);
		mCancelBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dismissed first, so the dialog closes whichever button was tapped; Cancel does nothing
		// more.
		dismiss();
		if (v == mTemplateBt) {
			Intent intent = new Intent(mActivity, IconTemplateActivity.class);
			// Tells the template screen which caller it serves: a DeviceInfoEditActivity gets
			// DEVICE_INFO_EDIT_ACTIVITY_CODE, and any other activity gets
			// REMOTE_ADD_ACTIVITY_CODE.
			intent.putExtra("activityCode", mActivity instanceof DeviceInfoEditActivity
					? Config.DEVICE_INFO_EDIT_ACTIVITY_CODE : Config.REMOTE_ADD_ACTIVITY_CODE);
			mActivity.startActivityForResult(intent, TEMPLATE_REQUEST);
		} else if (v == mTakePhotoBt) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
			mActivity.startActivityForResult(intent, CAMERA_REQUEST);
		} else if (v == mAlbumBt) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			// Asks the picker to crop to a 1:1 square, 96 by 96 pixels, and to return the bitmap
			// inline in the result instead of a URI.
			intent.putExtra("crop", "true");
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("outputX", 96);
			intent.putExtra("outputY", 96);
			intent.putExtra("return-data", true);
			mActivity.startActivityForResult(intent, ALBUM_REQUEST);
		}
	}
}
