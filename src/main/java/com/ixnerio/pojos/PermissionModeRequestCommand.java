package com.ixnerio.pojos;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A request waiting for the user's answer. It travels inside the notification's intents, so
 * equal content means equal commands.
 */
public class PermissionModeRequestCommand implements Serializable {

	private static final long serialVersionUID = 2203958264927012372L;

	private final String permissionRequestingPackageKey;
	private final String appRequestingPackageName;
	private final int op;
	private final String[] stackTrace;

	public PermissionModeRequestCommand(String permissionRequestingPackageKey,
			String appRequestingPackageName, int op, String[] stackTrace) {
		this.permissionRequestingPackageKey = permissionRequestingPackageKey;
		this.appRequestingPackageName = appRequestingPackageName;
		this.op = op;
		this.stackTrace = stackTrace;
	}

	public int getOp() {
		return op;
	}

	public String getPermissionRequestingPackageKey() {
		return permissionRequestingPackageKey;
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { permissionRequestingPackageKey,
				appRequestingPackageName, op, Arrays.hashCode(stackTrace) });
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PermissionModeRequestCommand))
			return false;
		PermissionModeRequestCommand other = (PermissionModeRequestCommand) obj;
		return op == other.op
				&& equal(permissionRequestingPackageKey, other.permissionRequestingPackageKey)
				&& equal(appRequestingPackageName, other.appRequestingPackageName)
				&& Arrays.equals(stackTrace, other.stackTrace);
	}

	private static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public String toString() {
		return "PermissionModeRequestCommand [key=" + permissionRequestingPackageKey + ", app="
				+ appRequestingPackageName + ", op=" + op + "]";
	}
}
