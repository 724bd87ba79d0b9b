// A stand-in for the payment side's outside services, for runs and tests. The SMS brand-name gateway that
// SmsBrandNameService posts to (/sms); the card gateway's cache flush (/cardgw/clear_cache.jsp). Every request is
// recorded in memory and listed as plain text at GET /requests; each answer is computed from the request, in the form its caller parses.
// Sandboxes and card top-up: the card charging top-up API (/card-charging/...) and the internal card connector
// (/card-connector). Developer console: the SMS gateway's command check (/services/checkCommand.jsp).
package stubs.payment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class PaymentStub {

	private final List<String> requests = new ArrayList<>();
	private final AtomicLong smsCounter = new AtomicLong();
	private final AtomicLong cacheFlushes = new AtomicLong();

	/**
	 * Arguments: [port].
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8082;
		start(port);
		System.out.println("Payment stand-in listening on http://localhost:" + port + "/");
	}

	public static HttpServer start(int port) throws IOException {
		PaymentStub stub = new PaymentStub();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/sms", stub::sms);
		server.createContext("/requests", stub::requests);
		// Sandboxes and card top-up
		server.createContext("/card-charging/", stub::cardTopup);
		server.createContext("/card-connector", stub::cardConnector);
		server.createContext("/cardgw/clear_cache.jsp", stub::clearCache);
		// Developer console: the SMS gateway's command check
		server.createContext("/services/checkCommand.jsp", stub::checkCommand);
		server.start();
		return server;
	}

	/**
	 * The SMS brand-name gateway: takes brandname, msisdn (84 then 9 or 10 digits) and message, and answers JSON,
	 * status 0 with an sms_id when the text is accepted, otherwise a non-zero status and a description.
	 */
	private void sms(HttpExchange exchange) throws IOException {
		Map<String, String> params = record(exchange);
		String brandName = params.getOrDefault("brandname", "").trim();
		String msisdn = params.getOrDefault("msisdn", "").trim();
		String message = params.getOrDefault("message", "");
		int status;
		String description;
		if (brandName.isEmpty()) {
			status = 3;
			description = "missing brandname";
		} else if (!msisdn.matches("84\\d{9,10}")) {
			status = 1;
			description = "invalid msisdn " + msisdn;
		} else if (message.trim().isEmpty()) {
			status = 2;
			description = "empty message";
		} else {
			status = 0;
			description = "accepted " + message.length() + " characters for " + msisdn;
		}
		String json = "{\"status\":" + status + ",\"description\":\"" + json(description) + "\",\"msisdn\":\"" + json(msisdn) + "\""
				+ (status == 0 ? ",\"sms_id\":\"SMS-" + smsCounter.incrementAndGet() + "\"" : "") + "}";
		send(exchange, 200, "application/json", json);
	}

	// ---- Sandboxes and card top-up ----

	private static final List<String> CARD_TYPES = List.of("viettel", "mobifone", "vinaphone", "gate", "vcoin", "zing");
	private static final int[] FACE_VALUES = { 10000, 20000, 30000, 50000, 100000, 200000, 300000, 500000 };
	/** Cards already charged, as type:serial; a card charges once. */
	private final Set<String> usedCards = ConcurrentHashMap.newKeySet();
	private DB mongo;

	/**
	 * The card top-up API: a form post of access_key, serial, pin, type and signature, the HMAC-SHA256 under the
	 * secret of the access key (a merchant product's, else an account's, read from Mongo) of
	 * "access_key=..&pin=..&serial=..&type=..". A missing parameter answers HTTP 400, an unknown key or a wrong
	 * signature 403; otherwise JSON with the charge's status, amount and description.
	 */
	private void cardTopup(HttpExchange exchange) throws IOException {
		Map<String, String> params = record(exchange);
		for (String name : new String[] { "access_key", "serial", "pin", "type", "signature" }) {
			if (params.getOrDefault(name, "").isEmpty()) {
				send(exchange, 400, "application/json", "{\"status\":\"400\",\"description\":\"missing " + name + "\"}");
				return;
			}
		}
		String secret = secretOf(params.get("access_key"));
		String data = "access_key=" + params.get("access_key") + "&pin=" + params.get("pin") + "&serial=" + params.get("serial")
				+ "&type=" + params.get("type");
		if (secret == null || !hmacSha256(secret, data).equalsIgnoreCase(params.get("signature"))) {
			send(exchange, 403, "application/json", "{\"status\":\"403\",\"description\":\"invalid signature\"}");
			return;
		}
		send(exchange, 200, "application/json", charge(params.get("type"), params.get("serial"), params.get("pin")));
	}

	/**
	 * The internal card connector: a form post of serial, pin, type and vendor, answered in JSON as the top-up API
	 * answers, with the vendor that took the card; no vendor answers status 400.
	 */
	private void cardConnector(HttpExchange exchange) throws IOException {
		Map<String, String> params = record(exchange);
		String vendor = params.getOrDefault("vendor", "").trim();
		String answer = vendor.isEmpty() ? "{\"status\":\"400\",\"amount\":0,\"description\":\"missing vendor\"}"
				: charge(params.getOrDefault("type", ""), params.getOrDefault("serial", ""), params.getOrDefault("pin", ""));
		send(exchange, 200, "application/json", answer.substring(0, answer.length() - 1) + ",\"vendor\":\"" + json(vendor) + "\"}");
	}

	/**
	 * Charges a card: status 01 for a type that is not served, 02 for a serial or pin that is not 6 to 16 digits or a
	 * card already charged, else 00 with a face value that the pin's digits pick.
	 */
	private String charge(String type, String serial, String pin) {
		String status;
		int amount = 0;
		String description;
		if (!CARD_TYPES.contains(type.toLowerCase())) {
			status = "01";
			description = "card type not served: " + type;
		} else if (!serial.matches("\\d{6,16}") || !pin.matches("\\d{6,16}")) {
			status = "02";
			description = "invalid serial or pin";
		} else if (!usedCards.add(type.toLowerCase() + ":" + serial)) {
			status = "02";
			description = "card already used";
		} else {
			int sum = 0;
			for (char digit : pin.toCharArray()) {
				sum += digit - '0';
			}
			status = "00";
			amount = FACE_VALUES[sum % FACE_VALUES.length];
			description = "charged " + type.toUpperCase() + " card " + serial;
		}
		return "{\"status\":\"" + status + "\",\"amount\":" + amount + ",\"description\":\"" + json(description) + "\",\"serial\":\""
				+ json(serial) + "\"}";
	}

	/** The secret of an access key, from the program's Mongo (system properties mongo.host, mongo.port, mongo.database). */
	private synchronized String secretOf(String accessKey) throws IOException {
		if (mongo == null) {
			mongo = new MongoClient(System.getProperty("mongo.host", "localhost"), Integer.getInteger("mongo.port", 27017))
					.getDB(System.getProperty("mongo.database", "bravotra"));
		}
		for (String collection : new String[] { "MerchantProducts", "Accounts" }) {
			DBObject found = mongo.getCollection(collection).findOne(new BasicDBObject("access_key", accessKey));
			if (found != null && found.get("secret") != null && !found.get("secret").toString().isEmpty()) {
				return found.get("secret").toString();
			}
		}
		return null;
	}

	private static String hmacSha256(String secret, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The card gateway's cache flush (ApiLayerCacheCleaner): counts the flushes and answers how many there were.
	 */
	private void clearCache(HttpExchange exchange) throws IOException {
		record(exchange);
		send(exchange, 200, "text/plain", "OK cache cleared " + cacheFlushes.incrementAndGet());
	}

	// ---- Developer console ----

	/** Commands that other clients of the 8x38 SMS gateway hold. */
	private static final Set<String> GATEWAY_COMMANDS = Set.of("GAME", "VIP", "NAP");

	/**
	 * The SMS gateway's command check (ApiAjax): k, the caller's key, and c, a command; answers XML listing, as
	 * Command elements, the gateway's commands equal to c ignoring case (none when it is free); no key answers 403.
	 */
	private void checkCommand(HttpExchange exchange) throws IOException {
		Map<String, String> params = record(exchange);
		if (params.getOrDefault("k", "").isEmpty()) {
			send(exchange, 403, "text/xml", "<Error>missing key</Error>");
			return;
		}
		String command = params.getOrDefault("c", "").trim().toUpperCase();
		send(exchange, 200, "text/xml", "<Commands>" + (GATEWAY_COMMANDS.contains(command) ? "<Command>" + command + "</Command>" : "") + "</Commands>");
	}

	private void requests(HttpExchange exchange) throws IOException {
		StringBuilder text = new StringBuilder();
		synchronized (requests) {
			for (String request : requests) {
				text.append(request).append('\n');
			}
		}
		send(exchange, 200, "text/plain", text.toString());
	}

	/**
	 * Keeps one line for the request: time, method, path and its query and form parameters; and returns these
	 * parameters.
	 */
	private Map<String, String> record(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		try (InputStream in = exchange.getRequestBody()) {
			parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
		}
		String line = Instant.now() + " " + exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
				+ params.toString().replace("\n", "\\n");
		synchronized (requests) {
			requests.add(line);
		}
		return params;
	}

	private static void parse(String query, Map<String, String> params) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	private static String json(String text) {
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
