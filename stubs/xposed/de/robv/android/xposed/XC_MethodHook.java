/*
 * Stand-in for the Xposed framework's API (not served by any registry): only what PMP's module
 * calls. See XposedBridge for the host's part.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

/**
 * Callbacks that run before and after a hooked member.
 */
public abstract class XC_MethodHook {

	protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
	}

	protected void afterHookedMethod(MethodHookParam param) throws Throwable {
	}

	/**
	 * One call of a hooked member: the callbacks may change its arguments and its result.
	 */
	public static class MethodHookParam {
		public Member method;
		public Object thisObject;
		public Object[] args;
		private Object result;

		public Object getResult() {
			return result;
		}

		public void setResult(Object result) {
			this.result = result;
		}
	}
}
