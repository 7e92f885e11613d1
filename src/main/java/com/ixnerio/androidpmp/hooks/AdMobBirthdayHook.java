/*
 * Tells the hook framework how to intercept setBirthday(Date) on the AdMob request builder. It
 * reports the target class, finds the method by reflection, marks the hook as ad-library code and
 * applies to every call. Before the real method runs, a Fake decision swaps the birthday argument.
 */
package com.ixnerio.androidpmp.hooks;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Date;

public class AdMobBirthdayHook implements HookInformationProvider {
	private static final Logger logger = Logger
			.getLogger(AdMobBirthdayHook.class);
	private static final String className = "com.google.android.gms.ads.AdRequest.Builder";
	/**
	 * Computed once when the class loads, at offset 3 from Util.getNewOpStart(). The gender hook
	 * uses offset 2 from the same base, so the two ops stay distinct.
	 */
	private static final int opCode = Util.getNewOpStart() + 3;

	@Override
	public String getClassName() {
		return className;
	}

	@Override
	public Member getCallable(Class<?> cls) {
		Method theMethod = null;
		try {
			// getDeclaredMethod looks only at methods declared on cls itself, not inherited ones.
			// If none matches, the error is logged and null is returned.
			theMethod = cls.getDeclaredMethod("setBirthday", Date.class);

		} catch (NoSuchMethodException e) {
			logger.e(e);
		}
		return theMethod;
	}

	/**
	 * This is not part of HookInformationProvider. Every call is attributed to the same fixed
	 * label instead of a real package.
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
		// Only Fake swaps the date. Any other result lets the caller's own date through
		// unchanged.
		if (result == Util.FAKE)
			param.args[0] = Util.getFakeDate();
	}

	@Override
	public void afterInvokation(MethodHookParam param) {
	}
}
