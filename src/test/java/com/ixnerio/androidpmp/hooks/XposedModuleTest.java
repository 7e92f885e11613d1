/*
 * Checks the hooks in three ways. The first goes through the module as ModuleExample.phone loads
 * it. The second takes one provider at a time through call, which hooks a single member with
 * XHookImpl and then clears the bridge's hook table. The third calls LocationUpdatesHook's before
 * step directly. Modes are written to OpsPermissionDatabase before the hooked calls of each round,
 * with no reloading between rounds. Each test that starts the service stops the phone in a finally
 * block.
 */
package com.ixnerio.androidpmp.hooks;

import static com.ixnerio.androidpmp.hooks.ModuleExample.PKG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.telephony.TelephonyManager;

import com.ixnerio.androidpmp.OpsPermissionDatabase;
import com.ixnerio.androidpmp.Phone;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.androidpmp.hooks.xposed.XAppopsHook;
import com.ixnerio.androidpmp.hooks.xposed.XHookImpl;
import com.ixnerio.appops.PMPAppopsServer;
import com.ixnerio.pmpHooks.wrappers.FakeLocationListener;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;
import de.robv.android.xposed.XposedBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class XposedModuleTest {

	/**
	 * The first op after the built-in ones; the tests use ID up to ID + 3.
	 */
	static final int ID = Util.getNewOpStart();

	/** The module from xposed_init: PMPService's stored mode decides what a hooked call gives. */
	@Test
	public void moduleFakesByTheModeFromPMPService() throws Throwable {
		Phone phone = ModuleExample.phone();
		try {
			OpsPermissionDatabase database = OpsPermissionDatabase.getInstance(phone.app);
			Object telephony = phone.app.getSystemService(Context.TELEPHONY_SERVICE);
			WifiInfo wifi = ModuleExample.wifi();
			for (int mode : new int[] { Util.ON, Util.FAKE }) {
				// These are the same three ops that ModuleExample sets.
				for (int op : new int[] { 6, ID, ID + 1 })
					database.storeMode(PKG, op, mode);
				Cursor rows = ModuleExample.query(phone);
				// The last row is the second one, whose duration is 7.
				rows.moveToLast();
				// Four values are joined with no separator. Under FAKE each part is shuffled on
				// its own, and the MAC goes through getShuffledMacAddress rather than getShuffled.
				String got = rows.getString(0) + rows.getInt(2)
						+ XposedBridge.callHooked(TelephonyManager.class.getMethod("getDeviceId"), telephony)
						+ XposedBridge.callHooked(WifiInfo.class.getMethod("getMacAddress"), wifi);
				rows.close();
				assertEquals(mode == Util.ON ? "+1 412-268-5000" + 7 + "356938035643809" + "f0:18:98:2a:4b:7c"
						: Util.getShuffled("+1 412-268-5000") + Util.getShuffled(7) + Util.getShuffled("356938035643809")
								+ Util.getShuffledMacAddress("f0:18:98:2a:4b:7c"), got);
			}
			// the hooked AppOpsManager constructor starts PMPAppopsServer
			XposedBridge.callHooked(new XAppopsHook().getMethod(AppOpsManager.class), null, phone.app, null);
			// The port is polled up to 51 times, 100 ms apart, so about five seconds. On the last
			// attempt the IOException is rethrown.
			for (int i = 0;; i++)
				try {
					// A successful connect shows the server is listening; the socket is closed at
					// once.
					new Socket(InetAddress.getLoopbackAddress(), PMPAppopsServer.PORT).close();
					break;
				} catch (java.io.IOException e) {
					if (i == 50)
						throw e;
					Thread.sleep(100);
				}
		} finally {
			phone.stop();
		}
	}

	/** Stands in for the clipboard service, Play services' LocationResult and the ad request builder. */
	public static class Absent {
		/**
		 * The package argument is ignored, so any text other than "secret" comes from the hook.
		 */
		public ClipData getPrimaryClip(String pkg) {
			return ClipData.newPlainText("real", "secret");
		}

		public Location getLastLocation() {
			return real();
		}

		/**
		 * These setters return their argument unchanged, so any difference in the result is the
		 * hook's doing.
		 */
		public Date setBirthday(Date date) {
			return date;
		}

		public int setGender(int gender) {
			return gender;
		}

		public Location setLocation(Location location) {
			return location;
		}
	}

	/**
	 * The provider is "gps", the latitude is 40 and the longitude is left at its default.
	 */
	static Location real() {
		Location l = new Location("gps");
		l.setLatitude(40);
		return l;
	}

	/** Hooks the provider's member of cls through XHookImpl, calls it once, then unhooks. */
	static Object call(HookInformationProvider prov, Class<?> cls, Object self, Object... args) throws Throwable {
		Member member = prov.getCallable(cls);
		// The callback is built for PKG, so the mode it applies is the one stored under PKG.
		XposedBridge.hookMethod(member, new XHookImpl(prov, PKG).getCallback());
		Object result = XposedBridge.callHooked(member, self, args);
		// The private static hooks map is cleared by reflection after each call. Without this,
		// callbacks would pile up on a member used again, and each later call would run every
		// earlier XHookImpl. Clearing also removes any other hooks.
		Field hooks = XposedBridge.class.getDeclaredField("hooks");
		hooks.setAccessible(true);
		((Map<?, ?>) hooks.get(null)).clear();
		return result;
	}

	static String lat(Object location) {
		// A missing location shows as the text "null" in the joined result.
		return location == null ? "null" : "" + ((Location) location).getLatitude();
	}

	/** The providers the module does not load, under Allow, Deny and Fake. */
	@Test
	public void unloadedProvidersTransformByMode() throws Throwable {
		Phone phone = new Phone();
		phone.packages.setNameForUid(android.os.Process.myUid(), PKG);
		phone.startService();
		try {
			OpsPermissionDatabase database = OpsPermissionDatabase.getInstance(phone.app);
			LocationManager locations = (LocationManager) phone.app.getSystemService(Context.LOCATION_SERVICE);
			shadowOf(locations).setLastKnownLocation("gps", real());
			shadowOf(locations).setLastKnownLocation("fused", real());
			Absent absent = new Absent();
			// The fake latitude as text replaces each F in the expected strings.
			String fake = "" + Util.getFakeLat();
			// One string per round. Under Deny, the getLastKnownLocation and getLastLocation hooks
			// and the Play services hook give null and the gender becomes 0. Under Fake every
			// location is the fake one, the clip text is replaced, the birthday equals
			// Util.getFakeDate and the gender is 0.
			String[] expected = { "40.0 40.0 40.0 40.0 secret false 1 40.0", "40.0 40.0 null null secret false 0 40.0",
					"F F F F fakedText true 0 F" };
			// Rounds 0 and 1 store the mode number as is; round 2 stores Util.FAKE.
			for (int mode = 0; mode < 3; mode++) {
				for (int op : new int[] { 1, 29, ID + 2, ID + 3 })
					database.storeMode(PKG, op, mode == 2 ? Util.FAKE : mode);
				// The parts must be joined in the same order as in expected.
				String got = lat(call(new FineLocationHook(), LocationManager.class, locations, "gps")) + " "
						+ lat(call(new LastKnownLocHook(), LocationManager.class, locations, "gps")) + " "
						+ lat(call(new LastLocationHook(), LocationManager.class, locations)) + " "
						+ lat(call(new GooglePlayLocationResultGetLast(), Absent.class, absent)) + " "
						+ ((ClipData) call(new ClipboardHook(), Absent.class, absent, PKG)).getItemAt(0).getText() + " "
						+ Util.getFakeDate().equals(call(new AdMobBirthdayHook(), Absent.class, absent, new Date(0))) + " "
						+ call(new AdMobGenderHook(), Absent.class, absent, 1) + " "
						+ lat(call(new AdMobLocationHook(), Absent.class, absent, real()));
				assertEquals(expected[mode].replace("F", fake), got);
			}
		} finally {
			phone.stop();
		}
	}

	/** Fake with a PendingIntent: a fake location is sent through the LocationManager's context. */
	@Test
	public void fakeLocationUpdatesReachIntentAndListener() {
		Phone phone = new Phone();
		// The param is built by hand, so no bridge or database is involved; the mode is passed
		// straight to beforeInvokation.
		MethodHookParam param = new MethodHookParam();
		param.thisObject = phone.app.getSystemService(Context.LOCATION_SERVICE);
		LocationListener listener = location -> {};
		// Index 1 holds the listener and index 3 the PendingIntent; the other two slots are null.
		param.args = new Object[] { null, listener, null,
				PendingIntent.getService(phone.app, 0, new Intent().setClassName(PKG, "Where"), PendingIntent.FLAG_MUTABLE) };
		new LocationUpdatesHook().beforeInvokation(param, Util.FAKE);
		// The fake location arrives as a started service, through the PendingIntent's target.
		Intent sent = shadowOf(phone.app).getNextStartedService();
		Location location = sent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
		assertEquals(Util.getFakeLat(), location.getLatitude(), 0);
		// The hook clears the PendingIntent argument and replaces the listener with a
		// FakeLocationListener wrapper.
		assertNull(param.args[3]);
		assertTrue(param.args[1] instanceof FakeLocationListener);
	}
}
