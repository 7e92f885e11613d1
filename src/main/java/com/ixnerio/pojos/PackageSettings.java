/*
 * A record that PMPAppopsServer builds from AppOps and sends back through object serialization;
 * the fixed serialVersionUID lets both ends read it as long as the class stays compatible.
 */
package com.ixnerio.pojos;

import java.io.Serializable;

/**
 * One op's mode for one package, as AppOps holds it.
 */
public class PackageSettings implements Serializable {

	private static final long serialVersionUID = 4620338570412309251L;

	private final String pkgName;
	private final int uid;
	private final int op;
	private final int mode;

	public PackageSettings(String pkgName, int uid, int op, int mode) {
		this.pkgName = pkgName;
		this.uid = uid;
		this.op = op;
		this.mode = mode;
	}

	public String getPkgName() {
		return pkgName;
	}

	public int getUid() {
		return uid;
	}

	public int getOp() {
		return op;
	}

	public int getMode() {
		return mode;
	}
}
