/*
 * Tells the hook framework how to intercept getPrimaryClip on the system clipboard service for
 * every call. The decision is stored before the real method runs. Afterwards, a Fake decision
 * replaces the returned clip with a one-item plain-text ClipData built from scratch, whatever the
 * clipboard held, including when it was empty.
 */
package com.ixnerio.androidpmp.hooks;

import android.content.ClipData;
import android.content.ClipData.Item;
import android.content.ClipDescription;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;

import de.robv.android.xposed.XC_MethodHook.MethodHookParam;

import java.lang.reflect.Member;
import java.lang.reflect.Method;

public class ClipboardHook implements HookInformationProvider {
	private static final Logger logger = Logger.getLogger(ClipboardHook.class);
	private static final String className = "com.android.server.ClipboardService";
	private static final int opNum = 29;
	/**
	 * Bridges the decision from beforeInvokation to afterInvokation. It is overwritten on each
	 * call.
	 */
	private int result;

	@Override
	public Member getCallable(Class<?> cls) {
		Method theMethod = null;
		try {
			// Only a public getPrimaryClip taking a single String parameter matches. Otherwise
			// null is returned after logging.
			theMethod = cls.getMethod("getPrimaryClip", String.class);

		} catch (NoSuchMethodException e) {
			logger.e(e);
		}
		return theMethod;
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
	public String toString() {
		return "ClipboardHook [" + "]";
	}

	@Override
	public void beforeInvokation(MethodHookParam param, int result) {
		this.result = result;
	}

	@Override
	public void afterInvokation(MethodHookParam param) {
		// Fake replaces whatever clip the service returned with a single plain-text item. Its
		// label and its text are both "fakedText".
		if (result == Util.FAKE) {
			String fakedText = "fakedText";
			Item fakeItem = new Item(fakedText);

			String[] MIMEType = new String[1];
			MIMEType[0] = "text/plain";
			// ClipDescription pairs the label with the list of MIME types. Here the list holds
			// just text/plain, matching the single text Item.
			ClipDescription description = new ClipDescription(fakedText,
					MIMEType);

			ClipData fakeData = new ClipData(description, fakeItem);
			
			param.setResult(fakeData);
		}
	}
}
