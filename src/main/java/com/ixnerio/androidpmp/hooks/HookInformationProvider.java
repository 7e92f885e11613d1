/*
 * The contract each hook class implements for the framework. It names the target class and method,
 * decides whether a call applies, reports the op and ad-library flag, and receives calls before
 * and after the target runs.
 */
package com.ixnerio.androidpmp.hooks;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;

public interface HookInformationProvider {

	public int getOp();

	public boolean isAdLibrary();

	public boolean shouldHook(Object thisObject, Object... args);

	public Member getCallable(Class<?> cls);

	public String getClassName();

	/**
	 * result is the decision for this call, compared by implementations against Util.FAKE and
	 * Util.OFF.
	 */
	public void beforeInvokation(MethodHookParam param, int result);

	public void afterInvokation(MethodHookParam param);
}
