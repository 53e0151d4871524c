/*
 * Reverse-geocodes a coordinate pair through the Google Geocoding JSON service, asking for English
 * names, and returns up to maxResults android.location.Address objects. getFromLocation performs
 * one GET with 10-second timeouts and joins the response lines. It then walks the results array in
 * order, building each Address from the types listed on its address_components. Results without
 * address_components are skipped, and a response that is not JSON or lacks "results" yields an
 * empty list.
 */
package ro.velverex.android.clevertaxi.core;

import android.location.Address;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocodeGoogleMaps {
	
	public static List<android.location.Address> getFromLocation(double lat, double lon, int maxResults){

		List<Address> retList = new ArrayList<Address>();

		String address = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lon + "&sensor=false&language=EN";

		String response = "";

		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
		HttpConnectionParams.setSoTimeout(httpParameters, 10000);
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
		HttpConnectionParams.setTcpNoDelay(httpParameters, true);

		HttpGet httpGet = new HttpGet(address);

		try {
			HttpResponse httpResponse = httpClient.execute(httpGet);
			HttpEntity httpEntity = httpResponse.getEntity();

			BufferedReader br = new BufferedReader(new InputStreamReader(httpEntity.getContent()));

			String buff;
			while((buff = br.readLine()) != null){
				response += buff;
			}

		} catch (IOException e) {
		}
		// Releases the client's connections once the body has been read or the read has failed.
		httpClient.getConnectionManager().shutdown();

		JSONArray jsonA;
		try {
			JSONObject jsonObject = new JSONObject(response);

			jsonA = jsonObject.getJSONArray("results");
		} catch (JSONException e) {
			return retList;
		}

		// The bound i <= maxResults - 1 caps the output at maxResults entries; with maxResults 0
		// or less, the loop never runs and the list is empty.
		for(int i = 0; i < jsonA.length() && i <= maxResults - 1; i++){
			Address addy = new Address(Locale.getDefault());

			JSONArray adrc = null;
			try{
				JSONObject jsl = jsonA.getJSONObject(i);
				adrc = jsl.getJSONArray("address_components");
			}
			catch (JSONException e){
			}
			if(adrc == null){
				continue;
			}

			// A component may carry several types, and each matching type writes its field; a
			// later component overwrites an earlier one, so whichever of
			// administrative_area_level_1 and level_2 comes last sets the admin area.
			for (int j=0; j<adrc.length(); j++){
				try{
					JSONObject adrs = adrc.getJSONObject(j);
					JSONArray types = adrs.getJSONArray("types");
					for (int k=0; k<types.length(); k++){
						if (types.getString(k).equals("route")){
							addy.setAddressLine(0, adrs.getString("long_name"));
							addy.setThoroughfare(adrs.getString("long_name"));
						}else if (types.getString(k).equals("country")){
							addy.setCountryName(adrs.getString("long_name"));
							addy.setCountryCode(adrs.getString("short_name"));
						}else if (types.getString(k).equals("locality")){
							addy.setLocality(adrs.getString("long_name"));
						}else if (types.getString(k).equals("administrative_area_level_1")){
							addy.setAdminArea(adrs.getString("long_name"));
						}else if (types.getString(k).equals("administrative_area_level_2")){
							addy.setAdminArea(adrs.getString("long_name"));
						}else if (types.getString(k).equals("postal_code")){
							addy.setPostalCode(adrs.getString("long_name"));
						}else if (types.getString(k).equals("street_number")){
							addy.setSubThoroughfare(adrs.getString("long_name"));
						}
					}
				}catch(JSONException e){
				}
			}

			// Added even when no component matched, so an entry may have no fields set.
			retList.add(addy);
		}

		return retList;
	}

}
