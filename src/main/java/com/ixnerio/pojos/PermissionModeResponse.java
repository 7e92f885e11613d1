package com.ixnerio.pojos;

import java.io.Serializable;

/**
 * The mode PMPService answers with. A response read back from a notification's intent also
 * carries the command it answers.
 */
public class PermissionModeResponse implements Serializable {

	private static final long serialVersionUID = -3384520185207163425L;

	private final int response;
	private final PermissionModeRequestCommand cmd;

	public PermissionModeResponse(int response) {
		this(response, null);
	}

	public PermissionModeResponse(int response, PermissionModeRequestCommand cmd) {
		this.response = response;
		this.cmd = cmd;
	}

	public int getResponse() {
		return response;
	}

	public PermissionModeRequestCommand getCmd() {
		return cmd;
	}
}
