/*
 * Talks to PMPService over its loopback socket as hooked apps would. It checks the answers, the
 * prompt notification and its actions, the boot and package broadcasts, and which requesters are
 * answered 0 regardless of stored modes. ask sends a serialized PermissionModeRequestImpl with the
 * op, the uid and a single stack frame from a daemon thread, and returns a Future for the integer
 * mode. prompt polls the shadow NotificationManager for the prompt, and fire replays one of its
 * intents into onStartCommand. start installs launchable apps with uids 10050 and 10051 and starts
 * the service before each test.
 */
package com.ixnerio.androidpmp;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.widget.ListAdapter;

import com.ixnerio.pojos.PermissionModeRequestImpl;
import com.ixnerio.pojos.PermissionModeResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class PMPServiceTest {

	static final String MAPS = "com.example.maps", NOTES = "com.example.notes";
	Phone phone;
	OpsPermissionDatabase db;

	@Before
	public void start() {
		phone = new Phone();
		phone.install(MAPS, "Maps", false, true, 10050);
		phone.install("com.example.game", "Game", false, true, 10051);
		phone.startService();
		db = OpsPermissionDatabase.getInstance(phone.app);
	}

	@After
	public void stop() {
		phone.stop();
	}

	/** A hooked app asks for op's mode, on its own thread. */
	static Future<Integer> ask(final int op, final int uid, final String cls) {
		FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
			public Integer call() throws Exception {
				Socket s = null;
				// Retries a refused connection every 100 ms and gives up on the 52nd refusal, in
				// case the server socket is not listening yet.
				for (int i = 0; s == null; i++) {
					try {
						s = new Socket("127.0.0.1", PMPService.SERVICEPORT);
					} catch (ConnectException e) {
						if (i > 50) throw e;
						Thread.sleep(100);
					}
				}
				try {
					// The read times out after 20 s, the same as answer's wait, so a request that
					// is never answered fails instead of hanging.
					s.setSoTimeout(20000);
					ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
					// The only stack frame is cls.run, so cls is the caller the service sees: an
					// app class, a library class such as com.flurry.sdk.Agent, or a Google class.
					out.writeObject(new PermissionModeRequestImpl(op,
							new StackTraceElement[] { new StackTraceElement(cls, "run", null, 1) }, uid));
					out.flush();
					return ((PermissionModeResponse) new ObjectInputStream(s.getInputStream()).readObject()).getResponse();
				} finally {
					s.close();
				}
			}
		});
		Thread client = new Thread(task);
		// As a daemon thread, it cannot keep the JVM alive when a request is left unanswered.
		client.setDaemon(true);
		client.start();
		return task;
	}

	static int answer(Future<Integer> f) throws Exception {
		return f.get(20, SECONDS);
	}

	/** Waits for the prompt whose text holds the given words. */
	Notification prompt(String words) throws Exception {
		NotificationManager nm = (NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polls up to 400 times at 50 ms, about 20 s, because the request is handled off the test
		// thread.
		for (int i = 0; i < 400; i++) {
			Notification n = shadowOf(nm).getNotification(15213);
			if (n != null && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).contains(words)) {
				assertEquals("Protect My Privacy?", n.extras.getString(Notification.EXTRA_TITLE));
				return n;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no prompt: " + words);
	}

	static List<String> actions(Notification n) {
		List<String> titles = new ArrayList<String>();
		for (Notification.Action a : n.actions)
			titles.add(a.title.toString());
		return titles;
	}

	/** The phone delivers the action's intent, parcelled, into onStartCommand. */
	void fire(Notification n, String action) {
		// Passing null means swiping the prompt away, which sends its delete intent; otherwise the
		// action is found by its title.
		PendingIntent p = action == null ? n.deleteIntent : n.actions[actions(n).indexOf(action)].actionIntent;
		Parcel parcel = Parcel.obtain();
		// The round trip through a Parcel hands the service a new Intent built from the bytes, not
		// the saved object itself.
		shadowOf(p).getSavedIntent().writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		phone.service.withIntent(Intent.CREATOR.createFromParcel(parcel)).startCommand(0, 1);
	}

	@Test
	public void answersHookedAppsAndAsksTheUser() throws Exception {
		// With OFF stored for op 1, the service answers 1 right away, without a prompt.
		db.storeMode(MAPS, 1, Util.OFF);
		assertEquals(1, answer(ask(1, 10050, "com.example.maps.Main")));
		assertTrue(((ServerSocket) Phone.field(PMPService.class, "sock").get(phone.service.get()))
				.getInetAddress().isLoopbackAddress());
		// A stored ON for the prefix com.flurry gives 0 to a request from a com.flurry class, even
		// though Maps' own op 1 is OFF.
		db.storeMode("com.flurry", 1, Util.ON);
		assertEquals(0, answer(ask(1, 10050, "com.flurry.sdk.Agent")));
		phone.packages.setNameForUid(10052, "com.ixnerio.androidpmp");
		// A request from PMP's own package is answered 0.
		assertEquals(0, answer(ask(4, 10052, "com.ixnerio.androidpmp.Main")));

		Future<Integer> faked = ask(4, 10050, "com.example.maps.Main");
		Notification n = prompt("Maps wants to access Contacts(Reading)");
		Phone.idle();
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Notifications"));
		assertEquals("[Fake, Allow, Deny]", actions(n).toString());
		assertFalse(faked.isDone());
		fire(n, "Fake");
		// Choosing Fake answers the waiting request with 3 and stores 3 for Maps' op 4.
		assertEquals(3, answer(faked));
		assertEquals(3, db.getMode(MAPS, 4));

		Future<Integer> swiped = ask(6, 10050, "com.example.maps.Main");
		// Swiping the prompt away answers 1, the same as Deny in clearsOnlyTheAnsweredRequest.
		fire(prompt("Call Log"), null);
		assertEquals(1, answer(swiped));
	}

	@Test
	public void dialogueCallbackSendsItsAnswer() throws Exception {
		// Builds a connected loopback socket pair: DialogueCallback writes to pmp, and the test
		// reads the answer from app.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket app = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		Socket pmp = server.accept();
		server.close();
		ObjectOutputStream out = new ObjectOutputStream(pmp.getOutputStream());
		ObjectInputStream in = new ObjectInputStream(app.getInputStream());
		// write is expected to send the mode as one int and close the socket it was given.
		new DialogueCallback(MAPS, 1, out, pmp).write(Util.FAKE);
		assertTrue(pmp.isClosed());
		assertEquals(Util.FAKE, in.readInt());
		app.close();
	}

	@Test
	public void packageChangesAndBoot() throws Exception {
		phone.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Phone.idle();
		assertEquals(PMPService.class.getName(), shadowOf(phone.app).getNextStartedService().getComponent().getClassName());

		phone.installAndAnnounce(NOTES, "Notes", false, 10053);
		// A newly announced app gets an empty settings entry and its uid in packageNamesToUid, and
		// becomes the only row in the first list MainActivity shows.
		assertEquals(0, db.getSavedSettings(NOTES).size());
		assertEquals(10053, ((Map<?, ?>) Phone.field(OpsPermissionDatabase.class, "packageNamesToUid").get(db)).get(NOTES));
		ListAdapter rows = phone.launchMain().get().getListView().getAdapter();
		assertEquals(1, rows.getCount());
		assertEquals(NOTES, rows.getItem(0));

		phone.packages.deletePackage(NOTES);
		phone.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + NOTES)));
		Phone.idle();
		// The package is deleted before the removal broadcast, and its entry is then dropped, so
		// getSavedSettings returns null.
		assertNull(db.getSavedSettings(NOTES));
	}

	@Test
	public void anUpdateKeepsTheSettings() throws Exception {
		phone.installAndAnnounce(NOTES, "Notes", false, 10053);
		db.storeMode(NOTES, 4, Util.FAKE);
		// An update arrives as a removal followed by an addition, both with EXTRA_REPLACING, and
		// the stored Fake mode, 3, must survive both.
		for (String action : new String[] { Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED })
			phone.app.sendBroadcast(new Intent(action, Uri.parse("package:" + NOTES))
					.putExtra(Intent.EXTRA_REPLACING, true).putExtra(Intent.EXTRA_UID, 10053));
		Phone.idle();
		assertEquals(3, db.getMode(NOTES, 4));
	}

	@Test
	public void leavesToolsGoogleAndUnknownUidsAlone() throws Exception {
		// Requests from these tool packages, from a Google ads class and from uid 10099, which has
		// no package, are all answered 0.
		String[] tools = { "de.robv.android.xposed.installer", "eu.chainfire.supersu", "com.saurik.substrate" };
		for (int i = 0; i < tools.length; i++) {
			phone.packages.setNameForUid(10060 + i, tools[i]);
			assertEquals(tools[i], 0, answer(ask(4, 10060 + i, "a.Main")));
		}
		assertEquals(0, answer(ask(4, 10050, "com.google.android.gms.ads.Loader")));
		assertEquals(0, answer(ask(4, 10099, "a.Main")));
	}

	@Test
	public void clearsOnlyTheAnsweredRequest() throws Exception {
		Future<Integer> gps = ask(2, 10050, "com.example.maps.Main");
		// The GPS prompt offers no Fake action, while the Contacts(Reading) prompt below does.
		assertEquals("[Allow, Deny]", actions(prompt("Maps wants to access GPS")).toString());
		Future<Integer> contacts = ask(4, 10051, "com.example.game.Main");
		// While a second request waits, the prompt says there are more. Allow answers only the GPS
		// request with 0, and the next prompt is Game's.
		fire(prompt("you have 1 (or more) more"), "Allow");
		assertEquals(0, answer(gps));
		Notification next = prompt("Game wants to access Contacts(Reading)");
		assertEquals("[Fake, Allow, Deny]", actions(next).toString());
		assertFalse(contacts.isDone());
		fire(next, "Deny");
		assertEquals(1, answer(contacts));

		Future<Integer> first = ask(8, 10050, "com.example.maps.Main");
		prompt("Calender");
		Future<Integer> second = ask(8, 10050, "com.example.maps.Sync");
		fire(prompt("you have 1 (or more) more"), "Allow");
		// Both requests are for op 8 from Maps, made from different classes, and the single Allow
		// answers both with 0.
		assertEquals(0, answer(first) + answer(second));
		// Once no request is pending, the first active notification is again the one titled PMP is
		// running...
		assertEquals("PMP is running..", ((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getActiveNotifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
	}
}
