/*
 * Runs each of the app's reverse geocoders against the in-process WebServices, which answer from a
 * table of places, and checks how each one turns the service's reply into addresses or a street
 * string. The servers start once for the class and stop after its last test, so every test shares
 * them.
 */
package ro.velverex.android.clevertaxi.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.location.Address;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.WebServices;

@RunWith(RobolectricTestRunner.class)
public class ReverseGeocodeTest {
	private static WebServices web;

	@BeforeClass
	public static void startWebServices() throws Exception {
		web = new WebServices();
	}

	@AfterClass
	public static void stopWebServices() {
		web.close();
	}

	@Test
	public void bingKeepsATrailingHouseNumberOnlyFromFourCharacters() {
		// The Nominatim case below shows house number 12 at this point, and the stub sends Bing
		// "Strada Lipscani 12"; the expected line keeps the street and its space but drops the 12,
		// while the four-character 1234 below is kept.
		assertEquals("Strada Lipscani ", ReverseGeocodeBingMaps.getFromLocation(44.4314, 26.1018, 1).get(0).getAddressLine(0));
		Address kept = ReverseGeocodeBingMaps.getFromLocation(44.4314, 26.103946, 1).get(0);
		assertEquals("Strada Smardan 1234", kept.getAddressLine(0));
		assertEquals("Bucharest", kept.getLocality());
		// Nothing is near 10,10, so the stub's resources array is empty, and the list returned is
		// expected to hold null as its first element rather than be empty.
		assertNull(ReverseGeocodeBingMaps.getFromLocation(10, 10, 1).get(0));
	}

	@Test
	public void nominatimLocalityFallsBackFromCityToTownToVillageToStateAndNoRoadGivesNull() {
		Address city = ReverseGeocodeOpenStreetMap.getFromLocation(44.4314, 26.1018, 1).get(0);
		assertEquals("Strada Lipscani", city.getAddressLine(0));
		assertEquals("12", city.getSubThoroughfare());
		assertEquals("Bucharest", city.getLocality());
		assertEquals("Sinaia", ReverseGeocodeOpenStreetMap.getFromLocation(45.35, 25.55, 1).get(0).getLocality());
		assertEquals("Moieciu", ReverseGeocodeOpenStreetMap.getFromLocation(45.5, 25.33, 1).get(0).getLocality());
		assertEquals("Ilfov", ReverseGeocodeOpenStreetMap.getFromLocation(44.6, 26.0, 1).get(0).getLocality());
		// Here the whole result is expected to be null, not a list holding null as Bing gives.
		assertNull(ReverseGeocodeOpenStreetMap.getFromLocation(44.7, 26.17, 1));
	}

	@Test
	public void googleReadsComponentsAndStopsAtMaxResults() {
		Address address = ReverseGeocodeGoogleMaps.getFromLocation(45.35, 25.55, 5).get(0);
		assertEquals("Strada Mare", address.getAddressLine(0));
		assertEquals("Strada Mare", address.getThoroughfare());
		assertEquals("7", address.getSubThoroughfare());
		assertEquals("Sinaia", address.getLocality());
		assertEquals("106100", address.getPostalCode());
		assertEquals("RO", address.getCountryCode());
		// halfway between the two Bucharest rows both are near
		List<Address> two = ReverseGeocodeGoogleMaps.getFromLocation(44.4314, 26.102873, 5);
		// Both rows lie within the stub's 150 m, so with room for five both come back; with
		// maxResults 1 only the nearer is kept, and with nothing near the list is empty rather
		// than null.
		assertEquals(2, two.size());
		assertEquals(1, ReverseGeocodeGoogleMaps.getFromLocation(44.4314, 26.102873, 1).size());
		assertEquals(0, ReverseGeocodeGoogleMaps.getFromLocation(10, 10, 1).size());
	}

	@Test
	public void yahooGivesTheStreetBeforeItsFirstComma() {
		assertEquals("Strada Mare 7", ReverseGeocodeYahooPlaceFinder.getFromLocation(45.35, 25.55));
		// With nothing near, the expected result is an empty string, not null.
		assertEquals("", ReverseGeocodeYahooPlaceFinder.getFromLocation(10, 10));
	}
}
