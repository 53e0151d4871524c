/*
 * Stand-in for the web services the app calls, which cannot be had here: the Bing, Nominatim,
 * Google and Yahoo reverse geocoders over HTTP, answering from the small table of places in
 * stubs/places.csv, and the company's web service, whose comment.php takes feedback over HTTPS
 * only. Started in-process by the tests on 127.0.0.1 ports 80 and 443; stubs/hosts maps the
 * services' host names there. The HTTPS key is the one the build makes in the test JVM's trust
 * store.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServices implements Closeable {
	/** How far from the asked point a place still answers, in metres. */
	static final double NEAR = 150;

	private final HttpServer server;
	private final HttpsServer secureServer;
	private final List<String[]> places = new ArrayList<String[]>();
	private final BlockingQueue<String> printed = new LinkedBlockingQueue<String>();

	public WebServices() throws IOException {
		List<String> lines = Files.readAllLines(Paths.get("stubs/places.csv"));
		for (String line : lines.subList(1, lines.size()))
			places.add(line.split(",", -1));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", this::handle);
		server.start();
		secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		secureServer.createContext("/", this::handle);
		secureServer.start();
	}

	/** TLS with the key and certificate in the test JVM's trust store. */
	private static SSLContext sslContext() throws IOException {
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(keys, password);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void close() {
		server.stop(0);
		secureServer.stop(0);
	}

	/** The next line printed, waiting up to ten seconds for it; null when none came. */
	public String nextLine() throws InterruptedException {
		return printed.poll(10, TimeUnit.SECONDS);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
		String body;
		try {
			if (path.startsWith("/REST/v1/Locations/"))
				body = bing(path.substring("/REST/v1/Locations/".length()));
			else if (path.equals("/reverse"))
				body = nominatim(query.get("lat") + "," + query.get("lon"));
			else if (path.equals("/maps/api/geocode/json"))
				body = google(query.get("latlng"));
			else if (path.equals("/geocode"))
				body = yahoo(query.get("q"));
			else if (path.equals("/comment.php") && exchange.getRequestMethod().equals("POST") && exchange instanceof HttpsExchange
					&& exchange.getRequestHeaders().getFirst("Host").startsWith("app2.cabhub.example"))
				body = comment(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
			else
				body = null;
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Prints the feedback's fields as one line. */
	private String comment(Map<String, String> form) {
		String line = "comment=" + form.get("comment") + " email=" + form.get("email") + " device_id=" + form.get("device_id")
				+ " imei=" + form.get("imei") + " model=" + form.get("model") + " app-version=" + form.get("app-version")
				+ " company_id=" + form.get("company_id");
		System.out.println("web service: " + line);
		printed.add(line);
		return "Thank you";
	}

	static Map<String, String> form(String raw) {
		Map<String, String> values = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&"))
				if (pair.contains("="))
					values.put(URLDecoder.decode(pair.substring(0, pair.indexOf('=')), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), StandardCharsets.UTF_8));
		return values;
	}

	/** The places within NEAR of "lat,lon", nearest first. */
	private List<String[]> near(String latLon) {
		String[] point = latLon.split(",");
		double lat = Double.parseDouble(point[0]), lon = Double.parseDouble(point[1]);
		List<String[]> found = new ArrayList<String[]>();
		for (String[] place : places)
			if (distance(place, lat, lon) <= NEAR)
				found.add(place);
		found.sort(Comparator.comparingDouble(place -> distance(place, lat, lon)));
		return found;
	}

	private static double distance(String[] place, double lat, double lon) {
		double dLat = Math.toRadians(Double.parseDouble(place[6]) - lat);
		double dLon = Math.toRadians(Double.parseDouble(place[7]) - lon) * Math.cos(Math.toRadians(lat));
		return 6371000 * Math.sqrt(dLat * dLat + dLon * dLon);
	}

	private String bing(String latLon) throws JSONException {
		JSONArray resources = new JSONArray();
		for (String[] place : near(latLon)) {
			JSONObject address = new JSONObject().put("locality", place[2]).put("countryRegion", place[4]).put("postalCode", place[5]);
			if (!place[0].isEmpty())
				address.put("addressLine", place[0] + " " + place[1]);
			resources.put(new JSONObject().put("address", address));
		}
		return new JSONObject().put("resourceSets", new JSONArray().put(new JSONObject().put("resources", resources))).toString();
	}

	private String nominatim(String latLon) throws JSONException {
		List<String[]> found = near(latLon);
		if (found.isEmpty())
			return new JSONObject().put("error", "Unable to geocode").toString();
		String[] place = found.get(0);
		JSONObject address = new JSONObject().put(place[3], place[2]).put("country", place[4]).put("postcode", place[5]);
		if (!place[0].isEmpty())
			address.put("road", place[0]).put("house_number", place[1]);
		return new JSONObject().put("lat", place[6]).put("lon", place[7]).put("address", address).toString();
	}

	private String google(String latLon) throws JSONException {
		JSONArray results = new JSONArray();
		for (String[] place : near(latLon)) {
			JSONArray components = new JSONArray();
			if (!place[0].isEmpty()) {
				components.put(component(place[1], place[1], "street_number"));
				components.put(component(place[0], place[0], "route"));
			}
			components.put(component(place[2], place[2], "locality", "political"));
			// The short name is the first two letters of the country name upper-cased, unlike
			// Google, which gives the ISO 3166 code; the two differ for Germany, GE against DE.
			components.put(component(place[4], place[4].substring(0, 2).toUpperCase(), "country", "political"));
			components.put(component(place[5], place[5], "postal_code"));
			results.put(new JSONObject().put("address_components", components));
		}
		return new JSONObject().put("results", results).put("status", results.length() == 0 ? "ZERO_RESULTS" : "OK").toString();
	}

	private static JSONObject component(String longName, String shortName, String... types) throws JSONException {
		return new JSONObject().put("long_name", longName).put("short_name", shortName).put("types", new JSONArray(types));
	}

	private String yahoo(String latLon) throws JSONException {
		JSONArray results = new JSONArray();
		for (String[] place : near(latLon))
			results.put(new JSONObject().put("street", place[0] + " " + place[1] + ", " + place[2]).put("city", place[2]));
		return new JSONObject().put("ResultSet", new JSONObject().put("Found", results.length()).put("Results", results)).toString();
	}
}
