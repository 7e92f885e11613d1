/*
 * Tells the hook framework how to intercept LocationManager.getLastKnownLocation(String) for every
 * call. The decision is stored before the real method runs. Afterwards, a Fake decision throws
 * away the real result and returns a freshly built, modified Location. getCallingPkgName finds the
 * app behind a call by reading the manager's private context.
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

public class FineLocationHook implements HookInformationProvider {
	private static final Logger logger = Logger
			.getLogger(FineLocationHook.class);
	private static final String className = "android.location.LocationManager";
	private static final int opNum = 1;
	/**
	 * Set in beforeInvokation and read in afterInvokation, so the pair must run in that order for
	 * each call.
	 */
	private int result;

	@Override
	public Member getCallable(Class cls) {
		Method theMethod = null;
		try {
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
	 * Reads the private mContext field from the LocationManager instance by reflection and returns
	 * that context's package name. The field is looked up only on cls itself. Any failure, such as
	 * a missing field or a null context, is logged and returns null.
	 */
	public String getCallingPkgName(Object thisObject, Class cls, Object... args) {
		String appName = null;
		try {
			Field contextField = cls.getDeclaredField("mContext");
			// setAccessible lets a private field be read. Without it, get would throw
			// IllegalAccessException.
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
		return "FineLocationHook [" + "]";
	}

	@Override
	public void beforeInvokation(MethodHookParam param, int result) {
		this.result = result;
	}

	@Override
	public void afterInvokation(MethodHookParam param) {
		// Fake discards the real value and returns a new passive-provider Location changed by
		// Util.modifyLocation. Other results keep the real value, including null.
		if (result == Util.FAKE) {
			Location l = new Location(LocationManager.PASSIVE_PROVIDER);
			Util.modifyLocation(l);
			param.setResult(l);
		}
	}
}
