/*
 * Supplies a class name, a member chosen from that class, and the callback installed on it.
 */
package com.ixnerio.androidpmp.hooks.xposed;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Member;

public interface XHook {
	public XC_MethodHook getCallback();
	public String getClassName();
	public Member getMethod(Class<?> cls);
}
