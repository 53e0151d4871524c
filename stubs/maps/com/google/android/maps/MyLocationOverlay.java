/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), a map renderer that is not
 * rebuilt here: only the members the app calls, a plain map with no tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Follows the device's GPS and network locations while enabled and keeps the last fix. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private Location lastFix = null;

	/**
	 * mapView is ignored and draw is not overridden, so nothing marks the location, unlike the
	 * add-on, which draws the device's position on the map.
	 */
	public MyLocationOverlay(Context context, MapView mapView) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public boolean enableMyLocation() {
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
		return true;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	/** Runs the runnable on the UI thread once a fix exists: at once when there is one already. */
	public synchronized boolean runOnFirstFix(Runnable runnable) {
		if (lastFix != null) {
			uiHandler.post(runnable);
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	public synchronized GeoPoint getMyLocation() {
		if (lastFix == null)
			return null;
		return new GeoPoint((int) Math.round(lastFix.getLatitude() * 1E6), (int) Math.round(lastFix.getLongitude() * 1E6));
	}

	public synchronized Location getLastFix() {
		return lastFix;
	}

	@Override
	public synchronized void onLocationChanged(Location location) {
		lastFix = location;
		for (Runnable runnable : firstFixRunnables)
			uiHandler.post(runnable);
		firstFixRunnables.clear();
	}
}
