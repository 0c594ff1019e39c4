/*
 * Stand-in for the company's booking API, the JSON server that app_company_api_url names.
 * An in-memory server on the JDK's HttpServer that answers the requests the app makes: sign in and out,
 * sign up, profile update, forgot password, saved locations, reservations (create, list upcoming and
 * past, rate), vehicles, and prices computed from the trip's coordinates and each vehicle's rate.
 * Its starting data comes from seed.json beside it; every vehicle image is the placeholder vehicle.png.
 */
package stubs.companyapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class CompanyApi {
	static final int BASE_FARE = 30;
	static final double EARTH_RADIUS_MILES = 3958.8;
	static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	static final Set<String> NEEDS_LOGIN = Set.of("DELETE /sessions", "PATCH /registrations", "GET /locations",
			"POST /locations", "PATCH /locations/{id}", "DELETE /locations/{id}", "GET /reservations", "GET /reservations/old");
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	static List<HttpServer> servers;
	static JsonArray vehicles;
	static Map<Integer, JsonObject> users, locations, reservations;
	static Map<String, Integer> tokens;
	static List<String> requests;
	static int nextId;

	record Reply(int status, JsonElement body) {
	}

	public static synchronized void start(int port) {
		if (servers != null)
			return;
		reset();
		servers = new ArrayList<>();
		try {
			Set<InetAddress> addresses = new LinkedHashSet<>();
			addresses.add(InetAddress.getByName("127.0.0.1"));
			addresses.addAll(Arrays.asList(InetAddress.getAllByName("localhost")));
			for (InetAddress address : addresses) {
				HttpServer server = HttpServer.create(new InetSocketAddress(address, port), 0);
				server.createContext("/", CompanyApi::exchange);
				server.start();
				servers.add(server);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static synchronized void reset() {
		JsonObject seed = JsonParser.parseReader(new InputStreamReader(CompanyApi.class.getResourceAsStream("seed.json"), UTF_8)).getAsJsonObject();
		vehicles = seed.getAsJsonArray("vehicles");
		users = new LinkedHashMap<>();
		locations = new LinkedHashMap<>();
		reservations = new LinkedHashMap<>();
		tokens = new HashMap<>();
		requests = new ArrayList<>();
		nextId = 1;
		for (JsonElement u : seed.getAsJsonArray("users")) {
			JsonObject user = u.getAsJsonObject();
			int userId = user.get("id").getAsInt();
			for (JsonElement l : (JsonArray) user.remove("locations")) {
				l.getAsJsonObject().addProperty("user_id", userId);
				keep(locations, l.getAsJsonObject());
			}
			for (JsonElement r : (JsonArray) user.remove("reservations")) {
				JsonObject reservation = r.getAsJsonObject();
				LocalDate day = LocalDate.now(ZoneOffset.UTC).plusDays(reservation.remove("days").getAsInt());
				LocalTime time = LocalTime.parse(reservation.remove("time").getAsString());
				reservation.addProperty("reservation_time", TIME_FORMAT.format(day.atTime(time).atOffset(ZoneOffset.UTC)));
				reservation.addProperty("user_id", userId);
				keep(reservations, reservation);
			}
			keep(users, user);
		}
	}

	public static synchronized List<String> requests() {
		return new ArrayList<>(requests);
	}

	static void exchange(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getPath();
		if (method.equals("GET") && path.equals("/images/vehicle.png")) {
			byte[] png = CompanyApi.class.getResourceAsStream("vehicle.png").readAllBytes();
			ex.getResponseHeaders().set("Content-Type", "image/png");
			ex.sendResponseHeaders(200, png.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(png);
			}
			return;
		}
		Map<String, String> query = new HashMap<>();
		if (ex.getRequestURI().getRawQuery() != null)
			for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
			}
		String token = query.get("auth_token");
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		Matcher m = authorization == null ? null : Pattern.compile("token=\"?([^\"]*)\"?").matcher(authorization);
		if (m != null && m.find())
			token = m.group(1);
		String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
		Reply reply;
		try {
			reply = answer(method, path, body, query, token);
		} catch (RuntimeException e) {
			reply = new Reply(500, message(e.toString()));
		}
		if (reply.body() == null) {
			ex.sendResponseHeaders(reply.status(), -1);
			ex.close();
			return;
		}
		byte[] bytes = GSON.toJson(reply.body()).getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(reply.status(), bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	static synchronized Reply answer(String method, String path, String body, Map<String, String> query, String token) {
		requests.add(method + " " + path + (body.isEmpty() ? "" : " " + body));
		JsonObject in = body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
		Matcher idMatcher = Pattern.compile("/(\\d+)").matcher(path);
		int id = idMatcher.find() ? Integer.parseInt(idMatcher.group(1)) : -1;
		String route = method + " " + path.replaceAll("/\\d+", "/{id}");
		Integer userId = token == null ? null : tokens.get(token);
		JsonObject user = userId == null ? null : users.get(userId);
		if (user == null && (token != null || NEEDS_LOGIN.contains(route))) {
			JsonObject error = message("You need to sign in or sign up before continuing.");
			error.addProperty("error_code", 401);
			return new Reply(401, error);
		}
		switch (route) {
		case "POST /sessions":
			return signIn(object(in, "user"));
		case "DELETE /sessions":
			tokens.remove(token);
			return new Reply(204, null);
		case "POST /registrations":
			return register(object(in, "user"));
		case "PATCH /registrations":
			return updateProfile(user, object(in, "user"));
		case "PATCH /registrations/forgot_password":
			return forgotPassword(str(object(in, "user"), "email"));
		case "GET /locations":
			JsonArray list = new JsonArray();
			for (JsonObject location : locations.values())
				if (location.get("user_id").getAsInt() == userId)
					list.add(wrap("location", shown(location)));
			return new Reply(200, wrap("locations", list));
		case "POST /locations":
			return createLocation(userId, object(in, "location"));
		case "PATCH /locations/{id}":
		case "DELETE /locations/{id}":
			return changeLocation(userId, id, method.equals("DELETE") ? null : object(in, "location"));
		case "POST /reservations":
			return createReservation(userId, object(in, "reservation"));
		case "GET /reservations":
		case "GET /reservations/old":
			return listReservations(userId, path.endsWith("/old"));
		case "PATCH /reservations/{id}/rate":
			return rate(reservations.get(id), object(in, "reservation"));
		case "GET /vehicles":
			JsonArray all = new JsonArray();
			for (JsonElement vehicle : vehicles)
				all.add(wrap("vehicle", vehicle));
			return new Reply(200, wrap("vehicles", all));
		case "GET /pricings/find":
			return pricings(query);
		default:
			return new Reply(404, message("No route matches " + method + " " + path));
		}
	}

	static Reply signIn(JsonObject credentials) {
		JsonObject user = userByEmail(str(credentials, "email"));
		String password = str(credentials, "password");
		if (user == null || password.isEmpty() || !password.equals(str(user, "password"))) {
			JsonObject error = message("Invalid email or password.");
			error.addProperty("error_code", 401);
			return new Reply(401, error);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, user.get("id").getAsInt());
		JsonObject shown = shown(user);
		shown.addProperty("auth_token", token);
		return new Reply(200, wrap("user", shown));
	}

	static Reply register(JsonObject fields) {
		List<String> errors = new ArrayList<>();
		blanks(errors, fields, false, "first_name", "last_name", "address", "zip_code", "phone", "email", "password");
		checkEmail(errors, "email", str(fields, "email"), null, true);
		if (!errors.isEmpty())
			return new Reply(422, GSON.toJsonTree(errors));
		JsonObject user = fields.deepCopy();
		user.addProperty("id", nextId);
		keep(users, user);
		return new Reply(201, wrap("user", shown(user)));
	}

	static Reply updateProfile(JsonObject user, JsonObject changes) {
		List<String> errors = new ArrayList<>();
		blanks(errors, changes, true, "first_name", "last_name", "address", "zip_code", "phone", "email");
		checkEmail(errors, "email", str(changes, "email"), user, true);
		if (!errors.isEmpty())
			return new Reply(422, GSON.toJsonTree(errors));
		for (Map.Entry<String, JsonElement> change : changes.entrySet())
			if (!change.getKey().equals("id"))
				user.add(change.getKey(), change.getValue());
		return new Reply(200, wrap("user", shown(user)));
	}

	static Reply forgotPassword(String email) {
		if (email.isBlank())
			return new Reply(422, GSON.toJsonTree(List.of("Email can't be blank")));
		if (userByEmail(email) == null)
			return new Reply(422, GSON.toJsonTree(List.of("Email not found")));
		return new Reply(204, null);
	}

	static Reply createLocation(int userId, JsonObject fields) {
		List<String> errors = new ArrayList<>();
		blanks(errors, fields, false, "name", "address_line_1");
		if (!errors.isEmpty())
			return new Reply(422, GSON.toJsonTree(errors));
		JsonObject location = fields.deepCopy();
		location.addProperty("id", nextId);
		location.addProperty("user_id", userId);
		keep(locations, location);
		return new Reply(201, wrap("location", shown(location)));
	}

	/** Deletes the location when changes is null, else applies them. */
	static Reply changeLocation(int userId, int id, JsonObject changes) {
		JsonObject location = locations.get(id);
		if (location == null || location.get("user_id").getAsInt() != userId)
			return new Reply(404, message("Location not found"));
		if (changes == null) {
			locations.remove(id);
			return new Reply(204, null);
		}
		List<String> errors = new ArrayList<>();
		blanks(errors, changes, true, "name", "address_line_1");
		if (!errors.isEmpty())
			return new Reply(422, GSON.toJsonTree(errors));
		for (Map.Entry<String, JsonElement> change : changes.entrySet())
			if (!change.getKey().equals("id"))
				location.add(change.getKey(), change.getValue());
		return new Reply(204, null);
	}

	static Reply createReservation(Integer userId, JsonObject fields) {
		List<String> errors = new ArrayList<>();
		OffsetDateTime pickup = null;
		if (str(fields, "reservation_type").equals("group_travel")) {
			blanks(errors, fields, false, "company_name", "contact_person", "personal_info_phone", "personal_info_email");
			checkEmail(errors, "personal_info_email", str(fields, "personal_info_email"), null, false);
		} else {
			try {
				int[] f = new int[5];
				for (int i = 0; i < 5; i++)
					f[i] = Integer.parseInt(str(fields, "reservation_time(" + (i + 1) + "i)").trim());
				ZoneOffset offset = ZoneOffset.ofTotalSeconds(fields.get("reservation_time_offset").getAsInt() / 1000);
				pickup = LocalDateTime.of(f[0], f[1], f[2], f[3], f[4]).atOffset(offset);
				if (pickup.isBefore(OffsetDateTime.now()))
					errors.add("Reservation time can't be in the past");
			} catch (RuntimeException e) {
				errors.add("Reservation time is invalid");
			}
			if (vehicle(str(fields, "vehicle_id")) == null)
				errors.add("Vehicle is unknown");
			blanks(errors, fields, false, "personal_info_first_name", "personal_info_last_name", "personal_info_email",
					"personal_info_phone", "personal_info_address", "personal_info_city", "personal_info_country",
					"personal_info_zip_code");
			checkEmail(errors, "personal_info_email", str(fields, "personal_info_email"), null, false);
		}
		// a guest's password makes an account; the same e-mail and password again (a round trip's return leg) books under it
		for (JsonObject user : users.values())
			if (userId == null && fields.has("user_password") && str(user, "email").equalsIgnoreCase(str(fields, "personal_info_email"))
					&& str(user, "password").equals(str(fields, "user_password")))
				userId = user.get("id").getAsInt();
		boolean newAccount = userId == null && fields.has("user_password");
		if (newAccount) {
			blanks(errors, fields, false, "user_password");
			checkEmail(errors, "personal_info_email", str(fields, "personal_info_email"), null, true);
		}
		if (!errors.isEmpty())
			return new Reply(422, GSON.toJsonTree(errors.stream().distinct().toList()));
		JsonObject reservation = fields.deepCopy();
		if (newAccount) {
			JsonObject user = new JsonObject();
			for (String key : List.of("first_name", "last_name", "email", "phone", "address", "city", "country", "zip_code"))
				user.addProperty(key, str(fields, "personal_info_" + key));
			user.addProperty("password", str(fields, "user_password"));
			user.addProperty("id", nextId);
			keep(users, user);
			userId = user.get("id").getAsInt();
		}
		for (int i = 1; i <= 5; i++)
			reservation.remove("reservation_time(" + i + "i)");
		reservation.remove("reservation_time_offset");
		reservation.remove("user_password");
		if (pickup != null)
			reservation.addProperty("reservation_time", TIME_FORMAT.format(pickup));
		if (userId != null)
			reservation.addProperty("user_id", userId);
		reservation.addProperty("id", nextId);
		keep(reservations, reservation);
		return new Reply(201, wrap("reservation", shown(reservation)));
	}

	/** Upcoming ones (pickup now or later) soonest first, or past ones latest first. */
	static Reply listReservations(int userId, boolean past) {
		OffsetDateTime now = OffsetDateTime.now();
		List<JsonObject> found = new ArrayList<>();
		for (JsonObject reservation : reservations.values())
			if (reservation.has("user_id") && reservation.get("user_id").getAsInt() == userId && reservation.has("reservation_time")
					&& pickup(reservation).isBefore(now) == past)
				found.add(reservation);
		Comparator<JsonObject> soonestFirst = Comparator.comparing(CompanyApi::pickup);
		found.sort(past ? soonestFirst.reversed() : soonestFirst);
		JsonArray list = new JsonArray();
		for (JsonObject reservation : found)
			list.add(wrap("reservation", shown(reservation)));
		return new Reply(200, wrap("reservations", list));
	}

	static Reply rate(JsonObject reservation, JsonObject rating) {
		if (reservation == null)
			return new Reply(422, message("Reservation not found"));
		if (reservation.has("rating"))
			return new Reply(422, message("This reservation has already been rated"));
		reservation.add("rating", rating.get("rating"));
		reservation.add("rating_comment", rating.get("rating_comment"));
		return new Reply(204, null);
	}

	/** Base fare plus the straight-line distance in miles times the vehicle's rate, for vehicles with enough seats. */
	static Reply pricings(Map<String, String> query) {
		JsonArray list = new JsonArray();
		if (query.keySet().containsAll(List.of("from_latitude", "from_longitude", "to_latitude", "to_longitude"))) {
			double lat1 = Math.toRadians(Double.parseDouble(query.get("from_latitude")));
			double lat2 = Math.toRadians(Double.parseDouble(query.get("to_latitude")));
			double dLon = Math.toRadians(Double.parseDouble(query.get("to_longitude")) - Double.parseDouble(query.get("from_longitude")));
			double a = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
			double miles = 2 * EARTH_RADIUS_MILES * Math.asin(Math.sqrt(a));
			int passengers = Integer.parseInt(query.getOrDefault("num_passengers", "0"));
			for (JsonElement v : vehicles) {
				JsonObject vehicle = v.getAsJsonObject();
				if (vehicle.get("num_passengers").getAsInt() < passengers)
					continue;
				JsonObject pricing = new JsonObject();
				pricing.addProperty("price", BASE_FARE + Math.round(miles * vehicle.get("rate").getAsInt()));
				pricing.add("vehicle", vehicle);
				list.add(wrap("pricing", pricing));
			}
		}
		return new Reply(200, wrap("pricings", list));
	}

	static OffsetDateTime pickup(JsonObject reservation) {
		return OffsetDateTime.parse(str(reservation, "reservation_time"), TIME_FORMAT);
	}

	static JsonObject vehicle(String id) {
		for (JsonElement v : vehicles)
			if (v.getAsJsonObject().get("id").getAsString().equals(id.trim()))
				return v.getAsJsonObject();
		return null;
	}

	static JsonObject userByEmail(String email) {
		for (JsonObject user : users.values())
			if (str(user, "email").equalsIgnoreCase(email.trim()))
				return user;
		return null;
	}

	/** Adds "X can't be blank" for each blank key; with onlySent, only for keys present in fields. */
	static void blanks(List<String> errors, JsonObject fields, boolean onlySent, String... keys) {
		for (String key : keys)
			if ((!onlySent || fields.has(key)) && str(fields, key).isBlank())
				errors.add(label(key) + " can't be blank");
	}

	/** Checks a non-blank e-mail's format and, when unique, that no user but self has it. */
	static void checkEmail(List<String> errors, String key, String email, JsonObject self, boolean unique) {
		if (email.isBlank())
			return;
		JsonObject owner = userByEmail(email);
		if (!email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			errors.add(label(key) + " is invalid");
		else if (unique && owner != null && owner != self)
			errors.add(label(key) + " has already been taken");
	}

	static String label(String key) {
		String words = key.replace('_', ' ');
		return Character.toUpperCase(words.charAt(0)) + words.substring(1);
	}

	static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	static JsonObject object(JsonObject o, String key) {
		return o.has(key) && o.get(key).isJsonObject() ? o.getAsJsonObject(key) : new JsonObject();
	}

	static JsonObject wrap(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	static JsonObject message(String text) {
		JsonObject o = new JsonObject();
		o.addProperty("message", text);
		return o;
	}

	/** The record as the app sees it: without the password and the owner's id. */
	static JsonObject shown(JsonObject record) {
		JsonObject copy = record.deepCopy();
		copy.remove("password");
		copy.remove("user_id");
		return copy;
	}

	static void keep(Map<Integer, JsonObject> records, JsonObject record) {
		int id = record.get("id").getAsInt();
		records.put(id, record);
		nextId = Math.max(nextId, id + 1);
	}
}
