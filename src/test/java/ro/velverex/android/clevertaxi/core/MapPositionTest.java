/*
 * Follows the map screen from Main's Order online through a first-time info dialog, a simulated
 * GPS fix and a drag of the map. Each map centre is looked up as an address, which is shown in the
 * address field and copied into Repository. The test waits for these lookups with
 * OrderTest.idleUntil, because they finish on background threads. A fresh WebServices is opened
 * before each test and closed after it.
 */
package ro.velverex.android.clevertaxi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ro.velverex.android.clevertaxi.granttaxi.R;
import standin.WebServices;

@RunWith(RobolectricTestRunner.class)
public class MapPositionTest {
	private final Repository repository = Repository.getInstance();
	private final Application app = RuntimeEnvironment.getApplication();
	private WebServices web;

	@Before
	public void startWebServices() throws Exception {
		web = new WebServices();
	}

	@After
	public void stopWebServices() {
		web.close();
	}

	private static String address(MapPosition screen) {
		return ((EditText) screen.findViewById(R.id.etAddress)).getText().toString();
	}

	/** The host's renderer: one frame of the map. */
	private static void frame(MapView map) {
		// Drawing into a throwaway bitmap the size of the map runs the map's draw pass as the
		// display would.
		map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	private static void drag(MapView map, float dx, float dy) {
		// A one-finger gesture from the map's centre: down, a move by (dx, dy) after 50 ms, and up
		// at the same point after 100 ms.
		long now = SystemClock.uptimeMillis();
		float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		// Two frames are drawn after the gesture, before the test polls for the new address.
		frame(map);
		frame(map);
	}

	@Test
	public void locatedAndDraggedCentresAreLookedUpAndOrderOpensDetails() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		main.findViewById(R.id.bOrderOnline).performClick();
		MapPosition screen = Robolectric.buildActivity(MapPosition.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Dialog info = ShadowDialog.getLatestDialog();
		((CheckBox) info.findViewById(R.id.cbDontShow)).setChecked(true);
		// Ticking "don't show" before OK stores showMapPositionInfo as false, and the position
		// toast follows.
		info.findViewById(R.id.bOk).performClick();
		assertFalse(app.getSharedPreferences("settings", 0).getBoolean("showMapPositionInfo", true));
		assertEquals(repository.selectPositionToast, ShadowToast.getTextOfLatestToast());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(44.4314);
		fix.setLongitude(26.1018);
		fix.setAccuracy(20);
		// Robolectric delivers the fix to the location listeners.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		OrderTest.idleUntil(() -> screen.findViewById(R.id.bOrder).getVisibility() == View.VISIBLE);
		assertEquals("Strada Lipscani  , Bucharest", address(screen));
		assertEquals("Bucharest", repository.localityName);
		// networkLocationLat must hold the fix exactly, while currentLatitude only has to be
		// within 0.001 of it.
		assertEquals(44.4314, repository.networkLocationLat, 1e-6);
		assertEquals(44.4314, repository.currentLatitude, 0.001);

		// 200 pixels at zoom 17 to the east: the next row of the table
		MapView map = (MapView) screen.findViewById(R.id.mapview);
		// At zoom 17, a 256-pixel tile grid gives 360 / (256 × 2^17) ≈ 1.07e-5 degrees per pixel.
		// 200 pixels are therefore about 0.0021 degrees, taking longitude 26.1018 to about
		// 26.1039. Dragging the finger left moves the centre east.
		drag(map, -200, 0);
		OrderTest.idleUntil(() -> address(screen).startsWith("Strada Smardan 1234"));
		assertEquals(26.1039, repository.currentLongitude, 0.001);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.bOrder).getVisibility());

		screen.findViewById(R.id.bOrder).performClick();
		assertEquals(DateClient.class, shadowOf(shadowOf(screen).getNextStartedActivity()).getIntentClass());

		ZoomControls zoom = (ZoomControls) screen.findViewById(R.id.zoomControls1);
		((View) zoom.getChildAt(1)).performClick();
		assertEquals(18, map.getZoomLevel());
		screen.findViewById(R.id.bCancel).performClick();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void showCoordsCentresOnTheRepositoryPoint() {
		Robolectric.buildActivity(Main.class).setup();
		repository.currentLatitude = 45.35;
		repository.currentLongitude = 25.55;
		Intent intent = new Intent(app, MapPosition.class).putExtra("show_coords", true);
		MapPosition screen = Robolectric.buildActivity(MapPosition.class, intent).setup().get();
		MapView map = (MapView) screen.findViewById(R.id.mapview);
		// The point at the middle pixel of the map, in micro-degrees: 45.35 gives 45350000 and
		// 25.55 gives 25550000, to within 10.
		GeoPoint centre = map.getProjection().fromPixels(map.getWidth() / 2, map.getHeight() / 2);
		assertEquals(45350000, centre.getLatitudeE6(), 10);
		assertEquals(25550000, centre.getLongitudeE6(), 10);
	}

	@Test
	public void aPlaceWithoutStreetStillEndsTheLookupAndDropsTheOldAddress() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		repository.street = "Strada Lipscani";
		repository.localityName = "Bucharest";
		MapPosition screen = Robolectric.buildActivity(MapPosition.class).setup().get();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(44.7);
		fix.setLongitude(26.17);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		OrderTest.idleUntil(() -> screen.findViewById(R.id.bOrder).getVisibility() == View.VISIBLE);
		// With no street and no locality at the new place, the field holds only its separators,
		// and the earlier "Strada Lipscani" is gone. The Order button still appears, so the lookup
		// ended.
		assertEquals(" , ", address(screen));
	}
}
