/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), a map renderer that is not
 * rebuilt here: only the members the app calls, a plain map with no tiles.
 */
package com.google.android.maps;

/**
 * Pixels of the map view to points: Web Mercator with 256-pixel tiles at the map's zoom level and
 * the map's centre at the middle of the view.
 */
public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	public GeoPoint fromPixels(int x, int y) {
		double world = 256.0 * (1L << map.zoom);
		double lat = Math.toRadians(map.center.getLatitudeE6() / 1E6);
		double centreX = (map.center.getLongitudeE6() / 1E6 / 360 + 0.5) * world;
		double centreY = (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * world;
		double worldX = centreX + x - map.getWidth() / 2.0;
		double worldY = centreY + y - map.getHeight() / 2.0;
		double lon = (worldX / world - 0.5) * 360;
		lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / world))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}
}
