/*
 * Wraps one HookInformationProvider as an Xposed hook for one package: getClassName and getMethod
 * tell where to hook, and getCallback supplies the callback. Before a hooked call, the callback
 * asks PMPService for the mode over a loopback socket and hands it to the provider; after the
 * call, the provider may rewrite the result. shouldHook is checked again after the call, so
 * afterInvokation runs only for calls it accepts.
 */
package com.ixnerio.androidpmp.hooks.xposed;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.PMPService;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.androidpmp.hooks.HookInformationProvider;
import com.ixnerio.pojos.PermissionModeRequestImpl;
import com.ixnerio.pojos.PermissionModeResponse;

import de.robv.android.xposed.XC_MethodHook;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Member;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Hooks the provider's member in the loaded package. For a call that the provider's shouldHook
 * accepts, PMPService is asked for the mode, which the provider then applies.
 */
public class XHookImpl implements XHook {

	private static final Logger logger = Logger.getLogger(XHookImpl.class);

	private final HookInformationProvider provider;
	private final String packageName;

	public XHookImpl(HookInformationProvider provider, String packageName) {
		this.provider = provider;
		this.packageName = packageName;
	}

	@Override
	public XC_MethodHook getCallback() {
		return new XC_MethodHook() {

			@Override
			protected void beforeHookedMethod(MethodHookParam param) {
				if (provider.shouldHook(param.thisObject, param.args)) {
					provider.beforeInvokation(param, askMode());
				}
			}

			@Override
			protected void afterHookedMethod(MethodHookParam param) {
				if (provider.shouldHook(param.thisObject, param.args)) {
					provider.afterInvokation(param);
				}
			}
		};
	}

	/**
	 * Asks PMPService for the mode of the provider's op. Without an answer the call goes ahead
	 * unchanged.
	 */
	private int askMode() {
		try {
			// Each request opens its own connection. The stack trace taken here in the hooked app
			// shows where the call came from, and the uid shows which app made it.
			Socket sock = new Socket(InetAddress.getLoopbackAddress(), PMPService.SERVICEPORT);
			try {
				ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
				out.writeObject(new PermissionModeRequestImpl(provider.getOp(),
						new Throwable().getStackTrace(), android.os.Process.myUid()));
				out.flush();
				// The input stream is opened only after the request is flushed, because
				// ObjectInputStream's constructor blocks until it reads the peer's stream header.
				ObjectInputStream in = new ObjectInputStream(sock.getInputStream());
				return ((PermissionModeResponse) in.readObject()).getResponse();
			} finally {
				sock.close();
			}
		} catch (Exception e) {
			logger.e("no mode from PMPService for " + packageName + ": " + e);
			return Util.ON;
		}
	}

	@Override
	public String getClassName() {
		return provider.getClassName();
	}

	@Override
	public Member getMethod(Class<?> cls) {
		return provider.getCallable(cls);
	}
}
