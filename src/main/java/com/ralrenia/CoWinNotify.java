/*
 * Polls a public vaccination appointment API for one district, for today and tomorrow, and sends a
 * WhatsApp message through Twilio for each session with minimum age 18 and free capacity. main
 * reads the credentials, phone number and district from config.properties and then loops. In each
 * pass getResponse fetches the JSON, convertIsToString reads the body, and jsonRead filters the
 * sessions and calls notifyMe. The static addresses list is shared state across polls, and it is
 * emptied periodically so the same address can be announced again.
 */
package com.ralrenia;

import com.twilio.Twilio;
import com.twilio.rest.api.v2010.account.Message;
import com.twilio.type.PhoneNumber;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class CoWinNotify {

	static int i = 1;
	/**
	 * Holds the addresses already announced; jsonRead adds to it only after a successful send, and
	 * main is the only place that clears it.
	 */
	static List<String> addresses = new ArrayList<String>();

	/**
	 * Initializes the Twilio client with the given credentials on every call, then sends msg from
	 * a fixed WhatsApp sender; PhoneNumber1 is expected as digits only, since the plus sign is
	 * prepended here.
	 */
	public static void notifyMe(String msg, String ACCOUNT_SID, String AUTH_TOKEN, String PhoneNumber1) {
		Twilio.init(ACCOUNT_SID, AUTH_TOKEN);
		Message message = Message.creator(new PhoneNumber("whatsapp:+" + PhoneNumber1),
				new PhoneNumber("whatsapp:+14155238886"), msg).create();

		System.out.println(message.getSid());
	}

	/**
	 * date must be in dd-MM-yyyy form, as main produces it; an error status makes getInputStream
	 * throw IOException, which propagates up to main's catch.
	 */
	public static void getResponse(String date, String ACCOUNT_SID, String AUTH_TOKEN, String PhoneNumber, String DistID)
			throws IOException, InterruptedException {
		URL url = new URL(
				"https://cdn-api.co-vin.in/api/v2/appointment/sessions/public/calendarByDistrict?district_id=" + DistID
						+ "&date=" + date);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("GET");
		con.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:221.0) Gecko/20100101 Firefox/31.0");
		con.connect();
		System.out.println(con.getResponseCode());
		System.out.println(con.getResponseMessage());
		InputStream inputStream = con.getInputStream();
		jsonRead(convertIsToString(inputStream), ACCOUNT_SID, AUTH_TOKEN, PhoneNumber);
	}

	private static String convertIsToString(InputStream inputStream) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int l;
		// read returns -1 only at end of stream, and writing just l bytes keeps a shorter final
		// read from copying leftover buffer bytes.
		while ((l = inputStream.read(buffer)) != -1) {
			result.write(buffer, 0, l);
		}
		return result.toString(StandardCharsets.UTF_8.name());
	}

	private static void jsonRead(String response, String ACCOUNT_SID, String AUTH_TOKEN, String PhoneNumber) throws InterruptedException {

		JSONObject jsonObject = new JSONObject(response);
		// The cast throws ClassCastException if centers is not an array, and getString or getInt
		// throw JSONException on a missing key, which abandons the rest of this response.
		JSONArray jsonArray = (JSONArray) jsonObject.get("centers");
		for (Object object : jsonArray) {
			JSONObject centerObj = (JSONObject) object;
			String address = centerObj.getString("address");
			String centerName = centerObj.getString("name");
			JSONArray sessionsarray = (JSONArray) centerObj.get("sessions");
			for (Object sessionsobject : sessionsarray) {
				JSONObject sessionObj = (JSONObject) sessionsobject;
				String date = sessionObj.getString("date");
				int availablecapacity = sessionObj.getInt("available_capacity");
				int minAge = sessionObj.getInt("min_age_limit");
				String msg = "Hurry up get register on https://www.cowin.gov.in/home vaccine available for minimum age '"
						+ minAge + "' at '" + address + "' \nCenter Name: '" + centerName + "' \nVaccine Quantity: '"
						+ availablecapacity + "' \nDate: '" + date + "'";
				// notify each address only once until the list is cleared
				if (!addresses.contains(address) && minAge == 18 && availablecapacity > 0) {
					// Recorded once sent, so a later session at the same address in this
					// response or the next poll sends nothing. The key is the address, not the
					// center or date.
					System.out.println(msg);
					try {
						notifyMe(msg, ACCOUNT_SID, AUTH_TOKEN, PhoneNumber);
						// The address is added only after create returns, so a failed send leaves
						// it eligible on a later session or poll.
						addresses.add(address);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Returns an empty Properties if the file is missing or unreadable, so every later getProperty
	 * call yields null.
	 */
	private static Properties readProperty() {
		Properties prop = new Properties();
		InputStream ip = null;

		try {
			ip = new FileInputStream("config.properties");
			// load a properties file
			prop.load(ip);
			ip.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return prop;
	}

	public static void main(String[] args) throws IOException, InterruptedException {

		int i=0;
		Properties prop = readProperty();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		long startTime = timestamp.getTime();
		System.out.println(prop.getProperty("ACCOUNT_SID"));
		while (true) {
			try {
				timestamp = new Timestamp(System.currentTimeMillis());
				long timeCal = timestamp.getTime() - startTime;
				// forget notified addresses every 35 minutes
				if (timeCal > 2100000) {
					addresses.clear();
					startTime = timestamp.getTime();
				}
				// The local i starts at 0, so the start-up message goes out on the first pass; if
				// that send throws, i stays 0 and the message is retried on the next loop.
				if(i==0) {
					notifyMe("COWIN Whatsapp Notification started.", prop.getProperty("ACCOUNT_SID"),prop.getProperty("AUTH_TOKEN"), prop.getProperty("PhoneNumber"));
					i++;
				}
				Date date = new Date();

				SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
				String d = sdf.format(date);
				System.out.println(d);
				getResponse(d, prop.getProperty("ACCOUNT_SID"), prop.getProperty("AUTH_TOKEN"), prop.getProperty("PhoneNumber"), prop.getProperty("DistID"));
				Calendar c = Calendar.getInstance();
				c.setTime(date);
				// Adding 24 hours to the same Date gives tomorrow's string, so the last day of a
				// month rolls over to the 1st of the next.
				c.add(Calendar.HOUR, 24); // one day ahead
				date = c.getTime();
				getResponse(sdf.format(date), prop.getProperty("ACCOUNT_SID"), prop.getProperty("AUTH_TOKEN"), prop.getProperty("PhoneNumber"), prop.getProperty("DistID"));

			} catch (Exception e) {
				e.printStackTrace();
			}

			finally {
				// Placing the sleep in finally makes the 300000 ms (five-minute) wait happen even
				// after a failed poll, which keeps the request rate steady.
				Thread.sleep(300000);
			}
		}
	}

}
