/*
 * Hooks ContentResolver.query for the contacts store's main URIs and, when PMPService's mode for
 * op 4 is Fake, replaces the returned cursor with a DummyCursor over it. XHookImpl calls
 * shouldHook, then beforeInvokation with the mode, and after the query calls shouldHook again and
 * then afterInvokation; result carries the mode between those two calls.
 */
package com.ixnerio.androidpmp.hooks;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.pmpHooks.wrappers.DummyCursor;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class ContactsHook implements HookInformationProvider {
	private static final Logger logger = Logger.getLogger(ContactsHook.class);
	/**
	 * The op number that getOp reports and that XHookImpl puts in its request to PMPService.
	 */
	private static int contactsOpNum = 4;
	private int result;

	@Override
	public Member getCallable(Class<?> cls) {
		Method theMethod = null;
		try {
			// Looks up the five-argument public query(uri, projection, selection, selectionArgs,
			// sortOrder); if the class lacks it, the error is logged and null is returned.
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
		Uri uri = (Uri) args[0];
		// Uri.compareTo compares the full string forms, so only these exact URIs match; a URI with
		// an id appended, such as one contact's, is not hooked.
		shouldHook = shouldHook
				|| (uri.compareTo(ContactsContract.AUTHORITY_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Contacts.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(RawContacts.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Data.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Phone.CONTENT_URI) == 0);
		shouldHook = shouldHook
				|| (uri.compareTo(Email.CONTENT_URI) == 0);

		return shouldHook;
	}

	@Override
	public String getClassName() {
		return "android.content.ContentResolver";
	}

	@Override
	public int getOp() {
		return contactsOpNum;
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
		if (result == Util.FAKE) {
			param.setResult(new DummyCursor((Cursor) param.getResult()));
		}
	}

	@Override
	public String toString() {
		return "ContactsHook [" + "]";
	}
}
