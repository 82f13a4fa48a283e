/*
 * Robolectric tests that drive the product screen's More list as a user would: open the tab, tap a
 * row by its position, and follow the screen it starts through Host. The rows are 0 Wi-Fi
 * configuration, 1 export, 2 import, 3 vibration switch, 4 share, 5 FAQ, 6 user manual and 7
 * about. Network cases use real loopback UDP sockets or the Boxes server, and wait for its event
 * lines with Host.waitFor while the main looper idles.
 */
package com.briririo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briririo.remote.been.DeviceItem;
import com.briririo.remote.been.DeviceType;
import com.briririo.remote.been.KeyItem;
import com.briririo.remote.constant.Config;
import com.briririo.remote.tool.DeviceManage;
import com.briririo.remote.tool.KeyRecordManager;
import com.briririo.remote.tool.RemoteManager;
import com.briririo.remote.tool.Tools;
import com.briririo.remote.view.UserManualGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;

import stub.Boxes;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	/** The product screen with its More tab open, as a user sees it after tapping "More". */
	private static ProductActivity openMore() {
		// setup() runs create, start and resume, so the More tab button exists before it is
		// clicked.
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class).setup().get();
		product.findViewById(R.id.more_ll).performClick();
		// Idles the main looper so work posted by the click, such as laying out the list, has run
		// before any row is read.
		shadowOf(Looper.getMainLooper()).idle();
		return product;
	}

	private static View row(ProductActivity product, int position) {
		ListView more = product.findViewById(R.id.more_lv);
		// getChildAt counts only laid-out children, so the adapter position is shifted by the
		// first visible one; a row that is off screen gives null.
		return more.getChildAt(position - more.getFirstVisiblePosition());
	}

	private static void tapRow(ProductActivity product, int position) {
		ListView more = product.findViewById(R.id.more_lv);
		// The position is passed as both position and id, so the listener sees the same value
		// either way.
		more.performItemClick(row(product, position), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wifiConfigPassesSsidAndPasswordToTheBoxAndAcknowledges() throws Exception {
		System.setProperty("stub.apk.version", "1.0"); // no update dialog on the product screen
		Boxes boxes = Boxes.start();
		System.clearProperty("stub.apk.version");
		// Created unbound (null address) so that SO_REUSEADDR can be set before bind, which works
		// only on an unbound socket.
		try (DatagramSocket ack = new DatagramSocket(null)) {
			WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
			DhcpInfo dhcp = new DhcpInfo();
			dhcp.gateway = 0x0100007f; // 127.0.0.1, first octet in the low byte
			shadowOf(wifi).setDhcpInfo(dhcp);
			WifiInfo connection = ShadowWifiInfo.newInstance();
			shadowOf(connection).setSSID("home"); // the phone reports it in quotes
			shadowOf(wifi).setConnectionInfo(connection);

			ProductActivity product = openMore();
			tapRow(product, 0);
			SmartConfigActivity config = Host.startNext(product, 2000);
			EditText ssid = config.findViewById(R.id.add_new_device_wifi_name_et);
			EditText password = config.findViewById(R.id.add_new_device_wifi_password_et);
			Button start = config.findViewById(R.id.add_new_device_wifi_start_config_bt);
			// The SSID field is filled in from the connected network's name, without quotes.
			assertEquals("home", ssid.getText().toString());
			// A single space counts as missing, so the tap only raises the incomplete-info toast.
			ssid.setText(" ");
			start.performClick();
			assertEquals(config.getString(R.string.wifi_info_not_completion), ShadowToast.getTextOfLatestToast());

			// Non-ASCII characters in both fields must reach the box unchanged, as the event line
			// checked below shows.
			ssid.setText("Café Olé 家");
			password.setText("clé-42");
			start.performClick();
			assertEquals(config.getString(R.string.configing), start.getText().toString());
			assertTrue(Host.waitFor(() -> boxes.events().contains("smartconfig ssid=Café Olé 家 password=clé-42"), 5000));
			// the app listens for the box's answer only after its first 30 s of sending
			ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
			assertTrue(Host.waitFor(() -> config.isFinishing(), 5000));
			assertEquals(config.getString(R.string.config_finish), ShadowToast.getTextOfLatestToast());

			ack.setReuseAddress(true);
			ack.bind(new InetSocketAddress(Config.SMART_CONFIG_PORT));
			ack.setSoTimeout(3000);
			DatagramPacket packet = new DatagramPacket(new byte[64], 64);
			// Reads packets until the acknowledgement text arrives and skips any other datagram on
			// the port; 3 s of silence throws SocketTimeoutException and fails the test.
			do {
				ack.receive(packet);
			} while (!"RMTSMARTCONFIGACK".equals(new String(packet.getData(), 0, packet.getLength())));
		} finally {
			// Stops the Boxes server even when an assertion fails.
			boxes.stop();
		}
	}

	@Test
	public void wifiConfigShowsThePasswordAndEndsWhenItCannotBeSentOrNoBoxAnswers() throws Exception {
		// The app's packets to the gateway address set below arrive on this port.
		try (DatagramSocket gateway = new DatagramSocket(new InetSocketAddress("127.0.0.1", 18009))) { // a box that never answers
			ProductActivity product = openMore();
			tapRow(product, 0);
			SmartConfigActivity config = Host.startNext(product, 2000);
			EditText password = config.findViewById(R.id.add_new_device_wifi_password_et);
			Button start = config.findViewById(R.id.add_new_device_wifi_start_config_bt);
			config.findViewById(R.id.add_new_device_wifi_display_password_iv).performClick();
			// Tapping the eye icon makes the password field visible text.
			assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());

			((EditText) config.findViewById(R.id.add_new_device_wifi_name_et)).setText("home");
			start.performClick(); // no DHCP lease yet, so no gateway to send to: the user cancels
			ShadowDialog.getLatestDialog().findViewById(R.id.smart_config_cancel_bt).performClick();
			assertEquals(config.getString(R.string.start_config), start.getText().toString());

			DhcpInfo dhcp = new DhcpInfo();
			dhcp.gateway = 0x0100007f; // 127.0.0.1
			shadowOf(config.getSystemService(WifiManager.class)).setDhcpInfo(dhcp);
			start.performClick();
			gateway.setSoTimeout(5000);
			// Blocks for up to 5 s until the first datagram arrives, so the clock jump below
			// happens after sending has begun.
			gateway.receive(new DatagramPacket(new byte[2048], 2048)); // the sending has begun
			// Moves Robolectric's clock 121 s with no answer from the gateway; the dialog's
			// message must then change to smart_config_failed.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(121));
			TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.smart_config_mssage_tv);
			assertTrue(Host.waitFor(() -> config.getString(R.string.smart_config_failed).equals(message.getText().toString()), 5000));
		}
	}

	@Test
	public void vibrationSwitchIsKeptAfterARestart() {
		ProductActivity product = openMore();
		// Row 3 carries the vibration switch.
		Button vibrate = row(product, 3).findViewById(R.id.more_item_switch_bt);
		assertEquals(View.VISIBLE, vibrate.getVisibility());
		// Vibration starts off in a fresh app.
		assertFalse(Config.IS_VIBRATE);
		Vibrator vibrator = product.getSystemService(Vibrator.class);

		// One click turns the global Config.IS_VIBRATE on, so smartVibrate now vibrates.
		vibrate.performClick();
		Tools.smartVibrate(product);
		assertTrue(shadowOf(vibrator).isVibrating());

		// The in-memory flag is cleared and the application's onCreate is run again, which shows
		// the value is reloaded from storage and not just kept in memory.
		Config.IS_VIBRATE = false;
		RuntimeEnvironment.getApplication().onCreate();
		assertTrue(Config.IS_VIBRATE);
		ProductActivity again = openMore();
		row(again, 3).findViewById(R.id.more_item_switch_bt).performClick();
		// The same check the other way: the second click stored false, so onCreate must overwrite
		// the true set here.
		Config.IS_VIBRATE = true;
		RuntimeEnvironment.getApplication().onCreate();
		assertFalse(Config.IS_VIBRATE);
		// cancel clears the earlier vibration, so isVibrating reflects only the next call.
		vibrator.cancel();
		Tools.smartVibrate(again);
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void shareOffersSmsAndEmail() {
		ProductActivity product = openMore();
		tapRow(product, 4);
		APPDownloadActivity share = Host.startNext(product, 2000);

		share.findViewById(R.id.app_download_sms_share_bt).performClick();
		// The SMS share is started with startActivityForResult, so it is read from that queue; the
		// e-mail share below is started normally.
		Intent sms = shadowOf(share).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, sms.getAction());
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals(share.getString(R.string.sms_share_content), sms.getStringExtra("sms_body"));

		share.findViewById(R.id.app_download_email_share_bt).performClick();
		Intent mail = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(share.getString(R.string.email_share_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(share.getString(R.string.email_share_content), mail.getStringExtra(Intent.EXTRA_TEXT));

		share.findViewById(R.id.app_download_back_iv).performClick();
		assertTrue(share.isFinishing());
	}

	@Test
	public void faqAndAboutShowTheirPagesAndGoBack() {
		ProductActivity product = openMore();
		tapRow(product, 5);
		FAQActivity faq = Host.startNext(product, 2000);
		// android.R.id.content holds the inflated layout, so hasText searches the whole page.
		View page = faq.findViewById(android.R.id.content);
		assertTrue(hasText(page, faq.getString(R.string.faq_title)));
		assertTrue(hasText(page, faq.getString(R.string.faq_content)));
		faq.findViewById(R.id.faq_back_iv).performClick();
		assertTrue(faq.isFinishing());

		// The product screen is still alive after the FAQ screen finished, so row 7 opens About
		// from it.
		tapRow(product, 7);
		AboutActivity about = Host.startNext(product, 2000);
		assertTrue(hasText(about.findViewById(android.R.id.content), about.getString(R.string.about_title)));
		about.findViewById(R.id.about_back_iv).performClick();
		assertTrue(about.isFinishing());
	}

	/**
	 * Depth-first search for a TextView whose whole text equals text; partial matches do not
	 * count, and Buttons and EditTexts match because they are TextViews.
	 */
	private static boolean hasText(View view, String text) {
		if (view instanceof TextView) {
			return text.equals(((TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				if (hasText(group.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void userManualClosesOnAFlingPastTheLastPage() {
		ProductActivity product = openMore();
		tapRow(product, 6);
		UserManualActivity manual = Host.startNext(product, 2000);
		// Lets the manual lay out first, because the swipes read its width and height.
		shadowOf(Looper.getMainLooper()).idle();
		UserManualGallery gallery = (UserManualGallery) ((android.view.ViewGroup) manual.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, gallery.getAdapter().getCount());

		// Two swipes move from page 0 to 1 and from 1 to 2; the activity stays open while a page
		// is left.
		for (int page = 1; page < 3; page++) {
			swipeLeft(gallery, 300);
			assertEquals(page, gallery.getSelectedItemPosition());
		}
		assertFalse(manual.isFinishing());
		// A third swipe on the last page closes the manual instead of moving to another page.
		swipeLeft(gallery, 300);
		assertTrue(manual.isFinishing());
	}

	/** A finger moving from right to left across the gallery in the given time. */
	private static void swipeLeft(View view, long ms) {
		// The finger goes from 90% to 10% of the width at mid-height, covering 80% of the width in
		// ms milliseconds.
		float y = view.getHeight() / 2f, from = view.getWidth() * 0.9f, to = view.getWidth() * 0.1f;
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
		// Ten evenly spaced moves; with ms 300 the event times are down+30, down+60 and so on up
		// to down+300.
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms * i / 10, MotionEvent.ACTION_MOVE,
					from + (to - from) * i / 10, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, MotionEvent.ACTION_UP, to, y, 0));
		// the gallery settles frame by frame: let the clock move between the frames
		for (int i = 0; i < 200 && !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			// SystemClock.sleep moves Robolectric's clock one 16 ms frame before the next queued
			// task runs; the loop stops after 200 frames.
			SystemClock.sleep(16);
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/**
	 * Only the first press: the second one stops the JVM-wide LAN heartbeat and calls System.exit(0),
	 * which would end the run.
	 */
	@Test
	public void firstBackPressAsksForASecond() {
		ProductActivity product = openMore();
		// The key goes straight to onKeyDown, not through the window.
		product.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(product.getString(R.string.exit_hint), ShadowToast.getTextOfLatestToast());
		assertFalse(product.isFinishing());
	}

	@Test
	public void importListLaysOutWhilePhonesAreHeard() throws Exception {
		ProductActivity product = openMore();
		tapRow(product, 2);
		Dialog importer = ShadowDialog.getLatestDialog();
		ListView phones = importer.findViewById(R.id.import_device_lv);
		// An unbound DatagramSocket gets an ephemeral port; here it only sends.
		try (DatagramSocket probe = new DatagramSocket()) {
			for (String name : new String[] {"Pad", "Phone", "Tablet", "Watch"}) {
				byte[] msg = ("IMPORT_PROBE_" + name).getBytes();
				// Each IMPORT_PROBE_ message sent to loopback port 18003 must add one phone to the
				// import list.
				probe.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), 18003));
			}
			// a frame every 20 ms lays the list out a pixel lower or higher, as a scroll would
			for (int frame = 0; frame < 500 && phones.getCount() < 4; frame++) {
				Thread.sleep(20);
				// The top alternates between 0 and 1, so every frame is a real layout change while
				// the adapter fills.
				phones.layout(0, frame % 2, 400, 400 + frame % 2);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertEquals(4, phones.getCount());
		} finally {
			// Closes the import dialog whether the test passes or fails.
			importer.findViewById(R.id.import_dialog_concel_bt).performClick();
		}
	}

	@Test
	public void importingPhoneFetchesTheExportingPhonesBoxes() throws Exception {
		// The exported remote and keys belong to this box; Bedroom gets a second id and no
		// remotes.
		String id = "A1B2C3D4E5F6";
		File icon = new File(Config.CACHE_DIR + "1400000000000.png");
		icon.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(icon)) {
			// The icon file only has to exist at its path; its bytes begin like a PNG but are not
			// a valid image.
			out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
		}
		// The full resource name of a drawable, the other icon form Tools.getBitmap accepts.
		String template = RuntimeEnvironment.getApplication().getResources().getResourceName(R.drawable.icon_template_game);
		DeviceManage.addDevice(RuntimeEnvironment.getApplication(),
				new DeviceItem(icon.getPath(), "Living room", DeviceType.REMOTE, id, null, null));
		DeviceManage.addDevice(RuntimeEnvironment.getApplication(),
				new DeviceItem(template, "Bedroom", DeviceType.REMOTE, "B1B2C3D4E5F6", null, null));
		RemoteManager.addRemote(RuntimeEnvironment.getApplication(), id, "R1", "TV", "tv", "", 0);
		// Exactly these two key records for remote R1 are expected back after the round trip.
		KeyRecordManager.update(RuntimeEnvironment.getApplication(), new KeyItem("01", id, "R1", false, "ABCD"));
		KeyItem combination = new KeyItem("15", id, "R1", true, "ABCD"); // two codes, slots 3 to 6 empty
		combination.setKeyCode2("EF01");
		KeyRecordManager.update(RuntimeEnvironment.getApplication(), combination);

		// Confirm before any phone is listed asks for one, and the search goes on.
		ProductActivity product = openMore();
		tapRow(product, 2);
		Dialog importer = ShadowDialog.getLatestDialog();
		importer.findViewById(R.id.import_dialog_confirm_bt).performClick();
		assertEquals(product.getString(R.string.please_choice_phone), ShadowToast.getTextOfLatestToast());
		assertTrue(importer.isShowing());
		// Row 1 is export; on the same phone it opens the export dialog, which the import list
		// then finds.
		tapRow(product, 1);
		Dialog export = ShadowDialog.getLatestDialog();
		assertTrue(export.isShowing());
		ListView phones = importer.findViewById(R.id.import_device_lv);
		assertTrue(Host.waitFor(() -> phones.getAdapter().getCount() == 1, 5000));
		View phone = phones.getAdapter().getView(0, null, phones);
		// A phone is listed by its Build brand and model, separated by a space.
		assertEquals(android.os.Build.BRAND + " " + android.os.Build.MODEL, ((TextView) phone).getText().toString());
		phones.performItemClick(phone, 0, 0);
		importer.findViewById(R.id.import_dialog_confirm_bt).performClick();
		assertFalse(importer.isShowing());
		assertTrue(Host.waitFor(() -> !export.isShowing(), 10000)); // 1004: the import is over

		// one phone plays both sides: the importer cleared its tables before it refilled them from the wire
		android.database.Cursor keys = KeyRecordManager.queryKeyRecord(product, id, "R1");
		// Every key keeps code1 ABCD; for the combination key, code2 comes back as EF01 while
		// code3 and the name stay null, not empty strings.
		while (keys.moveToNext()) {
			assertEquals("ABCD", keys.getString(keys.getColumnIndex("key_code1")));
			if ("15".equals(keys.getString(keys.getColumnIndex("key_tag")))) {
				assertEquals("EF01", keys.getString(keys.getColumnIndex("key_code2")));
				assertNull(keys.getString(keys.getColumnIndex("key_code3")));
				assertNull(keys.getString(keys.getColumnIndex("key_name")));
			}
		}
		// Two rows, not four, after the import.
		assertEquals(2, keys.getCount());
		keys.close();
		android.database.Cursor devices = DeviceManage.queryDevice(product, "remote");
		while (devices.moveToNext()) {
			// Each device keeps its own icon form: the resource name for Bedroom and the file path
			// for Living room.
			assertEquals("Bedroom".equals(devices.getString(devices.getColumnIndex("device_name"))) ? template : icon.getPath(),
					devices.getString(devices.getColumnIndex("device_icon")));
		}
		devices.close();
		// The Product tab, then its first row, opens the list of remote boxes.
		product.findViewById(R.id.product_ll).performClick();
		((ListView) product.findViewById(R.id.product_lv)).performItemClick(null, 0, 0);
		RemoteDeviceActivity boxes = Host.startNext(product, 2000);
		ListView list = boxes.findViewById(R.id.remote_lv);
		// The list fills after it opens, so the test waits for both imported boxes.
		assertTrue(Host.waitFor(() -> list.getAdapter().getCount() == 2, 5000));
		View box = list.getAdapter().getView(0, null, list);
		assertEquals("Living room", ((TextView) box.findViewById(R.id.device_item_name_tv)).getText().toString());
	}
}
