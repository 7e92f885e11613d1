/*
 * Hooks the two-parameter AppOpsManager constructor so that after each instance is built, a
 * PMPAppopsServer on a new thread receives that instance.
 */
package com.ixnerio.androidpmp.hooks.xposed;

import com.ixnerio.appops.PMPAppopsServer;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;

public class XAppopsHook implements XHook{


	@Override
	public XC_MethodHook getCallback() {
		return new XC_MethodHook(){

			@Override
			protected void beforeHookedMethod(
					de.robv.android.xposed.XC_MethodHook.MethodHookParam param){
			}

			@Override
			protected void afterHookedMethod(
					de.robv.android.xposed.XC_MethodHook.MethodHookParam param) {
				new Thread(new PMPAppopsServer(param.thisObject)).start();
			}
			
		};
	}

	@Override
	public String getClassName() {
		return "android.app.AppOpsManager";
	}

	@Override
	public Member getMethod(Class<?> cls) {
		// Scans every declared constructor; if several take two parameters the last one seen wins,
		// and null is returned when none does.
		Member mthd = null;
		for(Constructor<?> con: cls.getDeclaredConstructors()){
			if(con.getParameterTypes().length==2)
			{
				con.setAccessible(true);
				mthd = con;
			}
		}
		return mthd;
	}

}
