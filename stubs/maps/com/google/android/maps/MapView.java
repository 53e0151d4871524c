/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), a map renderer that is not
 * rebuilt here: only the members the app calls, a plain map with no tiles.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a centre and a zoom level, pans the centre with the finger, and draws a plain background
 * (light green for the map, dark blue for satellite) and then each overlay.
 */
public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite = false;
	private float lastX, lastY;
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return new Projection(this);
	}

	public int getZoomLevel() {
		return zoom;
	}

	/**
	 * Ignored here, unlike the add-on, which shows zoom buttons on the map when this is on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(30, 50, 110) : Color.rgb(200, 230, 190));
		for (Overlay overlay : overlays)
			overlay.draw(canvas, this, false, getDrawingTime());
	}

	/** The point under the finger stays under it while the finger moves. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			center = getProjection().fromPixels(Math.round(getWidth() / 2f + lastX - event.getX()),
					Math.round(getHeight() / 2f + lastY - event.getY()));
			invalidate();
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
