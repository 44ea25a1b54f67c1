// Stand-in for the two servers that CoWinNotify talks to and that can't be reached here, on one
// HTTPS server at 127.0.0.1:443 (stubs/hosts and the stubs/stub.p12 trust store point the program
// at it). CoWIN's public sessions API is answered from a data file in the API's own shape; Twilio's
// Messages API only keeps and prints each message, sending nothing.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StubServer {

	static final char[] PASSWORD = "changeit".toCharArray();
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	// each message sent to the Twilio stand-in, as its form fields (To, From, Body)
	public static final List<Map<String, String>> messages = new CopyOnWriteArrayList<>();

	public static void main(String[] args) throws Exception {
		start(Path.of(args[0]));
		System.out.println("Stand-in listening on https://127.0.0.1:443");
	}

	public static HttpsServer start(Path data) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("stubs/stub.p12")) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/api/v2/appointment/sessions/public/calendarByDistrict", ex -> {
			Map<String, String> query = form(ex.getRequestURI().getRawQuery());
			int district;
			LocalDate from;
			try {
				district = Integer.parseInt(query.get("district_id"));
				from = LocalDate.parse(query.getOrDefault("date", ""), DATE);
			} catch (NumberFormatException | DateTimeParseException e) {
				send(ex, 400, new JSONObject().put("error", e.getMessage()));
				return;
			}
			// the district's centers, each with its sessions from the asked date to six days after it
			JSONArray centers = new JSONArray();
			for (Object o : new JSONArray(Files.readString(data))) {
				JSONObject center = (JSONObject) o;
				if (center.getInt("district_id") != district) {
					continue;
				}
				JSONArray sessions = new JSONArray();
				for (Object s : center.getJSONArray("sessions")) {
					LocalDate day = LocalDate.parse(((JSONObject) s).getString("date"), DATE);
					if (!day.isBefore(from) && !day.isAfter(from.plusDays(6))) {
						sessions.put(s);
					}
				}
				centers.put(center.put("sessions", sessions));
			}
			send(ex, 200, new JSONObject().put("centers", centers));
		});
		// Credentials and the account in the path are ignored here and any form is kept. Twilio
		// answers 401 to bad Basic credentials.
		server.createContext("/2010-04-01/Accounts/", ex -> {
			Map<String, String> msg = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			messages.add(msg);
			System.out.println("WhatsApp to " + msg.get("To") + " from " + msg.get("From") + ":\n" + msg.get("Body"));
			// The reply holds only a sid, where Twilio returns the whole message resource.
			send(ex, 201, new JSONObject().put("sid", "SM" + UUID.randomUUID().toString().replace("-", "")));
		});
		server.start();
		return server;
	}

	static Map<String, String> form(String encoded) {
		Map<String, String> fields = new HashMap<>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
						kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}

	static void send(HttpExchange ex, int status, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
