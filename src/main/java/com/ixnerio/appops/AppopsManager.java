package com.ixnerio.appops;

import com.ixnerio.pojos.PackageSettings;

import java.io.IOException;
import java.util.List;

/**
 * PMP's view of Android's AppOps: pass a mode on, and read every package's ops and modes.
 */
public interface AppopsManager {

	public void setMode(int op, int uid, String packageName, int mode) throws IOException;

	/**
	 * @return every package's ops and modes, or null when AppOps gives no answer
	 */
	public List<PackageSettings> getAllPackages() throws IOException;
}
