/*
 * Drives the public registration, activation and forgotten-password pages with mock requests, then
 * checks the view each request ends on and what the account store, mail, session and reward
 * service hold afterwards. Each test makes its own user name with unique, so tests never share an
 * account. registration() builds a valid sign-up form that several tests reuse. In each test the
 * failing inputs run first and are checked to leave no account, mail or change behind; then the
 * valid path runs and its effects are read back. model() and giftCodes() are shared helpers, and
 * the self-service tests import model() as well.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.accounts;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.linkParams;
import static vn.bravotra.AppHarness.mailTo;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.session;
import static vn.bravotra.AppHarness.unique;

import java.util.Arrays;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.validation.BindingResult;

import com.google.code.kaptcha.Constants;

import vn.bravotra.account.model.Account;
import vn.bravotra.gamification.GamificationService;
import vn.bravotra.gamification.model.ExpLog;
import vn.bravotra.gamification.model.GiftCode;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.utils.AES;
import vn.bravotra.utils.Utils;

/**
 * The public site's account pages through the dispatcher: register, activate from the mailed link, recover a
 * forgotten password.
 */
public class AccountJobsTest {

	/**
	 * Request attribute under which Spring MVC exposes the binding errors of the form object named
	 * command once a view is forwarded to; tests read field errors from it.
	 */
	private static final String FORM_ERRORS = BindingResult.MODEL_KEY_PREFIX + "command";

	/**
	 * A complete, valid sign-up form with the terms agreed; only user name and e-mail vary, so a
	 * test can break one field and keep the rest valid.
	 */
	private static MockHttpServletRequest registration(String user, String email) {
		return request("POST", "/dang-ky.html", session(), "fullName", "Nguyen Van A", "userName", user, "email", email,
				"phone", "0912345678", "password", "secret1", "rpassword", "secret1", "referer", "REF_01",
				"language", "vi", "tos_agree", "agree");
	}

	@Test
	public void registersMerchantAfterCatchingEmptyEmailAndSendsActivationMail() throws Exception {
		String user = unique("reg");
		// An empty e-mail must send the form back with an error on that field and create no
		// account; this runs before the valid post with the same user name.
		MockHttpServletRequest wrong = registration(user, "");
		assertEquals("/WEB-INF/views/register.jsp", run(wrong).getForwardedUrl());
		assertNotNull(((BindingResult) wrong.getAttribute(FORM_ERRORS)).getFieldError("email"));
		assertNull(accounts().find(user));

		// The same user name now registers, which also shows that the failed try left nothing
		// behind that blocks it.
		assertEquals("/dang-ky-thanh-cong.html", run(registration(user, user + "@mail.test")).getRedirectedUrl());
		Account account = accounts().find(user);
		// A new sign-up is stored as unactived with the merchant role, and the password is kept as
		// the salted hash of secret1.
		assertEquals("unactived", account.getStatus());
		assertTrue(account.checkRole("merchant"));
		assertEquals(Utils.getAccountHashedPassword("secret1", account.getSalt()), account.getPassword());
		// Registration also makes a merchant profile coded user + "_merchant_profile" and a
		// product found by the account's access key.
		assertEquals(user, bean("merchantProfileService", MerchantProfileService.class)
				.findMerchantProfileByCode(user + "_merchant_profile").getMerchant());
		MerchantProduct product = bean("merchantProductDAO", MerchantProductDAO.class).findMerchantProductByAccessKey(account.getAccess_key());
		assertEquals(user, product.getMerchant());
		MimeMessage mail = mailTo(user + "@mail.test");
		assertNotNull("activation mail", mail);
		// The activation mail's link carries the value active among its parameters.
		assertTrue(Arrays.asList(linkParams(mail)).contains("active"));
	}

	@Test
	public void refusesSecondAccountWithSameUserNameOrWithoutTermsAgreed() throws Exception {
		String user = unique("dup");
		seedAccount(user, "0912345678", "merchant");
		// The seeded account already holds this user name, so a sign-up with a different e-mail is
		// sent back to the form and the stored e-mail stays the seeded one.
		assertEquals("/WEB-INF/views/register.jsp", run(registration(user, unique("other") + "@mail.test")).getForwardedUrl());
		assertEquals(user + "@mail.test", accounts().find(user).getEmail());

		String other = unique("tos");
		// This form leaves out tos_agree, referer and language and has an empty phone; it must be
		// refused and store nothing.
		MockHttpServletRequest noTerms = request("POST", "/dang-ky.html", session(), "fullName", "B", "userName", other,
				"email", other + "@mail.test", "phone", "", "password", "secret1", "rpassword", "secret1");
		assertEquals("/WEB-INF/views/register.jsp", run(noTerms).getForwardedUrl());
		assertNull(accounts().find(other));
	}

	@Test
	public void sendsMobileBrowserToMobileForm() throws Exception {
		MockHttpServletRequest phone = request("GET", "/dang-ky.html", session());
		// A mobile Android user agent is redirected to the relative mobile form, while the same
		// GET without the header gets the desktop view.
		phone.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 12; SM-A525F) AppleWebKit/537.36 Mobile Safari/537.36");
		assertEquals("dang-ky.mobi", run(phone).getRedirectedUrl());
		assertEquals("/WEB-INF/views/register.jsp", run("GET", "/dang-ky.html", session()).getForwardedUrl());
	}

	@Test
	public void activatesFromMailedLinkButNotFromTamperedOne() throws Exception {
		String user = unique("act");
		run(registration(user, user + "@mail.test"));
		String[] link = linkParams(mailTo(user + "@mail.test"));
		String[] tampered = link.clone();
		// Changes only the value after the parameter named v and keeps the rest of the mailed
		// link.
		tampered[Arrays.asList(link).indexOf("v") + 1] = "1";

		MockHttpServletRequest refused = request("GET", "/kich-hoat.html", session(), tampered);
		run(refused);
		// A link whose v value was changed gets err 2.
		assertEquals(2, model(refused).get("err"));
		byte[] keyOnceInCode = "0123456789abcdef".getBytes("UTF-8");
		String now = String.valueOf(System.currentTimeMillis());
		// A link the test builds itself with its own key and a fresh time gets err 1, and neither
		// refused try activates the account.
		MockHttpServletRequest forged = request("GET", "/kich-hoat.html", session(), "a", "active", "un", AES.encrypt(keyOnceInCode, user),
				"t", AES.encrypt(keyOnceInCode, now), "v", now);
		run(forged);
		assertEquals(1, model(forged).get("err"));
		assertEquals("unactived", accounts().find(user).getStatus());

		// A fresh session shows that the valid link also signs the user in under account_logined.
		MockHttpSession session = session();
		MockHttpServletRequest activation = request("GET", "/kich-hoat.html", session, link);
		assertEquals("/WEB-INF/views/active.jsp", run(activation).getForwardedUrl());
		assertEquals(0, model(activation).get("err"));
		Account account = accounts().find(user);
		assertEquals("verified", account.getStatus());
		assertTrue(account.getVerify_email());
		assertEquals(user, ((Account) session.getAttribute("account_logined")).getUsername());
		GamificationService rewards = bean("gamificationService", GamificationService.class);
		// Activation grants the first-activation experience entry and exactly one matching gift
		// code.
		assertNotNull(rewards.findExpLog(user, ExpLog.FIRST_ACTIVED_ACCOUNT_REASON));
		assertEquals(1, giftCodes(rewards, user));
	}

	@Test
	public void recoversForgottenPasswordAfterRejectingWrongCaptcha() throws Exception {
		String user = unique("fgt");
		seedAccount(user, "0912345678", "merchant");
		MockHttpSession session = session();
		// The captcha text expected for this session, stored under the kaptcha library's session
		// key.
		session.setAttribute(Constants.KAPTCHA_SESSION_KEY, "k7x2p");

		// A wrong captcha reshows the form with an error on verifyCode, and no mail is sent.
		MockHttpServletRequest wrongCode = request("POST", "/quen-mat-khau.html", session, "account", user, "verifyCode", "zzzzz");
		assertEquals("/WEB-INF/views/forgot_password.jsp", run(wrongCode).getForwardedUrl());
		assertNotNull(((BindingResult) wrongCode.getAttribute(FORM_ERRORS)).getFieldError("verifyCode"));
		assertNull(mailTo(user + "@mail.test"));

		// The same code in upper case is accepted with the account named by e-mail rather than
		// user name, so the captcha check ignores case and either identifier finds the account.
		MockHttpServletResponse sent = run("POST", "/quen-mat-khau.html", session, "account", user + "@mail.test", "verifyCode", "K7X2P");
		assertEquals("/WEB-INF/views/forgot_password_sent.jsp", sent.getForwardedUrl());
		String[] link = linkParams(mailTo(user + "@mail.test"));
		// Opening the mailed link in a new session shows the form for the new password.
		assertEquals("/WEB-INF/views/forgot_password_confirm.jsp", run("GET", "/doi-mat-khau.html", session(), link).getForwardedUrl());

		// change is the mailed link's parameters followed by password and rpassword, both
		// newpass9.
		String[] change = Arrays.copyOf(link, link.length + 4);
		System.arraycopy(new String[] { "password", "newpass9", "rpassword", "newpass9" }, 0, change, link.length, 4);
		String[] extended = change.clone();
		int timeIndex = Arrays.asList(link).indexOf("t") + 1;
		// Moving the t value one day later (86,400,000 ms) makes the post end on the notify view
		// and leaves the password as secret1.
		extended[timeIndex] = String.valueOf(Long.parseLong(link[timeIndex]) + 86400000L);
		assertEquals("/WEB-INF/views/forgot_password_confirm_notify.jsp", run("POST", "/doi-mat-khau.html", session(), extended).getForwardedUrl());
		Account account = accounts().find(user);
		assertEquals(Utils.getAccountHashedPassword("secret1", account.getSalt()), account.getPassword());

		// A repeat that differs only in case is refused with the form shown again; the unmodified
		// link with matching passwords then stores the salted hash of newpass9.
		String[] otherCase = change.clone();
		otherCase[otherCase.length - 1] = "NEWPASS9";
		assertEquals("/WEB-INF/views/forgot_password_confirm.jsp", run("POST", "/doi-mat-khau.html", session(), otherCase).getForwardedUrl());
		assertEquals("/WEB-INF/views/forgot_password_done.jsp", run("POST", "/doi-mat-khau.html", session(), change).getForwardedUrl());
		assertEquals(Utils.getAccountHashedPassword("newpass9", account.getSalt()), accounts().find(user).getPassword());
	}

	/**
	 * Returns the model map the controller left in the request attribute model; the cast is
	 * unchecked.
	 */
	@SuppressWarnings("unchecked")
	static java.util.Map<String, Object> model(MockHttpServletRequest request) {
		return (java.util.Map<String, Object>) request.getAttribute("model");
	}

	/**
	 * Counts the gift codes the "MOMO2407" query returns that belong to the user, skipping codes
	 * of other users in the same result.
	 */
	static int giftCodes(GamificationService rewards, String user) {
		int count = 0;
		for (GiftCode code : rewards.findGiftCodes("MOMO2407", 0, null, null)) {
			if (user.equals(code.getUserName())) {
				count++;
			}
		}
		return count;
	}
}
