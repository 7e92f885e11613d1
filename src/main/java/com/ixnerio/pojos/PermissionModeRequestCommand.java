package com.ixnerio.pojos;

import java.io.Serializable;

/**
 * A request waiting for the user's answer. It travels inside the notification's intents, so
 * equal content means equal commands. Identity is the key plus the op, the one mode an answer
 * stores; the requesting app and the stack trace are extra detail that equals and hashCode ignore.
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
		return 31 * op + (permissionRequestingPackageKey == null ? 0 : permissionRequestingPackageKey.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PermissionModeRequestCommand))
			return false;
		PermissionModeRequestCommand other = (PermissionModeRequestCommand) obj;
		return op == other.op && (permissionRequestingPackageKey == null ? other.permissionRequestingPackageKey == null
				: permissionRequestingPackageKey.equals(other.permissionRequestingPackageKey));
	}

	@Override
	public String toString() {
		return "PermissionModeRequestCommand [key=" + permissionRequestingPackageKey + ", app="
				+ appRequestingPackageName + ", op=" + op + "]";
	}
}
