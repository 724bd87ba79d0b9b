/*
 * Sends requests for the public pages through the application's dispatcher with AppHarness. It
 * checks the view each request forwards to or the page it redirects to, the model left on the
 * request, and side effects in sent mail, outgoing payment requests and the gamification store.
 * Each test seeds its own accounts and records under names from unique, then uses either signedIn
 * or a bare session; model and giftCodes come from AccountJobsTest.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.mailTo;
import static vn.bravotra.AppHarness.paymentRequests;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.session;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;
import static vn.bravotra.web.AccountJobsTest.giftCodes;
import static vn.bravotra.web.AccountJobsTest.model;

import java.util.Calendar;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

import vn.bravotra.AppHarness;
import vn.bravotra.article.dao.ArticleDAO;
import vn.bravotra.article.model.Article;
import vn.bravotra.gamification.GamificationService;
import vn.bravotra.gamification.model.CardItem;
import vn.bravotra.gamification.model.ExpLog;
import vn.bravotra.gamification.model.GiftCode;
import vn.bravotra.gamification.model.LuckyItem;
import vn.bravotra.gamification.web.model.LuckyRow;

/**
 * The public site through the dispatcher: home and landing by role, contact form, article
 * page, services page with its first-visit reward, lucky draw.
 */
public class SiteJobsTest {

	@Test
	public void showsHomeToVisitorAndLandsSignedInUserByRole() throws Exception {
		assertEquals("/WEB-INF/views/index.jsp", run("GET", "/index.html", session()).getForwardedUrl());
		// A bare session has no signed-in account, so a protected page sends the visitor to the
		// login page instead of to a landing.
		assertEquals("/login.html", run("GET", "/protected/index.html", session()).getRedirectedUrl());
		// Each row pairs comma-separated roles with a landing page, and the account must be
		// redirected there from both the login page and the protected index; for example, staff
		// with book_keeper goes to /protected/comparison.html.
		String[][] landings = { { "merchant", "/protected/dashboard.html" }, { "staff,admin", "/protected/dashboard.html" },
				{ "staff,biz_supporter", "/console/manager.wss" }, { "staff,customer_care", "/protected/tra-cuu.html" },
				{ "staff,book_keeper", "/protected/comparison.html" } };
		for (String[] landing : landings) {
			String user = unique("land");
			// split turns a row such as "staff,admin" into the two roles passed as the varargs of
			// seedAccount, and null is given for the phone.
			seedAccount(user, null, landing[0].split(","));
			assertEquals(landing[0], landing[1], run("GET", "/login.html", signedIn(user)).getRedirectedUrl());
			assertEquals(landing[0], landing[1], run("GET", "/protected/index.html", signedIn(user)).getRedirectedUrl());
		}
	}

	@Test
	public void mailsContactMessage() throws Exception {
		String content = "Hoi ve dich vu " + unique("q");
		// With an empty email field the form comes back as contact.jsp instead of being sent.
		MockHttpServletRequest empty = request("POST", "/lien-he.html", session(), "fullName", "Tran B", "email", "", "phone", "0901234567", "title", "Hoi", "content", content);
		assertEquals("/WEB-INF/views/contact.jsp", run(empty).getForwardedUrl());

		assertEquals("/WEB-INF/views/contact_sent.jsp", run("POST", "/lien-he.html", session(), "fullName", "Tran B",
				"email", "b@mail.test", "phone", "0901234567", "title", "Hỏi giá", "content", content).getForwardedUrl());
		MimeMessage mail = mailTo("info@payportal.example");
		assertTrue(((String) mail.getContent()).contains(content));
		// Reply-to is the visitor's address, so answering the mail reaches them rather than the
		// site.
		assertEquals("b@mail.test", mail.getReplyTo()[0].toString());
		// The title "Hỏi giá" arrives without its Vietnamese diacritics and behind a bracketed
		// prefix.
		assertEquals("[PayPortal] Hoi gia", mail.getSubject());
	}

	@Test
	public void showsArticleOfTheLayoutLanguage() throws Exception {
		ArticleDAO articles = bean("articleDAO", ArticleDAO.class);
		articles.save(new Article("intro_who_am_i", "Giới thiệu", "Nội dung"));
		articles.save(new Article("intro_who_am_i_en", "About us", "Content"));
		MockHttpServletRequest vietnamese = request("GET", "/gioi-thieu.html", session());
		assertEquals("/WEB-INF/views/article.jsp", run(vietnamese).getForwardedUrl());
		assertEquals("Giới thiệu", ((Article) model(vietnamese).get("article")).getTitle());

		MockHttpServletRequest english = request("GET", "/gioi-thieu.html", session(), "ver", "en");
		run(english);
		assertEquals("About us", ((Article) model(english).get("article")).getTitle());

		// a Vietnamese request served while an English one is under way leaves the English page in English
		MockHttpSession busy = new MockHttpSession(AppHarness.SERVLET_CONTEXT) {
			private boolean otherServed;

			@Override
			public Object getAttribute(String name) {
				if ("account_logined".equals(name) && super.getAttribute("LAYOUT_FOLDER_KEY") != null && !otherServed) {
					otherServed = true;
					try {
						run("GET", "/gioi-thieu.html", session(), "ver", "vi");
					} catch (Exception e) {
						throw new IllegalStateException(e);
					}
				}
				return super.getAttribute(name);
			}
		};
		MockHttpServletRequest overlapped = request("GET", "/gioi-thieu.html", busy, "ver", "en");
		run(overlapped);
		// The English title must survive the nested Vietnamese request, so the language chosen for
		// one request must not leak into another through shared state.
		assertEquals("About us", ((Article) model(overlapped).get("article")).getTitle());
	}

	@Test
	public void rewardsFirstVisitOfServicesPageOnce() throws Exception {
		GamificationService rewards = bean("gamificationService", GamificationService.class);
		String user = unique("svc");
		seedAccount(user, "0912345678", "merchant");
		// The first visit by a merchant with a phone writes the first-visit experience log and
		// gives one gift code. A second visit with another n value must not give a second code.
		assertEquals("/WEB-INF/views/dich_vu.jsp", run("GET", "/dich-vu.html", signedIn(user), "n", "sms").getForwardedUrl());
		run("GET", "/dich-vu.html", signedIn(user), "n", "card");
		assertNotNull(rewards.findExpLog(user, ExpLog.FIRST_VISITED_CHARGING_SERVICE_REASON));
		assertEquals(1, giftCodes(rewards, user));

		String noPhone = unique("svc");
		// An empty phone still earns the experience log, but it gets no gift code.
		seedAccount(noPhone, "", "merchant");
		run("GET", "/dich-vu.html", signedIn(noPhone), "n", "sms");
		assertNotNull(rewards.findExpLog(noPhone, ExpLog.FIRST_VISITED_CHARGING_SERVICE_REASON));
		assertEquals(0, giftCodes(rewards, noPhone));
	}

	@Test
	public void drawsCardWinnerForAdminOnlyAndListsIt() throws Exception {
		GamificationService rewards = bean("gamificationService", GamificationService.class);
		String winner = unique("win");
		seedAccount(winner, "0912345678", "merchant");
		// The setup is a card prize in the campaign, a gift code of that campaign held by the
		// winner, and one card whose serial and PIN the winner should receive.
		LuckyItem prize = new LuckyItem();
		prize.setCampaign("MOMO2407");
		prize.setType("card");
		rewards.saveLuckyItem(prize);
		GiftCode code = new GiftCode();
		code.setCampaign("MOMO2407");
		code.setGiftCode("G" + winner);
		code.setUserName(winner);
		Calendar july = Calendar.getInstance();
		july.set(2013, Calendar.JULY, 20, 12, 0);
		code.setCreatedTime(july.getTime());
		rewards.saveGiftCode(code);
		CardItem card = new CardItem();
		card.setTelco("VNP");
		card.setSerial("SER1");
		card.setPin("PIN1");
		card.setPrice(100000);
		rewards.saveCardItem(card);

		String merchant = unique("mer");
		seedAccount(merchant, null, "merchant");
		run("GET", "/protected/lucky-draw.html", signedIn(merchant), "action", "card");
		// The prize is still there after the merchant's request, because only an admin may run the
		// draw.
		assertNotNull("no draw for a merchant", rewards.getLuckyItem("MOMO2407", "card", 0));

		String admin = unique("adm");
		seedAccount(admin, null, "staff", "admin");
		MockHttpServletRequest draw = request("GET", "/protected/lucky-draw.html", signedIn(admin), "action", "card");
		assertEquals("/WEB-INF/views/lucky_draw.jsp", run(draw).getForwardedUrl());
		assertEquals(Boolean.TRUE, model(draw).get("done"));
		assertEquals(winner, model(draw).get("lucky_merchant"));
		// Drawing sets the winner's gift code to status 2 and marks the card as used.
		assertEquals(2, rewards.getGiftCode("G" + winner).getStatus());
		assertNotNull(rewards.getCardItem("VNP", CardItem.USED_STATUS));
		String sms = paymentRequests();
		// The text goes to the winner's phone with its leading 0 replaced by 84 (0912345678
		// becomes 84912345678), and it carries the card's PIN.
		assertTrue(sms, sms.contains("msisdn=84912345678") && sms.contains("PIN1"));
		assertTrue(((String) mailTo(winner + "@mail.test").getContent()).contains("PIN1"));

		MockHttpServletRequest lucky = request("GET", "/lucky.html", session());
		assertEquals("/WEB-INF/views/lucky.jsp", run(lucky).getForwardedUrl());
		List<?> rows = (List<?>) model(lucky).get("list");
		assertEquals(winner, ((LuckyRow) rows.get(0)).getMerchant().getUsername());
	}
}
