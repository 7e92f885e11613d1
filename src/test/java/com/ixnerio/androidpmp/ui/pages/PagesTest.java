/*
 * Drives the app's activities as a user would. setUp installs Maps and Phone, starts the service
 * and stores one mode each for Maps, Phone and Flurry. Each test moves between pages by tapping
 * list rows, menu items and buttons, and takes each new activity with phone.next. rows renders a
 * page's list as a short string and modes reads four stored modes, so each assertion compares
 * against a literal. The strings show 0 as Allow, 1 as Deny, 2 as Ask and 3 as Fake.
 */
package com.ixnerio.androidpmp.ui.pages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnerio.androidpmp.MainActivity;
import com.ixnerio.androidpmp.OpsPermissionDatabase;
import com.ixnerio.androidpmp.Phone;
import com.ixnerio.androidpmp.R;
import com.ixnerio.androidpmp.SettingsResetPage;
import com.ixnerio.pojos.SelectionHistory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The permission pages and settings screens, reached as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

	/**
	 * Flurry is never installed; it appears on the pages only through its stored mode.
	 */
	static final String MAPS = "com.example.maps", PHONE = "com.android.phone", FLURRY = "com.flurry";
	Phone phone;
	OpsPermissionDatabase db;

	@Before
	public void setUp() {
		phone = new Phone();
		phone.install(MAPS, "Maps", false, true, 10022);
		phone.install(PHONE, "Phone", true, true, 1001);
		phone.startService();
		db = OpsPermissionDatabase.getInstance(phone.app);
		// Before any test runs, modes() gives "0313".
		db.storeMode(MAPS, 1, 0);
		db.storeMode(MAPS, 4, 3);
		db.storeMode(PHONE, 6, 1);
		db.storeMode(FLURRY, 43, 3);
	}

	@After
	public void tearDown() {
		phone.stop();
	}

	/** Modes of Maps' ops 1 and 4, Phone's op 6 and Flurry's op 43. */
	String modes() {
		// The leading "" makes this string concatenation; without it the four ints would be added
		// together.
		return "" + db.getMode(MAPS, 1) + db.getMode(MAPS, 4) + db.getMode(PHONE, 6) + db.getMode(FLURRY, 43);
	}

	/** Taps a row of the list, which must be on screen, hold the page's listener and be the only one showing its rows. */
	static void tap(Activity page, int id, int pos) {
		ListView list = (ListView) page.findViewById(id);
		// The page itself must be the list's click listener.
		assertSame(page, list.getOnItemClickListener());
		// Exactly one visible list must hold this adapter, so the tap cannot go to the wrong copy
		// of the list.
		assertTrue(list.isShown() && shown(page.getWindow().getDecorView(), list.getAdapter()) == 1);
		// getChildAt needs the row to be laid out, so only rows on screen can be tapped. pos is
		// passed as both the position and the id.
		list.performItemClick(list.getChildAt(pos), pos, pos);
	}

	static int shown(View v, Object adapter) {
		// Each visible ListView bound to the adapter counts 1; child views are added in by
		// recursion.
		int n = v instanceof ListView && v.isShown() && ((ListView) v).getAdapter() == adapter ? 1 : 0;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			n += shown(((ViewGroup) v).getChildAt(i), adapter);
		return n;
	}

	/** The page's title and the rows on screen, with * after the highlighted one. */
	static String rows(Activity page, int id) {
		// Runs pending UI work first, so the rows reflect the last change.
		Phone.idle();
		ListView list = (ListView) page.findViewById(id);
		String s = page.getTitle() + ":";
		for (int i = 0; i < list.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) list.getChildAt(i);
			String text = "";
			for (int j = 0; j < row.getChildCount(); j++)
				text += " " + ((TextView) row.getChildAt(j)).getText();
			boolean lit = row.getBackground() instanceof ColorDrawable
					&& ((ColorDrawable) row.getBackground()).getColor() == AppConfigPage.bgColor;
			// Runs of whitespace collapse to one space. For example, TextViews "Fine Grained
			// Location" and "Allow" give "Fine Grained Location Allow,".
			s += " " + text.trim().replaceAll("\\s+", " ") + (lit ? "*," : ",");
		}
		return s;
	}

	AppInformationPage open(MainActivity main, int tab) {
		// In these tests tab 0 opens Maps, tab 1 opens Phone and tab 3 opens Flurry.
		main.getActionBar().selectTab(main.getActionBar().getTabAt(tab));
		Phone.idle();
		tap(main, android.R.id.list, 0);
		return phone.next(main, AppInformationPage.class);
	}

	SettingsPage settings() {
		MainActivity main = phone.launchMain().get();
		shadowOf(main).clickMenuItem(R.id.menu_settings);
		return phone.next(main, SettingsPage.class);
	}

	static void resetRow(SettingsPage settings, int row) throws InterruptedException {
		tap(settings, R.id.listview_settings, row);
		// Waits for the reset threads by their names. A thread that has already finished is not in
		// the set, so it is not waited for.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().matches("(Protected|System|3PL) Thread"))
				t.join();
	}

	@Test
	public void protectedSystemAndLibraryRowsOpenTheirOps() {
		MainActivity main = phone.launchMain().get();
		assertEquals("Maps: Fine Grained Location Allow, Contacts(Reading) Fake,",
				rows(open(main, 0), R.id.listView_protections));
		assertEquals("Phone: Call Log(Reading) Deny,", rows(open(main, 1), R.id.listView_protections));
		assertEquals("Flurry: Phone Unique ID Fake,", rows(open(main, 3), R.id.listView_protections));
	}

	@Test
	public void denyIsStoredLoggedAndShownAfterBack() {
		AppInformationPage info = open(phone.launchMain().get(), 0);
		tap(info, R.id.listView_protections, 1);
		AppConfigPage config = phone.next(info, AppConfigPage.class);
		assertEquals("Maps (Contacts(Reading)): Allow, Deny, Fake*, Ask,", rows(config, R.id.listView_config));
		tap(config, R.id.listView_config, 1);
		assertEquals("Maps (Contacts(Reading)): Allow, Deny*, Fake, Ask,", rows(config, R.id.listView_config));
		List<SelectionHistory> log = db.readFromExtraJSONFile();
		assertEquals(1, log.size());
		// Data type 4 with mode 1, which is Deny.
		assertEquals(MAPS + " 4 1", log.get(0).getPackageName() + " " + log.get(0).getDataType() + " " + log.get(0).getMode());
		config.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		info = phone.next(config, AppInformationPage.class);
		assertEquals("Maps: Fine Grained Location Allow, Contacts(Reading) Deny,", rows(info, R.id.listView_protections));
		// the version goes on with the next selections
		assertEquals("1.0", info.getIntent().getStringExtra(AppInformationPage.APP_VERSION));
		info.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		phone.next(info, MainActivity.class);
	}

	@Test
	public void resetButtonSetsAllOpsToAsk() {
		AppInformationPage info = open(phone.launchMain().get(), 0);
		info.findViewById(R.id.button_reset).performClick();
		assertEquals("Maps: Fine Grained Location Ask, Contacts(Reading) Ask,", rows(info, R.id.listView_protections));
	}

	@Test
	public void settingsRowsOpenPagesAndResetEachGroup() throws Exception {
		SettingsPage settings = settings();
		tap(settings, R.id.listview_settings, 0);
		AboutPage about = phone.next(settings, AboutPage.class);
		String text = ((TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertTrue(text, text.startsWith("PMP lets you decide") && text.endsWith("Version 1.0"));
		tap(settings, R.id.listview_settings, 1);
		Intent mail = shadowOf(phone.next(settings, FeedbackEmailPage.class)).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO + " mailto:help@app-help.example", mail.getAction() + " " + mail.getDataString());
		tap(settings, R.id.listView_replacementdata, 0);
		phone.next(settings, IdentifierReplacementDataPage.class);
		// Rows 3, 4 and 5 reset one group each, and the changes add up. Maps' ops go to Ask
		// ("2213"), then Phone's ("2223"), then Flurry's ("2222").
		String[] after = { "2213", "2223", "2222" };
		for (int row = 3; row <= 5; row++) {
			resetRow(settings, row);
			assertEquals(after[row - 3], modes());
		}
	}

	@Test
	public void resetPageButtonsResetEachGroup() {
		Intent intent = new Intent(phone.app, SettingsResetPage.class);
		// The manifest must declare SettingsResetPage for it to resolve.
		assertNotNull(phone.app.getPackageManager().resolveActivity(intent, 0));
		SettingsResetPage page = Robolectric.buildActivity(SettingsResetPage.class, intent).setup().get();
		int[] buttons = { R.id.button_reset_protected, R.id.button_reset_system, R.id.button_reset_3pl };
		String[] after = { "2213", "2223", "2222" };
		for (int i = 0; i < 3; i++) {
			page.findViewById(buttons[i]).performClick();
			assertEquals(after[i], modes());
		}
	}

	/** Set All runs its three threads at once: every op is reset, and logged once. */
	@Test
	public void setAllLogsEveryResetThoughItsThreadsWriteTogether() throws Exception {
		for (int i = 0; i < 12; i++) {
			// Twelve apps are installed, with the fourth argument alternating between true and
			// false. Each app gets five ops set to 1.
			phone.install("com.example.app" + i, "App" + i, i % 2 == 0, true, 10100 + i);
			for (int op : new int[] { 1, 4, 6, 8, 14 })
				db.storeMode("com.example.app" + i, op, 1);
		}
		resetRow(settings(), 2);
		assertEquals("2222", modes());
		// The log holds 2 entries for Maps, 1 for Phone and 12 × 5 = 60 for the new apps, so 63 in
		// all. Flurry's reset is not logged.
		assertEquals(2 + 1 + 12 * 5, db.readFromExtraJSONFile().size());
	}

	/** Fake only where the op can be faked (GPS can't, a new op can); each row stores its own mode; library choices go unlogged. */
	@Test
	public void fakeOfferedOnlyWhereOpCanBeFaked() {
		// Op 2 adds a row, so row 1 of the protections list is GPS.
		db.storeMode(MAPS, 2, 1);
		MainActivity main = phone.launchMain().get();
		AppInformationPage info = open(main, 0);
		tap(info, R.id.listView_protections, 1);
		AppConfigPage gps = phone.next(info, AppConfigPage.class);
		// There are only three choices without Fake, so Ask is at index 2.
		assertEquals("Maps (GPS): Allow, Deny*, Ask,", rows(gps, R.id.listView_config));
		tap(gps, R.id.listView_config, 2);
		assertEquals(2, db.getMode(MAPS, 2));
		info = open(main, 3);
		tap(info, R.id.listView_protections, 0);
		AppConfigPage lib = phone.next(info, AppConfigPage.class);
		assertEquals("Flurry (Phone Unique ID): Allow, Deny, Fake*, Ask,", rows(lib, R.id.listView_config));
		tap(lib, R.id.listView_config, 3);
		assertEquals("Flurry (Phone Unique ID): Allow, Deny, Fake, Ask*,", rows(lib, R.id.listView_config));
		// The only entry is the GPS choice; the library choice is not logged.
		assertEquals(1, db.readFromExtraJSONFile().size());
	}
}
