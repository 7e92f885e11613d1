/*
 * Tells the hook framework how to intercept LocationManager's private requestLocationUpdates. Only
 * a Fake decision changes anything, and only before the real method runs. If a PendingIntent was
 * given, one modified Location is sent to it at once and the argument is cleared, so the real
 * request registers no intent. If a listener was given, it is wrapped in FakeLocationListener. Any
 * other decision leaves the arguments as they are.
 */
package com.ixnerio.androidpmp.hooks;

import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.pmpHooks.wrappers.FakeLocationListener;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class LocationUpdatesHook implements HookInformationProvider {
	private static final Logger logger = Logger
			.getLogger(LocationUpdatesHook.class);
	private final String className = "android.location.LocationManager";
	private final int opNum = 1;
	/**
	 * Cached from the manager's mContext on the latest Fake call with a PendingIntent. If reading
	 * the field fails, the earlier value, or null, is used for send.
	 */
	private Context context;

	@Override
	public Member getCallable(Class<?> cls) {
		Method[] methods = cls.getDeclaredMethods();

		for (Method m : methods) {

			// getModifiers() == Modifier.PRIVATE requires private to be the only modifier, so a
			// private static or private final method is skipped. The first match in
			// getDeclaredMethods order wins.
			if (m.getModifiers() == Modifier.PRIVATE
					&& m.getName().equals("requestLocationUpdates")) {
				m.setAccessible(true);
				return m;
			}
		}
		return null;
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
		if (result == Util.FAKE) {
		
			// Arguments are read by position: index 3 as the PendingIntent and index 1 as the
			// LocationListener.
			if (param.args[3] != null) {
				logger.e("registered an pendingIntent");
				// case intent is provided
				PendingIntent intent = ((PendingIntent) param.args[3]);
				try {
					Field contextField = LocationManager.class.getDeclaredField("mContext");
					contextField.setAccessible(true);
					context = (Context) contextField.get(param.thisObject);
				} catch (Exception e) {
					logger.e(e);
				}
				Intent fakeRes = new Intent();

				Location l = new Location(LocationManager.PASSIVE_PROVIDER);
				Util.modifyLocation(l);
				fakeRes.putExtra(LocationManager.KEY_LOCATION_CHANGED, l);

				try {
					// Sends one update with result code 0 and the fake Location under
					// KEY_LOCATION_CHANGED. If the PendingIntent was cancelled, only the message
					// is logged.
					intent.send(context, 0, fakeRes);
				} catch (CanceledException e) {
					logger.e(e.getMessage());
				}
				// Clearing the argument means the real request registers no PendingIntent. The
				// single update sent above is all that intent receives.
				param.args[3] = null;
			}
			if (param.args[1] != null) {// an alternative method
				// The caller's listener is wrapped and passed on in its place, so the real
				// registration uses the wrapper.
				param.args[1] = new FakeLocationListener(
						(LocationListener) param.args[1]);
				logger.e("used the listener to get callbacks");
			}
		}
	}

	@Override
	public void afterInvokation(MethodHookParam param) {

	}
}
