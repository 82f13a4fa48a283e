/*
 * Lets the user pick an air-conditioner temperature from a horizontal Gallery of 25 numbers, 16
 * through 40. When Save is tapped it passes the selected number as a string to the CallBack, then
 * dismisses. NumberAdapter is package-visible so TimeChoiceDialog can reuse it.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.TextView;

import com.briririo.remote.R;

/**
 * 空调温度选择对话框: the chosen temperature goes to the callback when Save is pressed.
 */
public class TemperatureDialog extends Dialog implements View.OnClickListener {
	private Gallery mGallery;
	private Button mSaveBt;
	private CallBack mCallBack;

	public interface CallBack {
		void onResult(String temperature);
	}

	public TemperatureDialog(Context context, CallBack callBack) {
		super(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
		setContentView(R.layout.temperature_setting_view);
		mCallBack = callBack;
		mGallery = (Gallery) findViewById(R.id.temperature_gallery);
		// first 16 and count 25: position 0 shows 16 and position 24 shows 40.
		mGallery.setAdapter(new NumberAdapter(context, 16, 25));
		mSaveBt = (Button) findViewById(R.id.temperature_save_bt);
		mSaveBt.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mSaveBt) {
			// getSelectedItem returns the adapter's Integer, so toString gives "22" for position
			// 6; callBack must not be null.
			mCallBack.onResult(mGallery.getSelectedItem().toString());
			dismiss();
		}
	}

	/**
	 * count numbers from first on, each a centred label.
	 */
	static class NumberAdapter extends BaseAdapter {
		private Context mContext;
		private int mFirst, mCount;

		NumberAdapter(Context context, int first, int count) {
			mContext = context;
			mFirst = first;
			mCount = count;
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public Object getItem(int position) {
			// Returns a boxed Integer, not a view; getView and both dialogs' toString calls rely
			// on this.
			return position + mFirst;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new 120 by 80 pixel label on every call and ignores convertView.
			TextView text = new TextView(mContext);
			text.setGravity(Gravity.CENTER);
			text.setLayoutParams(new Gallery.LayoutParams(120, 80));
			text.setText("" + getItem(position));
			return text;
		}
	}
}
