/*
 * Prepares Robolectric's shared Application to run PMP. The constructor clears statics held by
 * OpsPermissionDatabase, IconManager and Util, empties XposedBridge's hook map, and installs a
 * home app with a HOME intent filter. install registers packages with the shadow package manager,
 * and installAndAnnounce also sends the package-added broadcast. startService creates PMPService
 * and registers its binder so that bindService reaches it; launchMain starts the service if needed
 * before building MainActivity. Tests build a Phone first and call stop at the end to destroy the
 * service.
 */
package com.ixnerio.androidpmp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * What the Robolectric phone needs to run PMP as Android would: a home app, installed apps, and
 * PMPService started and bound. Also forgets the app's singletons, which Robolectric keeps from
 * one test to the next.
 */
public class Phone {

	public static final String HOME = "com.example.launcher";

	public final Application app = RuntimeEnvironment.getApplication();
	public final ShadowPackageManager packages = shadowOf(app.getPackageManager());
	/**
	 * Null until startService and again after stop; launchMain and stop check it.
	 */
	public ServiceController<PMPService> service;

	public Phone() {
		// These lookups use the exact field names, so renaming a field makes every Phone
		// constructor throw a RuntimeException that wraps NoSuchFieldException.
		forget(OpsPermissionDatabase.class, "singleton");
		forget(IconManager.class, "instance");
		forget(Util.class, "pm");
		try {
			((Map<?, ?>) field(Class.forName("de.robv.android.xposed.XposedBridge"), "hooks").get(null)).clear();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		install(HOME, "Home", false, false, 10001);
		ComponentName home = new ComponentName(HOME, HOME + ".Home");
		packages.addActivityIfNotPresent(home);
		// MAIN with the HOME and DEFAULT categories is the filter Android resolves to find the
		// home screen.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_HOME);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		try {
			packages.addIntentFilterForActivity(home, filter);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Installs an app; a launchable one has a launcher activity. */
	public PackageInfo install(String pkg, String label, boolean system, boolean launchable, int uid) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionName = "1.0";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.name = label;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.uid = uid;
		// Only the system flag is set; without it the app counts as a user app.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		packages.installPackage(info);
		// Maps the uid to the package, so a request's uid resolves to an app; a later call with
		// the same uid replaces the name.
		packages.setNameForUid(uid, pkg);
		if (launchable) {
			// The launch intent is keyed by package, so a lookup of that package's launcher
			// activity finds pkg.Main.
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
			android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
			resolve.activityInfo = new android.content.pm.ActivityInfo();
			resolve.activityInfo.packageName = pkg;
			resolve.activityInfo.name = pkg + ".Main";
			resolve.activityInfo.applicationInfo = info.applicationInfo;
			packages.addResolveInfoForIntent(launch, resolve);
		}
		return info;
	}

	/** Installs an app and tells PMP, as Android's package-added broadcast does. */
	public void installAndAnnounce(String pkg, String label, boolean system, int uid) {
		install(pkg, label, system, true, uid);
		// The package data URI and EXTRA_UID are what a package-added receiver reads.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
				.putExtra(Intent.EXTRA_UID, uid));
		// Idling delivers the broadcast before the method returns.
		idle();
	}

	/** PMPService as Android creates it on startService, ready to be bound. */
	public PMPService startService() {
		service = Robolectric.buildService(PMPService.class).create();
		// Registers the service's binder for PMPService's component, so a later bindService on the
		// shadow app connects to this instance.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, PMPService.class), service.get().onBind(new Intent()));
		return service.get();
	}

	/** Launches MainActivity, with PMPService's binding completed. */
	public ActivityController<MainActivity> launchMain() {
		if (service == null)
			startService();
		// setup runs the activity through create, start and resume; idling then runs the binding
		// and other pending main-looper work.
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return main;
	}

	/** Creates the activity that the given one started last. */
	public <T extends Activity> T next(Activity from, Class<T> page) {
		// Takes the next intent off the started-activity queue, so each call uses up one started
		// activity.
		Intent started = shadowOf(from).getNextStartedActivity();
		if (started == null || !started.getComponent().getClassName().equals(page.getName()))
			throw new AssertionError("expected " + page.getSimpleName() + " to start, got " + started);
		// Builds the page with the intent it was started with.
		return Robolectric.buildActivity(page, started).setup().get();
	}

	public void stop() {
		if (service != null)
			service.destroy();
		// Cleared so that a second stop does nothing and a later launchMain starts a new service.
		service = null;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Field field(Class<?> cls, String name) throws NoSuchFieldException {
		// getDeclaredField finds only fields declared by cls itself, not inherited ones;
		// setAccessible lets private statics be read and set.
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	private static void forget(Class<?> cls, String name) {
		try {
			field(cls, name).set(null, null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
