/*
 * Carries an operation number and a uid, plus an optional stack trace, as a serializable request.
 * Equality and hashing look only at opNum and uid, so two requests whose stack traces differ still
 * compare equal and hash alike.
 */
package com.ixnerio.pojos;

import java.io.Serializable;
import java.util.Arrays;

public class PermissionModeRequestImpl implements Serializable, PermissionModeRequest{

	private static final long serialVersionUID = 7670156221995274859L;

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	private final int opNum;
	private final StackTraceElement [] stackTrace;
	private final int uid;
	
	public PermissionModeRequestImpl(int opNum, int uid){
		this.opNum = opNum;
		// This form leaves the stack trace null, which toString prints as "null".
		this.stackTrace = null;
		this.uid = uid;		
	}	
	
	public PermissionModeRequestImpl(int opNum, StackTraceElement [] stackTrace, int uid){
		this.opNum = opNum;
		this.stackTrace = stackTrace;
		this.uid = uid;
	}

	@Override
	public int getOpNum() {
		return this.opNum;
	}

	@Override
	public StackTraceElement[] getStackTrace() {
		return this.stackTrace;
	}
	

	@Override
	public int getUid() {
		return this.uid;
	}


	@Override
	public int hashCode() {
		// Example: opNum 2 and uid 1000 give 31*(31*1+2)+1000 = 1023+1000 = 2023.
		final int prime = 31;
		int result = 1;
		result = prime * result + opNum;
		result = prime * result + uid;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance never equals an instance of this
		// class.
		if (getClass() != obj.getClass())
			return false;
		PermissionModeRequestImpl other = (PermissionModeRequestImpl) obj;
		if (opNum != other.opNum)
			return false;
		if (uid != other.uid)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "PermissionModeRequestImpl [opNum=" + opNum + ", stackTrace="
				+ Arrays.toString(stackTrace) + ", uid=" + uid + "]";
	}
	
	
}
