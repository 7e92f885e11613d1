/*
 * Each call opens a loopback connection to PMPAppopsServer.PORT, sends the command as an Object[]
 * whose first element names the operation, reads one answer object and closes the connection.
 */
package com.ixnerio.appops;

import com.ixnerio.androidpmp.Logger;
import com.ixnerio.pojos.PackageSettings;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;

/**
 * Reaches AppOps through the PMPAppopsServer that the Xposed module starts beside each
 * AppOpsManager.
 */
public class AppopsManagerRemoteStub implements AppopsManager {

	private static final Logger logger = Logger.getLogger(AppopsManagerRemoteStub.class);

	@Override
	public void setMode(int op, int uid, String packageName, int mode) throws IOException {
		// The arguments must stay in the order the server passes them to AppOps: op, uid, package
		// name, mode.
		call(PMPAppopsServer.SET_MODE, op, uid, packageName, mode);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<PackageSettings> getAllPackages() {
		try {
			return (List<PackageSettings>) call(PMPAppopsServer.GET_ALL_PACKAGES);
		} catch (IOException e) {
			logger.e("no answer from AppOps: " + e);
			return null;
		}
	}

	private Object call(Object... command) throws IOException {
		Socket sock = new Socket(InetAddress.getLoopbackAddress(), PMPAppopsServer.PORT);
		try {
			ObjectOutputStream out = new ObjectOutputStream(sock.getOutputStream());
			out.writeObject(command);
			out.flush();
			Object answer = new ObjectInputStream(sock.getInputStream()).readObject();
			// When the AppOps call fails, the server sends back the exception in place of an
			// answer; it is rethrown here as an IOException.
			if (answer instanceof Exception)
				throw new IOException((Exception) answer);
			return answer;
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} finally {
			sock.close();
		}
	}
}
