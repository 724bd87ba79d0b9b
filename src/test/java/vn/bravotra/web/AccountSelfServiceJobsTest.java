/*
 * Signs merchants in, runs their own account pages with mock requests and checks both the view
 * reached and what was stored. Most tests start from merchant(), which seeds an account and sets
 * its secret. One test signs up through the registration form instead, so that the default product
 * exists. Codes and links are read back from what the app sent: mails through mailTo and
 * linkParams, texted codes from the text paymentRequests returns. A wrong input is tried first and
 * must leave a message or field error and no change; then the valid path is checked in the stores.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.accounts;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.linkParams;
import static vn.bravotra.AppHarness.mailTo;
import static vn.bravotra.AppHarness.paymentRequests;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.session;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;
import static vn.bravotra.web.AccountJobsTest.model;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.validation.BindingResult;

import com.mongodb.BasicDBObject;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.message.dao.AccountMessageDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.AccountMessage;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.common.MapUtil;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.ContractAccountInfo;

/**
 * The merchant's own account screens through the dispatcher: profile, e-mail and phone verification, password
 * change, messages, developer page, billing details.
 */
public class AccountSelfServiceJobsTest {

	/**
	 * Key of the command form's binding errors, the same one the registration tests use.
	 */
	private static final String FORM_ERRORS = BindingResult.MODEL_KEY_PREFIX + "command";

	/** A merchant with the secret that the one-time codes are made from, as registration gives it. */
	private static String merchant(String prefix) {
		String user = unique(prefix);
		seedAccount(user, "0912345678", "merchant");
		// Written straight into the account record after seeding, with a fixed value.
		accounts().update(user, "secret", "3f3f2999565e8e866f31fe67a3cfa498");
		return user;
	}

	/**
	 * Reads the binding errors stored for the command form from a forwarded request.
	 */
	private static BindingResult errors(MockHttpServletRequest request) {
		return (BindingResult) request.getAttribute(FORM_ERRORS);
	}

	@Test
	public void showsAndEditsProfileAfterCatchingEmptyIdentity() throws Exception {
		String user = merchant("prof");
		MockHttpSession session = signedIn(user);
		MockHttpServletRequest view = request("GET", "/protected/profile.html", session);
		assertEquals("/WEB-INF/views/account_profile.jsp", run(view).getForwardedUrl());
		// The profile shows the seeded e-mail, user + "@mail.test".
		assertEquals(user + "@mail.test", ((ContractAccountInfo) model(view).get("accInfo")).getEmail());

		run("GET", "/protected/profile_edit.html", session);
		// form[3] is the value of cmnd; left empty, it fails the post with a field error and the
		// edit form is shown again.
		String[] form = { "fullName", "Le Thi C", "cmnd", "", "address", "12 Hang Bai, Ha Noi", "email", user + "@mail.test", "phone", "0912345678", "language", "en" };
		MockHttpServletRequest wrong = request("POST", "/protected/profile_edit.html", session, form);
		assertEquals("/WEB-INF/views/account_profile_edit.jsp", run(wrong).getForwardedUrl());
		assertNotNull(errors(wrong).getFieldError("cmnd"));

		// With a twelve-digit cmnd the post redirects to the profile.
		form[3] = "012345678901";
		assertEquals("/protected/profile.html", run("POST", "/protected/profile_edit.html", session, form).getRedirectedUrl());
		// A new signed-in session reads the profile again, so the changes shown come from the
		// store.
		MockHttpServletRequest again = request("GET", "/protected/profile.html", signedIn(user));
		run(again);
		ContractAccountInfo shown = (ContractAccountInfo) model(again).get("accInfo");
		assertEquals("Le Thi C", shown.getFullName());
		assertEquals("012345678901", shown.getCmnd());
		// The language choice is checked on the stored account.
		assertEquals("en", accounts().find(user).getLanguage());
	}

	@Test
	public void verifiesNewEmailFromMailedLinkAfterRejectingMalformedAddress() throws Exception {
		String user = merchant("vem");
		// The new address goes in the parameter named phone with action email; a malformed one
		// yields the format error message in the model.
		MockHttpServletRequest wrong = request("GET", "/protected/verify_email.html", signedIn(user), "action", "email", "phone", "not-an-address");
		run(wrong);
		assertEquals("Địa chỉ email sai định dạng!", model(wrong).get("error"));

		String address = user + "@new.test";
		// A well-formed address gets a mailed link; opening it in an anonymous session gives err 0
		// and stores the address as the verified e-mail.
		MockHttpServletRequest sent = request("GET", "/protected/verify_email.html", signedIn(user), "action", "email", "phone", address);
		assertEquals("/WEB-INF/views/verify_email.jsp", run(sent).getForwardedUrl());
		MockHttpServletRequest confirm = request("GET", "/xac-thuc-email.html", session(), linkParams(mailTo(address)));
		assertEquals("/WEB-INF/views/verify_email_confirm.jsp", run(confirm).getForwardedUrl());
		assertEquals(0, model(confirm).get("err"));
		Account account = accounts().find(user);
		assertEquals(address, account.getEmail());
		assertTrue(account.getVerify_email());

		// A second merchant asking for the same, now verified, address gets the already-used
		// message.
		MockHttpServletRequest taken = request("GET", "/protected/verify_email.html", signedIn(merchant("vem")), "action", "email", "phone", address);
		run(taken);
		assertEquals("Email này đã được dùng để đăng ký tài khoản!", model(taken).get("error"));
	}

	@Test
	public void verifiesPhoneWithTextedCodeAfterRefusingWrongCode() throws Exception {
		String user = merchant("vph");
		MockHttpSession session = signedIn(user);
		// Posting the number redirects to the OTP page, and the code is texted to the number
		// written in 84 form.
		assertEquals("/protected/verify_phone_otp.html", run("POST", "/protected/verify_phone.html", session, "action", "phone", "phone", "0987654321").getRedirectedUrl());
		// Scans every text sent to 84987654321 and keeps the last match, so when several were sent
		// the later one wins.
		Matcher texted = Pattern.compile("msisdn=84987654321.*Ma xac thuc OTP cua ban la (\\d+)").matcher(paymentRequests());
		String otp = null;
		while (texted.find()) {
			otp = texted.group(1);
		}
		// The wrong code is 000000, or 111111 when the real one happens to be 000000, so it always
		// differs from the real code.
		MockHttpServletRequest wrong = request("POST", "/protected/verify_phone_otp.html", session, "action", "otp", "otp", "000000".equals(otp) ? "111111" : "000000");
		run(wrong);
		assertEquals("Mã xác thực OTP không chính xác!", model(wrong).get("error"));

		assertEquals("/protected/profile.html", run("POST", "/protected/verify_phone_otp.html", session, "action", "otp", "otp", otp).getRedirectedUrl());
		Account account = accounts().find(user);
		// The stored phone is the posted 0987654321 with its leading 0 replaced by 84.
		assertEquals("84987654321", account.getPhone());
		assertTrue(account.getVerify_phone());

		// A second merchant can't claim the verified number.
		MockHttpServletRequest taken = request("POST", "/protected/verify_phone.html", signedIn(merchant("vph")), "action", "phone", "phone", "0987654321");
		run(taken);
		assertEquals("Số điện thoại đã được sử dụng cho tài khoản khác!", model(taken).get("error"));
	}

	@Test
	public void activatesPhoneWithCodeSentByTextAndMail() throws Exception {
		String user = merchant("aph");
		MockHttpSession session = signedIn(user);
		// Five digits are rejected as a mobile number.
		MockHttpServletRequest wrong = request("POST", "/protected/actived-phone.html", session, "action", "phone", "phone", "12345");
		run(wrong);
		assertEquals("Số điện thoại di động không chính xác!", model(wrong).get("error"));

		assertEquals("/protected/actived-otp.html", run("POST", "/protected/actived-phone.html", session, "action", "phone", "phone", "0389123456").getRedirectedUrl());
		// The code is also mailed in bold inside the HTML body, and the test takes it from there;
		// 0389123456 is stored as 84389123456.
		Matcher mailed = Pattern.compile("<b>(\\d+)</b>").matcher((String) mailTo(user + "@mail.test").getContent());
		assertTrue(mailed.find());
		assertEquals("/protected/profile.html", run("POST", "/protected/actived-otp.html", session, "action", "otp", "otp", mailed.group(1)).getRedirectedUrl());
		assertEquals("84389123456", accounts().find(user).getPhone());
	}

	@Test
	public void changesPasswordConfirmedByMailAfterCatchingMismatchedRepeat() throws Exception {
		String user = merchant("pwd");
		// Gives the account the raw_password secret1, the same value the form later posts as
		// oldPassword.
		accounts().update(user, "raw_password", "secret1");
		// accept=yes asks for the change, leaves accept true in the model and mails a confirmation
		// link.
		MockHttpServletRequest ask = request("GET", "/protected/prepare-change-password.html", signedIn(user), "accept", "yes");
		run(ask);
		assertEquals(true, model(ask).get("accept"));

		MockHttpSession session = session();
		// The mailed link redirects to the change page with un and t in its query string, and both
		// are carried into the form.
		String next = run("GET", "/kich-hoat-doi-mat-khau.html", session, linkParams(mailTo(user + "@mail.test"))).getRedirectedUrl();
		assertTrue(next, next.startsWith("/protected/change-password.html?"));
		// The substring starts at the '?' and is parsed into a map.
		Map<String, String> link = MapUtil.httpQueryStringToMap(next.substring(next.indexOf('?')));
		assertEquals("/WEB-INF/views/change_password.jsp", run("GET", "/protected/change-password.html", session, "un", link.get("un"), "t", link.get("t")).getForwardedUrl());

		// form[9] is rnewPassword; newpass8 differs from newPassword, so the post gives a field
		// error on it.
		String[] form = { "encryptUser", link.get("un"), "token", link.get("t"), "oldPassword", "secret1", "newPassword", "newpass9", "rnewPassword", "newpass8" };
		MockHttpServletRequest mismatch = request("POST", "/protected/change-password.html", session, form);
		assertEquals("/WEB-INF/views/change_password.jsp", run(mismatch).getForwardedUrl());
		assertNotNull(errors(mismatch).getFieldError("rnewPassword"));

		// The repeat now matches, and the stored password becomes the salted hash of newpass9.
		form[9] = "newpass9";
		assertEquals("/protected/profile.html", run("POST", "/protected/change-password.html", session, form).getRedirectedUrl());
		Account account = accounts().find(user);
		assertEquals(Utils.getAccountHashedPassword("newpass9", account.getSalt()), account.getPassword());
	}

	@Test
	public void showsMessageAndMarksItRead() throws Exception {
		String user = merchant("msg");
		AccountMessageDAO messages = bean("accountMessageDAO", AccountMessageDAO.class);
		// Inserted straight into the UserMessages collection; the driver sets _id on the object,
		// and that id is what the page takes in i.
		BasicDBObject stored = new BasicDBObject("username", user).append("title", "Thông báo đối soát").append("content", "Đối soát tháng 11 đã sẵn sàng.").append("read", false);
		bean("mongoTemplate", MongoTemplate.class).getCollection("UserMessages").insert(stored);
		String id = stored.getObjectId("_id").toString();

		// Another merchant opening the id gets no mess in the model, and the message stays unread.
		MockHttpServletRequest other = request("GET", "/protected/message.html", signedIn(merchant("msgother")), "i", id);
		run(other);
		assertNull("another account's message", model(other).get("mess"));
		assertFalse(messages.getAccountMessage(id).isRead());
		MockHttpServletRequest read = request("GET", "/protected/message.html", signedIn(user), "i", id);
		assertEquals("/WEB-INF/views/account_message.jsp", run(read).getForwardedUrl());
		assertEquals("Thông báo đối soát", ((AccountMessage) model(read).get("mess")).getTitle());
		// Only the owner's view marks the message read.
		assertTrue(messages.getAccountMessage(id).isRead());
	}

	@Test
	public void showsDeveloperPageWithDefaultProductOfNewMerchant() throws Exception {
		String user = unique("dev");
		// Signed up through the form rather than seeded, because registration makes the default
		// product the page shows.
		run(request("POST", "/dang-ky.html", session(), "fullName", "Pham D", "userName", user, "email", user + "@mail.test",
				"phone", "0912345678", "password", "secret1", "rpassword", "secret1", "referer", "REF_01", "language", "vi", "tos_agree", "agree"));
		MockHttpServletRequest page = request("GET", "/protected/developer.html", signedIn(user));
		assertEquals("/WEB-INF/views/account_developer.jsp", run(page).getForwardedUrl());
		MerchantProduct product = (MerchantProduct) model(page).get("product");
		assertEquals(accounts().find(user).getAccess_key(), product.getAccess_key());
		// A new product has card charging unconfirmed, and its card status icon, keyed card_ plus
		// the product id, is invi.
		assertEquals(Boolean.FALSE, ((Map<?, ?>) model(page).get("chargingConfirms")).get("card"));
		assertEquals("invi", ((Map<?, ?>) model(page).get("chargingStatusIcon")).get("card_" + product.getId()));
	}

	@Test
	public void declaresBillingDetailsConfirmsThemByMailAndShowsThem() throws Exception {
		String user = merchant("bil");
		MockHttpSession session = signedIn(user);
		// Without billing details the page redirects to the declaration form.
		assertEquals("/protected/billing_info_verify.html", run("GET", "/protected/billing_info.html", session).getRedirectedUrl());
		// form[3] is the account holder; left empty, the post reshows the form with an error on it
		// and sends no mail.
		String[] form = { "billing_type", "wire_transfer", "bank_account_holder", "", "bank_account_number", "0011002233",
				"bank_name", "Vietcombank", "bank_city", "Hà Nội", "bank_branch", "Ba Đình" };
		MockHttpServletRequest wrong = request("POST", "/protected/billing_info_verify.html", session, form);
		assertEquals("/WEB-INF/views/billing_info_verify.jsp", run(wrong).getForwardedUrl());
		assertNotNull(errors(wrong).getFieldError("bank_account_holder"));
		assertNull(mailTo(user + "@mail.test"));

		form[3] = "LE THI C";
		// With a holder the post sends a confirmation mail, and opening its link in the same
		// session gives err 0.
		assertEquals("/WEB-INF/views/billing_info_verify_sent.jsp", run("POST", "/protected/billing_info_verify.html", session, form).getForwardedUrl());
		MockHttpServletRequest confirm = request("GET", "/protected/billing_info_verify_confirm.html", session, linkParams(mailTo(user + "@mail.test")));
		run(confirm);
		assertEquals(0, model(confirm).get("err"));

		MockHttpServletRequest view = request("GET", "/protected/billing_info.html", session);
		assertEquals("/WEB-INF/views/billing_info.jsp", run(view).getForwardedUrl());
		BillingInformation shown = (BillingInformation) model(view).get("billingInformation");
		assertEquals("LE THI C", shown.getBank_account_holder());
		assertEquals("Ba Đình", shown.getBank_branch());
		// The shown details carry the posted holder and branch and are marked verified.
		assertTrue(shown.getVerify());
	}

	@Test
	public void editsUnverifiedBillingDetailsAndLetsOnlyOperatorResetBillingTypes() throws Exception {
		String user = merchant("bed");
		MockHttpSession session = signedIn(user);
		// The edit post saves unverified details and redirects to the declaration page; the short
		// bank and city values posted are stored in expanded form.
		assertEquals("/protected/billing_info_verify.html", run("POST", "/protected/billing_info_edit.html", session, "billing_type", "wire_transfer",
				"bank_account_holder", "TRAN E", "bank_account_number", "99887766", "bank_name", "TCB", "bank_city", "HCM", "bank_branch", "Quận 1").getRedirectedUrl());
		BillingInformationDAO billing = bean("billingInformationDAO", BillingInformationDAO.class);
		BillingInformation saved = billing.findByMerchant(user);
		assertFalse(saved.getVerify());
		assertEquals("Techcombank", saved.getBank_name());
		assertEquals("TP. Hồ Chí Minh", saved.getBank_city());

		// A merchant is refused the billing-type update page with a plain text reply.
		assertEquals("Not allow access!", run("GET", "/protected/billing_info_update_billing_type.html", session).getContentAsString().trim());
		String operator = unique("opr");
		seedAccount(operator, null, "staff", "operation_manager");
		// The saved details have no billing type until an operation manager opens the page; after
		// that they hold wire_transfer, the type posted earlier.
		assertNull(billing.findByMerchant(user).getBilling_type());
		run("GET", "/protected/billing_info_update_billing_type.html", signedIn(operator));
		assertEquals("wire_transfer", billing.findByMerchant(user).getBilling_type());
	}
}
