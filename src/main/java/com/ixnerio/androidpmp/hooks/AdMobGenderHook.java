/*
 * Tells the hook framework how to intercept setGender(int) on the AdMob request builder, flagged
 * as ad-library code and applied to every call. Before the real method runs, a Fake or Deny
 * decision overwrites the gender argument, so the builder never receives the caller's value.
 */
package com.ixnerio.androidpmp.hooks;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class AdMobGenderHook implements HookInformationProvider {
	private static final Logger logger = Logger.getLogger(AdMobGenderHook.class);
	private static final String className = "com.google.android.gms.ads.AdRequest.Builder";
	/**
	 * Offset 2 from the shared Util.getNewOpStart() base, fixed at class load. It is one below the
	 * birthday hook's op.
	 */
	private static final int opCode = Util.getNewOpStart() + 2;

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public Member getCallable(Class<?> cls) {
		Method theMethod = null;
		try {
			// int.class matches only the primitive parameter, not an Integer one. On failure the
			// error is logged and null is returned.
			theMethod = cls.getDeclaredMethod("setGender", int.class);

		} catch (NoSuchMethodException e) {
			logger.e(e);
		}
		return theMethod;
	}

	/**
	 * This is outside the interface contract. It always reports the fixed third-party label.
	 */
	public String getCallingPkgName(Object thisObject, Class<?> cls,
			Object... args) {
		return "Third Party Library";
	}

	@Override
	public int getOp() {
		return opCode;
	}

	@Override
	public boolean shouldHook(Object thisObject, Object... args) {
		return true;
	}

	@Override
	public boolean isAdLibrary() {
		return true;
	}

	@Override
	public void beforeInvokation(MethodHookParam param, int result) {
		// Deny and Fake both overwrite the gender with 0. The value is boxed because args holds
		// objects even for the int parameter.
		if ((result == Util.FAKE) || (result == Util.OFF))
			param.args[0] = 0;
	}

	@Override
	public void afterInvokation(MethodHookParam param) {
	}
}
