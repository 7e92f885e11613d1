/*
 * Stand-in for the Xposed framework's API (not served by any registry): only what PMP's module
 * calls. See XposedBridge for the host's part.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * A module that the host calls for every package it loads.
 */
public interface IXposedHookLoadPackage {
	void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
