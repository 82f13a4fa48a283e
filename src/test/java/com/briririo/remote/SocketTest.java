/*
 * Walks the smart-socket screens under Robolectric from product row 1 into the socket list, the
 * socket screen, the timing and delay task screens, and the edit and delete dialogs, checking
 * screens, stored rows and the socket event lines Boxes records. Boxes is shared and static, while
 * the instance field list is set by openSocket and then read by row, tapSocket, longPressSocket,
 * storedSockets and icon, so each test calls openSocket first. Actions are bracketed by mark() and
 * awaitEvent, which looks for a line starting "socket <id> <what>" after the mark. Returning to
 * the task list goes through back, which resumes it and waits for a fresh "cmd 19" line and the
 * expected row count.
 */
package com.briririo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.DeviceManage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import stub.Boxes;

/**
 * Jobs 19-22: the smart socket on the LAN, from the product screen, with the stand-in socket.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketTest {
	private static Boxes boxes;
	/**
	 * The socket list screen from the latest openSocket; it is null until then.
	 */
	private SocketDeviceActivity list;

	@BeforeClass
	public static void startBoxes() {
		System.setProperty("stub.apk.version", "1.0"); // no update dialog on the product screen
		boxes = Boxes.start();
		// The property is set only around Boxes.start.
		System.clearProperty("stub.apk.version");
	}

	@AfterClass
	public static void stopBoxes() {
		boxes.stop();
	}

	@Test
	public void newSocketIsListedAndTappingStoresAndOpensIt() {
		// openSocket(true) checks the NEW row first; one stored socket proves the tap stored it,
		// and the device_id extra must match.
		SocketActivity socket = openSocket(true);
		assertEquals(1, storedSockets());
		assertEquals(boxes.socketId(), socket.getIntent().getStringExtra("device_id"));
	}

	@Test
	public void switchSendsOnOffAndIconFollowsTheSocket() {
		SocketActivity socket = openSocket(false);
		ImageView button = socket.findViewById(R.id.socket_on_off_iv);
		// The screen asks the relay about this socket; a tap waits for its answer, which would undo it.
		assertTrue(Host.waitFor(() -> shown(button) == icon(R.drawable.socket_off), 5000));
		int e = mark();
		button.performClick();
		// The tap must send "on", after which the icon must show socket_on.
		awaitEvent(e, "on");
		assertSame(icon(R.drawable.socket_on), shown(button));

		// A new screen shows the state the heartbeat reports (5 s after a tap or start).
		socket.finish();
		socket = tapSocket();
		ImageView again = socket.findViewById(R.id.socket_on_off_iv);
		// Before its heartbeat's reports count, the screen shows the relay's answer about this socket.
		assertTrue(Host.waitFor(() -> shown(again) == icon(R.drawable.socket_on), 5000));
		// Advancing the main looper 6 s lets the heartbeat report, and the icon must still show
		// on.
		pass(6);
		assertTrue(Host.waitFor(() -> shown(again) == icon(R.drawable.socket_on), 7000));
		e = mark();
		again.performClick();
		awaitEvent(e, "off");
		assertSame(icon(R.drawable.socket_off), shown(again));
	}

	@Test
	public void timingAndDelayTasksAreAddedListedDeletedAndCappedAtTen() {
		SocketActivity socket = openSocket(false);
		socket.findViewById(R.id.timing_delay_iv).performClick();
		ActivityController<SocketTimingDelayTaskActivity> tasks = next(socket, SocketTimingDelayTaskActivity.class);

		addTiming(tasks, 1, "timing 1: on 07:30 Mon,Wed", 7, 30, true, R.id.socket_monday_cb, R.id.socket_wednesday_cb);
		// 23:05 is reached by dragging the hour wheel by 23 − 24 = −1; "on" is left untouched, so
		// the task switches off.
		addTiming(tasks, 2, "timing 2: on 07:30 Mon,Wed | off 23:05", 23, 5, false);
		int e = mark();
		SocketTimingDelayActivity add = openAdd(tasks);
		add.findViewById(R.id.socket_delay_status_iv).performClick();
		drag(add.findViewById(R.id.socket_page_delay_hour_wv), 1);
		add.findViewById(R.id.socket_page_store_tv).performClick();
		assertTrue(add.isFinishing());
		// Status tap, then the hour wheel up one row, must send a delay that turns on in 01:00.
		awaitEvent(e, "delay on 01:00");

		ListView lv = back(tasks, 3);
		View delay = lv.getAdapter().getView(0, null, lv);
		// The delay row is listed first with its hint shown, and the timing rows follow.
		assertEquals(View.VISIBLE, delay.findViewById(R.id.socket_task_delay_hint_tv).getVisibility());
		assertEquals("01:00", text(delay, R.id.socket_task_time_tv));
		View first = lv.getAdapter().getView(1, null, lv);
		assertEquals("07:30", text(first, R.id.socket_task_time_tv));
		assertEquals(View.VISIBLE, first.findViewById(R.id.socket_task_week_ll).getVisibility());
		// A chosen day (Monday) is drawn white and an unchosen one (Tuesday) black.
		assertEquals(0xffffffff, ((TextView) first.findViewById(R.id.socket_task_monday_tv)).getCurrentTextColor());
		assertEquals(0xff000000, ((TextView) first.findViewById(R.id.socket_task_tuesday_tv)).getCurrentTextColor());
		assertSame(icon(R.drawable.button_on), shown(first.findViewById(R.id.socket_task_enable_iv)));
		assertEquals("23:05", text(lv.getAdapter().getView(2, null, lv), R.id.socket_task_time_tv));

		// Delete the 07:30 task: the socket keeps only the other one, and so does the reloaded list.
		e = mark();
		lv.getOnItemLongClickListener().onItemLongClick(lv, first, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the delete the socket reports one task left, now numbered 1 and switched off at
		// 23:05.
		awaitEvent(e, "timing 1: off 23:05");
		// Paused so that back() resumes it, as leaving and returning would.
		tasks.pause();
		lv = back(tasks, 2);
		assertEquals("23:05", text(lv.getAdapter().getView(1, null, lv), R.id.socket_task_time_tv));

		// Nine more tasks at 01:00 to 09:00 take the list from 3 to 11 rows (one delay plus ten
		// timing); awaitEvent matches only the "timing N:" prefix.
		for (int i = 1; i < 10; i++) {
			addTiming(tasks, i + 2, "timing " + (i + 1) + ":", i, 0, true);
		}
		tasks.get().findViewById(R.id.add_task_rl).performClick();
		// With ten timing tasks, the add button shows the full toast and starts no screen.
		assertEquals(tasks.get().getString(R.string.timing_task_full), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(tasks.get()).getNextStartedActivity());
	}

	@Test
	public void socketIsRenamedAndDeletedFromTheList() {
		openSocket(false).finish();
		longPressSocket();
		Dialog menu = ShadowDialog.getLatestDialog();
		menu.findViewById(R.id.device_info_edit_bt).performClick();
		IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
		DeviceInfoEditActivity editor = Robolectric.buildActivity(DeviceInfoEditActivity.class, edit.intent).setup().get();
		((EditText) editor.findViewById(R.id.device_info_name_et)).setText("Desk lamp");
		editor.findViewById(R.id.device_info_save_bt).performClick();
		assertTrue(editor.isFinishing());
		// Fed back as cancelled, yet the row must show the new name.
		shadowOf(list).receiveResult(edit.intent, Activity.RESULT_CANCELED, null);
		ListView lv = list.findViewById(R.id.socket_lv);
		assertEquals("Desk lamp", text(lv.getAdapter().getView(row(boxes.socketId()), null, lv), R.id.device_item_name_tv));

		longPressSocket();
		ShadowDialog.getLatestDialog().findViewById(R.id.device_delete_bt).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row is removed from storage within 2000 ms of confirming.
		assertTrue(Host.waitFor(() -> storedSockets() == 0, 2000));
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			assertFalse("Desk lamp".equals(text(lv.getAdapter().getView(i, null, lv), R.id.device_item_name_tv)));
		}
	}

	// ---- a user's steps ----

	/** Product screen, socket row, then the stand-in socket's row tapped; checks it is NEW first if asked. */
	private SocketActivity openSocket(boolean checkNew) {
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class).setup().get();
		ListView products = product.findViewById(R.id.product_lv);
		// Product row 1 is the socket row; Host.startNext builds the screen it started.
		products.performItemClick(products.getAdapter().getView(1, null, products), 1, 1);
		list = Host.startNext(product, 3000);
		// The socket shows up only once found, so row() is polled until it is at least 0.
		assertTrue("socket listed", Host.waitFor(() -> row(boxes.socketId()) >= 0, 5000));
		if (checkNew) {
			ListView lv = list.findViewById(R.id.socket_lv);
			View v = lv.getAdapter().getView(row(boxes.socketId()), null, lv);
			// A new socket shows the default socket name and the lan_new status icon.
			assertEquals(list.getString(R.string.wifi_smart_socket), text(v, R.id.device_item_name_tv));
			assertEquals(R.drawable.lan_new, shadowOf(((ImageView) v.findViewById(R.id.device_item_status_iv))
					.getDrawable()).getCreatedFromResId());
		}
		return tapSocket();
	}

	private SocketActivity tapSocket() {
		ListView lv = list.findViewById(R.id.socket_lv);
		// The row is looked up by id each time, since its position can change as the list fills.
		int pos = row(boxes.socketId());
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		return Host.startNext(list, 5000);
	}

	private void longPressSocket() {
		ListView lv = list.findViewById(R.id.socket_lv);
		int pos = row(boxes.socketId());
		// Consumed, or the list would also run the row's tap when the finger lifts.
		assertTrue(lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos));
	}

	/**
	 * Opens the add screen from the task list (which the user leaves) once it holds the socket's
	 * tasks, as many as the list shows: a timing task is saved with them.
	 */
	private SocketTimingDelayActivity openAdd(ActivityController<SocketTimingDelayTaskActivity> tasks) {
		// The row count is taken before leaving, because the add screen must load the same number
		// of tasks.
		int rows = ((ListView) tasks.get().findViewById(R.id.socket_task_lv)).getCount();
		tasks.get().findViewById(R.id.add_task_rl).performClick();
		SocketTimingDelayActivity add = next(tasks.get(), SocketTimingDelayActivity.class).get();
		tasks.pause();
		// The private mTaskList is read by reflection until its size matches; a reflection failure
		// ends the wait as an AssertionError.
		assertTrue("the socket's tasks", Host.waitFor(() -> {
			try {
				Field list = SocketTimingDelayActivity.class.getDeclaredField("mTaskList");
				list.setAccessible(true);
				return ((List<?>) list.get(add)).size() == rows;
			} catch (ReflectiveOperationException ex) {
				throw new AssertionError(ex);
			}
		}, 5000));
		return add;
	}

	/** Adds a timing task as a user would, waits for the socket's event and the list of rows rows. */
	private void addTiming(ActivityController<SocketTimingDelayTaskActivity> tasks, int rows, String event, int hour,
			int minute, boolean on, int... days) {
		SocketTimingDelayActivity add = openAdd(tasks);
		// Hours after 12 become negative drags: 23 gives −1, so the wheel moves one row down.
		drag(add.findViewById(R.id.socket_page_timing_hour_wv), hour > 12 ? hour - 24 : hour);
		drag(add.findViewById(R.id.socket_page_timing_minute_wv), minute);
		if (on) {
			add.findViewById(R.id.socket_timing_status_iv).performClick();
		}
		for (int day : days) {
			add.findViewById(day).performClick();
		}
		// Marked after the wheels and toggles are set, so only the store's line counts.
		int e = mark();
		add.findViewById(R.id.socket_page_store_tv).performClick();
		assertTrue(add.isFinishing());
		awaitEvent(e, event);
		back(tasks, rows);
	}

	/** Back on the task list: it reloads from the socket. */
	private ListView back(ActivityController<SocketTimingDelayTaskActivity> tasks, int rows) {
		// Counts exact "lan <id> cmd 19" lines before resuming; a higher count afterwards shows
		// the list asked the socket again.
		int asked = count("lan " + boxes.socketId() + " cmd 19");
		tasks.resume();
		assertTrue(Host.waitFor(() -> count("lan " + boxes.socketId() + " cmd 19") > asked, 5000));
		ListView lv = tasks.get().findViewById(R.id.socket_task_lv);
		// Then waits for the adapter to reach rows, up to 5000 ms.
		assertTrue("rows " + rows, Host.waitFor(() -> lv.getAdapter().getCount() == rows, 5000));
		return lv;
	}

	/** Drags a wheel up by items rows (down when negative). */
	private static void drag(View wheel, int items) {
		// h is 40 dp in pixels; the extra half row carries the drag past the midpoint so it
		// settles on the intended row. At density 1, items 7 gives y = 300 − 7.5 × 40 = 0, and
		// items −1 gives y = 360.
		float h = 40 * wheel.getResources().getDisplayMetrics().density;
		float y = 300 - (items + (items < 0 ? -0.5f : 0.5f)) * h;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, y, 0));
	}

	// ---- small helpers ----

	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		// Consumes the next started intent and checks its target class before building and setting
		// up that screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/**
	 * A linear scan of the id column over freshly built rows, returning −1 when the id is absent.
	 */
	private int row(String id) {
		ListView lv = list.findViewById(R.id.socket_lv);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (id.equals(text(lv.getAdapter().getView(i, null, lv), R.id.device_item_id_tv))) {
				return i;
			}
		}
		return -1;
	}

	private int storedSockets() {
		// Counts stored devices of type "socket".
		Cursor c = DeviceManage.queryDevice(list, "socket");
		int n = c.getCount();
		c.close();
		return n;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Bitmap shown(View image) {
		// Expects the image to hold a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
	}

	private Bitmap icon(int res) {
		return IconResource.getInstance().getResource(list, res);
	}

	/** Time passes for the user (the screens' clocks). */
	private static void pass(int seconds) {
		// idleFor advances the main looper's clock and runs what falls due, such as the screens'
		// timers.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private static int count(String line) {
		// Exact matches only, unlike awaitEvent's prefix match.
		int n = 0;
		for (String e : boxes.events()) {
			if (e.equals(line)) {
				n++;
			}
		}
		return n;
	}

	private static int mark() {
		return boxes.events().size();
	}

	/** Waits for an event "socket <id> <what>..." printed after mark from. */
	private static void awaitEvent(int from, String what) {
		// Prefix match, so "timing 2:" also matches the longer line after it; on failure the
		// message lists all events.
		String line = "socket " + boxes.socketId() + " " + what;
		assertTrue(line + " in " + boxes.events(), Host.waitFor(() -> {
			List<String> all = boxes.events();
			for (int i = from; i < all.size(); i++) {
				if (all.get(i).startsWith(line)) {
					return true;
				}
			}
			return false;
		}, 5000));
	}
}
