/*
 * Holds a name and an icon bitmap for one remote entry. Each getView call inflates a fresh item
 * view from remote_item and fills it with those values.
 */
package com.briririo.remote.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briririo.remote.R;

public class RemoteItemView {
	
	private String mName;
	private Bitmap mIconBitmap;
	private Context mContext;
	private ImageView mIconIv;
	private TextView mNameTv;

	public RemoteItemView(String name, Bitmap icon, Context context) {
		this.mName = name;
		this.mIconBitmap = icon;
		this.mContext = context;
	}
	
	public RemoteItemView(String name, int icon, Context context) {
		this.mContext = context;
		this.mName = name;
	}
	
	public View getView() {
		// Inflated with no parent, so the view is attached nowhere until the caller adds it.
		View view = View.inflate(mContext, R.layout.remote_item, null);
		LinearLayout itemLl = (LinearLayout) view.findViewById(R.id.remote_item_ll);
		mNameTv = (TextView) itemLl.findViewById(R.id.remote_item_name_tv);
		mIconIv = (ImageView) itemLl.findViewById(R.id.remote_item_icon_iv);
		mNameTv.setText(mName);
		mIconIv.setImageBitmap(mIconBitmap);
		// The caller receives the remote_item_ll layout found by id, which may differ from the
		// inflated root.
		return itemLl;
	}

}
