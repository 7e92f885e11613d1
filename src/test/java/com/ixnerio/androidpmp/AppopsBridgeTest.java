package com.ixnerio.androidpmp;

import static org.junit.Assert.assertEquals;

import android.app.AppOpsManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnerio.androidpmp.hooks.xposed.XAppopsHook;
import com.ixnerio.androidpmp.ui.pages.AppConfigPage;
import com.ixnerio.androidpmp.ui.pages.AppInformationPage;
import com.ixnerio.appops.AppopsManagerRemoteStub;

import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * AppOps' modes reach PMP at start, PMP's choices reach AppOps. No-server start: see
 * DatabaseRestartTest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppopsBridgeTest {

	static final String MAPS = "com.example.maps";
	static final int UID = 10030;

	Phone phone;
	AppOpsManager appops;

	void install() {
		phone = new Phone();
		phone.install(MAPS, "Maps", false, false, UID);
		appops = phone.app.getSystemService(AppOpsManager.class);
	}

	/** Builds an AppOpsManager as the module sees it, which starts the server; waits for it. */
	void serve() throws Throwable {
		Member built = new XAppopsHook().getMethod(AppOpsManager.class);
		XposedBridge.hookMethod(built, new XAppopsHook().getCallback());
		XposedBridge.callHooked(built, null, phone.app, null);
		for (int i = 0; i < 500 && new AppopsManagerRemoteStub().getAllPackages() == null; i++)
			Thread.sleep(10);
	}

	@Test
	public void appopsModeIsListedAndChoicesReachAppops() throws Throwable {
		install();
		appops.setMode(4, UID, MAPS, AppOpsManager.MODE_IGNORED);
		serve();
		MainActivity main = phone.launchMain().get();
		main.getListView().performItemClick(null, 0, 0);
		AppInformationPage info = phone.next(main, AppInformationPage.class);
		ListView ops = (ListView) info.findViewById(R.id.listView_protections);
		assertEquals("4", ops.getAdapter().getItem(0));
		assertEquals("Deny", ((TextView) ops.getChildAt(0).findViewById(R.id.Protection_Type)).getText().toString());
		ops.performItemClick(null, 0, 0);
		ListView modes = (ListView) phone.next(info, AppConfigPage.class).findViewById(R.id.listView_config);
		// rows: Allow, Deny, Fake, Ask; only Deny reaches AppOps as MODE_IGNORED
		for (int row : new int[] { 1, 0, 1, 2, 1, 3 }) {
			modes.performItemClick(null, row, row);
			assertEquals(row == 1 ? 1 : 0, appops.unsafeCheckOpRawNoThrow(4, UID, MAPS));
		}
		phone.stop();
	}

	/**
	 * The merge fills in only ops PMP has no mode for, and takes no AppOps codes beyond the
	 * classic ones (from 43 on they mean other ops); PMP's own ops are not passed to AppOps.
	 */
	@Test
	public void mergeAndPassOnKeepToTheirOps() throws Throwable {
		install();
		OpsPermissionDatabase.getInstance(phone.app).storeMode(MAPS, 4, Util.FAKE);
		OpsPermissionDatabase.getInstance(phone.app).backupData();
		appops.setMode(4, UID, MAPS, 1);
		appops.setMode(6, UID, MAPS, 1);
		appops.setMode(43, UID, MAPS, 1);
		appops.setMode(60, UID, MAPS, 0);
		serve();
		install();
		OpsPermissionDatabase database = OpsPermissionDatabase.getInstance(phone.app);
		assertEquals(Arrays.asList(4, 6), new ArrayList<Integer>(database.getSavedSettings(MAPS).getKeys()));
		assertEquals(Util.FAKE, database.getMode(MAPS, 4));
		assertEquals(Util.OFF, database.getMode(MAPS, 6));
		database.storeMode(MAPS, 44, Util.OFF);
		assertEquals(0, appops.unsafeCheckOpRawNoThrow(44, UID, MAPS));
		phone.stop();
	}
}
