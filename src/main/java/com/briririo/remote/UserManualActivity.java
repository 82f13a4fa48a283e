/*
 * Shows three fixed manual images full screen, one per page, in a UserManualGallery built in code
 * and used directly as the content view. The gallery's LastPictureCallback finishes the activity.
 * The adapter builds each page's ImageView once and hands back the cached view afterwards.
 */
package com.briririo.remote;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.briririo.remote.resource.IconResource;
import com.briririo.remote.view.UserManualGallery;

import java.util.HashMap;
import java.util.Map;

public class UserManualActivity extends Activity {
	
	private UserManualGallery mGallery;
	private UserManualAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created before findView and initView because initView attaches it to the gallery.
		mAdapter = new UserManualAdapter();
		
		findView();
		initView();
		
		setContentView(mGallery);
		
	}

	private void findView() {
		mGallery = new UserManualGallery(this, new UserManualGallery.LastPictureCallback() {
			
			@Override
			public void callback() {
				UserManualActivity.this.finish();
			}
		});
	}
	
	private void initView() {
		mGallery.setBackgroundColor(0xffffffff);
		mGallery.setAdapter(mAdapter);
	}

	private class UserManualAdapter extends BaseAdapter{
		private  int[] mResourceArray = {R.drawable.user_manual_one,R.drawable.user_manual_two, R.drawable.user_manual_three};
		/**
		 * Cache keyed by the position as a string, holding each page's view and bitmap for the
		 * adapter's lifetime. convertView is not reused.
		 */
		private Map<String, ImageView> mViewMap = new HashMap<String, ImageView>();
		@Override
		public int getCount() {
			return mResourceArray.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only the first request for a position builds the view, e.g. paging back to page 0
			// returns the ImageView made the first time.
			if (mViewMap.get("" + position) == null) {
				convertView = new ImageView(UserManualActivity.this);
				convertView.setBackgroundColor(0x00000000);
				convertView.setBackgroundColor(0xffffffff);
				convertView.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_XY);
				((ImageView)convertView).setImageBitmap(IconResource.getInstance().getResource(UserManualActivity.this, mResourceArray[position]));
				mViewMap.put("" + position, (ImageView) convertView);
				convertView = mViewMap.get(""+position);
			} else {
				convertView = mViewMap.get(""+position);
			}
			return convertView;
		}
		
	}

}
