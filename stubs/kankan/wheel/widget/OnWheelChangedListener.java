/*
 * Stand-in for the kankan wheel library, which no package registry serves: only what this app
 * calls, written for it.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
