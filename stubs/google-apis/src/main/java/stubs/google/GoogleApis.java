// Stand-in for Google's Places web service (place/textsearch/json, place/autocomplete/json) and Geocoding web service
// (geocode/json) at maps.googleapis.com, over http on 127.0.0.1:80 and https on 127.0.0.1:443. It answers from the
// gazetteer.json beside it: text search returns the entries whose name or address contains the query (types=airport keeps
// airports), autocomplete predicts the entries whose description contains the input (those starting with it first),
// geocoding by latlng returns the entries within 2 km nearest first and by address the entries containing it.
// Places calls need a non-empty key, else REQUEST_DENIED; geocode calls carry none and need none.
package stubs.google;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GoogleApis {
	static final double RADIUS_KM = 2;
	static final List<JsonObject> places = new ArrayList<>();
	static boolean started;

	public static synchronized void start() {
		if (started)
			return;
		try {
			for (JsonElement e : JsonParser.parseReader(new InputStreamReader(GoogleApis.class.getResourceAsStream("gazetteer.json"), UTF_8)).getAsJsonArray())
				places.add(e.getAsJsonObject());
			char[] password = System.getProperty("stubs.google.keystore.password").toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(System.getProperty("stubs.google.keystore"))) {
				keyStore.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
			kmf.init(keyStore, password);
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0), https }) {
				server.createContext("/maps/api/place/textsearch/json", x -> reply(x, textSearch(params(x))));
				server.createContext("/maps/api/place/autocomplete/json", x -> reply(x, autocomplete(params(x))));
				server.createContext("/maps/api/geocode/json", x -> reply(x, geocode(params(x))));
				server.start();
			}
			started = true;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static JsonObject textSearch(Map<String, String> p) {
		// Any non-empty key is accepted, unlike the Places service, which answers REQUEST_DENIED
		// for a key it does not recognise.
		if (p.getOrDefault("key", "").isEmpty())
			return denied("results");
		// A missing query matches every entry here, where the Places service answers
		// INVALID_REQUEST; all matches come back in one page, with no 20-result limit or
		// next_page_token.
		String query = lower(p.getOrDefault("query", "")), types = p.get("types");
		JsonArray results = new JsonArray();
		for (JsonObject e : places)
			if (lower(text(e)).contains(query) && (types == null || hasType(e, types.split("\\|")))) {
				JsonObject result = e.deepCopy();
				result.remove("address_components");
				results.add(result);
			}
		return answer("results", results);
	}

	static JsonObject autocomplete(Map<String, String> p) {
		if (p.getOrDefault("key", "").isEmpty())
			return denied("predictions");
		String input = lower(p.getOrDefault("input", ""));
		JsonArray predictions = new JsonArray();
		// Every matching entry is predicted, with only description, place_id and types, where the
		// Places service returns at most five predictions and also gives matched_substrings, terms
		// and structured_formatting.
		places.stream().filter(e -> lower(text(e)).contains(input)).sorted(Comparator.comparing(e -> !lower(text(e)).startsWith(input))).forEach(e -> {
			JsonObject prediction = new JsonObject();
			prediction.addProperty("description", text(e));
			prediction.add("place_id", e.get("place_id"));
			prediction.add("types", e.get("types"));
			predictions.add(prediction);
		});
		return answer("predictions", predictions);
	}

	static JsonObject geocode(Map<String, String> p) {
		// No key is checked, and a request with neither latlng nor address returns every entry,
		// unlike the Geocoding service, which answers REQUEST_DENIED without a key and
		// INVALID_REQUEST without either parameter.
		List<JsonObject> found = new ArrayList<>();
		if (p.containsKey("latlng")) {
			String[] latlng = p.get("latlng").split(",");
			double lat = Double.parseDouble(latlng[0]), lng = Double.parseDouble(latlng[1]);
			places.stream().filter(e -> km(e, lat, lng) <= RADIUS_KM).sorted(Comparator.comparingDouble(e -> km(e, lat, lng))).forEach(found::add);
		} else {
			String address = lower(p.getOrDefault("address", ""));
			places.stream().filter(e -> lower(text(e)).contains(address)).forEach(found::add);
		}
		JsonArray results = new JsonArray();
		for (JsonObject e : found) {
			JsonObject result = e.deepCopy();
			result.remove("name");
			results.add(result);
		}
		return answer("results", results);
	}

	// The name and the address together, e.g. "Miami International Airport, 2100 NW 42nd Ave, Miami, FL 33142, USA";
	// a street address's name is already the start of its address.
	static String text(JsonObject e) {
		String name = e.get("name").getAsString(), address = e.get("formatted_address").getAsString();
		return address.startsWith(name) ? address : name + ", " + address;
	}

	static boolean hasType(JsonObject e, String[] types) {
		for (String type : types)
			for (JsonElement t : e.getAsJsonArray("types"))
				if (t.getAsString().equals(type))
					return true;
		return false;
	}

	static double km(JsonObject e, double lat, double lng) {
		JsonObject location = e.getAsJsonObject("geometry").getAsJsonObject("location");
		return Math.hypot(location.get("lat").getAsDouble() - lat, (location.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat))) * 111.2;
	}

	static String lower(String s) {
		return s.toLowerCase(Locale.ROOT);
	}

	static JsonObject answer(String field, JsonArray found) {
		JsonObject body = new JsonObject();
		body.add(field, found);
		body.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
		return body;
	}

	static JsonObject denied(String field) {
		JsonObject body = answer(field, new JsonArray());
		body.addProperty("status", "REQUEST_DENIED");
		body.addProperty("error_message", "You must use an API key to authenticate each request to Google Maps Platform APIs.");
		return body;
	}

	static Map<String, String> params(HttpExchange x) {
		Map<String, String> p = new HashMap<>();
		String query = x.getRequestURI().getRawQuery();
		if (query != null)
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
		return p;
	}

	static void reply(HttpExchange x, JsonObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		x.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(bytes);
		}
	}
}
