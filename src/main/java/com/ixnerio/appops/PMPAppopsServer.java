/*
 * Accepts one loopback connection at a time in an endless loop, reads an Object[] command, answers
 * it with a reflective call into the given AppOpsManager and writes one answer object back.
 * setMode is passed straight on; any other command name returns the classic ops and modes of every
 * package as PackageSettings. A failure inside a command is sent back as the exception itself.
 */
package com.ixnerio.appops;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.androidpmp.Util;
import com.ixnerio.pojos.PackageSettings;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves AppopsManagerRemoteStub's calls with the AppOpsManager it was given. The members it
 * uses are hidden, so they are reached through reflection.
 */
public class PMPAppopsServer implements Runnable {

	public static final int PORT = 10023;
	static final String SET_MODE = "setMode";
	static final String GET_ALL_PACKAGES = "getAllPackages";

	private static final Logger logger = Logger.getLogger(PMPAppopsServer.class);

	private final Object appOpsManager;

	public PMPAppopsServer(Object appOpsManager) {
		this.appOpsManager = appOpsManager;
	}

	@Override
	public void run() {
		ServerSocket server;
		try {
			// Bound to the loopback address, so only connections from this device reach it.
			server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			// another process serves AppOps already
			return;
		}
		while (true) {
			try {
				Socket sock = server.accept();
				try {
					Object[] command = (Object[]) Util.restrictedObjectInputStream(sock.getInputStream(),
							Object[].class, Integer.class, Number.class).readObject();
					Object answer;
					try {
						answer = answer(command);
					} catch (Exception e) {
						logger.e(e);
						answer = e;
					}
					ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
					out.writeObject(answer);
					out.flush();
				} finally {
					sock.close();
				}
			} catch (Exception e) {
				// An error on one connection is logged, and the loop goes on to the next
				// connection.
				logger.e(e);
			}
		}
	}

	private Object answer(Object[] command) throws Exception {
		if (SET_MODE.equals(command[0])) {
			Method setMode = appOpsManager.getClass().getMethod("setMode", int.class, int.class,
					String.class, int.class);
			setMode.invoke(appOpsManager, command[1], command[2], command[3], command[4]);
			return Boolean.TRUE;
		}
		ArrayList<PackageSettings> all = new ArrayList<PackageSettings>();
		Method getPackagesForOps = appOpsManager.getClass().getMethod("getPackagesForOps", int[].class);
		// The cast makes null the single int[] argument; without it, invoke would take null as the
		// whole argument array.
		List<?> packages = (List<?>) getPackagesForOps.invoke(appOpsManager, (Object) null);
		// When there are no packages, the answer is an empty list, not null.
		if (packages == null)
			return all;
		for (Object pkgOps : packages) {
			String pkgName = (String) call(pkgOps, "getPackageName");
			int uid = (Integer) call(pkgOps, "getUid");
			for (Object entry : (List<?>) call(pkgOps, "getOps")) {
				// AppOps' codes from Util.getNewOpStart() on are its own newer ops, not PMP's
				int op = (Integer) call(entry, "getOp");
				// Only ops that Util.isClassic accepts are kept, so a package whose ops all fail
				// that test adds nothing.
				if (Util.isClassic(op))
					all.add(new PackageSettings(pkgName, uid, op, (Integer) call(entry, "getMode")));
			}
		}
		return all;
	}

	/**
	 * Calls a public no-argument getter by name on an object that AppOps returned.
	 */
	private static Object call(Object target, String method) throws Exception {
		return target.getClass().getMethod(method).invoke(target);
	}
}
