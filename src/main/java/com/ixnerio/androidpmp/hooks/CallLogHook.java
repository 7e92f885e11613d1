/*
 * Tells the hook framework how to intercept ContentResolver.query when it is aimed at the call-log
 * provider's base or calls URI. The decision is saved before the query. Afterwards, for Fake, the
 * real cursor is wrapped in DummyCursor.
 */
package com.ixnerio.androidpmp.hooks;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.CallLog.Calls;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.pmpHooks.wrappers.DummyCursor;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class CallLogHook implements HookInformationProvider {
	private static final Logger logger = Logger.getLogger(CallLogHook.class);
	private static int callLogOpNum = 6;
	/**
	 * Carries the decision from beforeInvokation to afterInvokation for the current call on this
	 * instance.
	 */
	private int result;

	@Override
	public Member getCallable(Class<?> cls) {
		Method theMethod = null;
		try {
			theMethod = cls.getMethod("query", Uri.class, String[].class,
					String.class, String[].class, String.class);

		} catch (NoSuchMethodException e) {
			logger.e(e);
		}
		return theMethod;
	}

	@Override
	public boolean shouldHook(Object thisObject, Object... args) {
		boolean shouldHook = false;
		// The first argument must be a Uri. Matching compares string forms exactly, so a URI with
		// an appended row id or query string falls outside the hook.
		Uri uri = (Uri) args[0];
		shouldHook = shouldHook
				|| (uri.compareTo(CallLog.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Calls.CONTENT_URI) == 0);

		return shouldHook;

	}

	@Override
	public String getClassName() {
		return "android.content.ContentResolver";
	}

	@Override
	public int getOp() {
		return callLogOpNum;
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
		// Fake wraps the cursor from the query that already ran. Other results return the
		// provider's cursor untouched.
		if (result == Util.FAKE) {
			param.setResult(new DummyCursor((Cursor) param.getResult()));
		}
	}

	@Override
	public String toString() {
		return "CallLogHook [" + "]";
	}
}
