/*
 * Starts the program's whole server side inside the test JVM, once, from a static initializer:
 * embedded Mongo, SMTP and HTTP stub servers on free ports, system properties pointing the program
 * at them, then the root Spring context and the dispatcher servlet built from the webapp's XML
 * files. Tests share the public context, dispatcher and mail server through static helpers. These
 * helpers build mock sessions and requests, run them through the dispatcher, seed accounts through
 * the real DAO, and read back mails and the payment stub's request log. Stores are never reset
 * between tests, so tests keep their data apart through the names unique() hands out.
 */
package vn.bravotra;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.jasig.cas.client.validation.AssertionImpl;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import stubs.mongo.MongoStub;
import stubs.payment.PaymentStub;
import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.utils.Utils;

/**
 * The program as Jetty runs it, loaded once for all tests of the JVM: the Mongo stand-in seeded from stubs/data/seed.json,
 * GreenMail and the payment stand-in on free ports, then the root context and the dispatcher from WEB-INF.
 */
public final class AppHarness {

	/**
	 * Shared by the root context, the dispatcher and every mock request and session built here, so
	 * attributes set on it are seen by all of them.
	 */
	public static final MockServletContext SERVLET_CONTEXT = new MockServletContext();
	public static final XmlWebApplicationContext ROOT = new XmlWebApplicationContext();
	public static final DispatcherServlet DISPATCHER = new DispatcherServlet();
	public static final GreenMail MAIL;
	private static final int PAYMENT_PORT;
	/**
	 * Counter behind unique(); it is atomic, so names stay distinct even when tests run on several
	 * threads.
	 */
	private static final AtomicInteger COUNTER = new AtomicInteger();

	static {
		try {
			// Each freePort call binds port 0, reads the port the system picked and closes the
			// socket again, so the number is free at that moment but is not held.
			int mongoPort = freePort();
			int smtpPort = freePort();
			PAYMENT_PORT = freePort();
			final MongoServer mongo = MongoStub.start(mongoPort);
			MAIL = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", "smtp"));
			MAIL.start();
			final HttpServer payment = PaymentStub.start(PAYMENT_PORT);
			// These properties are set before ROOT.refresh() below, so anything the context reads
			// from them while building its beans sees the stub ports.
			System.setProperty("mongo.host", "localhost");
			System.setProperty("mongo.port", String.valueOf(mongoPort));
			// A database name new for each run (millisecond clock), so data left on the server by
			// an earlier run does not mix in; seed() reads the name back from the property.
			System.setProperty("mongo.database", "test" + System.currentTimeMillis());
			MongoStub.seed(mongoPort, System.getProperty("mongo.database"), "stubs/data/seed.json");
			System.setProperty("smtp.host", "127.0.0.1");
			System.setProperty("smtp.port", String.valueOf(smtpPort));
			System.setProperty("sms.gateway.url", "http://localhost:" + PAYMENT_PORT + "/sms");
			System.setProperty("cardgw.clear.cache.url.1", "http://localhost:" + PAYMENT_PORT + "/cardgw/clear_cache.jsp");
			// The two clear-cache URLs reach the same payment stub under two host names; the
			// stub's /requests log lets tests check that they were called.
			System.setProperty("cardgw.clear.cache.url.2", "http://127.0.0.1:" + PAYMENT_PORT + "/cardgw/clear_cache.jsp");
			// Sandboxes and card top-up
			System.setProperty("card.topup.url", "http://localhost:" + PAYMENT_PORT + "/card-charging/v2/topup");
			System.setProperty("card.topup.display.url", "http://localhost:" + PAYMENT_PORT + "/card-charging/v3/topup");
			System.setProperty("card.connector.url", "http://localhost:" + PAYMENT_PORT + "/card-connector");
			// Developer console
			System.setProperty("sms.command.check.url", "http://localhost:" + PAYMENT_PORT + "/services/checkCommand.jsp");

			// The root context is refreshed first and then registered under
			// ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE; DispatcherServlet.init looks it up there and
			// uses it as the parent of its own context, which is how controllers reach the root's
			// DAOs and services.
			ROOT.setServletContext(SERVLET_CONTEXT);
			ROOT.setConfigLocation("file:src/main/webapp/WEB-INF/applicationContext.xml");
			ROOT.refresh();
			SERVLET_CONTEXT.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, ROOT);
			MockServletConfig config = new MockServletConfig(SERVLET_CONTEXT, "dispatcher");
			config.addInitParameter("contextConfigLocation", "file:src/main/webapp/WEB-INF/dispatcher-servlet.xml");
			DISPATCHER.init(config);
			// Closes in order of dependence: the dispatcher before its parent context, and both
			// before the servers they talk to.
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				DISPATCHER.destroy();
				ROOT.close();
				MAIL.stop();
				payment.stop(0);
				mongo.shutdownNow();
			}));
		} catch (Exception e) {
			// Any failure aborts class initialisation, and every later use of AppHarness in the
			// same JVM then fails with NoClassDefFoundError instead of retrying.
			throw new ExceptionInInitializerError(e);
		}
	}

	private AppHarness() {
	}

	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static <T> T bean(String name, Class<T> type) {
		return ROOT.getBean(name, type);
	}

	public static AccountDAO accounts() {
		return bean("accountDAO", AccountDAO.class);
	}

	/** A name unique in this run that the registration rules accept. */
	public static String unique(String prefix) {
		// The counter is shared by all prefixes: unique("store") then unique("role") gives store1
		// and role2 on a fresh run.
		return prefix + COUNTER.incrementAndGet();
	}

	public static MockHttpSession session() {
		return new MockHttpSession(SERVLET_CONTEXT);
	}

	/** A session signed in through CAS as the user. */
	public static MockHttpSession signedIn(String username) {
		MockHttpSession session = session();
		// Stores an assertion under the session key the CAS client uses, so the program treats the
		// session as signed in without any CAS server.
		session.setAttribute("_const_cas_assertion_", new AssertionImpl(username));
		return session;
	}

	/** An account stored through the real accountDAO, its password "secret1". */
	public static Account seedAccount(String username, String phone, String... roles) {
		Account account = new Account();
		account.setUsername(username);
		account.setEmail(username + "@mail.test");
		account.setPhone(phone);
		// The salt is derived from the name, and the password is hashed with it through the
		// program's own Utils, as stored accounts are.
		account.setSalt("s" + username);
		account.setPassword(Utils.getAccountHashedPassword("secret1", account.getSalt()));
		account.setStatus("verified");
		account.setRoles(roles);
		accounts().insert(account);
		return account;
	}

	/** A request to the dispatcher; params come as name, value pairs. */
	public static MockHttpServletRequest request(String method, String uri, MockHttpSession session, String... params) {
		MockHttpServletRequest request = new MockHttpServletRequest(SERVLET_CONTEXT, method, uri);
		request.setSession(session);
		// Pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException on
		// the last name; a name given twice keeps both values in order, because addParameter
		// appends.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		return request;
	}

	public static MockHttpServletResponse run(MockHttpServletRequest request) throws Exception {
		MockHttpServletResponse response = new MockHttpServletResponse();
		// Runs synchronously; redirects and forwards are not followed but only recorded in the
		// response, where getRedirectedUrl and getForwardedUrl read them.
		DISPATCHER.service(request, response);
		return response;
	}

	public static MockHttpServletResponse run(String method, String uri, MockHttpSession session, String... params) throws Exception {
		return run(request(method, uri, session, params));
	}

	/** The latest mail received for the address (the program sends while it answers), or null. */
	public static MimeMessage mailTo(String address) throws Exception {
		MimeMessage[] messages = MAIL.getReceivedMessages();
		// Walks back from the last received message so the latest match wins; a recipient matches
		// when its string form, which may include a display name, contains the address.
		for (int m = messages.length - 1; m >= 0; m--) {
			Address[] to = messages[m].getRecipients(Message.RecipientType.TO);
			for (int a = 0; to != null && a < to.length; a++) {
				if (to[a].toString().contains(address)) {
					return messages[m];
				}
			}
		}
		return null;
	}

	/** The query parameters of the first link of a mail, decoded as the servlet container decodes them. */
	public static String[] linkParams(MimeMessage mail) throws Exception {
		// Captures what follows the '?' of the first href up to its closing quote; the cast needs
		// a single-part text mail, and a multipart one throws ClassCastException.
		Matcher link = Pattern.compile("href=\"[^\"?]*\\?([^\"]+)\"").matcher((String) mail.getContent());
		if (!link.find()) {
			throw new AssertionError("no link in the mail");
		}
		String[] pairs = link.group(1).split("&");
		String[] params = new String[pairs.length * 2];
		for (int i = 0; i < pairs.length; i++) {
			// Limit 2 keeps any '=' inside a value, e.g. a=b=c gives a and b=c; a pair without '='
			// leaves kv with one element, so kv[1] throws.
			String[] kv = pairs[i].split("=", 2);
			params[2 * i] = URLDecoder.decode(kv[0], "UTF-8");
			params[2 * i + 1] = URLDecoder.decode(kv[1], "UTF-8");
		}
		return params;
	}

	/** What the payment stand-in recorded, one request a line. */
	public static String paymentRequests() throws Exception {
		// A plain GET on the stub's /requests path; a non-2xx answer makes getInputStream throw
		// IOException.
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + PAYMENT_PORT + "/requests").openConnection();
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
