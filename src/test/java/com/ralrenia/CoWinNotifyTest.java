/*
 * Runs CoWinNotify against the local HTTPS server from StubServer, which answers session queries
 * from a temporary JSON file and records each WhatsApp message it is asked to send in messages.
 * Setup loads config.properties first, because the district written into the data file and every
 * call's credentials come from it. Each test starts with CoWinNotify.addresses and messages
 * emptied, so its counts reflect only what that test caused.
 */
package com.ralrenia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.StubServer.messages;

import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.StubServer;

class CoWinNotifyTest {

	static final Properties config = new Properties();
	static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");
	static HttpsServer server;

	@BeforeAll
	static void startStandIn() throws Exception {
		try (InputStream in = new FileInputStream("config.properties")) {
			config.load(in);
		}
		Path data = Files.createTempFile("centers", ".json");
		data.toFile().deleteOnExit();
		// one address, two centers: a 45+ session, an 18+ session with no capacity, and two that qualify
		Files.writeString(data, """
				[{"district_id": %1$s, "name": "One", "address": "Hall A", "sessions": [
					{"date": "%2$s", "available_capacity": 10, "min_age_limit": 45},
					{"date": "%2$s", "available_capacity": 0, "min_age_limit": 18},
					{"date": "%3$s", "available_capacity": 5, "min_age_limit": 18}]},
				{"district_id": %1$s, "name": "Two", "address": "Hall A", "sessions": [
					{"date": "%3$s", "available_capacity": 3, "min_age_limit": 18}]}]
				""".formatted(config.getProperty("DistID"), LocalDate.now().format(DATE),
				LocalDate.now().plusDays(1).format(DATE)));
		// One server serves all tests; it rereads the data file on each request.
		server = StubServer.start(data);
	}

	@AfterAll
	static void stopStandIn() {
		server.stop(0);
	}

	@BeforeEach
	void clear() {
		// Both collections are static and outlive a test, so without this the repeat-poll check
		// would depend on test order.
		CoWinNotify.addresses.clear();
		messages.clear();
	}

	/**
	 * Today's date goes in the dd-MM-yyyy form the server parses, and sessions up to six days
	 * later come back, so tomorrow's sessions count.
	 */
	static void poll(String district) throws Exception {
		CoWinNotify.getResponse(LocalDate.now().format(DATE), config.getProperty("ACCOUNT_SID"),
				config.getProperty("AUTH_TOKEN"), config.getProperty("PhoneNumber"), district);
	}

	@Test
	void mainSendsStartMessageThenAlert() throws Exception {
		Thread main = new Thread(() -> {
			try {
				CoWinNotify.main(new String[0]);
			} catch (Exception e) {
				// the interrupt ends main's sleep
			}
		});
		main.start();
		// Waits at most 200 × 100 ms = 20 s for two messages, the start notice and the first
		// alert.
		for (int n = 0; n < 200 && messages.size() < 2; n++) {
			Thread.sleep(100);
		}
		// The interrupt ends main's loop and join waits for its thread, so messages is stable
		// before the asserts.
		main.interrupt();
		main.join();
		String to = "whatsapp:+" + config.getProperty("PhoneNumber");
		assertEquals(2, messages.size());
		assertEquals(Map.of("To", to, "From", "whatsapp:+14155238886", "Body", "COWIN Whatsapp Notification started."),
				messages.get(0));
		assertEquals(to, messages.get(1).get("To"));
		assertTrue(messages.get(1).get("Body").contains("at 'Hall A'"));
	}

	@Test
	void alertsOnceForAnAddressWithAnAdultSessionWithCapacity() throws Exception {
		poll(config.getProperty("DistID"));
		poll(config.getProperty("DistID"));
		// Of four sessions, only the two tomorrow qualify, both at Hall A; one message carrying
		// center One's capacity 5 is expected, and the second poll must add none.
		assertEquals(1, messages.size());
		String body = messages.get(0).get("Body");
		assertTrue(body.contains("minimum age '18'") && body.contains("Vaccine Quantity: '5'"), body);
	}

	@Test
	void nonNumericDistrictFailsTheRound() {
		// The server rejects "abc" with status 400, which getResponse is expected to surface as
		// IOException.
		assertThrows(IOException.class, () -> poll("abc"));
	}
}
