/*
 * Wraps a LocationListener: each location update goes through Util.modifyLocation before the
 * wrapped listener gets it, and status and provider events are passed on unchanged.
 */
package com.ixnerio.pmpHooks.wrappers;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.ixnerio.androidpmp.Util;

/**
 * Hands the wrapped listener fake locations (Util.modifyLocation) in place of the real ones.
 */
public class FakeLocationListener implements LocationListener {

	private final LocationListener listener;

	public FakeLocationListener(LocationListener listener) {
		this.listener = listener;
	}

	@Override
	public void onLocationChanged(Location location) {
		// The wrapped listener receives the same Location object that was just given to
		// Util.modifyLocation; the method's return value is not used.
		Util.modifyLocation(location);
		listener.onLocationChanged(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		listener.onStatusChanged(provider, status, extras);
	}

	@Override
	public void onProviderEnabled(String provider) {
		listener.onProviderEnabled(provider);
	}

	@Override
	public void onProviderDisabled(String provider) {
		listener.onProviderDisabled(provider);
	}
}
