package com.ixnerio.rootTools;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class RootTools {

	/**
	 * Asks su for "id" and looks for uid 0 in its answer. No su, or a refusal, means no root.
	 */
	public static boolean isAccessGiven() {
		try {
			Process su = new ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(su.getInputStream()));
			boolean root = false;
			for (String line = out.readLine(); line != null; line = out.readLine()) {
				root |= line.contains("uid=0");
			}
			su.waitFor();
			return root;
		} catch (Exception e) {
			return false;
		}
	}
}
