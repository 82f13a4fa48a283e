/*
 * Robolectric tests that drive the splash, the product list, the relay's update offer and deleting
 * a product against the stub boxes and relay, which start once for the whole class. Host.startNext
 * crosses the splash's wait to the activity it starts, and Host.waitFor polls a condition for up
 * to the given milliseconds, its false result meaning the condition never held. Those two calls
 * let the tests reach results that arrive from timers and from relay replies.
 */
package com.briririo.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import stub.Boxes;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private static Boxes boxes;

	@BeforeClass
	public static void startBoxes() {
		// This must come before Boxes.start(): the Boxes constructor reads stub.apk.version once,
		// and without it the relay would offer the default 9.9.
		System.setProperty("stub.apk.version", "1.10");
		boxes = Boxes.start();
	}

	@AfterClass
	public static void stopBoxes() {
		// One Boxes instance serves every test here, so its boxes' state and event list run on
		// from one test to the next.
		boxes.stop();
		System.clearProperty("stub.apk.version");
	}

	@Test
	public void splashOpensProductScreenThatOffersTheRelaysNewerVersion() {
		WelcomActivity welcome = Robolectric.buildActivity(WelcomActivity.class).setup().get();
		// Allows 8000 ms, well past the five-second splash time the test further down relies on.
		ProductActivity product = Host.startNext(welcome, 8000);
		assertTrue(welcome.isFinishing());

		ListView products = product.findViewById(R.id.product_lv);
		assertEquals(2, products.getAdapter().getCount());
		assertEquals(product.getString(R.string.ir_remote), ((TextView) products.getAdapter()
				.getView(0, null, products).findViewById(R.id.product_item_name_tv)).getText().toString());
		ListView more = product.findViewById(R.id.more_lv);
		assertEquals(8, more.getAdapter().getCount());

		// The relay offers 1.10, newer than the manifest's 1.0: confirming hands its url to the
		// download manager.
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(product.getString(R.string.apk_update_msg), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DownloadManager manager = (DownloadManager) product.getSystemService(Context.DOWNLOAD_SERVICE);
		// The request is polled for up to 2 s rather than checked at once after the click.
		assertTrue(Host.waitFor(() -> shadowOf(manager).getRequestCount() == 1, 2000));
		ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(manager).getRequest(0));
		// This is the stub's default stub.apk.url, because the class sets only the version.
		assertEquals("http://127.0.0.1/app.apk", request.getUri().toString());
	}

	// job 4: the relay's 1.10 is newer than an installed 1.9
	@Test
	public void relaysVersionWithATwoDigitPartIsNewerThanTheInstalledOne() {
		// Sets Robolectric's package info so the app sees 1.9 installed. Compared part by part as
		// numbers, 1.10 beats 1.9 because 10 > 9; compared as text, "1.10" would sort below "1.9".
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionName = "1.9";
		Robolectric.buildActivity(ProductActivity.class).setup();
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 20000));
	}

	// job 1: back before the five seconds leaves the app
	@Test
	public void backOnTheSplashBeforeItsTimeOpensNoProductScreen() {
		ActivityController<WelcomActivity> splash = Robolectric.buildActivity(WelcomActivity.class).setup();
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		// The assertion waits the full 7 s, longer than the splash time, so a start still pending
		// after back and destroy would show up.
		assertFalse(Host.waitFor(() -> shadowOf(splash.get()).getNextStartedActivity() != null, 7000));
	}

	@Test
	public void deletedProductIsHiddenAndTheOtherRowStillOpensItsOwnList() {
		ProductActivity product = Robolectric.buildActivity(ProductActivity.class).setup().get();
		ListView products = product.findViewById(R.id.product_lv);
		// Clicking the delete icon and then row 0 brings up a confirmation, and its positive
		// button removes that row. The test then waits for the adapter to drop to one row.
		product.findViewById(R.id.product_delete_iv).performClick();
		products.performItemClick(products.getAdapter().getView(0, null, products), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> products.getAdapter().getCount() == 1, 2000);

		// The row left over now sits at index 0 and must open SocketDeviceActivity, so the
		// remaining row keeps its own target.
		products.performItemClick(products.getAdapter().getView(0, null, products), 0, 0);
		assertEquals(SocketDeviceActivity.class.getName(),
				shadowOf(product).getNextStartedActivity().getComponent().getClassName());
		// A new ProductActivity also shows one row, so the deletion outlives the activity that
		// made it.
		ListView reopened = Robolectric.buildActivity(ProductActivity.class).setup().get().findViewById(R.id.product_lv);
		assertEquals(1, reopened.getAdapter().getCount());
	}
}
