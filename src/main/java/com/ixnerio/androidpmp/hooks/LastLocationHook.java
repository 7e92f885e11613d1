/*
 * Tells the hook framework how to intercept a no-argument getLastLocation on LocationManager. It
 * stores the decision first and then acts on the returned Location: Fake changes it in place, Deny
 * replaces it with null, and other decisions pass it through.
 */
package com.ixnerio.androidpmp.hooks;

import android.location.Location;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class LastLocationHook implements HookInformationProvider {
	private static final String TAG = "LastLocationHook";
	private static final Logger logger = Logger
			.getLogger(LastLocationHook.class);
	private static final String className = "android.location.LocationManager";
	private static final int opNum = 1;
	/**
	 * Holds the decision between the before and after callbacks of one call.
	 */
	private int result;

	@Override
	public Member getCallable(Class cls) {
		Method theMethod = null;
		try {
			// If LocationManager has no public no-argument getLastLocation, this logs and returns
			// null.
			theMethod = cls.getMethod("getLastLocation");

		} catch (NoSuchMethodException e) {
			logger.e(e);
		}
		return theMethod;
	}

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public int getOp() {
		return opNum;
	}

	@Override
	public boolean shouldHook(Object thisObject, Object... args) {
		return true;
	}

	@Override
	public boolean isAdLibrary() {
		return false;
	}

	@Override
	public void beforeInvokation(MethodHookParam param, int result) {
		this.result = result;
	}

	@Override
	public void afterInvokation(MethodHookParam param) {
		if (result == Util.FAKE) {
			Location l = (Location) param.getResult();
			// The null check keeps Fake from passing a missing location to Util.modifyLocation.
			// The caller still gets null back in that case.
			if (l != null)
				Util.modifyLocation(l);
			param.setResult(l);
		} else if (result == Util.OFF) {
			// Deny returns null, so the caller receives no location.
			param.setResult(null);
		}
	}

	@Override
	public String toString() {
		return "LastLocationHook [" + "]";
	}
}
