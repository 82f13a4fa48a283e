/*
 * Stand-in for the kankan wheel library, which no package registry serves: only what this app
 * calls, written for it. A vertical wheel that shows the current item between its neighbours
 * and moves one item for each item height dragged.
 */
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

public class WheelView extends View {
	private NumericWheelAdapter mAdapter;
	private boolean mCyclic;
	private int mCurrentItem;
	private float mLastY;
	private List<OnWheelChangedListener> mListeners = new ArrayList<OnWheelChangedListener>();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(getItemHeight() * 0.6f);
	}

	public void setViewAdapter(NumericWheelAdapter adapter) {
		mAdapter = adapter;
		invalidate();
	}

	public void setCyclic(boolean cyclic) {
		mCyclic = cyclic;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mListeners.add(listener);
	}

	public int getCurrentItem() {
		return mCurrentItem;
	}

	private void scroll(int items) {
		int count = mAdapter.getItemsCount();
		int item = mCurrentItem + items;
		item = mCyclic ? (item % count + count) % count : Math.max(0, Math.min(count - 1, item));
		if (item != mCurrentItem) {
			int old = mCurrentItem;
			mCurrentItem = item;
			invalidate();
			for (OnWheelChangedListener listener : mListeners) {
				listener.onChanged(this, old, item);
			}
		}
	}

	private float getItemHeight() {
		return 40 * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (getItemHeight() * 3), heightMeasureSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAdapter == null) {
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			mLastY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Dragging up brings the following items into the middle.
			int items = (int) ((mLastY - event.getY()) / getItemHeight());
			// The stub moves in whole items as the drag crosses each item height, with no fling or
			// smooth scrolling, unlike the library's scroller.
			if (items != 0) {
				mLastY -= items * getItemHeight();
				scroll(items);
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mAdapter == null) {
			return;
		}
		float itemHeight = getItemHeight();
		float centreY = getHeight() / 2f;
		int count = mAdapter.getItemsCount();
		// Only three rows are drawn here, the current item and one neighbour each side, where the
		// library shows five visible items by default.
		for (int i = -1; i <= 1; i++) {
			int item = mCurrentItem + i;
			if (mCyclic) {
				item = (item % count + count) % count;
			} else if (item < 0 || item >= count) {
				continue;
			}
			mPaint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(mAdapter.getItemText(item), getWidth() / 2f,
					centreY + i * itemHeight + mPaint.getTextSize() / 3, mPaint);
		}
	}
}
