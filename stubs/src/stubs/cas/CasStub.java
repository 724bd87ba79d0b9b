// A stand-in for the CAS sign-in server, for runs and tests: a login form that checks the user name and password
// against the application's Mongo "Accounts" collection and issues a service ticket, serviceValidate answering in
// CAS 2.0 XML, and logout. Tickets and sign-in cookies live in memory only.
package stubs.cas;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasStub {

	private static final String COOKIE = "CASTGC";

	private final DBCollection accounts;
	private final SecureRandom random = new SecureRandom();
	private final AtomicLong counter = new AtomicLong();
	/** service ticket -> {user, service}; a ticket is good for one validation. */
	private final Map<String, String[]> tickets = new ConcurrentHashMap<>();
	/** sign-in cookie value -> user. */
	private final Map<String, String> signedIn = new ConcurrentHashMap<>();

	public CasStub(DBCollection accounts) {
		this.accounts = accounts;
	}

	/**
	 * Arguments: [port]; Mongo is found by the system properties mongo.host, mongo.port and mongo.database.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		MongoClient mongo = new MongoClient(System.getProperty("mongo.host", "localhost"), Integer.getInteger("mongo.port", 27017));
		DBCollection accounts = mongo.getDB(System.getProperty("mongo.database", "bravotra")).getCollection("Accounts");
		start(port, accounts);
		System.out.println("CAS stand-in listening on http://localhost:" + port + "/cas");
	}

	public static HttpServer start(int port, DBCollection accounts) throws IOException {
		CasStub cas = new CasStub(accounts);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/cas/login", cas::login);
		server.createContext("/cas/serviceValidate", cas::serviceValidate);
		server.createContext("/cas/logout", cas::logout);
		server.start();
		return server;
	}

	private void login(HttpExchange exchange) throws IOException {
		// The renew parameter is ignored here, so a live sign-in cookie with a service always gets
		// a ticket. A CAS server asked with renew=true makes the user sign in again.
		Map<String, String> params = params(exchange);
		String service = params.getOrDefault("service", "");
		String tgc = cookie(exchange);
		String user = tgc == null ? null : signedIn.get(tgc);
		if ("POST".equals(exchange.getRequestMethod())) {
			String username = params.getOrDefault("username", "").trim();
			if (!checkPassword(username, params.getOrDefault("password", ""))) {
				form(exchange, service, username, "Sai tên đăng nhập hoặc mật khẩu / Wrong user name or password.");
				return;
			}
			user = username;
			tgc = "TGC-" + counter.incrementAndGet() + "-" + new BigInteger(80, random).toString(36);
			signedIn.put(tgc, user);
			exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + tgc + "; Path=/cas; HttpOnly");
		} else if (user == null) {
			if ("true".equals(params.get("gateway")) && !service.isEmpty()) {
				redirect(exchange, service);
			} else {
				form(exchange, service, "", null);
			}
			return;
		}
		if (service.isEmpty()) {
			send(exchange, 200, "text/html", "<html><body><p>Signed in as " + escape(user) + ".</p></body></html>");
			return;
		}
		String ticket = "ST-" + counter.incrementAndGet() + "-" + new BigInteger(80, random).toString(36);
		// Tickets here wait until they are validated and never expire, whereas CAS expects an
		// unvalidated service ticket to expire after a short time.
		tickets.put(ticket, new String[] { user, service });
		redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + URLEncoder.encode(ticket, StandardCharsets.UTF_8));
	}

	/**
	 * The application keeps MD5(password + salt) in hex, as its change-password screen checks it.
	 */
	private boolean checkPassword(String username, String password) {
		if (username.isEmpty()) {
			return false;
		}
		DBObject account = accounts.findOne(new BasicDBObject("username", username));
		if (account == null || account.get("password") == null) {
			return false;
		}
		String salt = account.get("salt") == null ? "" : account.get("salt").toString();
		return md5(password.trim() + salt).equalsIgnoreCase(account.get("password").toString());
	}

	private void serviceValidate(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String ticket = params.getOrDefault("ticket", "");
		String[] granted = tickets.remove(ticket);
		String xml;
		// Here a missing ticket gives INVALID_TICKET and a missing service gives INVALID_SERVICE,
		// whereas CAS answers INVALID_REQUEST when a required parameter is absent.
		if (granted == null || !granted[1].equals(params.get("service"))) {
			String code = granted == null ? "INVALID_TICKET" : "INVALID_SERVICE";
			xml = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n"
					+ "\t<cas:authenticationFailure code='" + code + "'>Ticket " + escape(ticket) + " not recognized</cas:authenticationFailure>\n"
					+ "</cas:serviceResponse>\n";
		} else {
			// pgtUrl is ignored, so a success never carries the proxy-granting ticket that CAS
			// adds when a proxy callback is requested.
			xml = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n"
					+ "\t<cas:authenticationSuccess>\n"
					+ "\t\t<cas:user>" + escape(granted[0]) + "</cas:user>\n"
					+ "\t</cas:authenticationSuccess>\n"
					+ "</cas:serviceResponse>\n";
		}
		send(exchange, 200, "text/xml", xml);
	}

	private void logout(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String tgc = cookie(exchange);
		if (tgc != null) {
			signedIn.remove(tgc);
		}
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Path=/cas; Max-Age=0");
		String service = params.containsKey("service") ? params.get("service") : params.getOrDefault("url", "");
		if (service.isEmpty()) {
			send(exchange, 200, "text/html", "<html><body><p>Signed out.</p></body></html>");
		} else {
			redirect(exchange, service);
		}
	}

	private void form(HttpExchange exchange, String service, String username, String error) throws IOException {
		String html = "<!DOCTYPE html>\n<html><head><meta charset='UTF-8'><title>Đăng nhập / Sign in</title></head><body>\n"
				+ "<h1>Đăng nhập / Sign in</h1>\n"
				+ (error == null ? "" : "<p class='error' style='color:red'>" + escape(error) + "</p>\n")
				+ "<form method='post' action='/cas/login'>\n"
				+ "<input type='hidden' name='service' value='" + escape(service) + "'>\n"
				+ "<p><label>Tên đăng nhập / User name <input name='username' value='" + escape(username) + "'></label></p>\n"
				+ "<p><label>Mật khẩu / Password <input type='password' name='password'></label></p>\n"
				+ "<p><button type='submit'>Đăng nhập / Sign in</button></p>\n"
				+ "</form>\n</body></html>\n";
		send(exchange, error == null ? 200 : 401, "text/html", html);
	}

	private static String cookie(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				String[] pair = part.trim().split("=", 2);
				if (pair.length == 2 && COOKIE.equals(pair[0]) && !pair[1].isEmpty()) {
					return pair[1];
				}
			}
		}
		return null;
	}

	/**
	 * The query parameters, then those of a form body.
	 */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new LinkedHashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		try (InputStream in = exchange.getRequestBody()) {
			parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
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

	private static void redirect(HttpExchange exchange, String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
