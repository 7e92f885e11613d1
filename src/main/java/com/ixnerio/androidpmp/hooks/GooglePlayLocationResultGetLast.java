/*
 * Tells the hook framework how to intercept LocationResult.getLastLocation() from the Google Play
 * location library on every call. The decision is stored before the call. Afterwards, Fake changes
 * the returned Location in place, Deny swaps it for null, and any other decision leaves it alone.
 */
package com.ixnerio.androidpmp.hooks;

import android.location.Location;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class GooglePlayLocationResultGetLast implements HookInformationProvider {
	private static final Logger logger = Logger
			.getLogger(GooglePlayLocationResultGetLast.class);
	private static final String className = "com.google.android.gms.location.LocationResult";
	private static final int opNum = 1;
	/**
	 * Instance state passed from beforeInvokation to afterInvokation.
	 */
	private int result;
	private static int lastRes = Util.UNKNOWN;

	@Override
	public Member getCallable(Class cls) {
		Method theMethod = null;
		try {
			// Only a public, no-argument getLastLocation matches. Otherwise the error is logged
			// and null is returned.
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
		// Fake changes the returned Location in place and hands the same object back. Deny
		// returns null to the caller, and any other result passes through.
		if (result == Util.FAKE) {
			Location l = (Location) param.getResult();
			Util.modifyLocation(l);
			param.setResult(l);
		} else if (result == Util.OFF) {
			param.setResult(null);
		}
	}
}
