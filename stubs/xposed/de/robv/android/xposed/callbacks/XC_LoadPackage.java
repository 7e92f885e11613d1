/*
 * Stand-in for the Xposed framework's API (not served by any registry): only what PMP's module
 * calls. See XposedBridge for the host's part.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {

	private XC_LoadPackage() {
	}

	/**
	 * The package being loaded and the class loader of its code.
	 */
	public static class LoadPackageParam {
		public String packageName;
		public ClassLoader classLoader;
	}
}
