/*
 * Drives the merchant e-contract flow through the harness dispatcher for each charging service,
 * then checks what signing left behind. sign walks the steps with one session and posts the step
 * 02 form twice: once with a single bad field, then intact. assertSigned then reads the account
 * property, the merchant contract's service map, the contract article and a fresh session's
 * activated-charging map. Each test seeds its own merchant under a unique name, so tests share no
 * accounts.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;

import java.util.Arrays;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.validation.BindingResult;

import vn.bravotra.account.property.dao.AccountPropertyDAO;
import vn.bravotra.article.dao.ArticleDAO;
import vn.bravotra.merchant.service.MerchantProfileService;

/**
 * Charging e-contracts through the dispatcher: each of the five services signs through step 01, the step 02 form
 * (one mistake caught first) and step 04; the signed contract downloads as PDF.
 */
public class ContractJobsTest {

	/**
	 * Signs the service's contract as a merchant, after the step 02 form refused the given mistake (field, value);
	 * returns the signed-in session.
	 */
	private static MockHttpSession sign(String user, String service, String field, String wrong) throws Exception {
		// Every request below uses this one session, which carries the signer from step to step
		// and is returned for the PDF download.
		MockHttpSession session = signedIn(user);
		// Step 01 is visited first; the test only checks that it forwards to its view.
		assertEquals("/WEB-INF/views/contract_step_01.jsp", run("GET", "/protected/" + service + "_contract_step_01.html", session).getForwardedUrl());
		String step02 = "/protected/" + service + "_contract_step_02.html";
		assertEquals("/WEB-INF/views/contract_step_02.jsp", run("GET", step02, session).getForwardedUrl());
		// Names and values alternate; the valid cmnd and address must also satisfy assertSigned,
		// which looks for them in the contract text.
		String[] form = { "fullName", "Hoang Van F", "cmnd", "012345678901", "address", "5 Le Loi, Hue", "email", user + "@mail.test",
				"phone", "0912345678", "tos_agree", "agree" };
		String[] mistake = form.clone();
		// Because names and values alternate, a value sits just after its name: for field "phone"
		// at index 8 the replaced entry is index 9. Cloning leaves form intact for the later valid
		// post.
		mistake[Arrays.asList(form).indexOf(field) + 1] = wrong;
		// The request is built apart from run so its attributes can still be read after dispatch.
		MockHttpServletRequest refused = request("POST", step02, session, mistake);
		assertEquals("/WEB-INF/views/contract_step_02.jsp", run(refused).getForwardedUrl());
		// Spring stores the binding result under its model-key prefix plus the command name; an
		// error on exactly the altered field shows the refusal came from that field's validation.
		assertNotNull(((BindingResult) refused.getAttribute(BindingResult.MODEL_KEY_PREFIX + "command")).getFieldError(field));

		// The intact form is answered with a redirect rather than a forward, which is what
		// separates acceptance from the refused post above.
		assertEquals("/protected/" + service + "_contract_step_04.html", run("POST", step02, session, form).getRedirectedUrl());
		assertEquals("/WEB-INF/views/contract_step_04.jsp", run("GET", "/protected/" + service + "_contract_step_04.html", session).getForwardedUrl());
		return session;
	}

	/** The contract is recorded: account flag, service on the merchant contract, services page shows it. */
	private static void assertSigned(String user, String service) throws Exception {
		// A non-null property named after the service marks the account as holding that contract.
		assertNotNull(bean("accountPropertyDAO", AccountPropertyDAO.class).getAccountProperty(user, service + "_charging_has_econtract"));
		Map<String, String> services = bean("merchantProfileService", MerchantProfileService.class).findMerchantContractByMerchant(user).getChargingServices();
		// The map is keyed by the upper-case service code, e.g. "card" becomes "CARD", and its
		// value names the service's contract article.
		assertEquals(user + "_merchant_" + service + "_contract_content", services.get(service.toUpperCase()));
		String content = bean("articleDAO", ArticleDAO.class).getArticle(user + "_merchant_contract_content").getContent();
		// The contract article must carry the submitted identity number and address and no
		// unfilled ${...} placeholder.
		assertTrue(content.contains("012345678901") && content.contains("5 Le Loi, Hue") && !content.contains("${"));
		// A new sign-in is used so the activated-charging map comes from stored data rather than
		// the signing session; the services page puts that map in the session.
		MockHttpSession fresh = signedIn(user);
		run("GET", "/dich-vu.html", fresh);
		assertEquals(Boolean.TRUE, ((Map<?, ?>) fresh.getAttribute("account_activated_chargings")).get(service.toUpperCase()));
	}

	private static String merchant() {
		// The account's phone matches the form's valid phone; unique keeps each test's merchant
		// apart.
		String user = unique("ctr");
		seedAccount(user, "0912345678", "merchant");
		return user;
	}

	@Test
	public void signsCardContractAfterRefusingLandlineNumber() throws Exception {
		String user = merchant();
		// The landline-style number is the only mistake; all other fields stay valid.
		sign(user, "card", "phone", "0243826555");
		assertSigned(user, "card");
	}

	@Test
	public void signsSmsContractAfterRefusingEmptyIdentity() throws Exception {
		String user = merchant();
		// A single space as identity number is refused just like an empty value.
		sign(user, "sms", "cmnd", " ");
		assertSigned(user, "sms");
	}

	@Test
	public void signsWapContractAfterRefusingEmptyAddress() throws Exception {
		String user = merchant();
		sign(user, "wap", "address", "");
		assertSigned(user, "wap");
	}

	@Test
	public void signsIacContractAfterRefusingEmptyName() throws Exception {
		String user = merchant();
		sign(user, "iac", "fullName", "");
		assertSigned(user, "iac");
	}

	@Test
	public void signsBankContractAfterRefusingEmptyEmail() throws Exception {
		String user = merchant();
		sign(user, "bank", "email", "");
		assertSigned(user, "bank");
	}

	@Test
	public void downloadsSignedContractAsPdfAndSendsUnsignedUserToStepOne() throws Exception {
		String user = merchant();
		// Before any contract is signed, the download forwards to step 01 instead of producing a
		// PDF.
		MockHttpServletResponse unsigned = run("GET", "/protected/sms_contract.html", signedIn(user));
		assertEquals("/protected/sms_contract_step_01.html", unsigned.getForwardedUrl());

		// Signs the sms contract with an empty phone as the refused mistake; the returned session
		// is the one that downloads.
		MockHttpSession session = sign(user, "sms", "phone", "");
		MockHttpServletResponse pdf = run("GET", "/protected/sms_contract.html", session);
		assertEquals("application/pdf", pdf.getContentType());
		// PDFBox parses the response bytes, so the check fails if the body is not a readable PDF;
		// try-with-resources closes the document.
		try (PDDocument document = PDDocument.load(pdf.getContentAsByteArray())) {
			String text = new PDFTextStripper().getText(document);
			// The extracted text is the failure message, so a failing run shows what the PDF
			// contained.
			assertTrue(text, text.contains("Hoang Van F") && text.contains(user));
		}
	}
}
