/*
 * Checked exception carrying only a message, so callers must catch or declare it.
 */
package com.ixnerio.rootTools;

public class RootDeniedException extends Exception {

	private static final long serialVersionUID = -8713947214162841310L;

	public RootDeniedException(String error) {
		super(error);
	}

}
