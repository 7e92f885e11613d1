/*
 * Runs PMPService's update-check and upload alarms against a local HTTP server, started as a
 * separate Java process on port 8180 that serves JSON files written to a temporary folder. Each
 * test first calls serve to write those files and wait for the server to answer, then starts the
 * service so its alarms get scheduled. fire then picks the alarm for one IntentService, starts
 * that service as Android would and waits until it stops itself. The assertions read toasts,
 * notification 1, whether MainActivity finishes at launch, library prefixes in
 * OpsPermissionDatabase, and files under uploads.
 */
package com.ixnerio.androidpmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

/**
 * The alarms that PMPService sets run the update check and the upload against the backend's
 * stand-in (stubs/backend), started here as its own process.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendServicesTest {

	/**
	 * The server's answer carries this URL, and the update notification must open exactly this
	 * one.
	 */
	private static final String APK = "http://localhost:8180/PMP.apk";

	@Rule
	public TemporaryFolder data = new TemporaryFolder();
	/**
	 * Set by serve; it stays null in a test that never starts a server.
	 */
	private Process server;

	@Test
	public void updateCheckAlarm() throws Exception {
		Phone phone = new Phone();
		// A minSdkVersion of 36 makes MainActivity finish at launch with the unsupported toast,
		// while 35 and 34 in the other runs do not. A bundleVersion of 2 brings the update
		// notification, while 1 in updateCheckWithNothingNew does not.
		serve("{\"minSdkVersion\":36,\"bundleVersion\":\"2\",\"downloadUrl\":\"" + APK + "\"}",
				"{\"com.flurry\":\"Flurry\",\"com.inmobi\":\"InMobi\"}");
		phone.startService();
		fire(phone, RepeatGETRequestIntentService.class);
		assertTrue(phone.launchMain().get().isFinishing());
		assertEquals("The SDK version of your phone is no longer supported by PMP.", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowToast.showedToast("An update to ProtectMyPrivacy(PMP) is available! Swipe down from the top to download."));
		Notification update = notification(phone);
		assertEquals("New PMP version available!", update.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		Intent open = shadowOf(update.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(APK, open.getDataString());
		assertEquals("com.inmobi", OpsPermissionDatabase.getInstance(phone.app).getThirdPartyLibraryPrefix("com.inmobi.ads.X"));

		// Only the file changes; the same server process serves the new content on the next fire.
		write("min_version.json", "{\"minSdkVersion\":34}");
		fire(phone, RepeatGETRequestIntentService.class);
		assertFalse(phone.launchMain().get().isFinishing());
		phone.stop();
	}

	@Test
	public void uploadAlarm() throws Exception {
		Phone phone = new Phone();
		serve("{}", "{}");
		phone.startService();
		OpsPermissionDatabase.getInstance(phone.app).storeMode("com.example.maps", 4, Util.OFF);
		fire(phone, RepeatUploadCollectedData.class);
		// One stored mode is expected to yield exactly one kept file, whose JSON turns op 4 with
		// OFF into the pair "Contacts(Reading)": "Deny" under the package name.
		File[] kept = new File(data.getRoot(), "uploads").listFiles();
		assertEquals(1, kept.length);
		assertEquals("{\"com.example.maps\":{\"Contacts(Reading)\":\"Deny\"}}", new String(Files.readAllBytes(kept[0].toPath())));
		phone.stop();
	}

	@Test
	public void serverDown() throws Exception {
		Phone phone = new Phone();
		// There is no serve call, so nothing listens on 8180; both services must fail without
		// finishing MainActivity or posting a notification.
		phone.startService();
		fire(phone, RepeatGETRequestIntentService.class);
		fire(phone, RepeatUploadCollectedData.class);
		assertFalse(phone.launchMain().get().isFinishing());
		assertNull(notification(phone));
		phone.stop();
	}

	/** Equal versions are no news, and a library list that isn't JSON leaves the stored one. */
	@Test
	public void updateCheckWithNothingNew() throws Exception {
		Phone phone = new Phone();
		// The library list is cut off mid-JSON. The stored prefixes therefore stay: com.inmobi is
		// not added, and com.flurry is still found.
		serve("{\"minSdkVersion\":35,\"bundleVersion\":\"1\",\"downloadUrl\":\"" + APK + "\"}", "{com.inmobi");
		phone.startService();
		fire(phone, RepeatGETRequestIntentService.class);
		assertFalse(phone.launchMain().get().isFinishing());
		assertNull(notification(phone));
		OpsPermissionDatabase database = OpsPermissionDatabase.getInstance(phone.app);
		assertNull(database.getThirdPartyLibraryPrefix("com.inmobi.ads.X"));
		assertEquals("com.flurry", database.getThirdPartyLibraryPrefix("com.flurry.android.X"));
		phone.stop();
	}

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			// Waiting for the process to exit frees port 8180 before the next test starts its own
			// server.
			server.waitFor();
		}
	}

	private void serve(String minVersion, String libraries) throws Exception {
		write("min_version.json", minVersion);
		write("third_party_list.json", libraries);
		// Runs the server as a single-file Java source program, given the port and the folder to
		// serve. Its output is appended to target/backend.log.
		server = new ProcessBuilder("java", "stubs/backend/BackendServer.java", "8180", data.getRoot().getPath())
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/backend.log"))).start();
		// Polls every 100 ms until the server answers. It fails after 300 tries, about 30 s, or at
		// once if the process has already exited.
		for (int tries = 0;; tries++) {
			try {
				new URL("http://localhost:8180/min_version.json").openStream().close();
				return;
			} catch (Exception e) {
				assertTrue("the backend does not answer", tries < 300 && server.isAlive());
				Thread.sleep(100);
			}
		}
	}

	private void write(String name, String content) throws Exception {
		Files.write(new File(data.getRoot(), name).toPath(), content.getBytes("UTF-8"));
	}

	/** Starts the service of PMPService's alarm as Android would and waits until it is done. */
	private static void fire(Phone phone, Class<? extends IntentService> service) throws Exception {
		AlarmManager alarms = (AlarmManager) phone.app.getSystemService(Context.ALARM_SERVICE);
		// Each alarm holds a PendingIntent, whose saved intent names the service it would start.
		// Only the first alarm that matches is run.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (!intent.getComponent().getClassName().equals(service.getName()))
				continue;
			// An IntentService handles the intent off the main thread, so the loop polls, up to
			// 300 waits of 100 ms, until the service reports that it stopped itself.
			ServiceController<? extends IntentService> started = Robolectric.buildService(service, intent).create().startCommand(0, 1);
			for (int waits = 0; !shadowOf(started.get()).isStoppedBySelf(); waits++) {
				assertTrue(service.getSimpleName() + " does not end", waits < 300);
				Thread.sleep(100);
			}
			// Runs whatever the service left on the main looper before the test checks toasts and
			// notifications.
			Phone.idle();
			started.destroy();
			return;
		}
		// Reached only when no scheduled alarm targets the given service.
		fail("no alarm starts " + service.getSimpleName());
	}

	private static Notification notification(Phone phone) {
		// Looks up the notification with id 1 and returns null when none was posted.
		return shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}
}
