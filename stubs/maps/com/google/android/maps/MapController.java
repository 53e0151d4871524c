/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), a map renderer that is not
 * rebuilt here: only the members the app calls, a plain map with no tiles.
 */
package com.google.android.maps;

import android.os.Handler;
import android.os.Looper;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	/** Zoom levels run from 1 to 21; returns the level set. */
	public int setZoom(int zoomLevel) {
		map.zoom = Math.max(1, Math.min(21, zoomLevel));
		map.invalidate();
		return map.zoom;
	}

	public boolean zoomIn() {
		int old = map.zoom;
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = map.zoom;
		return setZoom(old - 1) != old;
	}

	public void animateTo(GeoPoint point) {
		// The centre jumps here at once, where the add-on animates the map towards the point over
		// time.
		map.center = point;
		map.invalidate();
	}

	/** Moves the centre, then runs the runnable on the UI thread. */
	public void animateTo(GeoPoint point, Runnable runnable) {
		animateTo(point);
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
