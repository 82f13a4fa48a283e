/*
 * Drives the remote app's screens under Robolectric against the box that Boxes runs, and checks
 * what the screens show, what lands in the database and what the box writes to boxes.events().
 * Tests walk from the product list to the device list, the add screen and the remote screen
 * through helpers that chain on each other: deviceList, tapBox, addRemote and addFromMenu. Learned
 * and sent codes are read back by scanning the event lines. The static boxes is shared by all
 * tests and replaced by restartBoxes and by the offline test, so a test that stops it must start
 * it again in a finally block.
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
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.remote.connection.ServiceMessageManager;
import com.briririo.remote.dao.DatabaseHelper;
import com.briririo.remote.resource.IconResource;
import com.briririo.remote.tool.DeviceManage;
import com.briririo.remote.tool.RemoteManager;
import com.briririo.remote.view.AirConditionRemotePanel;
import com.briririo.remote.view.DeviceInfoEditDialog;
import com.briririo.remote.view.KeyLongClickedChoiceDialog;
import com.briririo.remote.view.StudyDialog;
import com.briririo.remote.view.TemperatureDialog;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.Boxes;

/**
 * Jobs 6, 7 (LAN), 9 to 15: the IR remote box of the stand-in, from the product screen on.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteBoxTest {
	/**
	 * Positions in the add screen's cover flow, handed to Gallery.setSelection by addRemote;
	 * position 0 gives an air-condition remote, as the tests that call addFromMenu(rc, 0) and then
	 * read the remote names show.
	 */
	private static final int TV = 1, MUSIC = 3, XIAOMI = 4, RF_ONE = 7;
	/**
	 * Helpers read boxes.remoteId() at each use instead of keeping the id, because restartBoxes
	 * and the offline test swap this field for a newly started instance.
	 */
	private static Boxes boxes;

	@BeforeClass
	public static void startBoxes() {
		// Started once before the first test, so state the box keeps in memory carries from one
		// test to the next.
		boxes = Boxes.start();
	}

	@AfterClass
	public static void stopBoxes() {
		// Stops whichever instance is current at the end, including one a test restarted.
		boxes.stop();
	}

	// job 6
	@Test
	public void newBoxShowsAsNewAndTapStoresItAndOpensAddScreen() {
		RemoteDeviceActivity devices = deviceList();
		// The box's row may appear only after the list refreshes, so waitRow polls for it rather
		// than reading the adapter once.
		int row = waitRow(devices, boxes.remoteId());
		ListView lv = devices.findViewById(R.id.remote_lv);
		View item = lv.getAdapter().getView(row, null, lv);
		assertEquals(devices.getString(R.string.smart_remote),
				((TextView) item.findViewById(R.id.device_item_name_tv)).getText().toString());
		// getCreatedFromResId names the resource the status drawable came from, so a box not yet
		// stored must show lan_new.
		assertEquals(R.drawable.lan_new, shadowOf(((ImageView) item.findViewById(R.id.device_item_status_iv))
				.getDrawable()).getCreatedFromResId());
		// Tapping a new box must both store its device row and open the add screen, checked in
		// that order below.
		lv.performItemClick(item, row, row);
		RemoteAddActivity add = Host.startNext(devices, 5000);
		assertEquals(boxes.remoteId(), add.getIntent().getStringExtra("device_id"));
		Cursor c = DeviceManage.queryDevice(devices, "remote");
		assertTrue(c.moveToNext());
		// The stored device row must carry the same id as the intent extra, so later screens and
		// the database agree on the box.
		assertEquals(boxes.remoteId(), c.getString(c.getColumnIndex("device_id")));
		c.close();
	}

	// job 10
	@Test
	public void addTvAndAirConditionRemotesRefusingAnEmptyName() {
		RemoteAddActivity add = (RemoteAddActivity) tapBox(deviceList()).get();
		EditText name = add.findViewById(R.id.remote_add_remote_name_et);
		// The name field is filled asynchronously with the default for cover-flow position 0, so
		// the test polls for the air-condition name.
		assertTrue(Host.waitFor(() -> add.getString(R.string.air_condition).equals(name.getText().toString()), 2000));
		// The delete icon empties the name; saving must then only toast and leave the add screen
		// open.
		add.findViewById(R.id.remote_add_remote_delete_iv).performClick();
		add.findViewById(R.id.remote_add_remote_save_bt).performClick();
		assertEquals(add.getString(R.string.remote_name_empty), ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());

		// Adding TV opens the remote screen, and the air-condition remote added from the menu
		// lands after it, giving the order checked below.
		ActivityController<RemoteActivity> rc = addRemote(add, TV);
		addFromMenu(rc, 0);
		ListView lv = rc.get().findViewById(R.id.remote_lv);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals(add.getString(R.string.tv), remoteName(lv, 0));
		assertEquals(add.getString(R.string.air_condition), remoteName(lv, 1));
	}

	// job 11
	@Test
	public void remoteScreenShowsTemperatureSwitchesClearsAndDeletesRemotes() {
		ActivityController<RemoteActivity> rc = remotesTvAndAc();
		RemoteActivity remote = rc.get();
		TextView title = remote.findViewById(R.id.remote_title_temperature);
		// The temperature reaches the title only after the box replies, so the poll allows up to
		// 12 seconds for 24.5 to show.
		assertTrue(Host.waitFor(() -> title.getText().toString().contains("24.5"), 12000));

		ListView lv = remote.findViewById(R.id.remote_lv);
		Gallery panels = remote.findViewById(R.id.remote_page_panel_gl);
		pick(remote, 1);
		// Both the gallery position and the inflated air-condition panel must be ready before its
		// power key can be found.
		assertTrue(Host.waitFor(() -> panels.getSelectedItemPosition() == 1
				&& remote.findViewById(R.id.ac_remote_on_iv) != null, 3000));
		learn(remote.findViewById(R.id.ac_remote_on_iv));
		assertEquals(1, keyCount(remote));

		remote.findViewById(R.id.remote_title_unstudy).performClick();
		// Clearing all learned keys goes through a confirmation dialog; the count drops from 1 to
		// 0 only after it is accepted.
		confirm();
		assertEquals(0, keyCount(remote));

		// A long press on the first row deletes the TV remote; afterwards one remote row and one
		// remote_recode row remain.
		lv.getChildAt(0).performLongClick();
		confirm();
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals(remote.getString(R.string.air_condition), remoteName(lv, 0));
		assertEquals(1, rows(remote, "remote_recode"));
	}

	// job 11: a stored remote of a type with no panel here (an import from another phone may hold one)
	@Test
	public void remoteOfATypeWithoutPanelOpensAndClearingItsKeysKeepsTheScreen() {
		RemoteDeviceActivity devices = deviceList();
		RemoteAddActivity add = (RemoteAddActivity) tapBox(devices).get();
		// Stores a remote of type DISH, which has no panel, straight into the database while the
		// add screen is open.
		RemoteManager.addRemote(add, boxes.remoteId(), "1", "Dish", "DISH", null, 1);
		add.finish();
		RemoteActivity remote = (RemoteActivity) tapBox(devices).get();
		// Gives the remote screen time to build its panels before clearing keys.
		settle(300);
		remote.findViewById(R.id.remote_title_unstudy).performClick();
		confirm();
		// Clearing keys must leave the screen with its single remote still listed.
		assertEquals(1, ((ListView) remote.findViewById(R.id.remote_lv)).getAdapter().getCount());
	}

	// job 12
	@Test
	public void learnTvPowerAndAnAirConditionModeKeyCancelAndTimeout() {
		RemoteActivity remote = remotesTvAndAc().get();
		ImageView power = remote.findViewById(R.id.tv_power_iv);
		power.performClick();
		// Cancelling the study dialog must reach the box as a learn-cancel event for this box's
		// id.
		ShadowDialog.getLatestDialog().findViewById(R.id.study_cancel_bt).performClick();
		assertTrue(Host.waitFor(() -> boxes.events().contains("remote " + boxes.remoteId() + " learn cancel"), 3000));
		assertTrue(learn(power).startsWith("1A"));
		// The key must hold the very Bitmap object IconResource hands out for power_study, so
		// identity shows which icon is set.
		assertSame(bitmap(remote, R.drawable.power_study), bitmap(power));

		pick(remote, 1);
		assertTrue(Host.waitFor(() -> remote.findViewById(R.id.ac_remote_heat_iv) != null, 3000));
		ImageView heat = remote.findViewById(R.id.ac_remote_heat_iv);
		heat.performClick();
		// The temperature dialog opens only after the heat mode code is learned, which can take up
		// to 12 seconds.
		assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TemperatureDialog, 12000));
		Dialog temperature = ShadowDialog.getLatestDialog();
		((Gallery) temperature.findViewById(R.id.temperature_gallery)).setSelection(10);
		temperature.findViewById(R.id.temperature_save_bt).performClick();
		assertEquals("26" + remote.getString(R.string.centigrade),
				((TextView) remote.findViewById(R.id.ac_remote_heat_tv)).getText().toString());
		assertSame(bitmap(remote, R.drawable.ac_heating_study), bitmap(heat));

		// The box restarts with learning set to time out; the finally block restores normal
		// learning so later tests are not affected.
		restartBoxes("true");
		try {
			remote.findViewById(R.id.ac_remote_auto_iv).performClick();
			assertTrue(Host.waitFor(() -> remote.getString(R.string.study_timeout).equals(ShadowToast.getTextOfLatestToast()), 12000));
			// After the timeout the toast shows and the study dialog must already be closed.
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		} finally {
			restartBoxes(null);
		}
		// Power and heat are stored; the timed-out auto key adds no row.
		assertEquals(2, keyCount(remote));
	}

	// job 13
	@Test
	public void learnAnRfKeyOnAnRfRemote() {
		RemoteActivity remote = addRemote((RemoteAddActivity) tapBox(deviceList()).get(), RF_ONE).get();
		assertTrue(Host.waitFor(() -> remote.findViewById(R.id.rf_one_key_one_iv) != null, 3000));
		ImageView key = remote.findViewById(R.id.rf_one_key_one_iv);
		// learn waits until the box reports a new code and the study dialog closes.
		String code = learn(key);
		assertTrue(code.startsWith("2B"));
		// An RF key must be learned with the box's RF learn request, seen as its own event line.
		assertTrue(boxes.events().contains("remote " + boxes.remoteId() + " learn rf lan"));
		// The study icon is set after learning completes, so identity with the cached bitmap is
		// polled.
		assertTrue(Host.waitFor(() -> bitmap(remote, R.drawable.rf_key_icon_study) == bitmap(key), 2000));
	}

	// job 14
	@Test
	public void pressLearnedKeysAndTheXiaoMiBoxFixedKey() {
		ActivityController<RemoteActivity> rc = remotesTvAndAc();
		RemoteActivity remote = rc.get();
		View power = remote.findViewById(R.id.tv_power_iv);
		String code = learn(power);
		power.performClick();
		// A tap on a learned key must make the box log a code line for this box starting with that
		// learned code.
		assertTrue(Host.waitFor(() -> sent(code), 5000));

		addFromMenu(rc, XIAOMI);
		// XIAOMI was added third, after TV and the air-condition remote, so it sits at row 2 of
		// the menu.
		pick(remote, 2);
		assertTrue(Host.waitFor(() -> remote.findViewById(R.id.xiaomi_power_iv) != null, 3000));
		remote.findViewById(R.id.xiaomi_power_iv).performClick();
		// The XiaoMi power key sends its code without being learned first.
		assertTrue(Host.waitFor(() -> sent("022C121B131C341B331C"), 5000));
	}

	// job 15
	@Test
	public void longPressLearnsAKeyAgainOrDeletesIt() {
		RemoteActivity remote = remotesTvAndAc().get();
		View mute = remote.findViewById(R.id.tv_mute_iv);
		String first = learn(mute);
		mute.performLongClick();
		Dialog choice = ShadowDialog.getLatestDialog();
		assertTrue(choice instanceof KeyLongClickedChoiceDialog);
		choice.findViewById(R.id.key_long_click_study_again_bt).performClick();
		// Waits for a code other than the first one, so the second learning is really seen.
		String second = waitLearned(first);
		mute.performClick();
		assertTrue(Host.waitFor(() -> sent(second), 5000));

		mute.performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.key_long_click_delete_bt).performClick();
		assertEquals(0, keyCount(remote));
		// Deleting the only learned key sets the key back to its unstudied icon.
		assertSame(bitmap(remote, R.drawable.mute_unstudy), bitmap((ImageView) mute));
	}

	// jobs 12 and 14: a touch that is no tap neither sends nor learns
	@Test
	public void aCancelledTouchOrOneBesideThePadIsNoTap() {
		ActivityController<RemoteActivity> rc = addRemote((RemoteAddActivity) tapBox(deviceList()).get(), TV);
		RemoteActivity remote = rc.get();
		assertTrue(Host.waitFor(() -> remote.findViewById(R.id.tv_power_iv) != null, 3000));
		// Kept so that an unchanged latest dialog proves no study dialog opened.
		Dialog before = ShadowDialog.getLatestDialog();
		View power = remote.findViewById(R.id.tv_power_iv);
		// Down followed by cancel is what a view gets when the gallery takes over the gesture, and
		// must not count as a tap.
		touch(power, 5, 5, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL); // the gallery scrolls
		assertSame(before, ShadowDialog.getLatestDialog());

		addFromMenu(rc, MUSIC);
		pick(remote, 1);
		assertTrue(Host.waitFor(() -> remote.findViewById(R.id.sound_box_dir_centre_iv) != null
				&& remote.findViewById(R.id.sound_box_dir_centre_iv).getWidth() > 0, 3000));
		View pad = remote.findViewById(R.id.sound_box_dir_centre_iv);
		// Aims at the pad's upper part: for a 90 by 90 pad the touch lands at (45, 15), above the
		// centre by a third of the width.
		touch(pad, pad.getWidth() / 2, pad.getHeight() / 2 - pad.getWidth() / 3, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
		Dialog study = ShadowDialog.getLatestDialog();
		// That touch must open learning for the up key.
		assertTrue(study instanceof StudyDialog && study.isShowing()); // up is learned
		study.findViewById(R.id.study_cancel_bt).performClick();
		// A corner point lies outside the pad's circle, so no new dialog may appear.
		touch(pad, 1, 1, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP); // a corner, outside the pad's circle
		assertSame(study, ShadowDialog.getLatestDialog());
	}

	// job 11: each air-condition remote keeps its own panel
	@Test
	public void twoAirConditionPanelsKeepTheirOwnViews() {
		// A bare Activity is enough to host panels built directly, without the remote screen.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AirConditionRemotePanel bedroom = new AirConditionRemotePanel(a, boxes.remoteId(), "1", "Bedroom");
		new AirConditionRemotePanel(a, boxes.remoteId(), "2", "Hall");
		// Building a second panel must not overwrite the first one's views, so Bedroom keeps its
		// name.
		assertEquals("Bedroom", ((TextView) bedroom.getView().findViewById(R.id.ac_remote_name_tv)).getText().toString());
	}

	// job 7 (LAN)
	@Test
	public void storedBoxSaysOfflineWhileAwayAndReopensOverLan() {
		// Adding a TV remote stores the box, so the device list later knows it while it is away.
		addRemote((RemoteAddActivity) tapBox(deviceList()).get(), TV).get().finish();
		boxes.stop();
		RemoteDeviceActivity devices;
		try {
			devices = deviceList();
			// With the box stopped no screen opens; passing false keeps tapBox from waiting for
			// one.
			tapBox(devices, false);
			assertTrue(Host.waitFor(() -> devices.getString(R.string.device_offline)
					.equals(ShadowToast.getTextOfLatestToast()), 5000));
		} finally {
			// Restarted even when the offline checks fail, so later tests find a running box.
			boxes = Boxes.start();
		}
		ListView lv = devices.findViewById(R.id.remote_lv);
		int row = waitRow(devices, boxes.remoteId());
		Bitmap lan = bitmap(devices, R.drawable.lan_online);
		// The status icon turns to lan_online only after the box is found again, so a fresh row
		// view is polled.
		assertTrue(Host.waitFor(() -> lan == bitmap((ImageView) lv.getAdapter().getView(row, null, lv)
				.findViewById(R.id.device_item_status_iv)), 5000));
		RemoteActivity again = (RemoteActivity) tapBox(devices).get();
		assertEquals(boxes.remoteId(), again.getIntent().getStringExtra("device_id"));
	}

	// job 9
	@Test
	public void aGarbledBoxReplyIsReadUpToTheFault() throws InterruptedException {
		// A one-element array lets the lambda hand back its result.
		ContentValues[] values = new ContentValues[1];
		// The garbled tail follows a complete element; the parse runs on its own thread so a parse
		// that never ends fails the test instead of hanging it.
		Thread parse = new Thread(() -> values[0] = ServiceMessageManager.parseServiceMessage(
				"<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<wifi_data temp=\"21.5\" status_f=\"1\" /><<"));
		// A daemon thread cannot keep the test JVM alive if the parse is stuck.
		parse.setDaemon(true);
		parse.start();
		parse.join(10000);
		assertFalse("the parse ends", parse.isAlive());
		// Attributes read before the fault must survive, so temp is still 21.5.
		assertEquals("21.5", values[0].getAsString("temp"));
	}

	@Test
	public void deleteABoxWithItsRemotesAndKeys() {
		RemoteActivity remote = remotesTvAndAc().get();
		learn(remote.findViewById(R.id.tv_power_iv));
		remote.finish();

		RemoteDeviceActivity devices = deviceList();
		ListView lv = devices.findViewById(R.id.remote_lv);
		int row = waitRow(devices, boxes.remoteId());
		// getChildAt only finds rows that are laid out, so the test waits until the list has one
		// for this row.
		assertTrue(Host.waitFor(() -> lv.getChildCount() > row, 2000));
		lv.getChildAt(row).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.device_delete_bt).performClick();
		// Deleting the box must remove its device row, its remotes and their learned keys.
		confirm();
		assertEquals(0, rows(devices, "device"));
		assertEquals(0, rows(devices, "remote_recode"));
		assertEquals(0, rows(devices, "key_recode"));
	}

	// jobs 8 and 10: a long press on a stored box opens its dialog only; a tap then opens an add
	// screen whose cover flow belongs to no earlier screen
	@Test
	public void longPressOnAStoredBoxOpensOnlyItsDialogAndTheAddScreenHasItsOwnCoverFlow() {
		RemoteDeviceActivity devices = deviceList();
		tapBox(devices).get().finish();
		ListView lv = devices.findViewById(R.id.remote_lv);
		int row = waitRow(devices, boxes.remoteId());
		assertTrue(Host.waitFor(() -> lv.getChildCount() > row, 2000));
		// a long press the list does not see consumed ends in a tap as well when the finger lifts
		assertTrue(lv.getChildAt(row).performLongClick());
		assertTrue(ShadowDialog.getLatestDialog() instanceof DeviceInfoEditDialog);
		ShadowDialog.getLatestDialog().dismiss();

		RemoteAddActivity add = (RemoteAddActivity) tapBox(devices).get();
		Gallery flow = add.findViewById(R.id.remote_add_remote_template_cf);
		Context owner = flow.getAdapter().getView(0, null, flow).getContext();
		// The cover flow's views must belong to this add screen or to a non-Activity context,
		// never to an earlier screen.
		assertTrue(owner == add || !(owner instanceof Activity));
	}

	// --- the user's way through the screens

	private static RemoteDeviceActivity deviceList() {
		// Row 0 of the product list leads to the device list of remote boxes.
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class).setup().get();
		ListView lv = product.findViewById(R.id.product_lv);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		return Host.startNext(product, 3000);
	}

	private static int waitRow(RemoteDeviceActivity devices, String id) {
		ListView lv = devices.findViewById(R.id.remote_lv);
		// A one-element array lets the polling lambda hand the found row back; -1 is never
		// returned because assertTrue fails first.
		int[] row = { -1 };
		assertTrue("no row " + id, Host.waitFor(() -> {
			for (int i = 0; i < lv.getAdapter().getCount(); i++) {
				// Builds a new view for each row instead of reading children, so rows not laid out
				// are checked too.
				View v = lv.getAdapter().getView(i, null, lv);
				if (id.equals(((TextView) v.findViewById(R.id.device_item_id_tv)).getText().toString())) {
					row[0] = i;
					return true;
				}
			}
			return false;
		}, 5000));
		return row[0];
	}

	/** Taps the stand-in's box and starts the screen it opens. */
	private static ActivityController<? extends Activity> tapBox(RemoteDeviceActivity devices) {
		return tapBox(devices, true);
	}

	/**
	 * opens is false when the tap is expected to start nothing, as when the box is offline.
	 */
	private static ActivityController<? extends Activity> tapBox(RemoteDeviceActivity devices, boolean opens) {
		int row = waitRow(devices, boxes.remoteId());
		ListView lv = devices.findViewById(R.id.remote_lv);
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		return opens ? next(devices) : null;
	}

	/** Picks a type in the cover flow and saves; returns the remote screen the first add opens. */
	private static ActivityController<RemoteActivity> addRemote(RemoteAddActivity add, int type) {
		Gallery flow = add.findViewById(R.id.remote_add_remote_template_cf);
		// The selection settles before save so the chosen type is the one stored.
		flow.setSelection(type);
		settle(300);
		add.findViewById(R.id.remote_add_remote_save_bt).performClick();
		assertTrue(add.isFinishing());
		// Only an add screen started with is_main_activity opens the remote screen on save; opened
		// from the menu it just finishes, so null is returned.
		if (!add.getIntent().getBooleanExtra("is_main_activity", false)) {
			return null;
		}
		return RemoteBoxTest.<RemoteActivity>next(add);
	}

	/** Adds a remote from the left menu of the remote screen and comes back to it. */
	private static void addFromMenu(ActivityController<RemoteActivity> rc, int type) {
		RemoteActivity remote = rc.get();
		openMenu(remote);
		remote.findViewById(R.id.remote_page_add_remote).performClick();
		// The request intent is read before the add screen is started, so a result can be handed
		// back for it afterwards.
		Intent asked = shadowOf(remote).peekNextStartedActivityForResult().intent;
		assertNull(addRemote((RemoteAddActivity) next(remote).get(), type));
		// The add screen's result is delivered as cancelled, then pause and resume run the
		// lifecycle a real return would run.
		shadowOf(remote).receiveResult(asked, Activity.RESULT_CANCELED, null);
		rc.pause().resume();
		settle(500);
	}

	/** Opens the left menu (the list of remotes and the add button) unless it shows. */
	private static void openMenu(RemoteActivity remote) {
		// Clicking only when the menu is hidden keeps a shown menu from being clicked again.
		if (!remote.findViewById(R.id.remote_page_left_menu_ll).isShown()) {
			remote.findViewById(R.id.remote_page_edit_iv).performClick();
		}
		settle(100);
	}

	/** Taps a remote in the left menu. */
	private static void pick(RemoteActivity remote, int i) {
		openMenu(remote);
		ListView lv = remote.findViewById(R.id.remote_lv);
		// getChildAt needs the row laid out, which openMenu's short wait allows for.
		lv.performItemClick(lv.getChildAt(i), i, i);
	}

	/** A stored box with a TV remote (shown) and an air-condition remote. */
	private static ActivityController<RemoteActivity> remotesTvAndAc() {
		ActivityController<RemoteActivity> rc = addRemote((RemoteAddActivity) tapBox(deviceList()).get(), TV);
		addFromMenu(rc, 0);
		return rc;
	}

	/** Starts the stand-in again, its learning ending in a timeout or not. */
	private static void restartBoxes(String learnTimeout) {
		boxes.stop();
		if (learnTimeout == null) {
			// The property is set or cleared before Boxes.start so the new instance starts with
			// it.
			System.clearProperty("stub.learn.timeout");
		} else {
			System.setProperty("stub.learn.timeout", learnTimeout);
		}
		boxes = Boxes.start();
	}

	/** A finger on v at (x, y) with these actions, as the parent hands them on. */
	private static void touch(View v, float x, float y, int... actions) {
		// Down time and event time are the same for every event in the gesture.
		long t = SystemClock.uptimeMillis();
		for (int action : actions) {
			// dispatchTouchEvent runs the view's own touch handling, as if its parent passed the
			// event on.
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		}
	}

	private static void settle(long ms) {
		Host.waitFor(() -> false, ms);
	}

	/** Taps an unlearned key and waits until the box's code is stored; returns the code. */
	private static String learn(View key) {
		// Read before the tap, so an older code cannot be mistaken for the new one.
		String before = lastLearned();
		key.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof StudyDialog);
		return waitLearned(before);
	}

	private static String waitLearned(String before) {
		String[] code = { null };
		assertTrue("nothing learned", Host.waitFor(() -> {
			code[0] = lastLearned();
			// Done only when a different code is logged and the study dialog has closed; if the
			// box reports the same code again, the wait fails.
			return code[0] != null && !code[0].equals(before) && !ShadowDialog.getLatestDialog().isShowing();
		}, 12000));
		return code[0];
	}

	private static String lastLearned() {
		String last = null;
		// The last match wins, so the newest learned code is returned; null when none is logged.
		Pattern p = Pattern.compile("learned (\\w+) lan");
		for (String line : boxes.events()) {
			Matcher m = p.matcher(line);
			if (m.find()) {
				last = m.group(1);
			}
		}
		return last;
	}

	/** The box printed a code to send that starts with code. */
	private static boolean sent(String code) {
		for (String line : boxes.events()) {
			// A prefix match, so callers may pass a whole learned code or only its start.
			if (line.startsWith("remote " + boxes.remoteId() + " code " + code)) {
				return true;
			}
		}
		return false;
	}

	private static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Accepts the latest alert dialog; the wait result is ignored and the callers' assertions
		// catch a dialog that stays open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !dialog.isShowing(), 1000);
	}

	private static <T extends Activity> ActivityController<T> next(Activity from) {
		return Host.nextController(from, 5000);
	}

	private static String remoteName(ListView lv, int i) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.remote_item_name_tv)).getText().toString();
	}

	private static Bitmap bitmap(Activity a, int res) {
		// Icons are fetched through IconResource so identity checks compare against what the
		// screens use.
		return IconResource.getInstance().getResource(a, res);
	}

	private static Bitmap bitmap(ImageView v) {
		// The cast expects the key's drawable to be a BitmapDrawable.
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}

	private static int keyCount(Activity a) {
		return rows(a, "key_recode");
	}

	private static int rows(Activity a, String table) {
		// A query with no selection counts every row of the table; the cursor is closed before
		// returning.
		Cursor c = new DatabaseHelper(a).getReadableDatabase().query(table, null, null, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}
}
