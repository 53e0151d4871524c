/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), a map renderer that is not
 * rebuilt here: only the members the app calls, a plain map with no tiles.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over the map, every time the map draws. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Returns true when the overlay wants to be drawn again at once. */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}
}
