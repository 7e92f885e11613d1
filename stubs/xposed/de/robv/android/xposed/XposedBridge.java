/*
 * Stand-in for the Xposed framework (not served by any registry): the API that PMP's module
 * calls, and the host's part. The host reads assets/xposed_init, creates each module class named
 * there and calls it for a package. The JVM can't intercept calls by itself, so a hooked member
 * is run through callHooked, which runs its callbacks around the original call.
 */
package de.robv.android.xposed;

import android.content.Context;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {

	private static final Map<Member, List<XC_MethodHook>> hooks = new HashMap<Member, List<XC_MethodHook>>();

	private XposedBridge() {
	}

	public static void log(String text) {
		System.out.println("Xposed: " + text);
	}

	/**
	 * Registers the callback for the member. A member that a provider could not find (null) is
	 * logged and skipped, as nothing is hooked.
	 */
	public static synchronized void hookMethod(Member hookMethod, XC_MethodHook callback) {
		if (hookMethod == null) {
			log("no such member on this SDK, nothing hooked");
			return;
		}
		List<XC_MethodHook> callbacks = hooks.get(hookMethod);
		if (callbacks == null) {
			callbacks = new ArrayList<XC_MethodHook>();
			hooks.put(hookMethod, callbacks);
		}
		callbacks.add(callback);
	}

	/**
	 * The host's part: creates each module class that the module's assets/xposed_init names and
	 * calls it for the package.
	 */
	public static void loadModules(Context module, String packageName, ClassLoader classLoader)
			throws Throwable {
		BufferedReader init = new BufferedReader(new InputStreamReader(module.getAssets().open("xposed_init")));
		for (String line = init.readLine(); line != null; line = init.readLine()) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			Object instance = module.getClassLoader().loadClass(line).getDeclaredConstructor().newInstance();
			if (instance instanceof IXposedHookLoadPackage) {
				XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
				lpparam.packageName = packageName;
				lpparam.classLoader = classLoader;
				((IXposedHookLoadPackage) instance).handleLoadPackage(lpparam);
			}
		}
		init.close();
	}

	/**
	 * Calls the member as the hooked app would: the before callbacks, the original (for a
	 * constructor, the new object becomes thisObject), then the after callbacks in reverse order.
	 * Returns the result, or the new object for a constructor.
	 */
	public static Object callHooked(Member member, Object thisObject, Object... args) throws Throwable {
		List<XC_MethodHook> callbacks;
		synchronized (XposedBridge.class) {
			callbacks = hooks.containsKey(member) ? new ArrayList<XC_MethodHook>(hooks.get(member))
					: new ArrayList<XC_MethodHook>();
		}
		XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
		param.method = member;
		param.thisObject = thisObject;
		param.args = args;
		for (XC_MethodHook callback : callbacks)
			callback.beforeHookedMethod(param);
		((AccessibleObject) member).setAccessible(true);
		try {
			if (member instanceof Constructor)
				param.thisObject = ((Constructor<?>) member).newInstance(param.args);
			else
				param.setResult(((Method) member).invoke(param.thisObject, param.args));
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		for (int i = callbacks.size() - 1; i >= 0; i--)
			callbacks.get(i).afterHookedMethod(param);
		return member instanceof Constructor ? param.thisObject : param.getResult();
	}
}
