/*
 * Exercises content and e-mail flows through the dispatcher with staff and merchant accounts
 * seeded under unique names. Articles are saved by an admin and read back through the public
 * page's model, and announcements are checked in the harness mailbox. Campaigns pass from compose
 * to approval to a direct scheduler run, then to sent and cloned, with status read through the
 * DAO. The find helper pulls a campaign from the manager list by tab and subject. Each subject
 * carries a unique suffix, so tests don't see each other's campaigns.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.MAIL;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.mailTo;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.session;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;
import static vn.bravotra.web.AccountJobsTest.model;

import java.util.List;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.mock.web.MockMultipartHttpServletRequest;

import vn.bravotra.article.model.Article;
import vn.bravotra.email.marketing.dao.EmailMarketingDAO;
import vn.bravotra.email.marketing.model.EmailMarketing;
import vn.bravotra.web.crontab.EmailMarketingScheduler;

/**
 * Site content and e-mail jobs through the dispatcher: the article editor and the public page, the
 * announcement to chosen merchants, a campaign composed, approved, sent by its job and cloned.
 */
public class ContentAndCampaignJobsTest {

	@Test
	public void editsArticleThatThePublicPageShows() throws Exception {
		String admin = unique("adm");
		seedAccount(admin, null, "staff", "admin");
		// Content of only "<p> </p>" counts as empty and forwards back to the editor view.
		MockHttpServletRequest empty = request("POST", "/protected/edit-article.html", signedIn(admin), "category", "help_policy",
				"title", "Điều khoản", "content", "<p> </p>", "is_published", "true");
		assertEquals("/WEB-INF/views/edit_article.jsp", run(empty).getForwardedUrl());

		assertEquals("/protected/edit-article.html", run("POST", "/protected/edit-article.html", signedIn(admin), "category", "help_policy",
				"title", "Điều khoản", "content", "<p>Điều 1</p>", "is_published", "true").getRedirectedUrl());
		// The public terms page must show the help_policy article just saved.
		MockHttpServletRequest page = request("GET", "/dieu-khoan.html", session());
		run(page);
		assertEquals("<p>Điều 1</p>", ((Article) model(page).get("article")).getContent());
	}

	@Test
	public void mailsAnnouncementToChosenMerchantsOnly() throws Exception {
		String admin = unique("adm");
		seedAccount(admin, null, "staff", "admin");
		String chosen = unique("mer");
		String other = unique("mer");
		seedAccount(chosen, null, "merchant");
		seedAccount(other, null, "merchant");
		// Without a merchants parameter the form view is returned and no mail goes out.
		assertEquals("/WEB-INF/views/email_announcement.jsp",
				run("POST", "/protected/email-announcement.html", signedIn(admin), "subject", "Bảo trì", "content", "Hệ thống bảo trì").getForwardedUrl());

		assertEquals("/WEB-INF/views/email_announcement_sent.jsp", run("POST", "/protected/email-announcement.html", signedIn(admin),
				"subject", "Bảo trì", "content", "Hệ thống bảo trì", "merchants", chosen).getForwardedUrl());
		// Only the chosen merchant is mailed, greeted by username; mailTo returns null for the
		// other.
		MimeMessage mail = mailTo(chosen + "@mail.test");
		assertTrue(((String) mail.getContent()).contains("Chào " + chosen));
		assertTrue(((String) mail.getContent()).contains("Hệ thống bảo trì"));
		assertNull(mailTo(other + "@mail.test"));
	}

	@Test
	public void composesApprovesSendsAndClonesCampaign() throws Exception {
		String writer = unique("mkt");
		seedAccount(writer, null, "staff", "marketing_manager");
		String admin = unique("adm");
		seedAccount(admin, null, "staff", "admin");
		String subject = "Khuyến mãi " + unique("s");

		// A To field with no valid address returns to the compose view.
		MockMultipartHttpServletRequest noRecipient = compose(writer, "not-an-address", subject);
		assertEquals("/WEB-INF/views/email_marketing.jsp", run(noRecipient).getForwardedUrl());

		// Mixed separators and an invalid entry: the campaign keeps the two addresses and drops
		// "bad", and the attachment is stored as writer/bang-gia.txt.
		MockMultipartHttpServletRequest compose = compose(writer, "khach1@mail.test, bad; KHACH2@mail.test", subject);
		compose.addFile(new MockMultipartFile("attach_files", "bang-gia.txt", "text/plain", "gia moi".getBytes("UTF-8")));
		assertEquals("/protected/manage-email-marketing.html?tab=inactive", run(compose).getRedirectedUrl());
		EmailMarketing campaign = find(admin, "inactive", subject);
		assertEquals(2, campaign.getTo().length);
		assertEquals(writer + "/bang-gia.txt", campaign.getAttachments()[0]);

		// A marketing manager's approval leaves status 0.
		run("POST", "/protected/email-marketing-detail.html", signedIn(writer), "id", campaign.getId(), "action", "approve",
				"to", "khach1@mail.test", "subject", subject, "body", "<p>Giảm giá</p>", "attach", campaign.getAttachments()[0]);
		assertEquals("only an e-mail manager approves", 0, campaign(campaign.getId()).getStatus());
		// The admin's approval redirects to the active tab.
		assertEquals("/protected/manage-email-marketing.html?tab=active", run("POST", "/protected/email-marketing-detail.html", signedIn(admin),
				"id", campaign.getId(), "action", "approve", "to", "khach1@mail.test khach2@mail.test", "subject", subject,
				"body", "<p>Giảm giá</p>", "attach", campaign.getAttachments()[0]).getRedirectedUrl());

		// Running the job directly sets status 3. The mail is found by its unique subject, keeping
		// the last match, and body part 1 must be the attachment.
		bean("emailMarketingScheduler", EmailMarketingScheduler.class).sendEmailMarketing();
		assertEquals(3, campaign(campaign.getId()).getStatus());
		MimeMessage mail = null;
		for (MimeMessage message : MAIL.getReceivedMessages()) {
			if (subject.equals(message.getSubject())) {
				mail = message;
			}
		}
		assertNotNull(mail);
		Multipart parts = (Multipart) mail.getContent();
		assertEquals("bang-gia.txt", parts.getBodyPart(1).getFileName());
		assertNotNull(find(admin, "sent", subject));

		// The original is now sent, so the campaign found under inactive with this subject is the
		// clone.
		assertEquals("/protected/manage-email-marketing.html?tab=inactive",
				run("GET", "/protected/email-marketing-detail.html", signedIn(admin), "id", campaign.getId(), "action", "clone").getRedirectedUrl());
		EmailMarketing clone = find(admin, "inactive", subject);
		assertNotNull(clone);
		assertEquals("<p>Giảm giá</p>", clone.getBody());
	}

	@Test
	public void holdsCampaignDueLaterAndRejectsOnManagerRequest() throws Exception {
		String admin = unique("adm");
		seedAccount(admin, null, "staff", "admin");
		String later = "Tuần sau " + unique("s");
		String rejected = "Bị từ chối " + unique("s");
		for (String subject : new String[] { later, rejected }) {
			run(compose(admin, "khach3@mail.test", subject));
		}
		EmailMarketing due = find(admin, "inactive", later);
		// With a send time far in the future, the job leaves the campaign at status 2.
		run("POST", "/protected/email-marketing-detail.html", signedIn(admin), "id", due.getId(), "action", "approve",
				"to", "khach3@mail.test", "subject", later, "body", "<p>Sắp có</p>", "send_time", "01/01/2099 08:00");
		bean("emailMarketingScheduler", EmailMarketingScheduler.class).sendEmailMarketing();
		assertEquals(2, campaign(due.getId()).getStatus());

		EmailMarketing refused = find(admin, "inactive", rejected);
		// Rejecting redirects to the reject tab, where the campaign is then listed.
		assertEquals("/protected/manage-email-marketing.html?tab=reject",
				run("GET", "/protected/email-marketing-detail.html", signedIn(admin), "id", refused.getId(), "action", "reject").getRedirectedUrl());
		assertNotNull(find(admin, "reject", rejected));
	}

	private static MockMultipartHttpServletRequest compose(String user, String to, String subject) {
		// Compose form with a fixed body and no attachments; callers add files when needed.
		MockMultipartHttpServletRequest request = new MockMultipartHttpServletRequest();
		request.setRequestURI("/protected/email-marketing.html");
		request.setSession(signedIn(user));
		request.addParameter("to", to);
		request.addParameter("subject", subject);
		request.addParameter("content", "<p>Giảm giá</p>");
		return request;
	}

	private static EmailMarketing campaign(String id) {
		return bean("emailMarketingDAO", EmailMarketingDAO.class).getEmailMarketing(id);
	}

	/** The campaign with the subject in the manager's list under the tab, or null. */
	private static EmailMarketing find(String manager, String tab, String subject) throws Exception {
		// Forwards to the manager view; its model "list" holds the campaigns filtered by tab and
		// subject, and the first one or null is returned.
		MockHttpServletRequest list = request("GET", "/protected/manage-email-marketing.html", signedIn(manager), "tab", tab, "subject", subject);
		assertEquals("/WEB-INF/views/email_marketing_manager.jsp", run(list).getForwardedUrl());
		List<?> campaigns = (List<?>) model(list).get("list");
		return campaigns.isEmpty() ? null : (EmailMarketing) campaigns.get(0);
	}
}
