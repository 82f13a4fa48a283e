/*
 * Builds one shared cover-flow adapter whose item views are all created up front, one reflected
 * image per entry in a fixed icon list. The first call to getInstance stores the application
 * context and then runs the private constructor, which uses that context to build and style every
 * view. Later calls only refresh the stored context; the cached views are not rebuilt. The gallery
 * then receives those same view objects on every getView call.
 */
package com.briririo.remote.coverflow;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.briririo.remote.R;

public class ImageAdapter extends BaseAdapter{
	/**
	 * The order of this array sets both the item count and each item's position, so inserting an
	 * icon shifts the position of every later icon.
	 */
	private Integer[] mImageIds ={
			R.drawable.icon_template_air_condition,
			R.drawable.icon_template_tv,
			R.drawable.icon_template_stb,
			R.drawable.icon_template_music,
			R.drawable.icon_template_xioami_box,
			R.drawable.icon_template_itv,
			R.drawable.icon_template_edit,
			R.drawable.icon_template_rf_one_key,
			R.drawable.icon_template_rf_two_key,
			R.drawable.icon_template_rf_three_key,
	};
	
	/**
	 * Holds one prebuilt view for each icon, at the same index.
	 */
	private ReflectionImage[] mViewArray;
	private static Context mContext;
	private static ImageAdapter INSTANCE;
	
	public static ImageAdapter getInstance(Context context)
	{
		// The cached views outlive any one screen, so they are built on the application context.
		mContext = context.getApplicationContext();
		if(INSTANCE == null)
		{
			INSTANCE = new ImageAdapter();
		}
		return INSTANCE;
	}
	
	private ImageAdapter()
	{
		// The constructor reads the static context, so getInstance has to assign it before the
		// first construction.
		mViewArray = new ReflectionImage[mImageIds.length];
		for(int i=0;i<mImageIds.length;i++){
			ReflectionImage remoteImage = new ReflectionImage(mContext);
			Gallery.LayoutParams lp = new Gallery.LayoutParams(Gallery.LayoutParams.WRAP_CONTENT, Gallery.LayoutParams.WRAP_CONTENT);
			remoteImage.setLayoutParams(lp);
			remoteImage.setPadding(20, 5, 20, 5);
			remoteImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
			remoteImage.setImageResource(mImageIds[i]);
			mViewArray[i] = remoteImage;
		}
	}
	@Override
	public int getCount() {
		// With the ten icons listed above, the gallery shows ten items.
		return mImageIds!=null?mImageIds.length:0;
	}

	@Override
	public Object getItem(int position) {
		// Both the item and its id are just the position, so callers map a selection back to an
		// icon by its index.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored and the cached view for the position is returned, so the position
		// must be between zero and getCount() minus one.
		return mViewArray!=null?mViewArray[position]:null;
	}

}
