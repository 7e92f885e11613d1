/*
 * Tells the hook framework how to intercept LocationManager.getLastKnownLocation(String) on every
 * call, with op 1. beforeInvokation records the decision and afterInvokation acts on it once the
 * real method has returned. getCallingPkgName recovers the caller's package from the manager's
 * private mContext field.
 */
package com.ixnerio.androidpmp.hooks;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class LastKnownLocHook implements HookInformationProvider {
	private static final Logger logger = Logger
			.getLogger(LastKnownLocHook.class);
	private static final String className = "android.location.LocationManager";
	private static final int opNum = 1;
	/**
	 * Shared between beforeInvokation and afterInvokation. A second call starting before the first
	 * call's afterInvokation would overwrite it.
	 */
	private int result;

	@Override
	public Member getCallable(Class cls) {
		Method theMethod = null;
		try {
			// getMethod matches only the public overload that takes one String provider name. If
			// none exists, the error is logged and null is returned.
			theMethod = cls.getMethod("getLastKnownLocation", String.class);

		} catch (NoSuchMethodException e) {
			logger.e(e);
		}
		return theMethod;
	}

	@Override
	public String getClassName() {
		return className;
	}

	/**
	 * Looks up mContext on cls alone, so the field must be declared there rather than inherited.
	 * The context's package name is returned. On any exception the error is logged and null is
	 * returned.
	 */
	public String getCallingPkgName(Object thisObject, Class cls, Object... args) {
		String appName = null;
		try {
			Field contextField = cls.getDeclaredField("mContext");
			// The field is private. Without this step, get fails and the method returns null.
			contextField.setAccessible(true);
			Context mContext = (Context) contextField.get(thisObject);
			appName = mContext.getPackageName();
		} catch (Exception e) {
			logger.e(e);
		}
		return appName;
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
	public String toString() {
		return "LastKnownLocHook [" + "]";
	}

	/**
	 * Keeps the result for afterInvokation below.
	 */
	@Override
	public void beforeInvokation(MethodHookParam param, int result) {
		this.result = result;
	}

	@Override
	public void afterInvokation(MethodHookParam param) {
		// Fake replaces the return value with a new passive-provider Location changed by
		// Util.modifyLocation. Other results keep the real value.
		if (result == Util.FAKE) {
			Location l = new Location(LocationManager.PASSIVE_PROVIDER);
			Util.modifyLocation(l);
			param.setResult(l);
		}
	}
}
