/*
 * Tests how the app reacts outside its screens. A GCM broadcast goes through the receiver to
 * GcmIntentService and becomes a notification. A beacon near enough to a page raises a
 * notification at most once in a period. The boot and battery receivers are reached through the
 * manifest. pageOf reads the intent that a notification's content would start and checks that it
 * opens PageActivity with TOHOME set.
 */
package it.telsanor.androidbase;

import static it.telsanor.androidbase.SiteServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.estimote.sdk.Beacon;
import com.estimote.sdk.BeaconManager;

import it.telsanor.androidbase.manager.EstimoteManager;
import it.telsanor.androidbase.receiver.BootReceiver;
import it.telsanor.androidbase.receiver.PowerStateChangedReceiver;
import it.telsanor.androidbase.services.GcmIntentService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	/**
	 * Created with each test instance, so each test reads the notifications of its own run.
	 */
	NotificationManager notifications = app().getSystemService(NotificationManager.class);

	/** The page that a notification opens, after checking that it goes home on Back. */
	static String pageOf(Notification notification) throws Exception {
		Intent page = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PageActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getBooleanExtra("TOHOME", false));
		return new JSONObject(page.getStringExtra("page")).getString("idpage");
	}

	@Test
	public void aPushMessageOpensItsPageAndBackGoesHome() throws Exception {
		launch();
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("it.prisavex.android")
				.putExtra("message", "Hello").putExtra("page", "page$3"));
		// Idling the main looper delivers the broadcast, whose receiver starts the service.
		// Robolectric records that start instead of running the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent message = shadowOf(app()).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), message.getComponent().getClassName());
		// Only a regular message is shown.
		Robolectric.buildIntentService(GcmIntentService.class, new Intent(message).putExtra("message_type", "deleted_messages")).create().handleIntent();
		assertEquals(0, shadowOf(notifications).size());
		Robolectric.buildIntentService(GcmIntentService.class, message).create().handleIntent();

		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(app().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("3", pageOf(notification));
		// Back from a page opened with TOHOME starts MainActivity.
		open(PageActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).onBackPressed();
		assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());

		// A message that names no page opens the app's start.
		Robolectric.buildIntentService(GcmIntentService.class, new Intent(message).putExtra("page", "")).create().handleIntent();
		notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aNearBeaconOfAPageNotifiesItOnceInTwoHours() throws Exception {
		// Bluetooth LE support and an enabled adapter are set before launch, so the beacon manager
		// finds them.
		shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		launch();
		String uuid = "B9407F30-F5F8-466E-AFF9-25556B57FE6D";
		try {
			// The first sighting, with last value -75, raises nothing. The same beacon with -55
			// notifies page 3.
			BeaconManager.inRange(List.of(new Beacon(uuid, 1, 2, -59, -75)));
			assertEquals(0, shadowOf(notifications).size());

			BeaconManager.inRange(List.of(new Beacon(uuid, 1, 2, -59, -55)));
			Notification notification = shadowOf(notifications).getAllNotifications().get(0);
			assertEquals("Map", notification.extras.getString(Notification.EXTRA_TITLE));
			assertEquals("3", pageOf(notification));

			// After cancelling, the same sighting raises nothing again, because one notification
			// per beacon is allowed in two hours.
			notifications.cancelAll();
			BeaconManager.inRange(List.of(new Beacon(uuid, 1, 2, -59, -55)));
			assertEquals(0, shadowOf(notifications).size());
		} finally {
			// Stops the beacon manager that launch started, so ranging does not outlast the test.
			EstimoteManager.stop();
		}
	}

	@Test
	public void theReceiversGetTheirBroadcastsThroughTheManifest() {
		// getReceiversForIntent lists the receivers declared in the manifest for an action, so
		// these checks pass only through the manifest entries.
		assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_LOW)).get(0) instanceof PowerStateChangedReceiver);
		assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(Intent.ACTION_BOOT_COMPLETED)).get(0) instanceof BootReceiver);
		app().sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Start bootreceiver", ShadowLog.getLogsForTag("BootReceiver").get(0).msg);
	}
}
