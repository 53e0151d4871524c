/*
 * Stand-in for the Google Maps add-on (com.google.android.maps), a map renderer that is not
 * rebuilt here: only the members the app calls, a plain map with no tiles.
 */
package com.google.android.maps;

import android.app.Activity;

/** The activity that holds a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
