/*
 * Reverse-geocodes a coordinate pair through the OpenStreetMap Nominatim reverse endpoint and
 * returns at most one android.location.Address. getFromLocation does one GET with 10-second
 * timeouts and parses the "address" object. It fills an Address only when that object names a
 * road, taking the locality from city, then town, then village, then state. When there is no road,
 * callers get null. Otherwise they get a single-element list whose element is null if the response
 * could not be parsed, and partly filled if a later field read failed.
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
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocodeOpenStreetMap {
	
	public static List<android.location.Address> getFromLocation(double lat, double lon, int maxResults){

		ArrayList<Address> retList = new ArrayList<Address>();

		// zoom=18 asks for building-level detail, and addressdetails=1 makes Nominatim include the
		// broken-down "address" object read below.
		String address = "http://nominatim.openstreetmap.org/reverse?format=json&lat="+lat+"&lon="+lon+"&zoom=18&addressdetails=1";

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
		httpClient.getConnectionManager().shutdown();

		
		JSONObject jsonObject;
		JSONObject jsonAddress;
		Address tmpAddy = null;
		try {
			jsonObject = new JSONObject(response);

			jsonAddress = jsonObject.getJSONObject("address");

			tmpAddy = new Address(Locale.getDefault());
			// isNull is true both for an absent key and for a JSON null, so either one leaves the
			// field unset.
			if (!jsonAddress.isNull("road")){
				tmpAddy.setAddressLine(0, jsonAddress.getString("road"));
				if (!jsonAddress.isNull("country")){
					tmpAddy.setCountryName(jsonAddress.getString("country"));
				}
				
				// Example: no city, but town "X" and village "Y", gives locality "X"; with none of
				// the three, the state is used instead.
				if (!jsonAddress.isNull("city")){
					tmpAddy.setLocality(jsonAddress.getString("city"));
				}
				 else{
					 if (!jsonAddress.isNull("town")){
						 tmpAddy.setLocality(jsonAddress.getString("town"));
					 }
					 else{
						 if (!jsonAddress.isNull("village")){
							 tmpAddy.setLocality(jsonAddress.getString("village"));
						 } else{
							 // A missing state throws JSONException here. The catch swallows it
							 // and the finally still adds the Address, with address line and
							 // country set but no locality, house number or postcode.
							 tmpAddy.setLocality(jsonAddress.getString("state"));
						 }
						 
					 }
				 }
				
				
				 if (!jsonAddress.isNull("house_number")){
					 tmpAddy.setSubThoroughfare(jsonAddress.getString("house_number"));
				 }
				 
				 if (!jsonAddress.isNull("postcode")){
					 tmpAddy.setPostalCode(jsonAddress.getString("postcode"));
				 }			
			}
			else{
				// no road in the response: no result list is returned
				return null;
			}
		}
		catch (JSONException e){

		}
		finally{
			// This also runs on the return-null path, but the null return value still wins, so the
			// list built there is discarded.
			if(retList != null){
				retList.add(tmpAddy);
			}
		}

		return retList;
	}

}
