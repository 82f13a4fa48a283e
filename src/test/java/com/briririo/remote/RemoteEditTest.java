/*
 * Drives the remote-box screens under Robolectric from the product screen through the box list
 * into the add, device-edit, combination-key, air-condition and custom-panel screens. Each test
 * then checks two things: rows read back through RemoteManager, DeviceManage and KeyRecordManager
 * cursors, and event lines recorded by the shared static Boxes. A screen started for a result is
 * built by hand from the intent its caller recorded, and its result is fed back with
 * receiveResult, so the caller can store what was picked. Helpers note the size of the event list
 * before an action and then look only at lines added after that mark.
 */
package com.briririo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.remote.connection.LanConnection;
import com.briririo.remote.constant.Config;
import com.briririo.remote.tool.DeviceManage;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.RemoteManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.Boxes;

/**
 * Jobs 8 (LAN), 16, 17 and 18: edit a box, combination keys, air-condition extra keys and the
 * custom panel, from the box list on, against the stand-in box.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteEditTest {
	/**
	 * Started once before all tests and stopped after them, so event lines can pile up across
	 * tests; every lookup therefore starts from a recorded list size.
	 */
	private static Boxes boxes;

	@BeforeClass
	public static void startBoxes() {
		boxes = Boxes.start();
	}

	@AfterClass
	public static void stopBoxes() {
		boxes.stop();
	}

	private static void waitFor(String what, BooleanSupplier condition, long ms) {
		// Fails with the message what when Host.waitFor does not see the condition turn true
		// within ms milliseconds.
		assertTrue(what, Host.waitFor(condition, ms));
	}

	/** The box printed this event line after its first from lines. */
	private static boolean seen(String event, int from) {
		// Only the tail from index from to the end is searched, so a matching line printed before
		// the mark does not count.
		List<String> ev = boxes.events();
		return ev.subList(from, ev.size()).contains(event);
	}

	private static int cacheFiles() {
		// File.list returns null when the directory does not exist, which is counted as zero so
		// before/after differences still hold on first use.
		String[] names = new File(Config.CACHE_DIR).list();
		return names == null ? 0 : names.length;
	}

	/** Starts the screen that from asked for, keeping its controller for pause and resume. */
	private static <T extends Activity> ActivityController<T> next(Activity from) {
		// T is chosen by the caller, as in RemoteEditTest.<RemoteDeviceActivity>next(product), and
		// the cast happens when get() is assigned.
		return Host.nextController(from, 8000);
	}

	/** Picks a template icon in the photo dialog the tapped view opened; returns the icon name. */
	private static String pickTemplateIcon(Activity caller, View iconView, int activityCode) {
		// The steps must run in this order: the tap opens the photo dialog, and the template
		// button starts IconTemplateActivity for a result.
		iconView.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choice_photo_from_template_bt).performClick();
		IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		// The activityCode extra must match the caller's code; the tests pass 1 from the add
		// screen and 0 from the edit screen, and -1 marks a missing extra.
		assertEquals(activityCode, asked.intent.getIntExtra("activityCode", -1));
		IconTemplateActivity template = Robolectric.buildActivity(IconTemplateActivity.class, asked.intent)
				.setup().get();
		template.findViewById(R.id.photo_choice_star_iv).performClick();
		template.findViewById(R.id.photo_choice_save_bt).performClick();
		// Picking the star and saving must finish the template screen, or no result would exist to
		// hand back.
		assertTrue(template.isFinishing());
		// Delivering the template's own result code and intent is what lets the caller store the
		// chosen icon.
		shadowOf(caller).receiveResult(asked.intent, shadowOf(template).getResultCode(),
				shadowOf(template).getResultIntent());
		// The full resource name is what the tests compare with the stored icon columns.
		return caller.getResources().getResourceName(R.drawable.icon_template_star);
	}

	/** Product screen → the IR remote box row → the box list. */
	private static RemoteDeviceActivity boxList() {
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class).setup().get();
		ListView lv = product.findViewById(R.id.product_lv);
		// Row 0 of the product list is taken as the IR remote box row, and a fresh row view is
		// built to pass as the clicked view.
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		return RemoteEditTest.<RemoteDeviceActivity>next(product).get();
	}

	/** In the box list, taps the stand-in box as it shows up new: it is stored, the add screen opens. */
	private static RemoteAddActivity tapNewBox(RemoteDeviceActivity list) {
		ListView lv = list.findViewById(R.id.remote_lv);
		// The list fills only once the box is found, so the test waits up to 8000 ms before
		// tapping row 0.
		waitFor("the box in the list", () -> lv.getAdapter().getCount() > 0, 8000);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		return RemoteEditTest.<RemoteAddActivity>next(list).get();
	}

	/** Box list → the new box → a remote of this cover-flow type → its remote screen. */
	private static ActivityController<RemoteActivity> openBoxWithRemote(int type) {
		RemoteAddActivity add = tapNewBox(boxList());
		((Gallery) add.findViewById(R.id.remote_add_remote_template_cf)).setSelection(type);
		// A supplier that never turns true makes Host.waitFor run out its 300 ms, which serves as
		// a pause for the cover-flow selection to settle before saving; the tests use type 0 for
		// the air-condition panel, 1 for the TV panel and 6 for the custom panel.
		Host.waitFor(() -> false, 300);
		add.findViewById(R.id.remote_add_remote_save_bt).performClick();
		return next(add);
	}

	/** Waits for a learn request to reach the box and its code to come back; returns the code. */
	private static String learned(int before) {
		// A one-element array lets the lambda hand the code out, since a captured local must be
		// effectively final.
		String[] code = new String[1];
		waitFor("a learned code", () -> {
			List<String> ev = boxes.events();
			// Each poll rescans from before, so a line printed between polls is still found.
			for (int i = before; i < ev.size(); i++) {
				if (ev.get(i).matches("remote \\w+ learned \\w+ lan")) {
					// Splitting "remote R1 learned ab12 lan" on spaces puts the code at index 3,
					// giving "ab12".
					code[0] = ev.get(i).split(" ")[3];
					return true;
				}
			}
			return false;
		}, 15000);
		return code[0];
	}

	@Test
	public void editBoxNameTemplateIconAndLockOnTheLan() throws Exception {
		// a new remote gets a template icon
		RemoteDeviceActivity list = boxList();
		RemoteAddActivity add = tapNewBox(list);
		String star = pickTemplateIcon(add, add.findViewById(R.id.remote_add_remote_icon_edit_iv), 1);
		add.findViewById(R.id.remote_add_remote_save_bt).performClick();
		Cursor remotes = RemoteManager.queryRemote(list, boxes.remoteId());
		assertTrue(remotes.moveToNext());
		assertEquals(star, remotes.getString(remotes.getColumnIndex("icon")));
		remotes.close();

		// long press the box → edit: name, template icon, lock and unlock, save
		ListView lv = list.findViewById(R.id.remote_lv);
		// The long-click listener is called directly with a fresh row view; it opens the device
		// menu dialog whose edit button starts the editor for a result.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.device_info_edit_bt).performClick();
		IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		// Defaulting to true makes the assertion fail if the extra is missing, so the box must be
		// passed in as unlocked.
		assertFalse(asked.intent.getBooleanExtra("device_lock", true));
		// meanwhile another phone locks the box: the editor, opened as unlocked, shows the relay's answer
		int mark = boxes.events().size();
		// Locking through LanConnection with the ip the list passed on stands for another phone
		// acting before the editor opens.
		LanConnection.getInstance().lockDevice(asked.intent.getStringExtra("device_ip"));
		waitFor("locked by another phone", () -> seen("remote " + boxes.remoteId() + " lock", mark), 8000);
		DeviceInfoEditActivity edit = Robolectric.buildActivity(DeviceInfoEditActivity.class, asked.intent)
				.setup().get();
		ImageView lock = edit.findViewById(R.id.device_info_lock_iv);
		// The editor was launched with device_lock false, so showing lock_on proves it takes the
		// state from the relay's answer.
		waitFor("the lock state from the relay", () -> shadowOf(lock.getDrawable()).getCreatedFromResId() == R.drawable.lock_on, 8000);
		// a photo (camera → crop) and an album picture each become a cache file
		int files = cacheFiles();
		Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		edit.findViewById(R.id.device_info_icon_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choice_photo_from_take_photo_bt).performClick();
		IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(3022, camera.requestCode);
		// RESULT_OK with no data from the camera must still lead to a crop request on temp.jpg.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertTrue(crop.intent.getData().getPath().endsWith("/temp.jpg"));
		// The crop result carries the bitmap under "data", and saving it must add exactly one
		// cache file.
		shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(files + 1, cacheFiles());
		Thread.sleep(2); // files are named by the millisecond
		edit.findViewById(R.id.device_info_icon_iv).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choice_photo_from_photo_album_bt).performClick();
		IntentForResult album = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(3021, album.requestCode);
		// An album result with a "data" bitmap must add a second file; the sleep above keeps the
		// two names apart.
		shadowOf(edit).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertEquals(files + 2, cacheFiles());
		((EditText) edit.findViewById(R.id.device_info_name_et)).setText("Living room");
		// Picking a template after the photos must still return the star, the icon later stored
		// for the device.
		assertEquals(star, pickTemplateIcon(edit, edit.findViewById(R.id.device_info_icon_iv), 0));
		// The editor now shows locked, so the taps go unlock, lock, unlock; each waits for its own
		// line after its own mark, so the order matters.
		for (String step : new String[] { "unlock", "lock", "unlock" }) {
			int from = boxes.events().size();
			lock.performClick();
			waitFor(step, () -> seen("remote " + boxes.remoteId() + " " + step, from), 8000);
		}
		edit.findViewById(R.id.device_info_save_bt).performClick();
		assertTrue(edit.isFinishing());
		// The result is fed back as cancelled, so the name check below holds only if the list
		// shows the edit even then.
		shadowOf(list).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		TextView name = lv.getAdapter().getView(0, null, lv).findViewById(R.id.device_item_name_tv);
		assertEquals("Living room", name.getText().toString());
		// The first "remote" device row must hold the star name as its device_icon.
		Cursor device = DeviceManage.queryDevice(list, "remote");
		assertTrue(device.moveToNext());
		assertEquals(star, device.getString(device.getColumnIndex("device_icon")));
		device.close();
	}

	/** Taps the icon and the photo dialog's camera button; returns the camera request. */
	private static IntentForResult takePhoto(Activity caller, View iconView) {
		iconView.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choice_photo_from_take_photo_bt).performClick();
		// Reads and consumes the next started-for-result request, which is the camera one.
		return shadowOf(caller).getNextStartedActivityForResult();
	}

	/** The last screen asked for is the crop screen. */
	private static boolean cropAsked(Activity caller) {
		// Peeking leaves the request in place; null means nothing was started since the last read.
		IntentForResult last = shadowOf(caller).peekNextStartedActivityForResult();
		return last != null && "com.android.camera.action.CROP".equals(last.intent.getAction());
	}

	@Test
	public void cancelledCameraOpensNoCropScreenAndAPhotoIsCroppedSquare() {
		RemoteDeviceActivity list = boxList();
		RemoteAddActivity add = tapNewBox(list);
		IntentForResult camera = takePhoto(add, add.findViewById(R.id.remote_add_remote_icon_edit_iv));
		// A cancelled camera result on the add screen must start no crop screen.
		shadowOf(add).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertFalse(cropAsked(add));

		ListView lv = list.findViewById(R.id.remote_lv);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.device_info_edit_bt).performClick();
		// The editor is built from the intent the list recorded for its long-press edit button.
		DeviceInfoEditActivity edit = Robolectric.buildActivity(DeviceInfoEditActivity.class,
				shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
		camera = takePhoto(edit, edit.findViewById(R.id.device_info_icon_iv));
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertFalse(cropAsked(edit));
		camera = takePhoto(edit, edit.findViewById(R.id.device_info_icon_iv));
		// Only a RESULT_OK camera result goes on to the crop request checked below.
		shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
		// The crop output must be square, with outputX equal to outputY.
		assertEquals(crop.getIntExtra("outputX", 0), crop.getIntExtra("outputY", 0));
	}

	/** Times (ms) at which the box printed each of these codes, waiting for all of them. */
	private static long[] sentAt(String... codes) {
		// A zero slot means that code has not been seen yet; a found code keeps its first time.
		long[] at = new long[codes.length];
		waitFor("codes sent", () -> {
			List<String> ev = boxes.events();
			boolean all = true;
			for (int i = 0; i < codes.length; i++) {
				if (at[i] == 0 && ev.contains("remote " + boxes.remoteId() + " code " + codes[i])) {
					// This is when a poll noticed the line, not when the box printed it, so gaps
					// carry polling slack; the tests allow wide windows.
					at[i] = System.currentTimeMillis();
				}
				all &= at[i] != 0;
			}
			return all;
		}, 20000);
		return at;
	}

	@Test
	public void combinationKeyOnATvCustomKeySendsThreeCodesSpacedByItsDelays() {
		// Cover-flow type 1 gives the TV panel with its custom keys.
		RemoteActivity page = openBoxWithRemote(1).get();
		waitFor("the TV panel", () -> page.findViewById(R.id.tv_custom1_tv) != null, 8000);
		TextView custom1 = page.findViewById(R.id.tv_custom1_tv);
		custom1.performClick();
		// The custom key's dialog study button starts the combination screen for a result with
		// request code 3024.
		ShadowDialog.getLatestDialog().findViewById(R.id.combination_key_study_bt).performClick();
		IntentForResult asked = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(3024, asked.requestCode);
		CombinationKeyStudyActivity study = Robolectric.buildActivity(CombinationKeyStudyActivity.class,
				asked.intent).setup().get();
		((EditText) study.findViewById(R.id.combination_key_study_name_et)).setText("Movie");
		String[] codes = new String[3];
		int[] keys = { R.id.combination_key_study_key1_bt, R.id.combination_key_study_key2_bt,
				R.id.combination_key_study_key3_bt };
		for (int i = 0; i < 3; i++) {
			int before = boxes.events().size();
			TextView key = study.findViewById(keys[i]);
			// Each key tap sends a learn request; the code comes back as an event line and the key
			// text turns white.
			key.performClick();
			codes[i] = learned(before);
			waitFor("key " + (i + 1) + " learned", () -> key.getCurrentTextColor() == Color.WHITE, 8000);
		}
		int[] times = { R.id.combination_key_study_time1_tv, R.id.combination_key_study_time2_tv };
		for (int i = 0; i < 2; i++) {
			study.findViewById(times[i]).performClick();
			Dialog d = ShadowDialog.getLatestDialog();
			((Gallery) d.findViewById(R.id.time_gallery)).setSelection(i + 1); // 2 s, then 3 s
			d.findViewById(R.id.time_save_bt).performClick();
			// Gallery selection i + 1 must show i + 2 on the label: 2 for the first gap, then 3.
			assertEquals("" + (i + 2), ((TextView) study.findViewById(times[i])).getText().toString());
		}
		study.findViewById(R.id.combination_key_study_save_iv).performClick();
		assertTrue(study.isFinishing());
		// Fed back as cancelled, yet the custom key must now show the saved name "Movie".
		shadowOf(page).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Movie", custom1.getText().toString());

		// Tapping the named key now plays the three learned codes with the chosen gaps.
		custom1.performClick();
		long[] at = sentAt(codes);
		// A 2 s gap must land between 1500 and 3000 ms and a 3 s gap between 2500 and 4000 ms,
		// which absorbs polling slack.
		assertTrue("2 s before the second code: " + (at[1] - at[0]), at[1] - at[0] > 1500 && at[1] - at[0] < 3000);
		assertTrue("3 s before the third code: " + (at[2] - at[1]), at[2] - at[1] > 2500 && at[2] - at[1] < 4000);
	}

	@Test
	public void airConditionExtraKeyWithModeAndTemperatureIsLearnedAndPressed() {
		// Type 0 gives the air-condition panel with its add button.
		RemoteActivity page = openBoxWithRemote(0).get();
		waitFor("the air-condition panel", () -> page.findViewById(R.id.air_condition_add_iv) != null, 8000);
		int before = boxes.events().size();
		// The add tap starts learning first; the mode and temperature dialog appears only after
		// the code comes back, hence the two waits.
		page.findViewById(R.id.air_condition_add_iv).performClick();
		String code = learned(before);
		waitFor("the mode and temperature dialog",
				() -> ShadowDialog.getLatestDialog() instanceof com.briririo.remote.view.AirConditionAddKeyDialog, 8000);
		Dialog d = ShadowDialog.getLatestDialog();
		d.findViewById(R.id.add_key_heat_tv).performClick();
		((Gallery) d.findViewById(R.id.add_key_temperature_gallery)).setSelection(10);
		// A pause for the gallery selection to settle before saving.
		Host.waitFor(() -> false, 200);
		d.findViewById(R.id.add_key_save_bt).performClick();

		// The new key is found by its tag, and child 1 of its parent frame holds the temperature
		// label.
		View key = page.getWindow().getDecorView().findViewWithTag("7");
		assertNotNull("the added key on the panel", key);
		ViewGroup frame = (ViewGroup) key.getParent();
		assertEquals("26" + page.getString(R.string.centigrade),
				((TextView) frame.getChildAt(1)).getText().toString());
		// Records are read by box id and by this box's remote_id, and the first must carry the
		// heating icon.
		Cursor keys = KeyRecordManager.queryKeyRecord(page, boxes.remoteId(), remoteIdOf(page));
		assertTrue(keys.moveToNext());
		assertEquals(page.getResources().getResourceName(R.drawable.ac_heating_study),
				keys.getString(keys.getColumnIndex("icon")));
		keys.close();
		// Pressing the added key must make the box send the learned code.
		key.performClick();
		sentAt(code);
	}

	private static String remoteIdOf(Activity page) {
		// Takes remote_id from the first remote row stored for this box.
		Cursor c = RemoteManager.queryRemote(page, boxes.remoteId());
		assertTrue(c.moveToNext());
		String id = c.getString(c.getColumnIndex("remote_id"));
		c.close();
		return id;
	}

	/** A finger's down, optional move by (dx, dy), and up, at the centre of v, through the window. */
	private static void drag(Activity activity, View v, int dx, int dy) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Centre in window coordinates: a 60×40 view at (20, 100) gives (50, 120), and a move by
		// (10, 60) ends at (60, 180).
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// All three events share down time t and are dispatched through the activity, so the
		// window routes them as a real finger would.
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// A short pause for the panel to handle the drop.
		Host.waitFor(() -> false, 100);
	}

	/** A tap on a panel key as its parent hands it on: down, then up. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Coordinates (5, 5) are local to v, since the events go straight to the key rather than
		// through the window.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		Host.waitFor(() -> false, 100);
	}

	@Test
	public void customPanelAddMoveDeleteSaveThenLearnPressAndDeleteOneKey() throws Exception {
		ActivityController<RemoteActivity> remote = openBoxWithRemote(6);
		RemoteActivity page = remote.get();
		waitFor("the custom panel", () -> page.findViewById(R.id.remote_custom_display_edit_iv) != null, 8000);
		page.findViewById(R.id.remote_custom_display_edit_iv).performClick();
		// Pausing the remote page now lets the resume below run as a user's return after the
		// editor saves.
		remote.pause();
		ActivityController<RemoteCustomActivity> editor = next(page);
		RemoteCustomActivity edit = editor.get();
		ViewGroup panel = edit.findViewById(R.id.remote_custom_panel);
		for (int i = 0; i < 3; i++) {
			edit.findViewById(R.id.custom_add_delete_bt).performClick();
			GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.key_icon_choice_gv);
			// Up to 2000 ms for the icon grid to lay out its children before item i is clicked.
			Host.waitFor(() -> grid.getChildCount() > 0, 2000);
			grid.performItemClick(grid.getChildAt(i), i, i);
			Thread.sleep(5); // keys are named by the millisecond they are added
		}
		Host.waitFor(() -> false, 200);
		assertEquals(4, panel.getChildCount()); // the add button and three keys
		View first = panel.getChildAt(1);
		// Margins before the drag give the expected stored position x + 10, y + 60.
		int x = ((FrameLayout.LayoutParams) first.getLayoutParams()).leftMargin;
		int y = ((FrameLayout.LayoutParams) first.getLayoutParams()).topMargin;
		drag(edit, first, 10, 60);
		drag(edit, panel.getChildAt(3), 300, -300); // onto the add/delete button
		assertEquals(3, panel.getChildCount());
		edit.findViewById(R.id.remote_custom_save_iv).performClick();
		assertTrue(edit.isFinishing());
		String remoteId = remoteIdOf(page);
		List<int[]> stored = new ArrayList<int[]>();
		Cursor keys = KeyRecordManager.queryKeyRecord(page, boxes.remoteId(), remoteId);
		while (keys.moveToNext()) {
			stored.add(new int[] { keys.getInt(keys.getColumnIndex("start_x")), keys.getInt(keys.getColumnIndex("start_y")) });
		}
		keys.close();
		assertEquals(2, stored.size());
		// Either stored row may be the moved one, since the query order is not assumed.
		assertTrue("the moved key is stored where it was dropped",
				stored.get(0)[0] == x + 10 && stored.get(0)[1] == y + 60 || stored.get(1)[0] == x + 10 && stored.get(1)[1] == y + 60);

		// Resuming the page must show the two saved keys.
		remote.resume();
		Host.waitFor(() -> false, 300);
		ViewGroup display = page.findViewById(R.id.remote_custom_display_fl);
		assertEquals(3, display.getChildCount()); // the edit button and two keys
		View key = display.getChildAt(1);
		int before = boxes.events().size();
		// A tap on a key with no code starts learning, which learned() waits for.
		tap(key);
		String code = learned(before);
		// Done when exactly one of this remote's records has a non-null key_code1.
		waitFor("the learned key stored", () -> {
			Cursor c = KeyRecordManager.queryKeyRecord(page, boxes.remoteId(), remoteId);
			int learnedKeys = 0;
			while (c.moveToNext()) {
				learnedKeys += c.getString(c.getColumnIndex("key_code1")) != null ? 1 : 0;
			}
			c.close();
			return learnedKeys == 1;
		}, 8000);
		// The key at index 1 is read again after learning, and a tap on it must send the learned
		// code.
		View learnedKey = display.getChildAt(1);
		tap(learnedKey);
		sentAt(code);

		// Long press, then the delete button, must remove only that key: one record and the edit
		// button plus one key remain.
		learnedKey.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.key_long_click_delete_bt).performClick();
		Cursor left = KeyRecordManager.queryKeyRecord(page, boxes.remoteId(), remoteId);
		assertEquals("deleting one key keeps the other", 1, left.getCount());
		left.close();
		assertEquals(2, display.getChildCount());
	}
}

