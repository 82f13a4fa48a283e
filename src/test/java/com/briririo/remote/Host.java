package com.briririo.remote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

/**
 * The host's part under Robolectric: runs the main looper while the app's threads work, and
 * starts the screen an activity asked for.
 */
public class Host {

	/** Idles the main looper until the condition holds; false after timeoutMs. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Starts the activity that from asked for last, as the system would. */
	public static <T extends Activity> T startNext(Activity from, long timeoutMs) {
		return Host.<T>nextController(from, timeoutMs).get();
	}

	/** The same, keeping the started activity's controller (for pause and resume). */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> nextController(Activity from, long timeoutMs) {
		Intent[] next = new Intent[1];
		if (!waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs)) {
			throw new AssertionError("no screen was started from " + from.getClass().getSimpleName()
					+ ", latest toast: " + ShadowToast.getTextOfLatestToast());
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(next[0].getComponent().getClassName());
			return Robolectric.buildActivity(cls, next[0]).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}
}
