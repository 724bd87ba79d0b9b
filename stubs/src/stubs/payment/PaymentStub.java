// A stand-in for the payment side's outside services, for runs and tests. The SMS brand-name gateway that
// SmsBrandNameService posts to (/sms); the card gateway's cache flush (/cardgw/clear_cache.jsp). Every request is
// recorded in memory and listed as plain text at GET /requests; each answer is computed from the request, in the form its caller parses.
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
import java.util.concurrent.atomic.AtomicLong;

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
		server.createContext("/cardgw/clear_cache.jsp", stub::clearCache);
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

	/**
	 * The card gateway's cache flush (ApiLayerCacheCleaner): counts the flushes and answers how many there were.
	 */
	private void clearCache(HttpExchange exchange) throws IOException {
		record(exchange);
		send(exchange, 200, "text/plain", "OK cache cleared " + cacheFlushes.incrementAndGet());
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
