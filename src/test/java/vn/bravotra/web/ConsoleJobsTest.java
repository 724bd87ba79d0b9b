/*
 * Drives the developer console's web flows end to end through the harness dispatcher. Each test
 * seeds its own merchant (and staff, where needed) under a unique name and creates a product for
 * it. It then runs requests with a signed-in or anonymous session. Results are checked through
 * forwarded or redirected views, the request model, short API answers, mail in the harness mailbox
 * and products read back through the product DAO. Private helpers build the multipart registration
 * and download forms and the cross-origin site calls, and decode zip entry lists and Base64 JSON
 * configs. The SDK download test calls sdkPackages first so the zips it fetches exist in the SDK
 * folder.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.SERVLET_CONTEXT;
import static vn.bravotra.AppHarness.accounts;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.mailTo;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.session;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;
import static vn.bravotra.web.AccountJobsTest.model;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;
import org.springframework.mock.web.MockHttpSession;

import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.AccountProperty;
import vn.bravotra.account.property.dao.AccountPropertyDAO;
import vn.bravotra.common.MyZipUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.dao.SmsCommandCodeDAO;
import vn.bravotra.merchant.product.model.CardChargingConfig;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.product.model.SmsChargingConfig;
import vn.bravotra.merchant.product.model.SmsCommandCode;
import vn.bravotra.merchant.product.servlets.MerchantProductServlet;
import vn.bravotra.utils.AES;

/**
 * Jobs of the developer console through the dispatcher: entering it, registering and viewing products, charging
 * method requests and their approval, product switches and keys, SDK downloads, the SDK's charging config
 * (directly and through MerchantProductServlet's cache), the product list and contracts that SDKs ask for.
 */
public class ConsoleJobsTest {

	/**
	 * Looks the DAO up in the application context on each call, so assertions read what the
	 * handlers stored rather than an object the test holds.
	 */
	private static MerchantProductDAO products() {
		return bean("merchantProductDAO", MerchantProductDAO.class);
	}

	/**
	 * Posts the key/value pairs to the console API and returns the body text. The API answers with
	 * short strings such as "pending", "1" or an error message, which the tests compare directly.
	 */
	private static String api(MockHttpSession session, String... params) throws Exception {
		return run("POST", "/console/api.wss", session, params).getContentAsString();
	}

	/** The SDK packages in the SDK folder, as the start command makes them from src/main/sdk. */
	private static void sdkPackages() throws Exception {
		// Only subfolders are listed, and each is zipped whole into SDK_FOLDER under its folder
		// name plus ".zip".
		for (File folder : new File("src/main/sdk").listFiles(File::isDirectory)) {
			new MyZipUtil().compressFiles(List.of(folder), SharedConstants.SDK_FOLDER + "/" + folder.getName() + ".zip");
		}
	}

	private static List<String> zipEntries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			// Reads entry headers until getNextEntry returns null; entry bodies are skipped
			// because only names are compared.
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				names.add(entry.getName());
			}
		}
		return names;
	}

	private static JSONObject config(String body) throws Exception {
		// The config endpoints answer in Base64; the MIME decoder also accepts line breaks in the
		// body, and the decoded bytes are read as UTF-8 JSON.
		return new JSONObject(new String(Base64.getMimeDecoder().decode(body), "UTF-8"));
	}

	@Test
	public void entersConsoleOrSeesAlertWithoutProducts() throws Exception {
		Account merchant = seedAccount(unique("con"), "0912345678", "merchant");
		// With no product the console entry forwards to the alert page, which in turn renders the
		// alert view.
		assertEquals("/protected/product-alert.html", run("GET", "/console/index.wss", signedIn(merchant.getUsername())).getForwardedUrl());
		assertEquals("/WEB-INF/views/product_alert.jsp", run("GET", "/protected/product-alert.html", signedIn(merchant.getUsername())).getForwardedUrl());

		// Once a product exists, the same entry forwards to the manager, whose model lists the
		// merchant's products with this one first.
		MerchantProduct product = SandboxJobsTest.product(merchant.getUsername(), unique("AK"), "s", false);
		assertEquals("/console/manager.wss", run("GET", "/console/index.wss", signedIn(merchant.getUsername())).getForwardedUrl());
		MockHttpServletRequest list = request("GET", "/console/manager.wss", signedIn(merchant.getUsername()));
		assertEquals("/WEB-INF/views/console_manager.jsp", run(list).getForwardedUrl());
		assertEquals(product.getId(), ((List<MerchantProduct>) model(list).get("products")).get(0).getId());
	}

	@Test
	public void registersProductWithIconAfterAcceptingRules() throws Exception {
		String user = seedAccount(unique("reg"), "0912345678", "merchant").getUsername();
		// Posting the rules form without confirm leaves err=1 in the model; adding confirm=1
		// redirects to the creation form.
		MockHttpServletRequest refused = request("POST", "/console/rule.wss", signedIn(user), "submit", "1");
		run(refused);
		assertEquals("1", model(refused).get("err"));
		assertEquals("/console/create.wss", run("POST", "/console/rule.wss", signedIn(user), "submit", "1", "confirm", "1").getRedirectedUrl());

		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A blank 300x200 PNG; the stored icon is asserted to be 150 wide and 100 high, half of
		// each side.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		// An empty title sends the merchant back to the registration view instead of redirecting
		// to the manager.
		MockMultipartHttpServletRequest noTitle = register(user, "", png.toByteArray());
		assertEquals("/WEB-INF/views/product_register.jsp", run(noTitle).getForwardedUrl());

		assertEquals("/console/manager.wss", run(register(user, "Game Hay", png.toByteArray())).getRedirectedUrl());
		// Searches the merchant's products with every filter null and zero for both trailing
		// numbers; the account is new, so the first result is the product just registered.
		MerchantProduct saved = products().findMerchantProducts(accounts().find(user), List.of(user), null, null, null, null, null, null, null,
				null, null, null, 0, 0).get(0);
		assertEquals("Game Hay", saved.getTitle());
		BufferedImage icon = ImageIO.read(new File(SharedConstants.PRODUCT_ICON_FOLDER, saved.getIcon_path()));
		assertEquals(100, icon.getHeight());
		assertEquals(150, icon.getWidth());
	}

	/**
	 * Multipart form with the rules accepted through tos_agree and the icon under the "icon" file
	 * field.
	 */
	private static MockMultipartHttpServletRequest register(String user, String title, byte[] icon) {
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		request.setMethod("POST");
		request.setRequestURI("/console/create.wss");
		request.setSession(signedIn(user));
		request.addParameter("title", title);
		request.addParameter("description", "Trò chơi");
		request.addParameter("category", "Game");
		request.addParameter("tos_agree", "agree");
		request.addFile(new MockMultipartFile("icon", "icon.png", "image/png", icon));
		return request;
	}

	@Test
	public void viewsProductAndAboutPage() throws Exception {
		String user = seedAccount(unique("view"), "0912345678", "merchant").getUsername();
		MerchantProduct product = SandboxJobsTest.product(user, unique("AK"), "s", false);
		MockHttpServletRequest details = request("GET", "/console/product.wss", signedIn(user), "i", product.getId());
		assertEquals("/WEB-INF/views/product_details.jsp", run(details).getForwardedUrl());
		assertEquals(product.getAccess_key(), ((MerchantProduct) model(details).get("product")).getAccess_key());

		String other = seedAccount(unique("view"), "0912345678", "merchant").getUsername();
		// A different merchant asking for this product's id is redirected to the console index
		// instead of seeing the details.
		assertEquals("index.wss", run("GET", "/console/product.wss", signedIn(other), "i", product.getId()).getRedirectedUrl());
		MockHttpServletRequest about = request("GET", "/console/about.wss", signedIn(user));
		assertEquals("/WEB-INF/views/about_product.jsp", run(about).getForwardedUrl());
		assertEquals("about_product", model(about).get("articleCategory"));
	}

	@Test
	public void requestsChargingMethodsThatStaffApproveOrReject() throws Exception {
		Account merchant = seedAccount(unique("chg"), "0912345678", "merchant");
		Account staff = seedAccount(unique("ops"), "0912345679", "staff", "operation_manager");
		MerchantProduct product = SandboxJobsTest.product(merchant.getUsername(), unique("AK"), "s", false);
		MockHttpSession session = signedIn(merchant.getUsername());
		// A merchant request answers "pending" and mails the operation manager. Staff posting the
		// same form with approve_submit get "approved_pending", and the merchant is mailed the
		// approval.
		assertEquals("pending", api(session, "a", "card_charging_register", "pid", product.getId(), "go_card_access_key", "ck", "go_card_secret_key", "cs"));
		assertTrue(((String) mailTo(staff.getEmail()).getContent()).contains(merchant.getUsername()));
		assertEquals("approved_pending", api(signedIn(staff.getUsername()), "a", "card_charging_register", "pid", product.getId(),
				"go_card_access_key", "ck", "go_card_secret_key", "cs", "approve_submit", "approve", "comment", "ok"));
		assertTrue(((String) mailTo(merchant.getEmail()).getContent()).contains("đã được duyệt"));
		// After approval the card config returned by get_charging_data carries the access key the
		// merchant posted.
		assertEquals("ck", new JSONObject(api(session, "a", "get_charging_data", "pid", product.getId(), "ct", "CARD")).getString("access_key"));

		// the fields of the product page's forms; staff post them again with a comment and their decision
		String[] wap = { "a", "wap_charging_register", "pid", product.getId(), "go_wap_access_key", "wk", "go_wap_secret_key", "ws",
				"go_wap_back_url", "http://shop.test/ok", "go_wap_error_url", "http://shop.test/err" };
		assertEquals("pending", api(session, wap));
		// staffDecides appends the comment and decision to the merchant's own fields, so a
		// rejection answers "reject".
		assertEquals("reject", api(signedIn(staff.getUsername()), staffDecides(wap, "reject")));

		// a free code of the store, checked first; the SMS gateway holds VIP on 8x38
		String free = unique("free");
		// An approved store code under 8x38. The check then answers "1" for the taken code vip and
		// "0" for this free one.
		SmsCommandCode stored = new SmsCommandCode();
		stored.setProvider("8x38");
		stored.setCommand_code(free);
		stored.setStatus("approved");
		stored.setProvider_action("approved");
		bean("smsCommandCodeDAO", SmsCommandCodeDAO.class).save(stored);
		assertEquals("1", api(session, "a", "service_code_check", "pid", product.getId(), "service_number", "8x38", "service_code", "vip"));
		assertEquals("0", api(session, "a", "service_code_check", "pid", product.getId(), "service_number", "8x38", "service_code", free));
		String[] sms = { "a", "sms_charging_register", "pid", product.getId(), "radio_cmd", "txtCmd", "service_number", "8x38", "service_code", free,
				"service_numbers", "x1", "mo", "FREE", "mt", "Cam on", "mo_receive_url", "http://shop.test/mo", "operator", "VTM",
				"mt_type", new SmsChargingConfig().getMt_type() }; // the page posts the model's MT type while none is stored
		assertEquals("pending", api(session, sms));
		// The stored request has shortcode 8138 for the posted 8x38 with service_numbers x1, and
		// the model's default MT type "text".
		SmsChargingConfig requested = products().findMerchantProductById(product.getId()).getSms_charging();
		assertEquals("8138", requested.getShortcodes()[0]);
		assertEquals("text", requested.getMt_type());
		assertEquals("approved_pending", api(signedIn(staff.getUsername()), staffDecides(sms, "approve")));
		// Approval assigns the stored command code to the merchant.
		assertEquals(merchant.getUsername(), bean("smsCommandCodeDAO", SmsCommandCodeDAO.class).findSmsCommandCode("8x38", free).getMerchant());
		// The MO URL update validates its input: a non-URL gets the error message, a valid URL
		// gets "1".
		assertEquals("URL nhận MO không hợp lệ", api(session, "a", "sms_mo_url_update", "pid", product.getId(), "mo_url", "not a url"));
		assertEquals("1", api(session, "a", "sms_mo_url_update", "pid", product.getId(), "mo_url", "http://shop.test/mo2"));
		// Only the start of the IAC answer is checked, since the body may carry more after
		// "pending".
		assertTrue(api(session, "a", "iac_charging_register", "pid", product.getId(), "provider", "mw_9029", "code_group_radio", "game_code",
				"game_code", "G1", "rep_code", "", "go_iac_access_key", "ik", "go_iac_secret_key", "is", "go_iac_notify_url", "http://shop.test/iac",
				"mo_vtm", "G1 VT", "mo_vms", "G1 MB", "mt", "Cam on").startsWith("pending"));
		assertEquals("pending", api(session, "a", "bank_charging_register", "pid", product.getId(), "go_bank_access_key", "bk",
				"go_bank_secret_key", "bs", "go_bank_type", "atm", "go_bank_return_url", "http://shop.test/bank"));
	}

	/**
	 * Copies the request four slots longer and fills them with comment=ok and
	 * approve_submit=decision, keeping key/value pairs aligned. For example, the 12-element wap
	 * array becomes 16 elements with the decision last.
	 */
	private static String[] staffDecides(String[] request, String decision) {
		String[] decided = Arrays.copyOf(request, request.length + 4);
		System.arraycopy(new String[] { "comment", "ok", "approve_submit", decision }, 0, decided, request.length, 4);
		return decided;
	}

	@Test
	public void switchesProductRegeneratesKeysAndEditsIt() throws Exception {
		String user = seedAccount(unique("sw"), "0912345678", "merchant").getUsername();
		MerchantProduct product = SandboxJobsTest.product(user, unique("AK"), "s", false);
		MockHttpSession session = signedIn(user);
		// After the switch request, the active status also reads "pending".
		assertEquals("pending", api(session, "a", "product_active_change", "pid", product.getId(), "pa", "approved"));
		assertEquals("pending", api(session, "a", "get_product_active_status", "pid", product.getId()));
		// The generator answers "1,<key>", and the second field must match the access key now
		// stored.
		String[] keys = api(session, "a", "product_key_generator", "pid", product.getId()).split(",");
		assertEquals("1", keys[0]);
		assertEquals(keys[1], products().findMerchantProductById(product.getId()).getAccess_key());
		// A blank name is refused with a message. A real name answers "1", and the title and
		// referers are then read back exactly as posted.
		assertEquals("Tên sản phẩm không hợp lệ", api(session, "a", "product_update", "pid", product.getId(), "productName", " ",
				"description", "d", "productCategory", "Game"));
		assertEquals("1", api(session, "a", "product_update", "pid", product.getId(), "productName", "Tên mới", "description", "d",
				"productCategory", "Game"));
		assertEquals("1", api(session, "a", "referers_update", "pid", product.getId(), "referers", "shop.test,http://shop2.test"));
		MerchantProduct saved = products().findMerchantProductById(product.getId());
		assertEquals("Tên mới", saved.getTitle());
		assertEquals("shop.test,http://shop2.test", saved.getReferers());
	}

	@Test
	public void downloadsEachSdkPackage() throws Exception {
		sdkPackages();
		String user = seedAccount(unique("sdk"), "0912345678", "merchant").getUsername();
		String key = SandboxJobsTest.product(user, unique("AK"), "s", false).getAccess_key();
		String[] expected = { "charging_config.txt", "1PaySDK-Demo/README.txt", "1PaySDK-Full/res/drawable/logo.png",
				"1PaySDK-Lite/res/raw/config_theme.txt", "1PaySDK-documents/huong_dan.txt" };
		// Actions 1 to 5 select the five packages. Each must come back as application/zip and
		// contain the entry at the same index of expected; for example, action 3 checks the third
		// name.
		for (int action = 1; action <= 5; action++) {
			MockHttpServletResponse zip = run(download(user, action, key, "Game Hay"));
			assertEquals("application/zip", zip.getContentType());
			assertTrue(expected[action - 1], zipEntries(zip.getContentAsByteArray()).contains(expected[action - 1]));
		}
		// With an overlong main title the body is an error text starting "error:Tiêu đề SDK"
		// instead of a zip.
		assertTrue(run(download(user, 3, key, "Một tiêu đề dài hơn ba mươi ký tự rất nhiều")).getContentAsString().startsWith("error:Tiêu đề SDK"));
	}

	/** The download form of the product page, posted as multipart (it carries the logo). */
	private static MockMultipartHttpServletRequest download(String user, int action, String accessKey, String mainTitle) throws Exception {
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		request.setMethod("POST");
		request.setRequestURI("/console/product-api");
		request.setSession(signedIn(user));
		// The action number is sent as text and chooses which package is built.
		request.addParameter("a", String.valueOf(action));
		request.addParameter("access_key", accessKey);
		request.addParameter("mainTitle", mainTitle);
		ByteArrayOutputStream logo = new ByteArrayOutputStream();
		// A blank 48x48 PNG serves as the logo file field.
		ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", logo);
		request.addFile(new MockMultipartFile("logo", "logo.png", "image/png", logo.toByteArray()));
		return request;
	}

	@Test
	public void servesChargingConfigDirectlyAndThroughCachedServlet() throws Exception {
		String user = seedAccount(unique("cfg"), "0912345678", "merchant").getUsername();
		MerchantProduct product = SandboxJobsTest.product(user, unique("AK"), "s", false);
		// The direct endpoint works with an anonymous session and returns the product's access key
		// and an items entry.
		String direct = run("GET", "/console/sdk-charging-config.wss", session(), "access_key", product.getAccess_key(), "sdk", "full")
				.getContentAsString();
		assertEquals(product.getAccess_key(), config(direct).getString("access_key"));
		assertTrue(config(direct).has("items"));

		// Saves app.url and points it at the sandbox relay for the servlet. The finally block
		// restores or clears it so later tests see the old value.
		String appUrl = System.getProperty("app.url");
		System.setProperty("app.url", SandboxJobsTest.relayUrl());
		try {
			MerchantProductServlet servlet = new MerchantProductServlet();
			// Initialised with the harness servlet context, as the container would do.
			servlet.init(new MockServletConfig(SERVLET_CONTEXT));
			MockHttpServletResponse first = new MockHttpServletResponse();
			servlet.service(request("GET", "/merchant-product", session(), "access_key", product.getAccess_key(), "sdk", "full"), first);
			assertEquals("Game", config(first.getContentAsString()).getString("title"));

			// After the product is renamed and saved, the same servlet still answers "Game", so it
			// serves the config it cached for that key.
			product.setTitle("Renamed");
			products().save(product);
			MockHttpServletResponse cached = new MockHttpServletResponse();
			servlet.service(request("GET", "/merchant-product", session(), "access_key", product.getAccess_key(), "sdk", "full"), cached);
			assertEquals("Game", config(cached.getContentAsString()).getString("title"));

			MockHttpServletResponse unknown = new MockHttpServletResponse();
			// An access key with no product gets status 403.
			servlet.service(request("GET", "/merchant-product", session(), "access_key", "no-such-key"), unknown);
			assertEquals(403, unknown.getStatus());
		} finally {
			if (appUrl == null) {
				System.clearProperty("app.url");
			} else {
				System.setProperty("app.url", appUrl);
			}
		}
	}

	@Test
	public void listsProductsAndContractsOfEncryptedMerchant() throws Exception {
		String user = seedAccount(unique("lst"), "0912345678", "merchant").getUsername();
		MerchantProduct product = SandboxJobsTest.product(user, unique("AK"), "s", false);
		// An approved card config plus the card_charging_has_econtract property make the contract
		// check answer "CARD".
		CardChargingConfig card = new CardChargingConfig();
		card.setStatus("approved");
		product.setCard_charging(card);
		products().save(product);
		AccountProperty contract = new AccountProperty();
		contract.setUsername(user);
		contract.setParam("card_charging_has_econtract");
		contract.setValue("1");
		bean("accountPropertyDAO", AccountPropertyDAO.class).save(contract);
		// Site scripts identify the merchant by the AES-encrypted username, so the tests encrypt
		// it the same way.
		String merchant = AES.encrypt("<AES_KEY>".getBytes("UTF-8"), user);

		JSONArray list = new JSONArray(run(fromSite("/console/get-products.wss", merchant)).getContentAsString());
		assertEquals(product.getAccess_key(), list.getJSONObject(0).getString("access_key"));
		String stranger = AES.encrypt("<AES_KEY>".getBytes("UTF-8"), unique("nobody"));
		// A username with no products gets a body that isn't a JSON array.
		assertFalse(run(fromSite("/console/get-products.wss", stranger)).getContentAsString().startsWith("["));
		assertEquals("CARD", run(fromSite("/console/check-have-charging-contact.wss", merchant)).getContentAsString());
	}

	/** A call of a merchant's site script, which the browser sends with its Origin. */
	private static MockHttpServletRequest fromSite(String uri, String merchant) {
		// Anonymous session, the encrypted merchant parameter and an Origin header of the
		// merchant's site.
		MockHttpServletRequest request = request("GET", uri, session(), "merchant", merchant);
		request.addHeader("Origin", "http://shop.test");
		return request;
	}
}
