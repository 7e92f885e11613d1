/*
 * Builds a fixed list of hook providers once, in the constructor. Then, on every package load, it
 * hooks the AppOpsManager constructor. For each provider, while the whitelist check returns false,
 * it wraps the provider in an XHookImpl tied to that package, loads the named class through the
 * package's class loader and installs the provider's callback on the member it picks.
 */
package com.ixnerio.androidpmp.hooks.xposed;

import com.google.common.collect.Lists;
import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.androidpmp.hooks.CalendarHook;
import com.ixnerio.androidpmp.hooks.CallLogHook;
import com.ixnerio.androidpmp.hooks.ContactsHook;
import com.ixnerio.androidpmp.hooks.HookInformationProvider;
import com.ixnerio.androidpmp.hooks.LocationUpdatesHook;
import com.ixnerio.androidpmp.hooks.MacAddrHook;
import com.ixnerio.androidpmp.hooks.MessagesHook;
import com.ixnerio.androidpmp.hooks.UniqueIDHook;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.util.List;

public class MasterXposedHook implements IXposedHookLoadPackage {

	private static final Logger logger = Logger.getLogger(MasterXposedHook.class);
	/**
	 * Filled once by the constructor and read on every package load; the array order in
	 * loadAllHooks is the order in which hooks are installed.
	 */
	private final List<HookInformationProvider> hooks = Lists.newArrayList();
	public MasterXposedHook(){
		this.loadAllHooks();
	}
	
	private void loadAllHooks(){
		final HookInformationProvider[] provs = new HookInformationProvider[] {
				new CallLogHook(), 
				new ContactsHook(), 
				new LocationUpdatesHook(),
				new UniqueIDHook(),
				new CalendarHook(),
				new MessagesHook(),
				new MacAddrHook()};
		
 		for (HookInformationProvider prov : provs) {
			hooks.add(prov);
		}
	}
	
	@Override
	public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable {
		// The AppOpsManager hook goes in first and ignores the whitelist check; a class the loader
		// cannot find throws out of this method, so the hooks after it are not installed.
		XAppopsHook appOpsHook = new XAppopsHook();
		final Class<?> appOpsClass = lpparam.classLoader.loadClass(appOpsHook.getClassName());
		XposedBridge.hookMethod(appOpsHook.getMethod(appOpsClass), appOpsHook.getCallback());
		for (HookInformationProvider prov: hooks) {
			if(!Util.isWhiteListed())
			{
				final XHook hook = new XHookImpl(prov, lpparam.packageName);
				logger.e("Hook Name: "+hook.getClassName());
				final Class<?> xClass = lpparam.classLoader.loadClass(hook.getClassName());
				XposedBridge.hookMethod(hook.getMethod(xClass), hook.getCallback());
			}
		}		
	}
}
