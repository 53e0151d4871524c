/*
 * Builds a reverse-geocoding query from a latitude/longitude pair, fetches it over HTTP and reads
 * the "street" value of the first result in the returned JSON. It returns an empty string whenever
 * any step yields nothing.
 */
package ro.velverex.android.clevertaxi.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReverseGeocodeYahooPlaceFinder {
	
	public static String getFromLocation(double lat, double lon) {
		
		// The coordinates are joined as "lat,lon" using default double formatting, so 44.43 and
		// 26.1 give q=44.43,26.1.
		String urlStr = "http://where.yahooapis.com/geocode?q=".concat(lat+ "," +lon).concat("&&flags=J&gflags=R&appid=YOUR_APP_ID");
    	String rawResponse = "";
        JSONObject jsonObj = null;
        JSONArray results = null;
    	
        // call http resource
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(urlStr);

        
        HttpResponse response;
		try {
			response = httpClient.execute(request);

	        HttpEntity entity = response.getEntity();

	        BufferedReader r = new BufferedReader(new InputStreamReader(entity.getContent()));
			String line;
			while((line=r.readLine())!=null){
				// Lines are joined without separators, which the JSON parse below does not need.
				rawResponse = rawResponse + line;
			}
		} catch (IOException e) {
			//Silent fail.
		}	
		// The connection manager is shut down both after a full read and after an IOException.
		httpClient.getConnectionManager().shutdown();
		
		// convert raw response in JSON object
		try {
			// After a failed read the response is empty, so this throws and jsonObj stays null.
			// Every later step is then skipped and "" is returned.
			jsonObj = new JSONObject(rawResponse);
		} catch (JSONException je) {
		}
		
		// process JSON; when a lookup fails the previous object is kept
		if (jsonObj != null) {
			try {
				jsonObj = jsonObj.getJSONObject("ResultSet");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (jsonObj != null) {
			try {
				results = jsonObj.getJSONArray("Results");
			} catch (JSONException je) {
			}			
		}
		
		if(results!=null){
			try{
				// Only the first result is used. With an empty array this throws, jsonObj stays
				// the ResultSet object, and "street" is read from that object instead.
				jsonObj=results.getJSONObject(0);
			} catch (JSONException je) {
			}			
		}
		String location="";
		if(jsonObj!=null){
			try{
				location=jsonObj.getString("street");
			} catch (JSONException je) {
			}			
		}
		if(location==null)location="";
		// Only the text before the first comma is kept, so "Main St, 5" becomes "Main St".
		if(location.contains(",")) location=location.split(",")[0];
		
		return location;		
	}
}
