/*
 * Looks up a street address for a coordinate pair with the Bing Maps Locations REST service and
 * returns it as an android.location.Address. getFromLocation sends one GET with 10-second connect
 * and read timeouts and joins the response lines into a single string. It then takes the first
 * resource in the first resource set that has an addressLine, copying country, locality and any
 * admin area, and trims short trailing house numbers. The returned list holds one element, which
 * is null when the request or parsing fails before a usable resource is found.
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

public class ReverseGeocodeBingMaps {
	
/**
 * Appended to every request URL as the key query parameter.
 */
private static String BING_MAPS_KEY = "YOUR_BING_MAPS_KEY";
	
	public static List<android.location.Address> getFromLocation(double lat, double lon, int maxResults){

		ArrayList<Address> retList = new ArrayList<Address>();

		// Coordinates enter in Double's string form, so 44.43 and 26.1 give
		// ".../Locations/44.43,26.1?o=json&key=...".
		String address = "http://dev.virtualearth.net/REST/v1/Locations/"+lat+","+lon+"?o=json&key=" + BING_MAPS_KEY;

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
			// readLine drops line breaks. A network error leaves whatever was read, often "",
			// which then fails JSON parsing and yields a list holding only null.
			while((buff = br.readLine()) != null){
				response += buff;
			}

		} catch (IOException e) {
		}
		httpClient.getConnectionManager().shutdown();

		
		JSONObject jsonObject;
		Address tmpAddy = null;
		try {
			jsonObject = new JSONObject(response);

			// Throws if the first resource has no address, which ends the lookup.
			JSONObject jsonAddress = jsonObject.getJSONArray("resourceSets").getJSONObject(0).getJSONArray("resources").getJSONObject(0).getJSONObject("address");
			
			JSONArray resources = jsonObject.getJSONArray("resourceSets").getJSONObject(0).getJSONArray("resources");
			for (int i=0; i<resources.length(); i++){
				JSONObject adrs = resources.getJSONObject(i).getJSONObject("address");
				
				// A missing addressLine reads as "/" and skips the resource, so the first resource
				// with a street line is used and the break stops the loop there.
				if (adrs.optString("addressLine", "/").equals("/")){
					continue;
				}
				tmpAddy = new Address(Locale.getDefault());

				tmpAddy.setCountryName(adrs.getString("countryRegion"));
				tmpAddy.setLocality(adrs.getString("locality"));
				
				// subThoroughfare is set to empty; any house number that is kept stays inside the
				// address line.
				tmpAddy.setSubThoroughfare("");
				
				if(!adrs.optString("adminDistrict1", ".").equals(".")){
					tmpAddy.setAdminArea(adrs.getString("adminDistrict1"));
				}

				String lineAddy = adrs.getString("addressLine");
				String myAddy = "";

				// a trailing number is kept only when it has at least 4 characters
				if((lineAddy.charAt(lineAddy.length()-1) >= '0' && lineAddy.charAt(lineAddy.length()-1) <= '9')){
					// Example: "Strada Lunga 12" splits into three words and "12" has only two
					// characters, giving "Strada Lunga " with its trailing space, while "Route
					// 1234" stays whole.
					String[] tmpVector = lineAddy.split(" ");
					for (int j=0; j<tmpVector.length-1; j++){
						myAddy = myAddy + tmpVector[j] + " ";
					}


					if(tmpVector[tmpVector.length-1].length() >= 4){
						myAddy = myAddy + tmpVector[tmpVector.length-1];
					}
				}
				else{
					myAddy = lineAddy;
				}

				tmpAddy.setAddressLine(0, myAddy);
				break;
			}		
		}
		catch (JSONException e){
		}
		finally{
			// The finally also runs after a JSONException, so a resource that failed midway, for
			// example one missing its locality, is returned partly filled.
			if(retList != null){
				retList.add(tmpAddy);
			}
		}

		return retList;
   }

}
