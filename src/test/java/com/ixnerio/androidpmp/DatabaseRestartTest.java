/*
 * Checks that modes and the selection history written under one Phone are read back under a new
 * Phone, whose constructor drops the database singleton. It also checks that creating the database
 * does not block when no AppOps server runs.
 */
package com.ixnerio.androidpmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ixnerio.pojos.SelectionHistory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings and the selection history across a restart, and a start with no AppOps server:
 * this class never starts one.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseRestartTest {

	@Test
	public void settingsAndHistoryOutliveARestart() throws Throwable {
		final Phone phone = new Phone();
		phone.install("com.example.maps", "Maps", false, false, 10030);
		// The database is created first on another thread, so a blocking start shows up as a live
		// thread after the 5 s join rather than as a hung test.
		Thread start = new Thread(() -> OpsPermissionDatabase.getInstance(phone.app));
		start.start();
		start.join(5000);
		assertFalse("the start waits for AppOps", start.isAlive());
		OpsPermissionDatabase database = OpsPermissionDatabase.getInstance(phone.startService());
		database.storeModeAndLog(new SelectionHistory("com.example.maps", "Maps", "1.0", 4, Util.OFF, 0));
		database.storeMode("com.flurry.ads", 43, Util.FAKE);
		phone.stop();

		// The new Phone clears the singletons, so the database below must load from storage rather
		// than from memory.
		Phone restarted = new Phone();
		MainActivity main = restarted.launchMain().get();
		assertEquals("com.example.maps", main.getListView().getAdapter().getItem(0));
		database = OpsPermissionDatabase.getInstance(main);
		assertEquals(Util.OFF, database.getMode("com.example.maps", 4));
		assertEquals(Util.FAKE, database.getMode("com.flurry.ads", 43));
		SelectionHistory chosen = database.readFromExtraJSONFile().get(0);
		assertEquals("com.example.maps", chosen.getPackageName());
		assertEquals(Util.OFF, chosen.getMode());
		restarted.stop();
	}
}
