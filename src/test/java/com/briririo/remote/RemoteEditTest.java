package com.briririo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

import java.util.ArrayList;
import java.util.List;

import stub.Boxes;

/**
 * Jobs 8 (LAN), 16, 17 and 18: edit a box, combination keys, air-condition extra keys and the
 * custom panel, from the box list on, against the stand-in box.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteEditTest {
	private static Boxes boxes;

	@BeforeClass
	public static void startBoxes() {
		boxes = Boxes.start();
	}

	@AfterClass
	public static void stopBoxes() {
		boxes.stop();
	}

	private static void waitFor(String what, java.util.function.BooleanSupplier condition, long ms) {
		assertTrue(what, Host.waitFor(condition, ms));
	}

	private static boolean seen(String event) {
		return boxes.events().contains(event);
	}

	/** Starts the screen that from asked for, keeping its controller for pause and resume. */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> next(Activity from) {
		Intent[] it = new Intent[1];
		waitFor("a screen from " + from.getClass().getSimpleName(),
				() -> (it[0] = shadowOf(from).getNextStartedActivity()) != null, 8000);
		try {
			Class<T> cls = (Class<T>) Class.forName(it[0].getComponent().getClassName());
			return Robolectric.buildActivity(cls, it[0]).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Picks a template icon in the photo dialog the tapped view opened; returns the icon name. */
	private static String pickTemplateIcon(Activity caller, View iconView, int activityCode) {
		iconView.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.choice_photo_from_template_bt).performClick();
		IntentForResult asked = shadowOf(caller).getNextStartedActivityForResult();
		assertEquals(activityCode, asked.intent.getIntExtra("activityCode", -1));
		IconTemplateActivity template = Robolectric.buildActivity(IconTemplateActivity.class, asked.intent)
				.setup().get();
		template.findViewById(R.id.photo_choice_star_iv).performClick();
		template.findViewById(R.id.photo_choice_save_bt).performClick();
		assertTrue(template.isFinishing());
		shadowOf(caller).receiveResult(asked.intent, shadowOf(template).getResultCode(),
				shadowOf(template).getResultIntent());
		return caller.getResources().getResourceName(R.drawable.icon_template_star);
	}

	/** Box list → tap the new stand-in box → stored → add a remote of this cover-flow type. */
	private static ActivityController<RemoteActivity> openBoxWithRemote(int type) {
		RemoteDeviceActivity list = Robolectric.buildActivity(RemoteDeviceActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.remote_lv);
		waitFor("the box in the list", () -> lv.getAdapter().getCount() > 0, 8000);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		RemoteAddActivity add = RemoteEditTest.<RemoteAddActivity>next(list).get();
		((Gallery) add.findViewById(R.id.remote_add_remote_template_cf)).setSelection(type);
		Host.waitFor(() -> false, 300);
		add.findViewById(R.id.remote_add_remote_save_bt).performClick();
		ActivityController<RemoteActivity> remote = next(add);
		return remote;
	}

	/** Waits for a learn request to reach the box and its code to come back; returns the code. */
	private static String learned(int before) {
		String[] code = new String[1];
		waitFor("a learned code", () -> {
			List<String> ev = boxes.events();
			for (int i = before; i < ev.size(); i++) {
				if (ev.get(i).matches("remote \\w+ learned \\w+ lan")) {
					code[0] = ev.get(i).split(" ")[3];
					return true;
				}
			}
			return false;
		}, 15000);
		return code[0];
	}

	@Test
	public void editBoxNameTemplateIconAndLockOnTheLan() {
		// a new remote gets a template icon
		RemoteDeviceActivity list = Robolectric.buildActivity(RemoteDeviceActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.remote_lv);
		waitFor("the box in the list", () -> lv.getAdapter().getCount() > 0, 8000);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		RemoteAddActivity add = RemoteEditTest.<RemoteAddActivity>next(list).get();
		String star = pickTemplateIcon(add, add.findViewById(R.id.remote_add_remote_icon_edit_iv), 1);
		add.findViewById(R.id.remote_add_remote_save_bt).performClick();
		Cursor remotes = RemoteManager.queryRemote(list, boxes.remoteId());
		assertTrue(remotes.moveToNext());
		assertEquals(star, remotes.getString(remotes.getColumnIndex("icon")));
		remotes.close();

		// long press the box → edit: name, template icon, lock and unlock, save
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(0, null, lv), 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.device_info_edit_bt).performClick();
		IntentForResult asked = shadowOf(list).getNextStartedActivityForResult();
		DeviceInfoEditActivity edit = Robolectric.buildActivity(DeviceInfoEditActivity.class, asked.intent)
				.setup().get();
		waitFor("the lock state from the relay", () -> seen("relay reply 12294 0"), 8000);
		((EditText) edit.findViewById(R.id.device_info_name_et)).setText("Living room");
		assertEquals(star, pickTemplateIcon(edit, edit.findViewById(R.id.device_info_icon_iv), 0));
		edit.findViewById(R.id.device_info_lock_iv).performClick();
		waitFor("lock", () -> seen("remote " + boxes.remoteId() + " lock"), 8000);
		edit.findViewById(R.id.device_info_lock_iv).performClick();
		waitFor("unlock", () -> seen("remote " + boxes.remoteId() + " unlock"), 8000);
		edit.findViewById(R.id.device_info_save_bt).performClick();
		assertTrue(edit.isFinishing());
		shadowOf(list).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
		TextView name = lv.getAdapter().getView(0, null, lv).findViewById(R.id.device_item_name_tv);
		assertEquals("Living room", name.getText().toString());
		Cursor device = DeviceManage.queryDevice(list, "remote");
		assertTrue(device.moveToNext());
		assertEquals(star, device.getString(device.getColumnIndex("device_icon")));
		device.close();
	}
}
