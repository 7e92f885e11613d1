package com.ixnerio.androidpmp.hooks;

import android.location.Location;
import android.location.LocationManager;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Tells the hook framework how to intercept setLocation(Location) on the AdMob request builder,
 * flagged as ad-library code and applied to every call. Before the real method runs, a Fake
 * decision replaces the caller's Location with one built locally and passed through
 * Util.modifyLocation.
 */
public class AdMobLocationHook implements HookInformationProvider {
	private static final Logger logger = Logger
			.getLogger(AdMobLocationHook.class);

	@Override
	public Member getCallable(Class cls) {
		Method theMethod = null;
		try {
			// Only a method declared directly on cls with a single Location parameter matches.
			// Otherwise null is returned after logging.
			theMethod = cls.getDeclaredMethod("setLocation", Location.class);

		} catch (NoSuchMethodException e) {
			logger.e(e);
		}
		return theMethod;
	}

	@Override
	public String getClassName() {
		return "com.google.android.gms.ads.AdRequest.Builder";
	}

	@Override
	public boolean isAdLibrary() {
		return true;
	}

	public String getCallingPkgName(Object thisObject, Class cl, Object... args) {
		return "Third Party Library";
	}

	@Override
	public int getOp() {
		// The op is hard-coded to 1, the same number the LocationManager hooks in this package
		// return.
		return 1;
	}

	@Override
	public boolean shouldHook(Object thisObject, Object... args) {
		return true;
	}

	@Override
	public void beforeInvokation(MethodHookParam param, int result) {
		// The fake location is built on every call, but only Fake replaces the argument,
		// as in the other two builder hooks.
		Location l = new Location(LocationManager.PASSIVE_PROVIDER);
		Util.modifyLocation(l);
		if (result == Util.FAKE)
			param.args[0] = l;

	}

	@Override
	public void afterInvokation(MethodHookParam param) {

	}
}
