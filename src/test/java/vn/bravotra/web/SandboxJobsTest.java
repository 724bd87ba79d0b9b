/*
 * Exercises the sandbox pages, which send signed requests and show what was sent and what came
 * back. It also covers SMS reply scenarios, the card connector test and the embeddable top-up
 * form. Helpers seed a merchant with keys and an approved default product, extra products, and
 * scenarios with one criterion. The SMS and IAC sandboxes must reach this application itself, so
 * relayUrl starts a local HTTP server that hands each GET to the dispatcher, and the test points
 * app.url at it. Form failures are read from the binding result under FORM_ERRORS, and successes
 * from the result object each page puts on the request.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.accounts;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.paymentRequests;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.session;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;
import static vn.bravotra.web.AccountJobsTest.model;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.validation.BindingResult;

import com.sun.net.httpserver.HttpServer;

import vn.bravotra.account.model.Account;
import vn.bravotra.charging.sms.dao.SmsScenarioDAO;
import vn.bravotra.charging.sms.pojo.SmsScenario;
import vn.bravotra.charging.sms.pojo.SmsScenarioCriteria;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.web.models.CardSandBoxForm;
import vn.bravotra.web.models.IacSandBoxForm;
import vn.bravotra.web.models.SmsSandBoxForm;
import vn.bravotra.web.models.TestCardConnectorForm;

/**
 * Jobs of the sandboxes and the card top-up through the dispatcher: card-charging sandbox, SMS and IAC MO sandboxes,
 * SMS reply scenarios and their answer to an MO, the card connector test, the embeddable top-up form.
 */
public class SandboxJobsTest {

	/**
	 * Request attribute holding the validation result of the form bound as command; getFieldError
	 * on it names each rejected field.
	 */
	private static final String FORM_ERRORS = BindingResult.MODEL_KEY_PREFIX + "command";
	/**
	 * Started once by relayUrl and kept for the rest of the run, shared by every test that calls
	 * it.
	 */
	private static HttpServer relay;

	/** A merchant with keys and its approved default product, as registration leaves them. */
	static Account merchant() {
		// The access key and secret are set after seeding and saved with accounts().update, then
		// the default product takes the same pair.
		Account account = seedAccount(unique("sbx"), "0912345678", "merchant");
		account.setAccess_key(unique("AK"));
		account.setSecret(unique("SK"));
		accounts().update(account);
		product(account.getUsername(), account.getAccess_key(), account.getSecret(), true);
		return account;
	}

	/** An approved product of the merchant. */
	static MerchantProduct product(String merchant, String accessKey, String secret, boolean isDefault) {
		MerchantProduct product = new MerchantProduct();
		product.setApp_code(unique("APP"));
		product.setTitle(isDefault ? "Default" : "Game");
		product.setMerchant(merchant);
		product.setAccess_key(accessKey);
		product.setSecret(secret);
		product.setIs_default(isDefault);
		// Staff action, merchant action and status are all set to approved.
		product.setStaff_action("approved");
		product.setMerchant_action("approved");
		product.setStatus("approved");
		bean("merchantProductDAO", MerchantProductDAO.class).save(product);
		return product;
	}

	/** The base URL of an HTTP server that hands each GET to the dispatcher, as Jetty would for an outside caller. */
	static synchronized String relayUrl() throws Exception {
		// With the method synchronized and this null check, only one server is created. Port 0
		// lets the system pick a free port, which the returned URL reads back.
		if (relay == null) {
			relay = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			relay.createContext("/", exchange -> {
				// Each relayed call gets a fresh session from session(), so it reaches the
				// dispatcher with no signed-in user.
				MockHttpServletRequest request = request("GET", exchange.getRequestURI().getPath(), session());
				// The raw query is split on & and each pair on its first =; both parts are
				// URL-decoded as UTF-8 and added as request parameters.
				for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
					String[] kv = pair.split("=", 2);
					request.addParameter(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
				}
				// A failure inside the dispatcher becomes status 500 with no body, the -1 length
				// meaning no content.
				try {
					byte[] body = run(request).getContentAsByteArray();
					exchange.sendResponseHeaders(200, body.length);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(body);
					}
				} catch (Exception e) {
					exchange.sendResponseHeaders(500, -1);
				}
			});
			relay.start();
		}
		return "http://localhost:" + relay.getAddress().getPort();
	}

	/**
	 * Saves a scenario for the merchant with a default reply and a single criterion paired with
	 * its reply.
	 */
	static SmsScenario scenario(String merchant, String defaultReply, String criterion, String reply) {
		SmsScenario scenario = new SmsScenario();
		scenario.setMerchant(merchant);
		scenario.setTitle("Scenario " + merchant);
		scenario.setDescription("test");
		scenario.setDefaultResp(defaultReply);
		scenario.setCriterions(List.of(new SmsScenarioCriteria(criterion, reply)));
		bean("smsScenarioDAO", SmsScenarioDAO.class).save(scenario);
		return scenario;
	}

	@Test
	public void chargesCardFromSandboxWithSignedRequest() throws Exception {
		Account account = merchant();
		MockHttpSession session = signedIn(account.getUsername());
		MockHttpServletRequest form = request("GET", "/protected/wap-sand-box.html", session);
		// The WAP sandbox path forwards to the card sandbox.
		assertEquals("/protected/card-sand-box.html", run(form).getForwardedUrl());
		form = request("GET", "/protected/card-sand-box.html", session);
		assertEquals("/WEB-INF/views/card_sand_box.jsp", run(form).getForwardedUrl());
		// The form comes prefilled with the merchant's secret, and viettel is among the card types
		// offered.
		assertEquals(account.getSecret(), ((CardSandBoxForm) form.getAttribute("command")).getSecretKey());
		assertTrue(((List<String>) form.getAttribute("types")).contains("viettel"));

		// A twelve-digit, zero-padded serial taken from the clock, so each run sends a serial not
		// used before.
		String serial = String.format("%012d", System.nanoTime() % 1000000000000L);
		// Name-value pairs where index 3 is the secret and index 7 the pin, left empty for the
		// first post.
		String[] card = { "accessKey", account.getAccess_key(), "secretKey", account.getSecret(), "serial", serial, "pin", "", "type", "viettel" };
		MockHttpServletRequest noPin = request("POST", "/protected/card-sand-box.html", session, card);
		run(noPin);
		assertNotNull(((BindingResult) noPin.getAttribute(FORM_ERRORS)).getFieldError("pin"));

		card[7] = "12345678";
		MockHttpServletRequest sent = request("POST", "/protected/card-sand-box.html", session, card);
		assertEquals("/WEB-INF/views/card_sand_box.jsp", run(sent).getForwardedUrl());
		CardSandBoxForm result = (CardSandBoxForm) sent.getAttribute("cardSandBox");
		// The signed data lists the parameters sorted by name: access_key, pin, serial, type.
		assertEquals("access_key=" + account.getAccess_key() + "&pin=12345678&serial=" + serial + "&type=viettel", result.getData());
		assertTrue(result.getApiRequest(), result.getApiRequest().contains("/card-charging/v3/topup?access_key=" + account.getAccess_key()));
		JSONObject answer = new JSONObject(result.getApiResponse());
		// The card endpoint answers status 00 and amount 100000 for this card.
		assertEquals("00", answer.getString("status"));
		assertEquals(100000, answer.getInt("amount"));

		// With the secret changed the signature no longer matches, so the API answers 403 while
		// the page still shows the result.
		card[3] = "wrong secret";
		MockHttpServletRequest badSignature = request("POST", "/protected/card-sand-box.html", session, card);
		run(badSignature);
		assertEquals("403", new JSONObject(((CardSandBoxForm) badSignature.getAttribute("cardSandBox")).getApiResponse()).getString("status"));
	}

	@Test
	public void sendsSignedMoToScenarioEndpointFromSmsAndIacSandboxes() throws Exception {
		// app.url is saved here and, in the finally block, restored or cleared if it was unset, so
		// later tests see the value they started with.
		String appUrl = System.getProperty("app.url");
		// the relay stands in for this application, so its pages are the sandboxes' own address
		System.setProperty("app.url", relayUrl());
		try {
			Account account = merchant();
			MockHttpSession session = signedIn(account.getUsername());
			SmsScenario scenario = scenario(account.getUsername(), "Cam on", "gia", "Gia 10000 dong");
			// The scenario endpoint reached through the relay, with the scenario id already in its
			// query.
			String moUrl = relayUrl() + "/sms-scenario.html?id=" + scenario.getId();

			MockHttpServletRequest form = request("GET", "/protected/sms-sand-box.html", session);
			assertEquals("/WEB-INF/views/sms_sand_box.jsp", run(form).getForwardedUrl());
			SmsSandBoxForm prefilled = (SmsSandBoxForm) form.getAttribute("command");
			assertEquals(account.getAccess_key(), prefilled.getAccessKey());

			// Index 5 is the moUrl value, empty on the first post; requestId and requestTime are
			// copied from the prefilled form.
			String[] sms = { "accessKey", account.getAccess_key(), "secretKey", account.getSecret(), "moUrl", "", "moMessage", "GIA sp1",
					"msisdn", "0912345678", "shortCode", "8738", "requestId", prefilled.getRequestId(), "requestTime", prefilled.getRequestTime() };
			MockHttpServletRequest wrong = request("POST", "/protected/sms-sand-box.html", session, sms);
			run(wrong);
			// An empty moUrl is a field error, nothing is sent and no result is set.
			assertNotNull(((BindingResult) wrong.getAttribute(FORM_ERRORS)).getFieldError("moUrl"));
			assertNull(wrong.getAttribute("smsSandBox"));

			sms[5] = moUrl;
			MockHttpServletRequest sent = request("POST", "/protected/sms-sand-box.html", session, sms);
			assertEquals("/WEB-INF/views/sms_sand_box.jsp", run(sent).getForwardedUrl());
			SmsSandBoxForm smsResult = (SmsSandBoxForm) sent.getAttribute("smsSandBox");
			// The sent URL is moUrl with access_key and the other fields appended after &, and it
			// carries the same signature the page shows.
			assertTrue(smsResult.getApiRequest(), smsResult.getApiRequest().startsWith(moUrl + "&access_key=") && smsResult.getApiRequest().contains("&signature=" + smsResult.getSignature()));
			// GIA sp1 matches the criterion gia despite the case difference, so the reply is Gia
			// 10000 dong.
			assertEquals("Gia 10000 dong", new JSONObject(smsResult.getApiResponse()).getString("sms"));
			assertTrue(smsResult.getIsSuccess());

			MockHttpServletRequest iac = request("POST", "/protected/iac-sand-box.html", session, "accessKey", account.getAccess_key(),
					"secretKey", account.getSecret(), "moUrl", moUrl, "command_code", "GAME1", "mo_message", "mua", "msisdn", "0912345678", "amount", "5000");
			assertEquals("/WEB-INF/views/iac_sand_box.jsp", run(iac).getForwardedUrl());
			IacSandBoxForm iacResult = (IacSandBoxForm) iac.getAttribute("iacSandBox");
			// The IAC message mua matches no criterion, so the default reply Cam on comes back.
			assertTrue(iacResult.getApiResponse().contains("Cam on"));
			assertTrue(iacResult.getIsSuccess());

			// An unknown scenario id gets no JSON answer through the relay, so the IAC result is
			// marked unsuccessful.
			MockHttpServletRequest notJson = request("POST", "/protected/iac-sand-box.html", session, "accessKey", account.getAccess_key(),
					"secretKey", account.getSecret(), "moUrl", relayUrl() + "/sms-scenario.html?id=none", "command_code", "GAME1", "msisdn", "0912345678");
			run(notJson);
			assertFalse(((IacSandBoxForm) notJson.getAttribute("iacSandBox")).getIsSuccess());

			sms[5] = moUrl.replace("localhost", "127.0.0.1");
			MockHttpServletRequest internal = request("POST", "/protected/sms-sand-box.html", session, sms);
			run(internal);
			assertNotNull(((BindingResult) internal.getAttribute(FORM_ERRORS)).getFieldError("moUrl"));
			assertNull("an address of this machine outside the application is not fetched", internal.getAttribute("smsSandBox"));
			MockHttpServletRequest iacInternal = request("POST", "/protected/iac-sand-box.html", session, "accessKey", account.getAccess_key(),
					"secretKey", account.getSecret(), "moUrl", sms[5], "command_code", "GAME1", "msisdn", "0912345678");
			run(iacInternal);
			assertNull(iacInternal.getAttribute("iacSandBox"));
		} finally {
			if (appUrl == null) {
				System.clearProperty("app.url");
			} else {
				System.setProperty("app.url", appUrl);
			}
		}
	}

	@Test
	public void createsEditsListsAndDeletesScenario() throws Exception {
		Account account = merchant();
		MockHttpSession session = signedIn(account.getUsername());
		SmsScenarioDAO scenarios = bean("smsScenarioDAO", SmsScenarioDAO.class);
		String title = unique("Kich ban ");
		// A title of one space counts as blank, so the form is shown again with a title error.
		MockHttpServletRequest noTitle = request("POST", "/protected/create-sms-scenario.html", session, "title", " ",
				"description", "mo ta", "mtDefault", "Cam on");
		assertEquals("/WEB-INF/views/sms_scenario_form.jsp", run(noTitle).getForwardedUrl());
		assertNotNull(((BindingResult) noTitle.getAttribute(FORM_ERRORS)).getFieldError("title"));

		// Repeated hd_dieukien and hd_mt parameters pair up by position into two criteria: gia
		// with Gia 10k and km with Khuyen mai.
		MockHttpServletRequest create = request("POST", "/protected/create-sms-scenario.html", session, "title", title,
				"description", "mo ta", "mtDefault", "Cam on", "hd_dieukien", "gia", "hd_mt", "Gia 10k", "hd_dieukien", "km", "hd_mt", "Khuyen mai");
		assertEquals("/protected/list-sms-scenario.html", run(create).getRedirectedUrl());

		MockHttpServletRequest list = request("GET", "/protected/list-sms-scenario.html", session);
		assertEquals("/WEB-INF/views/list_sms_scenario.jsp", run(list).getForwardedUrl());
		List<SmsScenario> listed = (List<SmsScenario>) model(list).get("scenarios");
		assertEquals(1, listed.size());
		assertEquals(title, listed.get(0).getTitle());
		String id = listed.get(0).getId();
		assertEquals("gia", listed.get(0).getCriterions().get(0).getCriteria());
		assertEquals(2, scenarios.findById(id).getCriterions().size());

		MockHttpServletRequest edit = request("GET", "/protected/edit-sms-scenario.html", session, "id", id);
		assertEquals("/WEB-INF/views/sms_scenario_form.jsp", run(edit).getForwardedUrl());
		// The edit form packs the criteria into one string, joining each criterion to its reply
		// with ~~~ and the pairs with $$$.
		assertEquals("gia~~~Gia 10k$$$km~~~Khuyen mai", ((vn.bravotra.web.models.SmsScenarioInfo) edit.getAttribute("smsScenario")).getData());
		// Saving renames the scenario and sets the first criterion's reply to Gia 20k.
		MockHttpServletRequest save = request("POST", "/protected/edit-sms-scenario.html", session, "id", id, "idScenario", id,
				"title", title + " moi", "description", "mo ta", "mtDefault", "Xin chao", "hd_dieukien", "gia", "hd_mt", "Gia 20k");
		assertEquals("/protected/list-sms-scenario.html", run(save).getRedirectedUrl());
		SmsScenario edited = scenarios.findById(id);
		assertEquals(title + " moi", edited.getTitle());
		assertEquals("Gia 20k", edited.getCriterions().get(0).getRespMessage());

		// Another merchant's delete is redirected to its list like a normal one, yet the scenario
		// stays; only the owner's request removes it.
		MockHttpSession other = signedIn(merchant().getUsername());
		run("GET", "/protected/list-sms-scenario.html", other);
		assertEquals("/protected/list-sms-scenario.html", run("GET", "/protected/delete-sms-scenario.html", other, "id", id).getRedirectedUrl());
		assertNotNull("another merchant may not delete it", scenarios.findById(id));
		run("GET", "/protected/delete-sms-scenario.html", session, "id", id);
		assertNull(scenarios.findById(id));
	}

	@Test
	public void answersMoWithMatchingReplyOfScenario() throws Exception {
		SmsScenario scenario = scenario(unique("mo"), "Cảm ơn bạn", "km", "Khuyến mãi 50%");
		// KM in the message matches the criterion km regardless of case, and the reply comes back
		// with its Vietnamese diacritics stripped, as does the default reply.
		MockHttpServletResponse matched = run("GET", "/sms-scenario.html", session(), "id", scenario.getId(), "mo_message", "TV KM ngay");
		JSONObject reply = new JSONObject(matched.getContentAsString());
		assertEquals("Khuyen mai 50%", reply.getString("sms"));
		assertEquals("1", reply.getString("status"));
		assertEquals("text", reply.getString("type"));
		MockHttpServletResponse other = run("GET", "/sms-scenario.html", session(), "id", scenario.getId(), "mo_message", "TV abc");
		assertEquals("Cam on ban", new JSONObject(other.getContentAsString()).getString("sms"));
		// An empty id gets an empty body.
		assertEquals("", run("GET", "/sms-scenario.html", session(), "id", "").getContentAsString());
	}

	@Test
	public void operatorTestsCardConnectorAndMerchantIsSentAway() throws Exception {
		String merchant = merchant().getUsername();
		// A merchant opening the connector test is redirected to /.
		assertEquals("/", run("GET", "/protected/test-card-connector.html", signedIn(merchant)).getRedirectedUrl());

		String operator = unique("op");
		seedAccount(operator, null, "staff", "operation_manager");
		MockHttpSession session = signedIn(operator);
		MockHttpServletRequest noVendor = request("POST", "/protected/test-card-connector.html", session, "serial", "12345678",
				"pin", "1234567890", "type", "VIETTEL", "vendor", "");
		run(noVendor);
		assertNotNull(((BindingResult) noVendor.getAttribute(FORM_ERRORS)).getFieldError("vendor"));

		String serial = String.format("%012d", System.nanoTime() % 1000000000000L);
		MockHttpServletRequest sent = request("POST", "/protected/test-card-connector.html", session, "serial", serial,
				"pin", "1111111111", "type", "VIETTEL", "vendor", "nganluong_a_15_1");
		assertEquals("/WEB-INF/views/test_card_connector.jsp", run(sent).getForwardedUrl());
		TestCardConnectorForm result = (TestCardConnectorForm) sent.getAttribute("testCardConnector");
		// The data lists the parameters sorted by name, and the connector answers status 00 with
		// amount 30000.
		assertEquals("pin=1111111111&serial=" + serial + "&type=VIETTEL&vendor=nganluong_a_15_1", result.getData());
		assertTrue(result.getApiResponse(), result.getApiResponse().startsWith("{\"status\":\"00\",\"amount\":30000,"));
		// paymentRequests holds the outgoing calls, and one of them must be the card-connector
		// call carrying this serial.
		assertTrue(paymentRequests().contains("/card-connector {serial=" + serial));
	}

	@Test
	public void givesEmbeddableFormAndTopsUpCardThroughIt() throws Exception {
		Account account = merchant();
		// A second, non-default product with its own keys; the form must carry this product's
		// access key rather than the account's.
		MerchantProduct product = product(account.getUsername(), unique("PK"), unique("PS"), false);
		MockHttpServletRequest form = request("GET", "/protected/card-toup-form.html", signedIn(account.getUsername()));
		assertEquals("/WEB-INF/views/card_toup_form.jsp", run(form).getForwardedUrl());
		// manhung is the request attribute holding the generated HTML form.
		String html = (String) form.getAttribute("manhung");
		assertTrue(html, html.startsWith("<form action=\"http://localhost:8080/merchant-api-deposit.html\" method=\"post\""));
		assertTrue(html.contains("name=\"access_key\" value=\"" + product.getAccess_key() + "\""));

		// An empty serial is refused with the invalid-parameters message.
		assertEquals("Tham số không hợp lệ\n", run("POST", "/merchant-api-deposit.html", session(), "access_key", product.getAccess_key(),
				"serial", "", "pin", "123456789", "type", "VIETTEL").getContentAsString());
		String serial = String.format("%012d", System.nanoTime() % 1000000000000L);
		// The same card array is posted twice, so the second post shows that a used card is
		// refused.
		String[] card = { "access_key", product.getAccess_key(), "serial", serial, "pin", "123456789", "type", "VIETTEL" };
		MockHttpServletResponse topup = run("POST", "/merchant-api-deposit.html", session(), card);
		assertTrue(topup.getContentType().startsWith("text/plain"));
		// The first post succeeds in plain text, naming the card type, the 200000 face value and
		// the product's app code.
		assertEquals("Bạn vừa nạp thanh công thẻ VIETTEL mệnh giá 200000 VNĐ cho mã sản phẩm " + product.getApp_code() + "\n", topup.getContentAsString());
		assertEquals("Thẻ không hợp lệ hoặc đã được sử dụng\n", run("POST", "/merchant-api-deposit.html", session(), card).getContentAsString());
	}
}
