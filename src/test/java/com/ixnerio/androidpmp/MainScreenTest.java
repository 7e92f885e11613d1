/*
 * Drives MainActivity on a Robolectric phone. The tests cover its four action-bar tabs and which
 * packages each lists, the row view of a protected app, the numbered diagnosis shown when the
 * Protected tab is empty, and the clicks that launch an app or open SettingsPage. setUp gives each
 * test a new Phone, which clears the app's singletons, and tearDown destroys the service. Every
 * list read goes through rows, which selects a tab, idles the main looper and copies the adapter's
 * items.
 */
package com.ixnerio.androidpmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnerio.androidpmp.ui.pages.SettingsPage;
import com.ixnerio.rootTools.RootTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private Phone phone;

	@Before
	public void setUp() {
		phone = new Phone();
	}

	@After
	public void tearDown() {
		// The emptiness check on service makes this a no-op if no service was ever started.
		phone.stop();
	}

	private static List<String> rows(MainActivity main, int tab) {
		ActionBar bar = main.getActionBar();
		// Selecting a tab reloads the list, and idling lets that pending main-looper work finish
		// before the adapter is read.
		bar.selectTab(bar.getTabAt(tab));
		Phone.idle();
		ListAdapter adapter = main.getListView().getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add((String) adapter.getItem(i));
		return rows;
	}

	@Test
	public void tabsListPackagesByKindWithTheirOps() {
		// The apps differ in kind: Notes is launchable and has no modes, Daemon has no launcher
		// activity, and Phone is a system app. The assertions below show which tab each one lands
		// in.
		phone.install("com.example.notes", "Notes", false, true, 10020);
		phone.install("com.example.daemon", "Daemon", false, false, 10021);
		phone.install("com.android.phone", "Phone", true, true, 1001);
		phone.startService();
		phone.installAndAnnounce("com.example.maps", "Maps", false, 10022);
		OpsPermissionDatabase database = OpsPermissionDatabase.getInstance(phone.app);
		database.storeMode("com.example.maps", 1, Util.ON);
		database.storeMode("com.example.maps", 4, Util.FAKE);
		database.storeMode("com.android.phone", 6, Util.OFF);
		database.storeMode("com.flurry", 43, Util.FAKE);
		MainActivity main = phone.launchMain().get();

		ActionBar bar = main.getActionBar();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < bar.getTabCount(); i++)
			titles.add(bar.getTabAt(i).getText().toString());
		assertEquals(Arrays.asList("Protected", "System Apps", "Unprotected", "Third Party Library"), titles);
		// Tab index 1 is System Apps, going by the title order checked above.
		assertEquals(Arrays.asList("com.android.phone"), rows(main, 1));
		List<String> unprotected = rows(main, 2);
		assertTrue(unprotected.contains("com.example.notes"));
		// Maps has stored modes and Phone is a system app, so neither is Unprotected; Daemon, with
		// no launcher activity, is left out too.
		assertTrue(!unprotected.contains("com.example.maps") && !unprotected.contains("com.android.phone")
				&& !unprotected.contains("com.example.daemon"));
		assertEquals(Arrays.asList("com.flurry"), rows(main, 3));
		// Protected is read last, so the list view below holds that tab's adapter.
		assertEquals(Arrays.asList("com.example.maps"), rows(main, 0));

		ListView list = main.getListView();
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("Maps", ((TextView) row.findViewById(R.id.app_name)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.app_icon)).getDrawable());
		CharSequence ops = ((TextView) row.findViewById(R.id.app_package)).getText();
		// Maps has modes stored for two ops, 1 and 4, and its package line is expected to carry
		// one image span per op.
		assertEquals(2, ((Spanned) ops).getSpans(0, ops.length(), ImageSpan.class).length);
	}

	@Test
	public void emptyProtectedTabShowsTheNumberedDiagnosis() {
		MainActivity main = phone.launchMain().get();
		rows(main, 0);
		CharSequence text = ((TextView) main.findViewById(R.id.textViewInstallationInstructions)).getText();
		NumberIndentSpan[] steps = ((Spanned) text).getSpans(0, text.length(), NumberIndentSpan.class);
		// The text depends on whether su grants root on the machine running the test: four
		// numbered steps with root, two without.
		assertEquals(RootTools.isAccessGiven() ? 4 : 2, steps.length);
		assertTrue(text.toString().startsWith(RootTools.isAccessGiven() ? "To run PMP you need" : "PMP currently requires"));
		rows(main, 2);
		// Switching to another tab clears the instructions.
		assertEquals("", ((TextView) main.findViewById(R.id.textViewInstallationInstructions)).getText().toString());
	}

	@Test
	public void unprotectedRowLaunchesTheAppAndMenuOpensSettings() {
		phone.install("com.example.notes", "Notes", false, true, 10020);
		ActivityController<MainActivity> controller = phone.launchMain();
		MainActivity main = controller.get();
		List<String> unprotected = rows(main, 2);
		int notes = unprotected.indexOf("com.example.notes");
		ListView list = main.getListView();
		// Clicking the Notes row is expected to start that package's launch activity, which is
		// read back from the next started intent.
		list.performItemClick(list.getChildAt(notes), notes, notes);
		Intent launched = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.notes", launched.getComponent().getPackageName());

		shadowOf(main).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsPage.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Back finishes the main screen. The controller is then taken through pause, stop and
		// destroy.
		main.onBackPressed();
		assertTrue(main.isFinishing());
		controller.pause().stop().destroy();
	}
}
