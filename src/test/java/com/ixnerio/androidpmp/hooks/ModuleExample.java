/*
 * Builds a simulated phone for PKG and shows what the loaded module returns under two stored
 * modes. The setup order in phone matters: the uid is registered and the service started, then the
 * call-log provider and device id are put in place, and the module is loaded last. run stores one
 * mode for three ops and makes three hooked calls: the call-log query, getDeviceId and
 * getMacAddress. It does this once under ON and once under FAKE. XposedModuleTest reuses phone,
 * query, wifi and PKG and asserts on the same calls.
 */
package com.ixnerio.androidpmp.hooks;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.ixnerio.androidpmp.OpsPermissionDatabase;
import com.ixnerio.androidpmp.Phone;
import com.ixnerio.androidpmp.Util;

import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Member;

/**
 * The Xposed module under Robolectric, run on demand (README): not a test, it asserts nothing.
 * PMPService runs, the app's uid is named as com.example.dialer, and the module is loaded from
 * assets/xposed_init through the Xposed stand-in; hooked calls print what the app would get.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleExample {

	/**
	 * One name serves as the uid's package name, as the key for every stored mode and as the
	 * package the module is loaded for, so the hooks' mode lookups find the modes the tests write.
	 */
	static final String PKG = "com.example.dialer";

	/** The phone's call log: a few rows. */
	public static class Calls extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Callers read column 0 as text and column 2 as an int, so the column order here is
			// part of the contract.
			MatrixCursor rows = new MatrixCursor(new String[] { "number", "name", "duration" });
			rows.addRow(new Object[] { "+1 412-268-3000", "Alice", 65 });
			rows.addRow(new Object[] { "+1 412-268-5000", "Bob", 7 });
			// The uri, projection, selection and sort arguments are ignored, so every query gets
			// the same two rows.
			return rows;
		}

		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/** Phone with PMPService, the call log, a device id and a MAC; the module loaded for PKG. */
	static Phone phone() throws Throwable {
		Phone phone = new Phone();
		// This process's own uid is given the name PKG, the same name the modes are stored under.
		phone.packages.setNameForUid(android.os.Process.myUid(), PKG);
		phone.startService();
		// The provider is registered under CallLog.AUTHORITY, so CallLog.Calls.CONTENT_URI in
		// query resolves to Calls.
		Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
		shadowOf((TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		// This runs last, so the module's handleLoadPackage sees the running service, the provider
		// and the device id already in place.
		XposedBridge.loadModules(phone.app, PKG, phone.app.getClassLoader());
		return phone;
	}

	static Cursor query(Phone phone) throws Throwable {
		// The Member is looked up by name and exact parameter types; callHooked finds callbacks by
		// this Member as a map key.
		Member query = phone.app.getContentResolver().getClass().getMethod("query", Uri.class,
				String[].class, String.class, String[].class, String.class);
		// The resolver is thisObject; the projection, selection, selection args and sort order are
		// all null.
		return (Cursor) XposedBridge.callHooked(query, phone.app.getContentResolver(),
				CallLog.Calls.CONTENT_URI, null, null, null, null);
	}

	static WifiInfo wifi() {
		// The MAC is set on the Robolectric shadow, which is what getMacAddress on this instance
		// returns.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setMacAddress("f0:18:98:2a:4b:7c");
		return info;
	}

	@Test
	public void run() throws Throwable {
		Phone phone = phone();
		OpsPermissionDatabase database = OpsPermissionDatabase.getInstance(phone.app);
		TelephonyManager telephony = (TelephonyManager) phone.app.getSystemService(Context.TELEPHONY_SERVICE);
		WifiInfo info = wifi();
		// There are two rounds: the real values first, then the faked ones.
		for (int mode : new int[] { Util.ON, Util.FAKE }) {
			// Op 6 and the first two ops from getNewOpStart get the same mode each round.
			database.storeMode(PKG, 6, mode);
			database.storeMode(PKG, Util.getNewOpStart(), mode);
			database.storeMode(PKG, Util.getNewOpStart() + 1, mode);
			System.out.println("== " + PKG + " under " + Util.getReadablePermission(mode));
			Cursor rows = query(phone);
			// The three columns are read in the order Calls declares them; the duration prints
			// with an "s" suffix.
			while (rows.moveToNext())
				System.out.println("  call log: " + rows.getString(0) + " | " + rows.getString(1) + " | " + rows.getInt(2) + "s");
			// The cursor is closed before the next round opens a new one.
			rows.close();
			System.out.println("  device id: " + XposedBridge.callHooked(TelephonyManager.class.getMethod("getDeviceId"), telephony));
			System.out.println("  MAC: " + XposedBridge.callHooked(WifiInfo.class.getMethod("getMacAddress"), info));
		}
		phone.stop();
	}
}
