/*
 * Tells the hook framework how to intercept the five-argument ContentResolver.query. It applies
 * only when the queried URI is exactly one of five calendar provider URIs. The decision passed to
 * beforeInvokation is stored on the instance. Once the real query has returned, afterInvokation
 * reads it and, for Fake, wraps the resulting cursor in DummyCursor.
 */
package com.ixnerio.androidpmp.hooks;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.pmpHooks.wrappers.DummyCursor;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class CalendarHook implements HookInformationProvider {
	private static final Logger logger = Logger.getLogger(CalendarHook.class);
	private static int calendarOpNum = 8;
	/**
	 * Holds the decision from the latest beforeInvokation. afterInvokation reads it, so each call
	 * must go through before and then after on the same instance.
	 */
	private int result;

	@Override
	public Member getCallable(Class<?> cls) {
		Method theMethod = null;
		try {
			// getMethod also finds public methods inherited from superclasses. The parameter list
			// selects the projection, selection, selectionArgs and sortOrder overload.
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
		// args[0] is taken as the query URI. Uri.compareTo compares string forms, so only exact
		// matches count. For example, Events.CONTENT_URI with "/5" appended gives a different
		// string and is not hooked.
		Uri uri = (Uri) args[0];
		shouldHook = shouldHook
				|| (uri.compareTo(CalendarContract.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Calendars.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Events.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Attendees.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Reminders.CONTENT_URI) == 0);

		return shouldHook;

	}

	@Override
	public String getClassName() {
		return "android.content.ContentResolver";
	}

	@Override
	public int getOp() {
		return calendarOpNum;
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
		// The real query has already run; Fake wraps its cursor in DummyCursor.
		if (result == Util.FAKE) {
			param.setResult(new DummyCursor((Cursor) param.getResult()));
		}
	}

	@Override
	public String toString() {
		return "CalendarHook [" + "]";
	}
}
