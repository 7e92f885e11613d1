package com.ixnerio.pojos;

/**
 * What a hooked app asks PMPService over the socket: the op, where in the app it was asked from,
 * and the app's uid.
 */
public interface PermissionModeRequest {
	public int getOpNum();

	public StackTraceElement[] getStackTrace();

	public int getUid();
}
