/*
 * Holds one address as public fields and converts it to and from a flat JSON object whose keys
 * match the field names, so addressToJSON and addressFromJSON round-trip each other. Values are
 * stored as given, with no checks.
 */
package ro.velverex.android.clevertaxi.extension;

import org.json.JSONException;
import org.json.JSONObject;

public class Address {
	public String name,street,streetNo,building,entrance,localityName,address_details;
	public double gps_lat,gps_lng;
	
	/**
	 * Takes the nine values in field order, with address_name filling name; the empty-string
	 * defaults set first are replaced by the arguments, so a null argument is stored as null.
	 */
	public Address(String address_name, String street, String streetNo,
			String building, String entrance, String localityName, String address_details, double gps_lat,double gps_lng) {
		this.name = this.street = this.streetNo = this.building = this.entrance = this.localityName = this.address_details ="";
		this.gps_lat = this.gps_lng = 0.;
		
		this.name = address_name;
		this.street = street;
		this.streetNo = streetNo;
		this.building = building;
		this.entrance = entrance;
		this.localityName = localityName;
		this.address_details = address_details;
		this.gps_lat = gps_lat;
		this.gps_lng = gps_lng;
	}
	
	public JSONObject addressToJSON() {
		JSONObject jObj = new JSONObject();
		// put throws JSONException for a NaN or infinite coordinate, and the catch then returns
		// the object holding only the keys put before that point.
		try {
			jObj.put("name", name);
			jObj.put("street", street);
			jObj.put("streetNo", streetNo);
			jObj.put("building", building);
			jObj.put("entrance", entrance);
			jObj.put("localityName", localityName);
			jObj.put("address_details", address_details);
			jObj.put("gps_lat", gps_lat);
			jObj.put("gps_lng", gps_lng);
		} catch (JSONException e) {
		}
		return jObj;
	}
	
	/**
	 * Missing keys give "" for the strings and NaN for the coordinates, which is how optString and
	 * optDouble fall back, so a partial object still yields an Address.
	 */
	public static Address addressFromJSON(JSONObject jObj) {
		String address_name = jObj.optString("name");
		String street = jObj.optString("street");
		String streetNo = jObj.optString("streetNo");
		String building = jObj.optString("building");
		String entrance = jObj.optString("entrance");
		String localityName = jObj.optString("localityName");
		String address_details = jObj.optString("address_details");
		double gps_lat = jObj.optDouble("gps_lat");
		double gps_lng = jObj.optDouble("gps_lng");
		return new Address(address_name, street, streetNo, building, entrance, localityName, address_details, gps_lat, gps_lng);
	}
}
