/*
 * Robolectric tests in which both boxes are stored but never answer on the LAN, so the app must
 * reach them through the relay run by Boxes. Each test follows a user's path from the product
 * screen, then waits for the Boxes event line its action should cause. The static since marks
 * where the current test's events begin; restart sets it to 0 because the restarted server's
 * events are read from the beginning. The server runs once for the class, and a test that stops or
 * reconfigures it starts it again with default settings in finally.
 */
package com.briririo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.remote.been.DeviceItem;
import com.briririo.remote.been.DeviceLockStatus;
import com.briririo.remote.been.DeviceNetStatus;
import com.briririo.remote.been.DeviceType;
import com.briririo.remote.been.KeyItem;
import com.briririo.remote.connection.WanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.DeviceManage;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.RemoteManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stub.Boxes;

/**
 * Jobs 7, 8, 12 to 15, 20 and 21 through the relay: both stand-in boxes are stored but silent
 * on the LAN, so every request goes through the stand-in relay.
 */
@RunWith(RobolectricTestRunner.class)
public class RelayTest {
	/**
	 * Box ids as the list rows show them and as the event lines name them.
	 */
	private static final String REMOTE = "0A1B2C3D4E5F";
	private static final String SOCKET = "5F4E3D2C1B0A";
	private static Boxes boxes;
	/** The first event line of the running test. */
	private static int since;
	/**
	 * The box list activity opened by the latest boxList; askEditor and back read the activities
	 * it started and the results it received.
	 */
	private Activity list;

	@BeforeClass
	public static void startBoxes() {
		start(null, false);
	}

	@AfterClass
	public static void stopBoxes() {
		boxes.stop();
	}

	/** Starts the stand-in with both boxes silent, the given box offline on the relay, learning ending in a timeout if asked. */
	private static void start(String offline, boolean learnTimeout) {
		// All four properties are set only for the Boxes.start call and cleared right after, so
		// they never carry over into another start.
		System.setProperty("stub.silent", REMOTE + "," + SOCKET);
		System.setProperty("stub.apk.version", "1.0"); // no update dialog on the product screen
		System.setProperty("stub.offline", offline == null ? "" : offline);
		System.setProperty("stub.learn.timeout", "" + learnTimeout);
		try {
			boxes = Boxes.start();
		} finally {
			for (String p : new String[] { "stub.silent", "stub.apk.version", "stub.offline", "stub.learn.timeout" }) {
				System.clearProperty(p);
			}
		}
	}

	/**
	 * The relay goes away and comes back with other settings. The app notices the closed connection
	 * within half a second; its next request then connects again (and is dropped, as WanConnection
	 * does), so boxList waits for the new login.
	 */
	private static void restart(String offline, boolean learnTimeout) {
		boxes.stop();
		// With a condition that is never true, waitFor idles the main looper for one full second.
		Host.waitFor(() -> false, 1000);
		start(offline, learnTimeout);
		since = 0;
	}

	/** Both boxes were found on the LAN before and stored, as the box lists store them. */
	@Before
	public void storeBoxes() {
		// Event lines before this index belong to earlier tests.
		since = mark();
		// Stored as new and unlocked; what the lists show later comes from the relay's answers.
		DeviceManage.addDevice(RuntimeEnvironment.getApplication(), new DeviceItem("", "Living room", DeviceType.REMOTE,
				REMOTE, DeviceNetStatus.NEW, DeviceLockStatus.UNLOCK));
		DeviceManage.addDevice(RuntimeEnvironment.getApplication(), new DeviceItem("", "Desk lamp", DeviceType.SOCKET,
				SOCKET, DeviceNetStatus.NEW, DeviceLockStatus.UNLOCK));
	}

	@Test
	public void storedBoxesShowOnlineThroughTheRelayAndOpen() {
		addRemote("TV");
		ListView sockets = boxList(1);
		// Compared by reference: the row must show the very Bitmap that IconResource returns for
		// wan_online.
		assertTrue(Host.waitFor(() -> shown(status(sockets, SOCKET)) == icon(R.drawable.wan_online), 5000));
		ListView remotes = boxList(0);
		assertTrue(Host.waitFor(() -> shown(status(remotes, REMOTE)) == icon(R.drawable.wan_online), 5000));
		tap(remotes, REMOTE);
		RemoteActivity remote = Host.startNext(list, 5000);
		// IS_LAN_CONNECTED is false when the remote opens, so it runs over the relay.
		assertFalse(Config.IS_LAN_CONNECTED);
		assertEquals(REMOTE, remote.getIntent().getStringExtra("device_id"));
	}

	@Test
	public void lockStateIsShownAndChangedThroughTheRelay() {
		ListView remotes = onlineBox(0, REMOTE);
		// Another phone locks the box after its editor was asked for as unlocked: the editor shows
		// the relay's answer, then unlocks and locks the box.
		IntentForResult asked = askEditor(remotes);
		assertFalse(asked.intent.getBooleanExtra("device_lock", true));
		// A lockDevice call with a null callback plays the other phone.
		WanConnection.getInstance().lockDevice(REMOTE, null);
		awaitEvent("remote " + REMOTE + " lock");
		// Builds the editor from the intent the list asked for, as the system would start it.
		DeviceInfoEditActivity edit = Robolectric.buildActivity(DeviceInfoEditActivity.class, asked.intent).setup().get();
		ImageView lock = edit.findViewById(R.id.device_info_lock_iv);
		// The intent said unlocked, so the icon can only turn to lock_on from the relay's answer.
		assertTrue(Host.waitFor(() -> resId(lock) == R.drawable.lock_on, 5000));
		lock.performClick();
		awaitEvent("remote " + REMOTE + " unlock");
		assertEquals(R.drawable.lock_off, resId(lock));
		// A new mark, so the first lock event cannot satisfy the wait for the second.
		int e = mark();
		lock.performClick();
		awaitEvent(e, "remote " + REMOTE + " lock");
		assertEquals(R.drawable.lock_on, resId(lock));
		// Saving finishes the editor; back then hands the result to the list.
		edit.findViewById(R.id.device_info_save_bt).performClick();
		back(edit);

		// The list asks the relay again: the box shows locked. Another phone unlocks it after its
		// editor was asked for as locked: the editor shows that too.
		assertTrue(Host.waitFor(() -> shown(status(remotes, REMOTE)) == icon(R.drawable.wan_lock), 5000));
		asked = askEditor(remotes);
		assertTrue(asked.intent.getBooleanExtra("device_lock", false));
		e = mark();
		WanConnection.getInstance().unLockDevice(REMOTE, null);
		awaitEvent(e, "remote " + REMOTE + " unlock");
		ImageView lock2 = Robolectric.buildActivity(DeviceInfoEditActivity.class, asked.intent).setup().get()
				.findViewById(R.id.device_info_lock_iv);
		assertTrue(Host.waitFor(() -> resId(lock2) == R.drawable.lock_off, 5000));
	}

	@Test
	public void irKeyIsLearnedThroughTheRelayAndPressed() {
		addRemote("TV");
		RemoteActivity remote = openRemote();
		// The remote's key layout is built after the screen opens; the power key must appear
		// within 8 s.
		assertTrue(Host.waitFor(() -> remote.findViewById(R.id.tv_power_iv) != null, 8000));
		ImageView power = remote.findViewById(R.id.tv_power_iv);
		learnAndPress(power, "ir", R.drawable.power_study);
	}

	@Test
	public void rfKeyIsLearnedThroughTheRelayAndPressed() {
		addRemote("RF_ONE_KEY");
		RemoteActivity remote = openRemote();
		assertTrue(Host.waitFor(() -> remote.findViewById(R.id.rf_one_key_one_iv) != null, 8000));
		ImageView key = remote.findViewById(R.id.rf_one_key_one_iv);
		learnAndPress(key, "rf", R.drawable.rf_key_icon_study);
	}

	@Test
	public void socketIsSwitchedAndItsStateReadThroughTheRelay() {
		SocketActivity socket = openSocket();
		ImageView button = socket.findViewById(R.id.socket_on_off_iv);
		// The screen's state query is answered with 0, which must show the off icon.
		awaitEvent("relay reply 12545 [" + SOCKET + ",0]");
		assertTrue(Host.waitFor(() -> shown(button) == icon(R.drawable.socket_off), 3000));
		button.performClick();
		awaitEvent("socket " + SOCKET + " on");
		assertSame(icon(R.drawable.socket_on), shown(button));
		// The relay keeps the socket switched on, so reopening the screen must read 1 and show the
		// on icon.
		socket.finish();

		int e = mark();
		SocketActivity again = openSocket();
		awaitEvent(e, "relay reply 12545 [" + SOCKET + ",1]");
		ImageView button2 = again.findViewById(R.id.socket_on_off_iv);
		assertTrue(Host.waitFor(() -> shown(button2) == icon(R.drawable.socket_on), 3000));
		button2.performClick();
		awaitEvent(e, "socket " + SOCKET + " off");
	}

	@Test
	public void replySplitAcrossTwoReadsIsJoinedAndTheNextReplyStillArrives() {
		tap(onlineBox(1, SOCKET), SOCKET);
		ActivityController<SocketActivity> socket = next(list);
		ImageView button = socket.get().findViewById(R.id.socket_on_off_iv);
		awaitEvent("relay reply 12545 [" + SOCKET + ",0]");
		assertTrue(Host.waitFor(() -> shown(button) == icon(R.drawable.socket_off), 3000));
		// Sends [id,1] under 12545 split across two writes; only a reply joined from both reads
		// can turn the icon on.
		boxes.relaySplit(12545, "[" + SOCKET + ",1]");
		assertTrue(Host.waitFor(() -> shown(button) == icon(R.drawable.socket_on), 3000));
		// Back on the screen, it asks again; the relay's whole answer (off) must not be lost.
		socket.pause().resume();
		assertTrue(Host.waitFor(() -> shown(button) == icon(R.drawable.socket_off), 3000));
	}

	@Test
	public void timingAndDelayTasksAreListedAddedAndDeletedThroughTheRelay() {
		SocketActivity socket = openSocket();
		socket.findViewById(R.id.timing_delay_iv).performClick();
		int e = mark();
		// Marked before the task list opens, so its first relay query is caught.
		ActivityController<SocketTimingDelayTaskActivity> tasks = next(socket);
		ListView lv = tasks.get().findViewById(R.id.socket_task_lv);
		awaitEvent(e, "relay reply 12546");
		assertEquals(0, lv.getAdapter().getCount());

		SocketTimingDelayActivity add = openAdd(tasks);
		// Drags the hour wheel up 7 rows for 07:00, which the event line confirms.
		drag(add.findViewById(R.id.socket_page_timing_hour_wv), 7);
		add.findViewById(R.id.socket_timing_status_iv).performClick();
		add.findViewById(R.id.socket_monday_cb).performClick();
		add.findViewById(R.id.socket_page_store_tv).performClick();
		awaitEvent("socket " + SOCKET + " timing 1: on 07:00 Mon");
		back(tasks, 1);
		add = openAdd(tasks);
		// Switches the add screen to delay mode before dragging its own hour wheel up one row, to
		// 01:00.
		add.findViewById(R.id.socket_delay_status_iv).performClick();
		drag(add.findViewById(R.id.socket_page_delay_hour_wv), 1);
		add.findViewById(R.id.socket_page_store_tv).performClick();
		awaitEvent("socket " + SOCKET + " delay on 01:00");
		back(tasks, 2);
		View timing = lv.getAdapter().getView(0, null, lv);
		assertEquals("07:00", text(timing, R.id.socket_task_time_tv));
		// Monday's label is drawn in opaque white because the timing task includes Monday.
		assertEquals(0xffffffff, ((TextView) timing.findViewById(R.id.socket_task_monday_tv)).getCurrentTextColor());
		View delay = lv.getAdapter().getView(1, null, lv);
		assertEquals(View.VISIBLE, delay.findViewById(R.id.socket_task_delay_hint_tv).getVisibility());
		assertEquals("01:00", text(delay, R.id.socket_task_time_tv));

		e = mark();
		// Deletes from the last row back, so position 0 still holds the timing task when its turn
		// comes.
		for (int pos = 1; pos >= 0; pos--) {
			lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
			// Each delete dialog is confirmed with its positive button.
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		awaitEvent(e, "socket " + SOCKET + " delay none");
		awaitEvent(e, "socket " + SOCKET + " timing 0");
		// Pausing first means resume in back runs onResume again and reloads the list, now empty.
		tasks.pause();
		back(tasks, 0);
	}

	@Test
	public void offlineBoxShowsTheToastAndLearningIsCancelledOrTimesOut() {
		// The socket is offline on the relay and learning ends in a timeout; finally restores the
		// default settings for later tests.
		restart(SOCKET, true);
		try {
			ListView sockets = boxList(1);
			// Waits for the relay's answer that lists the socket with 0, so the tap finds it
			// offline.
			awaitEvent("relay reply 8197 [" + SOCKET + ",0,");
			tap(sockets, SOCKET);
			assertTrue(Host.waitFor(() -> list.getString(R.string.device_offline).equals(ShadowToast.getTextOfLatestToast()), 5000));
			assertNull(shadowOf(list).getNextStartedActivity());

			addRemote("TV");
			RemoteActivity remote = openRemote();
			assertTrue(Host.waitFor(() -> remote.findViewById(R.id.tv_power_iv) != null, 8000));
			View power = remote.findViewById(R.id.tv_power_iv);
			int e = mark();
			power.performClick();
			Dialog study = ShadowDialog.getLatestDialog();
			// Learning must have started through the relay before cancel, so cancel has something
			// to stop.
			awaitEvent(e, "remote " + REMOTE + " learn ir relay");
			study.findViewById(R.id.study_cancel_bt).performClick();
			awaitEvent(e, "remote " + REMOTE + " learn cancel");
			assertFalse(study.isShowing());

			power.performClick();
			Dialog again = ShadowDialog.getLatestDialog();
			// This time the learn request times out: the study dialog closes and study_timeout is
			// toasted.
			awaitEvent(e, "remote " + REMOTE + " learn timeout relay");
			assertTrue(Host.waitFor(() -> remote.getString(R.string.study_timeout).equals(ShadowToast.getTextOfLatestToast()), 5000));
			assertFalse(again.isShowing());
		} finally {
			restart(null, false);
		}
	}

	@Test
	public void learnedSoundBoxAndCustomKeysAreLearnedAgainThroughTheRelay() {
		String music = addRemote("MUSIC");
		String custom = addRemote("COTSTOM");
		// A learned sound-box key named Movie and a custom key tagged k1, each with one code; the
		// long presses below learn them again.
		KeyRecordManager.update(RuntimeEnvironment.getApplication(), new KeyItem("11", REMOTE, music, false, "1A000001", "Movie"));
		KeyRecordManager.update(RuntimeEnvironment.getApplication(), new KeyItem("k1", REMOTE, custom, "k1",
				"com.briririo.remote:drawable/power_sel", 0, 0, 0, 0, false, "1A000002", 0, null, 0, null, 0, null, 0, null, 0, null));
		RemoteActivity remote = openRemote();
		assertTrue(Host.waitFor(() -> remote.findViewById(R.id.sound_box_custom1_tv) != null, 8000));
		int e = mark();
		remote.findViewById(R.id.sound_box_custom1_tv).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_key_single_key_study_bt).performClick();
		awaitEvent(e, "remote " + REMOTE + " learn ir relay");
		// The learned code follows the trailing space; here only the event's arrival is checked.
		awaitEvent(e, "remote " + REMOTE + " learned ");

		((Gallery) remote.findViewById(R.id.remote_page_panel_gl)).setSelection(1);
		// Page 1 of the panel gallery holds the custom remote's keys, found by their tag k1.
		assertTrue(Host.waitFor(() -> remote.getWindow().getDecorView().findViewWithTag("k1") != null, 8000));
		e = mark();
		remote.getWindow().getDecorView().findViewWithTag("k1").performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.key_long_click_study_again_bt).performClick();
		awaitEvent(e, "remote " + REMOTE + " learn ir relay");
	}

	@Test
	public void learningAKeyAgainWithThePhoneOfflineClosesTheStudyDialog() {
		String ac = addRemote("AIR_CONDITION");
		KeyRecordManager.update(RuntimeEnvironment.getApplication(), new KeyItem("01", REMOTE, ac, false, "1A000001"));
		RemoteActivity remote = openRemote();
		assertTrue(Host.waitFor(() -> remote.findViewById(R.id.ac_remote_on_iv) != null, 8000));
		// The relay is stopped for this test; finally starts it again and resets since.
		boxes.stop();
		try {
			// Polls until writeMessage returns false, which shows the app has lost its relay
			// connection.
			assertTrue("the relay is gone", Host.waitFor(() -> !WanConnection.getInstance().writeMessage(4098, null), 5000));
			remote.findViewById(R.id.ac_remote_on_iv).performLongClick();
			ShadowDialog.getLatestDialog().findViewById(R.id.key_long_click_study_again_bt).performClick();
			Dialog study = ShadowDialog.getLatestDialog();
			assertTrue(Host.waitFor(() -> remote.getString(R.string.phone_offline).equals(ShadowToast.getTextOfLatestToast()), 5000));
			assertFalse(study.isShowing());
		} finally {
			start(null, false);
			since = 0;
		}
	}

	// ---- a user's steps ----

	/** Product screen → the row of the remote box (0) or the socket (1): the list of stored boxes. */
	private ListView boxList(int row) {
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class).setup().get();
		// The app must have logged in to the relay, seen as the "relay 4096" event, within 35 s.
		assertTrue("the app is on the relay", Host.waitFor(() -> boxes.events().contains("relay 4096"), 35000));
		ListView products = product.findViewById(R.id.product_lv);
		// Row 0 opens the remote box list and row 1 the socket list; the list id returned below
		// follows the same choice.
		products.performItemClick(products.getAdapter().getView(row, null, products), row, row);
		list = Host.startNext(product, 3000);
		return list.findViewById(row == 0 ? R.id.remote_lv : R.id.socket_lv);
	}

	private ListView onlineBox(int row, String id) {
		ListView lv = boxList(row);
		assertTrue(id + " online", Host.waitFor(() -> shown(status(lv, id)) == icon(R.drawable.wan_online), 5000));
		return lv;
	}

	private RemoteActivity openRemote() {
		tap(onlineBox(0, REMOTE), REMOTE);
		return Host.startNext(list, 5000);
	}

	private SocketActivity openSocket() {
		tap(onlineBox(1, SOCKET), SOCKET);
		return Host.startNext(list, 5000);
	}

	/** Long press on the box → edit: what its list asks for (the editor, with the box's state). */
	private IntentForResult askEditor(ListView lv) {
		// Long press on the box's row, then Edit in the menu dialog.
		int pos = row(lv, REMOTE);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
		ShadowDialog.getLatestDialog().findViewById(R.id.device_info_edit_bt).performClick();
		// The editor is not started here; only the intent the list passed to
		// startActivityForResult is returned.
		return shadowOf(list).getNextStartedActivityForResult();
	}

	/** The editor closes: its list reloads. */
	private void back(DeviceInfoEditActivity edit) {
		assertTrue(edit.isFinishing());
		// Passes RESULT_CANCELED and no data, with the editor's own intent, to the list's
		// onActivityResult.
		shadowOf(list).receiveResult(edit.getIntent(), Activity.RESULT_CANCELED, null);
	}

	/** Taps an unlearned key: the box learns a code through the relay; the key then sends it. */
	private void learnAndPress(ImageView key, String kind, int learnedIcon) {
		int e = mark();
		key.performClick();
		Dialog study = ShadowDialog.getLatestDialog();
		assertTrue(study.isShowing());
		// The event line reads "remote <id> learned <code>", so word 3 is the code.
		String code = awaitEvent(e, "remote " + REMOTE + " learned ").split(" ")[3];
		// IR codes start with 1A and RF codes with 2B.
		assertEquals(kind.equals("ir") ? "1A" : "2B", code.substring(0, 2));
		assertTrue(Host.waitFor(() -> !study.isShowing() && shown(key) == icon(learnedIcon), 5000));
		// A second tap on the learned key sends its code, seen as a "code" event.
		key.performClick();
		awaitEvent(e, "remote " + REMOTE + " code " + code);
	}

	/** Opens the add screen from the task list, which the user leaves. */
	private static SocketTimingDelayActivity openAdd(ActivityController<SocketTimingDelayTaskActivity> tasks) {
		tasks.get().findViewById(R.id.add_task_rl).performClick();
		ActivityController<SocketTimingDelayActivity> add = next(tasks.get());
		// Pausing the task list while the add screen covers it lets back resume it later, which
		// starts a new relay query.
		tasks.pause();
		return add.get();
	}

	/** Back on the task list: it asks the relay again and shows rows rows. */
	private static void back(ActivityController<SocketTimingDelayTaskActivity> tasks, int rows) {
		int e = mark();
		// resume runs onResume on the task list again, which asks the relay once more.
		tasks.resume();
		awaitEvent(e, "relay reply 12546");
		ListView lv = tasks.get().findViewById(R.id.socket_task_lv);
		assertTrue("rows " + rows, Host.waitFor(() -> lv.getAdapter().getCount() == rows, 5000));
	}

	/** Drags a wheel up by items rows. */
	private static void drag(View wheel, int items) {
		// Takes one wheel item as 40 dp, converted to pixels with the display density.
		float h = 40 * wheel.getResources().getDisplayMetrics().density;
		// From y 300 the finger moves up items and a half rows; with density 1 and items 7 it ends
		// at 300 - 7.5 * 40 = 0.
		float y = 300 - (items + 0.5f) * h;
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 10, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 10, y, 0));
	}

	// ---- small helpers ----

	/** A remote of this type on the remote box, stored as the add screen stores it; returns its id. */
	private static String addRemote(String type) {
		String id = type + System.currentTimeMillis();
		// A position one past the current maximum puts the new remote last; its icon is null.
		RemoteManager.addRemote(RuntimeEnvironment.getApplication(), REMOTE, id, type, type, null,
				RemoteManager.queryMaxPosition(RuntimeEnvironment.getApplication()) + 1);
		return id;
	}

	private static void tap(ListView lv, String id) {
		int pos = row(lv, id);
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	private static <T extends Activity> ActivityController<T> next(Activity from) {
		return Host.nextController(from, 5000);
	}

	/**
	 * Finds the row by the id text the adapter shows; the result is -1 while the box is not listed
	 * yet.
	 */
	private static int row(ListView lv, String id) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (id.equals(text(lv.getAdapter().getView(i, null, lv), R.id.device_item_id_tv))) {
				return i;
			}
		}
		return -1;
	}

	/** The status icon of the box's row; null while the list is loading. */
	private static ImageView status(ListView lv, String id) {
		int pos = row(lv, id);
		return pos < 0 ? null : lv.getAdapter().getView(pos, null, lv).findViewById(R.id.device_item_status_iv);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Bitmap shown(ImageView image) {
		// null when the view is missing or shows a drawable that is not a bitmap, so waitFor
		// conditions keep polling instead of throwing.
		return image != null && image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	private static int resId(ImageView image) {
		// The resource the drawable was made from, as recorded by Robolectric's shadow.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	private static Bitmap icon(int res) {
		return IconResource.getInstance().getResource(RuntimeEnvironment.getApplication(), res);
	}

	private static int mark() {
		// The index of the next event line; awaitEvent from this mark skips every earlier line.
		return boxes.events().size();
	}

	private static String awaitEvent(String start) {
		// Searches from the start of the current test.
		return awaitEvent(since, start);
	}

	/** Waits for an event line starting with start, printed after mark from; returns it. */
	private static String awaitEvent(int from, String start) {
		String[] seen = new String[1];
		// The failure message lists every event, so a timeout shows what did arrive; the wait
		// lasts up to 8 s.
		assertTrue(start + " in " + boxes.events(), Host.waitFor(() -> {
			List<String> all = boxes.events();
			for (int i = from; i < all.size(); i++) {
				if (all.get(i).startsWith(start)) {
					// The first matching line at or after index from wins.
					seen[0] = all.get(i);
					return true;
				}
			}
			return false;
		}, 8000));
		return seen[0];
	}
}
