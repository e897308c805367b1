// Replacement of the booking company's driver web service (https://partner.service.example and
// https://service.example), which can't be had here: an HTTPS server on 127.0.0.1:443 for the
// endpoints that the app calls, reading the app's XML requests and answering the JSON that the app
// reads. Its state (drivers, bookings, settings) is loaded from driver-webservice.json beside this
// file and kept in memory. The tests start and stop it; the JVM's hosts file and trust store point
// the service's names at it (see README, "Stand-ins").
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class DriverWebService implements HttpHandler {
	static final String DATA = "stubs/service/driver-webservice.json";
	static final String[] STEPS = { "offered", "accepted", "arrived", "started", "ended", "rated" };

	/** The service's state: "settings", "drivers" and "bookings", as in the data file. */
	public final JSONObject data;
	/** The endpoints called so far, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpsServer server;

	public DriverWebService() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA)), "UTF-8"));
		// The key store that the build made is also the app's trust store.
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(System.getProperty("javax.net.ssl.trustStore")), password);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public synchronized void handle(HttpExchange exchange) {
		try {
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			requests.add(name);
			// getNearByDrivers and isFareUpdateDriver take their data in the query, the others as XML.
			boolean get = name.equals("getNearByDrivers") || name.equals("isFareUpdateDriver");
			if (get != exchange.getRequestMethod().equals("GET")) {
				exchange.sendResponseHeaders(405, -1);
				exchange.close();
				return;
			}
			Map<String, String> request = new HashMap<String, String>();
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String pair : query.split("&")) {
					String[] kv = pair.split("=", 2);
					request.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
				}
			}
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0) {
				Node root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(body)).getDocumentElement();
				for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
					request.put(n.getNodeName(), n.getTextContent().trim());
				}
			}
			JSONObject reply = answer(name, request);
			byte[] out = reply == null ? new byte[0] : reply.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(reply == null ? 404 : 200, out.length == 0 ? -1 : out.length);
			exchange.getResponseBody().write(out);
		} catch (Exception e) {
			try {
				exchange.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		}
		exchange.close();
	}

	JSONObject answer(String name, Map<String, String> q) throws Exception {
		JSONObject settings = data.getJSONObject("settings");
		JSONObject driver = find("drivers", "id", q.get("driverId"));
		if (driver != null && !driver.getBoolean("active") && !name.equals("driverLogout")) {
			return reply("forceLogout", "1");
		}
		JSONObject booking = find("bookings", "id", q.get("bookingId"));
		if (booking != null && driver != null && booking.optInt("driverId") != driver.getInt("id")) {
			booking = null;
		}
		switch (name) {
		case "isFareUpdateDriver":
			JSONObject update = find(settings.getJSONArray("fareUpdates"), "deviceType", q.get("deviceType"));
			if (update == null) {
				return reply(name, "0");
			}
			return reply(name, "1").put("message", update.getString("message")).put("UpgradePath",
					update.getString("UpgradePath"));
		case "userLoginV1NewAndroid":
			driver = find("drivers", "email", q.get("email"));
			if (driver == null || !driver.getString("password").equals(q.get("password"))
					|| !driver.getBoolean("active")) {
				return reply("userLogin", "-1").put("message", "Invalid email or password.");
			}
			if (compareVersions(q.get("appVersion"), settings.getString("minAppVersion")) < 0) {
				return reply("userLogin", "-7").put("message",
						"Please update Toro Driver to version " + settings.getString("minAppVersion") + ".");
			}
			driver.put("gcmId", q.get("gcmId"));
			JSONObject user = new JSONObject().put("id", driver.getInt("id"))
					.put("firstName", driver.getString("firstName")).put("lastName", driver.getString("lastName"))
					.put("username", driver.getString("username")).put("emailAddress", driver.getString("email"));
			return new JSONObject().put("userLogin", user).put("taxiDetail", driver.getJSONObject("taxi"))
					.put("message", "Welcome " + driver.getString("firstName") + ".")
					.put("appVer", settings.getString("minAppVersion"));
		case "forgotPassword":
			if (find("drivers", "email", q.get("email")) == null) {
				return reply(name, "-1").put("message", "This email is not registered.");
			}
			return reply(name, "1").put("message", "Your password has been sent to " + q.get("email") + ".");
		case "driverStatusOnline":
		case "driverStatusOffline":
			driver.put("online", name.equals("driverStatusOnline"));
			return reply(name, "1");
		case "latLongUpdateNew":
		case "latLongUpdateWithDistance":
			if (booking != null && booking.getString("status").equals("started") && q.containsKey("distance")) {
				booking.put("miles", booking.optDouble("miles", 0) + Double.parseDouble(q.get("distance")));
			}
			driver.put("longitude", Double.parseDouble(q.get("longitude")));
			driver.put("latitude", Double.parseDouble(q.containsKey("latitude") ? q.get("latitude") : q.get("latitdue")));
			return reply("latLongUpdate", "1");
		case "getNearByDrivers":
			JSONArray near = new JSONArray();
			JSONArray drivers = data.getJSONArray("drivers");
			for (int i = 0; i < drivers.length(); i++) {
				JSONObject other = drivers.getJSONObject(i);
				if (other != driver && other.getBoolean("online")
						&& miles(other.getDouble("latitude"), other.getDouble("longitude"),
								Double.parseDouble(q.get("latitude")),
								Double.parseDouble(q.get("longitude"))) <= settings.getDouble("radiusMiles")) {
					near.put(new JSONObject().put("id", other.getInt("id"))
							.put("taxiType", other.getJSONObject("taxi").getString("taxiType"))
							.put("driverLat", other.getDouble("latitude")).put("driverLong", other.getDouble("longitude")));
				}
			}
			if (near.length() == 0) {
				return reply(name, "-4").put("message", "No drivers near you.");
			}
			return new JSONObject().put(name, near);
		case "BookingRequestDetail":
		case "BookingRequestDetailNew":
			if (name.equals("BookingRequestDetail")) {
				booking = offeredTo(driver);
			}
			if (booking == null) {
				return reply("BookingRequestDetail", "-1").put("message", "No booking found.");
			}
			JSONObject rider = booking.getJSONObject("rider");
			JSONObject pickup = booking.getJSONObject("pickup");
			JSONObject dropoff = booking.getJSONObject("dropoff");
			double eta = miles(driver.getDouble("latitude"), driver.getDouble("longitude"),
					pickup.getDouble("latitude"), pickup.getDouble("longitude")) / settings.getDouble("averageMph") * 60;
			JSONObject detail = new JSONObject().put("bookingId", booking.getInt("id"))
					.put("riderId", booking.getInt("riderId")).put("firstName", rider.getString("firstName"))
					.put("lastName", rider.getString("lastName")).put("phone", rider.getString("phone"))
					.put("rating", rider.getString("rating")).put("ETA", (int) Math.ceil(eta) + " min")
					.put("shortAddress", dropoff.getString("short")).put("fullAddress", dropoff.getString("full"))
					.put("pickUpShortAddress", pickup.getString("short"))
					.put("pickUpFullAddress", pickup.getString("full")).put("latitude", pickup.getDouble("latitude"))
					.put("longitude", pickup.getDouble("longitude"));
			return new JSONObject().put("BookingRequestDetail", detail);
		case "checkBookingValidity":
			if (booking != null && booking.getString("status").equals("offered")) {
				return reply(name, "1");
			}
			return reply(name, "-1").put("message", "This booking is no longer available.");
		case "checkTrip":
			JSONArray bookings = data.getJSONArray("bookings");
			for (int i = 0; i < bookings.length(); i++) {
				JSONObject trip = bookings.getJSONObject(i);
				int step = Arrays.asList(STEPS).indexOf(trip.getString("status"));
				if (trip.optInt("driverId") == driver.getInt("id") && step >= 1 && step <= 4) {
					return new JSONObject().put(name, trip.getInt("id")).put("riderId", trip.getInt("riderId"))
							.put("bookingStatus", String.valueOf(step));
				}
			}
			return new JSONObject().put(name, 0);
		case "acceptBooking":
			return step(name, booking, 1);
		case "arrived":
			return step(name, booking, 2);
		case "startTrip":
			return step(name, booking, 3);
		case "endTripV5":
			JSONObject ended = step("endTrip", booking, 4);
			if (booking != null && booking.getString("status").equals("ended")) {
				double amount = settings.getDouble("baseFare")
						+ settings.getDouble("ratePerMile") * booking.optDouble("miles", 0);
				ended.put("completedDate", new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date()))
						.put("tripAmount", String.format("%.2f", amount));
			}
			return ended;
		case "riderRating":
			JSONObject rated = step(name, booking, 5);
			if (booking != null && booking.getString("status").equals("rated")) {
				booking.put("rating", q.get("rating")).put("comment", q.get("comment"));
				driver.put("online", false);
			}
			return rated;
		case "cancelBooking":
			booking.put("cancellationType", q.get("cancellationType")).put("afterAccepting", q.get("afterAccepting"))
					.put("status", "cancelled");
			return reply(name, "1");
		case "driverLogout":
			driver.put("online", false).remove("gcmId");
			return reply(name, "1").put("message", "You have been logged out.");
		default:
			return null;
		}
	}

	// Moves the booking to step n if it stands at step n - 1.
	JSONObject step(String name, JSONObject booking, int n) throws Exception {
		if (booking == null || !booking.getString("status").equals(STEPS[n - 1])) {
			return reply(name, "-1").put("message", "This booking can not be " + STEPS[n] + " now.");
		}
		booking.put("status", STEPS[n]);
		return reply(name, "1");
	}

	JSONObject offeredTo(JSONObject driver) throws Exception {
		JSONArray bookings = data.getJSONArray("bookings");
		for (int i = 0; i < bookings.length(); i++) {
			JSONObject booking = bookings.getJSONObject(i);
			if (booking.optInt("driverId") == driver.getInt("id") && booking.getString("status").equals("offered")) {
				return booking;
			}
		}
		return null;
	}

	JSONObject find(String list, String key, String value) throws Exception {
		return find(data.getJSONArray(list), key, value);
	}

	public static JSONObject find(JSONArray list, String key, String value) throws Exception {
		for (int i = 0; value != null && i < list.length(); i++) {
			if (list.getJSONObject(i).get(key).toString().equalsIgnoreCase(value)) {
				return list.getJSONObject(i);
			}
		}
		return null;
	}

	static JSONObject reply(String key, String value) throws Exception {
		return new JSONObject().put(key, value);
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	// Great-circle distance in miles.
	static double miles(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(h));
	}
}
