/*
 * Shows a dialog anchored to the bottom, full screen width and half the screen height, with a grid
 * of sixteen key icons to choose from. A click or long press on an icon dismisses the dialog and
 * hands the callback the drawable ID plus the cell's column and row, counted four per row. Any
 * touch the grid doesn't take also dismisses it.
 */
package com.briririo.remote.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.briririo.remote.R;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;

public class KeyIconChoiceDialog extends Dialog {

	private GridView mGridView;

	private Context mContext;

	/**
	 * May be null; both item listeners check it before calling.
	 */
	private OnIconChoice mCallback;

	// 图片的顺序：第一行，左、右、上、下，第二行，ok、power、own-add、own-rd
	private int mIconArray[] = { R.drawable.custom_left_sel,
			R.drawable.custom_right_sel, R.drawable.custom_up_sel,
			R.drawable.custom_down_sel, R.drawable.ok_sel,
			R.drawable.power_sel, R.drawable.custom_add_sel,
			R.drawable.custom_rd_sel, R.drawable.custom_vadd_sel,
			R.drawable.custom_vrd_sel, R.drawable.power_off_sel,
			R.drawable.power_on_sel, R.drawable.home_sel, R.drawable.mute_sel,
			R.drawable.back_sel, R.drawable.av_tv_sel };

	public KeyIconChoiceDialog(Context context, OnIconChoice callback) {
		// Theme_Light_NoTitleBar removes the title bar; initView then resizes and positions the
		// window.
		super(context, android.R.style.Theme_Light_NoTitleBar);
		mContext = context;
		mCallback = callback;
		// The layout must be set before initView, which looks up the grid by ID.
		setContentView(R.layout.key_icon_choice);
		initView();
	}

	private void initView() {
		Window win = getWindow();
		WindowManager.LayoutParams params = win.getAttributes();
		params.width = Config.SCREEN_WIDTH;
		params.height = Config.SCREEN_HEIGHT / 2;
		params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		win.setAttributes(params);

		mGridView = (GridView) findViewById(R.id.key_icon_choice_gv);
		mGridView.setAdapter(new IconAdapter());

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dismiss();
				if (mCallback != null) {
					// x is position % 4 and y is position / 4. For example, position 5 gives
					// column 1, row 1, which is power_sel.
					mCallback.onIconChoiced(mIconArray[position],
							position % 4, position / 4);
				}
			}

		});

		mGridView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						dismiss();
						if (mCallback != null) {
							mCallback.onIconChoiced(mIconArray[position],
									position % 4, position / 4);
						}
						return false;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Dialog calls this only for touches that no child view handled, so tapping outside the
		// grid closes the dialog without a choice.
		dismiss();
		return super.onTouchEvent(event);
	}

	public interface OnIconChoice {

		/**
		 * icon is a drawable resource ID from mIconArray; x and y are the column and row, both
		 * counted from zero.
		 */
		public void onIconChoiced(int icon, int x, int y);

	}

	public class IconAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mIconArray != null ? mIconArray.length : 0;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the drawable ID.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new ImageView is built on each call; each cell is a square one fifth of the screen
			// width, with the icon scaled to fit.
			ImageView v = new ImageView(mContext);
			android.widget.AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					Config.SCREEN_WIDTH/5,
					Config.SCREEN_WIDTH/5);
			v.setLayoutParams(lp);
			v.setScaleType(ImageView.ScaleType.FIT_CENTER);
			v.setImageBitmap(IconResource.getInstance().getResource(mContext,
					mIconArray[position]));
			return v;
		}

	}

}
