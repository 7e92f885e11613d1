/*
 * Holds a tag string and seven int codes, numbered 1 to 7, each distinct.
 */
package com.ixnerio.rootTools;

public class Constants {
	public static final String TAG = "RootTools v3.4";
	public static final int FPS = 1;
	public static final int IAG = 2;
	public static final int BBA = 3;
	public static final int BBV = 4;
	public static final int GI = 5;
	public static final int GS = 6;
	public static final int GSYM = 7;
}
