package com.ixnerio.androidpmp;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
