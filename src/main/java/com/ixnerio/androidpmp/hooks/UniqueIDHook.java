package com.ixnerio.androidpmp.hooks;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * The phone's device id, a new op ("Phone Unique ID") that AppOps does not know, so Deny is
 * carried out here too.
 */
public class UniqueIDHook implements HookInformationProvider {
	private static final Logger logger = Logger.getLogger(UniqueIDHook.class);
	private static final String className = "android.telephony.TelephonyManager";
	private static final int opNum = Util.getNewOpStart();
	private int result;

	@Override
	public Member getCallable(Class<?> cls) {
		Method theMethod = null;
		try {
			theMethod = cls.getMethod("getDeviceId");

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
		// Fake gives a shuffled id of the same form, and Deny no id at all.
		if (result == Util.FAKE && param.getResult() != null) {
			param.setResult(Util.getShuffled((String) param.getResult()));
		} else if (result == Util.OFF) {
			param.setResult(null);
		}
	}

	@Override
	public String toString() {
		return "UniqueIDHook [" + "]";
	}
}
