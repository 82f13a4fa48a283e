/*
 * Stand-in for the kankan wheel library, which no package registry serves: only what this app
 * calls, written for it.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

/**
 * The whole numbers from min to max, two digits each.
 */
public class NumericWheelAdapter {
	private int mMin, mMax;

	public NumericWheelAdapter(Context context, int min, int max) {
		mMin = min;
		mMax = max;
	}

	public int getItemsCount() {
		return mMax - mMin + 1;
	}

	public String getItemText(int index) {
		return String.format("%02d", mMin + index);
	}
}
