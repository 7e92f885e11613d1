/*
 * Follows the same steps for ContentResolver.query calls on the SMS provider's URIs. shouldHook
 * picks out the call, beforeInvokation keeps PMPService's mode for op 14 in result, and
 * afterInvokation wraps the returned cursor in a DummyCursor when that mode is Fake.
 */
package com.ixnerio.androidpmp.hooks;

import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.provider.Telephony.Sms.Conversations;
import android.provider.Telephony.Sms.Draft;
import android.provider.Telephony.Sms.Inbox;
import android.provider.Telephony.Sms.Outbox;
import android.provider.Telephony.Sms.Sent;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.pmpHooks.wrappers.DummyCursor;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class MessagesHook implements HookInformationProvider {
	private static final Logger logger = Logger.getLogger(MessagesHook.class);
	private static int msgsOpNum = 14;
	private int result;

	@Override
	public Member getCallable(Class<?> cls) {
		Method theMethod = null;
		try {
			// Only the five-argument public query is hooked; a missing method is logged and null
			// is returned.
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
		// args[0] is the query's Uri, the first parameter of the hooked method.
		Uri uri = (Uri) args[0];
		// Matching is by exact string form, so one message's URI with an id on the end is not
		// hooked.
		shouldHook = shouldHook
				|| (uri.compareTo(Sms.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Inbox.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Sent.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Draft.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Outbox.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Conversations.CONTENT_URI) == 0);

		return shouldHook;
	}

	@Override
	public String getClassName() {
		return "android.content.ContentResolver";
	}

	@Override
	public int getOp() {
		return msgsOpNum;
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
		// Any mode other than Fake leaves the real cursor in place.
		if (result == Util.FAKE) {
			param.setResult(new DummyCursor((Cursor) param.getResult()));
		}
	}

	@Override
	public String toString() {
		return "MessagesHook [" + "]";
	}
}
