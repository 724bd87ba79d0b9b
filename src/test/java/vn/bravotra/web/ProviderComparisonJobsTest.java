/*
 * Exercises the provider reconciliation pages, the API that moves a statement between states, and
 * two schedulers. Provider profiles are saved through MongoTemplate, traffic and payment rows are
 * inserted with JDBC, and statements are inserted through the DAO. Three staff sessions with
 * different roles are created once and shared by all tests. Provider codes built on a per-run
 * prefix keep each test's rows apart, and clean deletes the JDBC rows under that prefix after the
 * class. Statements are re-read from the DAO after each action to check stored status, totals and
 * rows.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.MAIL;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.mailTo;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.ui.ModelMap;

import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.provider.comparison.crontab.ProviderComparisonEmailAlertScheduler;
import vn.bravotra.provider.comparison.crontab.ProviderComparisonExportScheduler;
import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.dao.ProviderComparisonLogDAO;
import vn.bravotra.provider.comparison.model.ChargingComparisonElement;
import vn.bravotra.provider.comparison.model.ChargingComparisonGroup;
import vn.bravotra.provider.comparison.model.ProviderComparison;
import vn.bravotra.utils.Utils;

/**
 * The eight jobs of provider reconciliation through the dispatcher: browse, generate from the month's traffic,
 * create/clone/edit, detail/log/print, Excel, the confirmation steps, the provider profile, the mails.
 */
public class ProviderComparisonJobsTest {

	/**
	 * Millis modulo 100000 varies between runs, and clean deletes every JDBC row whose provider
	 * starts with it.
	 */
	private static final String PREFIX = "pvt" + System.currentTimeMillis() % 100000;
	private static JdbcTemplate jdbc;
	/**
	 * Signed in once for the class; their roles decide which actions and pages each may reach in
	 * the tests.
	 */
	private static MockHttpSession bookkeeper, operator, billing;
	private static Date lastMonth;

	@BeforeClass
	public static void seed() {
		jdbc = new JdbcTemplate(bean("dataSource", DataSource.class));
		bookkeeper = signedIn(seedAccount(unique("bk"), "0911111111", "staff", "book_keeper").getUsername());
		operator = signedIn(seedAccount(unique("op"), "0911111112", "staff", "operation_manager").getUsername());
		billing = signedIn(seedAccount(unique("bl"), "0911111113", "staff", "billing").getUsername());
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.MONTH, -1);
		// Day 10 keeps the date well inside the previous month, so its start and end of month are
		// that month's.
		calendar.set(Calendar.DAY_OF_MONTH, 10);
		lastMonth = calendar.getTime();
	}

	@AfterClass
	public static void clean() {
		// The LIKE pattern matches only codes built by provider() in this run.
		jdbc.update("DELETE FROM `1pay`.`merchant_telco_statistic_day` WHERE `payment_provider` LIKE ?", PREFIX + "%");
		jdbc.update("DELETE FROM `1pay`.`provider_payment_profile` WHERE `provider` LIKE ?", PREFIX + "%");
	}

	/** A provider code that no other code of the run contains. */
	private static String provider() {
		// The trailing x keeps one code from being a substring of a longer one, e.g. a code ending
		// 1x is not inside one ending 12x.
		return unique(PREFIX) + "x";
	}

	private static ProviderComparisonDAO dao() {
		return bean("providerComparisonDAO", ProviderComparisonDAO.class);
	}

	/** A running A_B2B provider profile whose card rate for VIETTEL is the given percent. */
	private static void profile(String code, String paymentPolicy, double cardRate) {
		ProviderProfile profile = new ProviderProfile();
		profile.setProviderCode(code);
		profile.setProviderName("Provider " + code);
		profile.setContractNo("HD-" + code);
		profile.setContractType("A_B2B");
		profile.setPaymentPolicy(paymentPolicy);
		Map<String, Map<Long, Double>> card = new HashMap<String, Map<Long, Double>>();
		// The inner map holds a single entry under key 0 with the percent.
		card.put("VIETTEL", Collections.singletonMap(0L, cardRate));
		// Only CARD rates are set, so the profile has exactly one card telco, as the
		// profile-detail test expects.
		profile.setChargingRates(Collections.singletonMap("CARD", card));
		bean("mongoTemplate", MongoTemplate.class).save(profile);
	}

	/** Last month's card traffic of a provider: 1,000,000 charged, 200,000 of it the provider's share. */
	private static String traffic(String paymentPolicy) {
		String provider = provider();
		profile(provider, paymentPolicy, 80.0);
		// The telco is stored lower-case here, while the generated row reports it upper-case.
		jdbc.update("INSERT INTO `1pay`.`merchant_telco_statistic_day` (`payment_provider`, `charging_service`, `telco`, `date`, `total_revenue`, `total_provider_revenue`) VALUES (?, 'CARD', 'viettel', ?, 1000000, 200000)",
				provider, lastMonth);
		// The payment-profile row pairs the same 1,000,000 with 800,000, the 80 percent of the
		// profile's card rate.
		jdbc.update("INSERT INTO `1pay`.`provider_payment_profile` (`provider`, `amount`, `revenue`, `start_date`) VALUES (?, 1000000, 800000, ?)", provider, lastMonth);
		return provider;
	}

	/** A stored A_B2B statement of one card row: 1,000,000 charged, 800,000 to the platform. */
	private static ProviderComparison statement(String provider, int status) {
		ChargingComparisonElement element = new ChargingComparisonElement();
		element.setProvider(provider);
		element.setChargingService("CARD");
		element.setTelco("VIETTEL");
		element.setAmount(1000000);
		element.setRate(80);
		element.setRevenue(800000);
		ChargingComparisonGroup group = new ChargingComparisonGroup();
		group.setProvider(provider);
		group.setChargingService("CARD");
		group.setChargingComparisonElements(new ArrayList<ChargingComparisonElement>(Collections.singletonList(element)));
		ProviderComparison comparison = new ProviderComparison();
		comparison.setProvider(provider);
		comparison.setProvider_name("Provider " + provider);
		comparison.setTitle("Đối soát " + provider);
		comparison.setContract_type("A_B2B");
		comparison.setPayment_policy("30_1");
		comparison.setC_month(Utils.monthOfDay(lastMonth));
		comparison.setC_year(Utils.yearOfDay(lastMonth));
		comparison.setMonth(Utils.monthOfDay(lastMonth));
		comparison.setYear(Utils.yearOfDay(lastMonth));
		comparison.setComparison_start(Utils.getStartOfMonth(lastMonth));
		comparison.setComparison_end(Utils.getEndOfMonth(lastMonth));
		comparison.setStatus(status);
		comparison.getChargingComparisonGroups().add(group);
		dao().insert(comparison);
		// Re-reading by id returns the statement as stored, with the id the DAO assigned.
		return dao().findById(comparison.getId());
	}

	private static ModelMap model(MockHttpServletRequest request) throws Exception {
		run(request);
		// Dispatches the request and returns the ModelMap the controller left under the model
		// attribute.
		return (ModelMap) request.getAttribute("model");
	}

	private static String step(MockHttpSession session, String action, ProviderComparison comparison, String submit) throws Exception {
		// popup_status is read fresh from the DAO on each call, so successive steps send the
		// current stored status; popup_des is the reason recorded on a rejection. The response
		// body carries the new status or a refusal message.
		return run("POST", "/protected/provider_comparison_api.html", session, "a", action, "popup_pid", comparison.getId(),
				"popup_status", String.valueOf(dao().findById(comparison.getId()).getStatus()), "submit2", submit, "popup_des", "sai số liệu")
				.getContentAsString();
	}

	@Test
	public void browsesStatementsInTabsRoutedByRole() throws Exception {
		String provider = provider();
		// Status 2 is listed in the active tab and status 3 in the reject tab, while the plain
		// list shows both.
		ProviderComparison active = statement(provider, 2);
		ProviderComparison rejected = statement(provider, 3);
		String month = String.valueOf(Utils.monthOfDay(lastMonth)), year = String.valueOf(Utils.yearOfDay(lastMonth));

		MockHttpServletRequest all = request("GET", "/protected/provider_comparison.html", bookkeeper, "searchMerchant", provider, "month", month, "year", year);
		List<?> list = (List<?>) model(all).get("list");
		assertEquals(2, list.size());
		// monthOfDay % 12 + 1 is the following month, wrapping 12 to 1, so the filter must exclude
		// both statements.
		assertEquals("another month lists none", 0, model(request("GET", "/protected/provider_comparison.html", bookkeeper, "searchMerchant", provider,
				"month", String.valueOf(Utils.monthOfDay(lastMonth) % 12 + 1), "year", year)).get("total"));
		assertEquals("/WEB-INF/views/provider_comparison.jsp", run(all).getForwardedUrl());
		assertEquals(active.getId(), ((ProviderComparison) ((List<?>) model(request("GET", "/protected/provider_comparison_active.html",
				bookkeeper, "searchMerchant", provider, "month", month, "year", year)).get("list")).get(0)).getId());
		List<?> rejects = (List<?>) model(request("GET", "/protected/provider_comparison_reject.html", bookkeeper, "searchMerchant", provider, "month", month, "year", year)).get("list");
		assertEquals(1, rejects.size());
		assertEquals(rejected.getId(), ((ProviderComparison) rejects.get(0)).getId());
		// For the bookkeeper role the index page forwards to the active tab.
		assertEquals("/protected/provider_comparison_active.html",
				run("GET", "/protected/provider_comparison_index.html", bookkeeper).getForwardedUrl());
	}

	@Test
	public void generatesStatementsFromLastMonthsTrafficByHandAndOnSchedule() throws Exception {
		String provider = traffic("30_1");
		int month = Utils.monthOfDay(lastMonth), year = Utils.yearOfDay(lastMonth);
		// Generates by hand from the month's traffic for this one provider and payment policy.
		MockHttpServletResponse response = run("POST", "/protected/import_provider_comparison.html", bookkeeper, "action", "import",
				"merchant", provider, "month", String.valueOf(month), "year", String.valueOf(year), "paymentPolicy", "30_1");
		assertTrue(response.getRedirectedUrl().contains("/protected/biz_support_provider_comparison.html?month=" + month));
		// The third argument is 0 for the statement made by hand and 1 for the one the scheduler
		// makes below.
		ProviderComparison generated = dao().findComparisonInfo(provider, "30_1", 0, month, year);
		ChargingComparisonElement row = generated.getChargingComparisonGroups().get(0).getChargingComparisonElements().get(0);
		assertEquals("VIETTEL", row.getTelco());
		assertEquals(80.0, row.getRate(), 0);
		// The profile's rate of 80 applied to 1,000,000 charged gives 800,000 received.
		assertEquals(800000.0, generated.getSum_total_received(), 0);
		assertEquals(880000.0, generated.getAmount_merchant_final_received(), 0);

		// The scheduler job makes its own statement for the same traffic, found separately from
		// the hand-made one.
		bean("providerComparisonExportScheduler", ProviderComparisonExportScheduler.class).run_5_n_1();
		ProviderComparison scheduled = dao().findComparisonInfo(provider, "30_1", 1, month, year);
		assertEquals(0, scheduled.getStatus());
		// The description lists each service with its charged amount, each entry ending in a bar.
		assertEquals("CARD:1000000.0|", scheduled.getDescription());
		assertEquals(80.0, scheduled.getChargingComparisonGroups().get(0).getChargingComparisonElements().get(0).getRate(), 0);
	}

	@Test
	public void createsEditsAndClonesStatementByHand() throws Exception {
		String provider = provider();
		profile(provider, "30_1", 75.0);
		// The JSON for the chosen provider carries the profile's name and its rate of 75.
		String profile = run("GET", "/protected/provider_comparison_create_api.html", bookkeeper, "a", "change_merchant", "merchant", provider).getContentAsString();
		assertTrue(profile, profile.contains("\"merchant_name\":\"Provider " + provider + "\"") && profile.contains("\"rate\":75"));
		String[] form = { "provider", provider, "providerName", "Provider X", "title", "Đối soát tay", "contractType", "B1_B2B",
				"paymentPolicy", "30_1", "billingCycle", "1", "monthComparison", "3", "yearComparison", "2019", "month", "4", "year", "2019",
				"fee_other", "10000", "advance_payment", "0", "hd_nhamang_card", "VIETTEL", "hd_sanluong_card", "500000", "hd_tyle_card", "80",
				"hd_revenue_card", "100000" };
		// A valid create redirects to the list; the stored code is provider, comparison year and
		// comparison month joined by dashes.
		assertEquals("/protected/provider_comparison.html", run("POST", "/protected/create_provider_comparison.html", bookkeeper, form).getRedirectedUrl());
		ProviderComparison created = dao().findByCode(provider + "-2019-3");
		assertEquals(0, created.getStatus());
		// The expected amount is the card row's revenue less the other fee: 100,000 − 10,000 =
		// 90,000.
		assertEquals(90000.0, created.getAmount_merchant_final_received(), 0);

		// The last entry is hd_revenue_card; a revenue of 600,000 against an amount of 500,000
		// sends the form back instead of saving.
		form[form.length - 1] = "600000";
		assertEquals("/WEB-INF/views/provider_comparison_form.jsp", run("POST", "/protected/create_provider_comparison.html", bookkeeper, form).getForwardedUrl());
		form[form.length - 1] = "200000";
		// Appending an id pair turns the same fields into an edit of the created statement.
		String[] edit = Arrays.copyOf(form, form.length + 2);
		edit[form.length] = "id";
		edit[form.length + 1] = created.getId();
		assertEquals("/protected/detail_provider_comparison.html?id=" + created.getId(),
				run("POST", "/protected/edit_provider_comparison.html", bookkeeper, edit).getRedirectedUrl());
		// After the edit, 200,000 − 10,000 = 190,000.
		assertEquals(190000.0, dao().findById(created.getId()).getAmount_merchant_final_received(), 0);

		// Status 3 is set directly before cloning; the clone must start at 0 and point back
		// through reference, while the original keeps 3.
		dao().update(created.getId(), "status", 3);
		MockHttpServletResponse cloned = run("POST", "/protected/clone_provider_comparison.html", bookkeeper, edit);
		String copyId = cloned.getRedirectedUrl().replaceAll(".*id=", "");
		ProviderComparison copy = dao().findById(copyId);
		assertEquals(0, copy.getStatus());
		assertEquals(created.getId(), copy.getReference());
		assertEquals(3, dao().findById(created.getId()).getStatus());
		// Opening a status-0 statement for edit shows the form.
		assertEquals("/WEB-INF/views/provider_comparison_form.jsp",
				run("GET", "/protected/edit_provider_comparison.html", bookkeeper, "id", statement(provider(), 0).getId()).getForwardedUrl());
	}

	/**
	 * What provider_comparison_form.jsp posts unchanged for the edit or clone form shown for the request: the command's
	 * fields, the fee and advance payment handed over beside it and a row per stored element.
	 */
	private static List<String> posted(MockHttpServletRequest shown) throws Exception {
		assertEquals("/WEB-INF/views/provider_comparison_form.jsp", run(shown).getForwardedUrl());
		BeanWrapperImpl command = new BeanWrapperImpl(shown.getAttribute("command"));
		List<String> form = new ArrayList<String>(Arrays.asList("id", shown.getParameter("id"), "fee_other", "" + shown.getAttribute("fee_other"),
				"advance_payment", "" + shown.getAttribute("advance_payment")));
		for (String field : new String[] { "provider", "providerName", "title", "contractNo", "contractDate", "contractType", "paymentPolicy",
				"billingCycle", "monthComparison", "yearComparison", "month", "year" }) {
			// A null property is posted as an empty string, as a blank form field would be.
			form.addAll(Arrays.asList(field, command.getPropertyValue(field) == null ? "" : "" + command.getPropertyValue(field)));
		}
		// Each stored card element becomes the four card fields, in the order the form posts them.
		for (ChargingComparisonElement e : (List<ChargingComparisonElement>) shown.getAttribute("cardChargingComparisonElements")) {
			form.addAll(Arrays.asList("hd_nhamang_card", e.getTelco(), "hd_sanluong_card", "" + e.getAmount(), "hd_tyle_card", "" + e.getRate(),
					"hd_revenue_card", "" + e.getRevenue()));
		}
		return form;
	}

	@Test
	public void editsSeededWapProvidersStatementUnchangedKeepingFeeAndAdvancePaymentWhichItsCloneCarries() throws Exception {
		// Uses a provider code already present in the seeded data rather than one from provider().
		ProviderComparison comparison = statement("1pay_wap_charging", 0);
		comparison.setFee_other(5000);
		comparison.setAdvance_payment(100000);
		// valide() runs on the changed fee and advance payment before saving; toPay is then read
		// back from the stored copy as the baseline.
		comparison.valide();
		dao().update(comparison);
		double toPay = dao().findById(comparison.getId()).getAmount_merchant_final_received();
		List<String> form = posted(request("GET", "/protected/edit_provider_comparison.html", bookkeeper, "id", comparison.getId()));
		// Posting the shown form unchanged must keep the fee, the advance payment and the amount
		// to pay.
		run("POST", "/protected/edit_provider_comparison.html", bookkeeper, form.toArray(new String[0]));
		ProviderComparison edited = dao().findById(comparison.getId());
		assertEquals(5000, edited.getFee_other(), 0);
		assertEquals(100000, edited.getAdvance_payment(), 0);
		assertEquals(toPay, edited.getAmount_merchant_final_received(), 0);

		// The clone form is opened only after status 3 is set; the copy must carry the same fee
		// and advance payment.
		dao().update(comparison.getId(), "status", 3);
		form = posted(request("GET", "/protected/clone_provider_comparison.html", bookkeeper, "id", comparison.getId()));
		String cloned = run("POST", "/protected/clone_provider_comparison.html", bookkeeper, form.toArray(new String[0])).getRedirectedUrl();
		ProviderComparison copy = dao().findById(cloned.replaceAll(".*id=", ""));
		assertEquals(5000, copy.getFee_other(), 0);
		assertEquals(100000, copy.getAdvance_payment(), 0);
	}

	@Test
	public void showsDetailLogAndPrintOfStatement() throws Exception {
		ProviderComparison comparison = statement(provider(), 0);
		// One approved step gives the statement exactly one log entry.
		step(bookkeeper, "require_comparison_provider", comparison, "approve");
		MockHttpServletRequest detail = request("GET", "/protected/detail_provider_comparison.html", bookkeeper, "id", comparison.getId());
		ModelMap model = model(detail);
		// The detail page's statement carries the amount the seeded rows yield, 880,000.
		assertEquals(880000.0, ((ProviderComparison) model.get("comparison")).getAmount_merchant_final_received(), 0);
		assertEquals("/WEB-INF/views/detail_provider_comparison.jsp", run(detail).getForwardedUrl());
		List<?> logs = (List<?>) model(request("GET", "/protected/provider_comparison_log.html", bookkeeper, "id", comparison.getId())).get("comparisonLogs");
		assertEquals(1, logs.size());
		assertEquals("/WEB-INF/views/print_provider_comparison.jsp",
				run("GET", "/protected/print_provider_comparison.html", operator, "id", comparison.getId()).getForwardedUrl());
		// The billing role is redirected to the list instead of seeing the detail.
		assertEquals("/protected/provider_comparison.html",
				run("GET", "/protected/detail_provider_comparison.html", billing, "id", comparison.getId()).getRedirectedUrl());
	}

	@Test
	public void exportsStatementToExcel() throws Exception {
		String provider = provider();
		// POI renders numeric cells with a decimal part, e.g. 1000000.0, which the expected
		// strings below follow.
		ProviderComparison comparison = statement(provider, 4);
		MockHttpServletResponse response = run("GET", "/protected/export_provider_comparison.html", bookkeeper, "id", comparison.getId());
		assertEquals("application/vnd.ms-excel", response.getContentType());
		StringBuilder cells = new StringBuilder();
		for (Row row : new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0)) {
			// getLastCellNum is one past the last cell; null cells become empty text so columns
			// stay aligned.
			for (int c = 0; c < row.getLastCellNum(); c++) {
				cells.append(row.getCell(c) == null ? "" : row.getCell(c).toString()).append('|');
			}
			cells.append('\n');
		}
		// Cells of a row are joined with bars, so this matches service, telco, amount, rate and
		// revenue in one row.
		assertTrue(cells.toString(), cells.indexOf("CARD|VIETTEL|1000000.0|80.0|800000.0|") >= 0);
		assertTrue(cells.toString(), cells.indexOf("Số tiền thanh toán|880000.0|") >= 0);
		assertTrue(cells.toString(), cells.indexOf(provider + "|") >= 0);
	}

	@Test
	public void confirmsStatementThroughEachStateByRole() throws Exception {
		String provider = provider();
		// The merchant's username is the provider code, so this session acts as that provider.
		MockHttpSession providerUser = signedIn(seedAccount(provider, "0911111114", "merchant").getUsername());
		ProviderComparison comparison = statement(provider, 0);
		// A reply starting with 0 is a refusal: the operator cannot take this step from status 0.
		assertTrue(step(operator, "require_comparison_provider", comparison, "approve").startsWith("0"));
		// Each accepted step replies with the new status: 0 to 2, then 3 on rejection, reset to 2,
		// then 4, 6, 8 and 10.
		assertEquals("2", step(bookkeeper, "require_comparison_provider", comparison, "approve"));
		assertEquals("3", step(bookkeeper, "comparison_approve", comparison, "reject"));
		// The reject log ends with the posted popup_des reason.
		assertTrue(dao().findById(comparison.getId()).getRejectLog().endsWith("với lý do: sai số liệu"));
		dao().update(comparison.getId(), "status", 2);
		assertEquals("4", step(bookkeeper, "comparison_approve", comparison, "approve"));
		assertEquals("6", step(providerUser, "provider_confirm_comparisons", comparison, "approve"));
		// Billing cannot confirm the provider payment; the operator can, moving 6 to 8.
		assertTrue(step(billing, "provider_confirm_payment", comparison, "approve").startsWith("0"));
		assertEquals("8", step(operator, "provider_confirm_payment", comparison, "approve"));
		assertEquals("10", step(billing, "onepay_confirm_payment", comparison, "approve"));
		// Six entries, one per accepted step (2, 3, 4, 6, 8, 10); the refused steps and the direct
		// reset add none.
		assertEquals(6, bean("providerComparisonLogDAO", ProviderComparisonLogDAO.class).findLogOfProviderComparison(comparison.getId()).size());
	}

	@Test
	public void refusesOnePayConfirmationOfResellerStatementBeforeItsAggregateIsPaid() throws Exception {
		// The aggregate code gets a rate of 90, so its rows can be told apart from the statement's
		// own 80.
		profile("mwork_30_1_ba", "30_1", 90.0);
		ProviderComparison comparison = statement(provider(), 6);
		// With type B1_B2B, confirming the payment builds an aggregate statement under the fixed
		// code for the same comparison month and year.
		dao().update(comparison.getId(), "contract_type", "B1_B2B");
		assertEquals("8", step(operator, "provider_confirm_payment", comparison, "approve"));
		ProviderComparison aggregate = dao().findComparisonInfo("mwork_30_1_ba", "30_1", 1, comparison.getC_month(), comparison.getC_year());
		assertNotNull(aggregate);
		// At least 1,000,000, since earlier runs may already have added to the same aggregate.
		assertTrue(aggregate.getSum_total() >= 1000000);
		assertEquals("mwork_30_1_ba", aggregate.getChargingComparisonGroups().get(0).getProvider());
		ChargingComparisonGroup own = dao().findById(comparison.getId()).getChargingComparisonGroups().get(0);
		assertEquals("the statement keeps its own rows", comparison.getProvider(), own.getProvider());
		assertEquals(80, own.getChargingComparisonElements().get(0).getRate(), 0);
		// The final confirmation is refused with a message, and the status stays 8.
		assertTrue(step(billing, "onepay_confirm_payment", comparison, "approve").startsWith("Không thể xác nhận"));
		assertEquals(8, dao().findById(comparison.getId()).getStatus());
	}

	@Test
	public void showsProviderProfileWithItsRatesToOperator() throws Exception {
		String provider = provider();
		profile(provider, "30_15", 85.0);
		ModelMap model = model(request("GET", "/protected/provider_profile_detail.html", operator, "code", provider));
		assertEquals("HD-" + provider, ((ProviderProfile) model.get("providerProfile")).getContractNo());
		// One card telco, from the profile's single CARD rate.
		assertEquals(1, model.get("ls_card_telco_number"));
		assertEquals(Boolean.TRUE, model.get("isViewRate"));
		// The bookkeeper may not view profiles and is redirected to the root.
		assertEquals("/", run("GET", "/protected/provider_profile_detail.html", bookkeeper, "code", provider).getRedirectedUrl());
	}

	@Test
	public void mailsEachStateChangeOnce() throws Exception {
		ProviderComparisonEmailAlertScheduler alerts = bean("providerComparisonEmailAlertScheduler", ProviderComparisonEmailAlertScheduler.class);
		// A first run sends whatever earlier tests left pending, so the counts below concern only
		// this statement.
		alerts.run();
		ProviderComparison comparison = statement(provider(), 2);
		step(bookkeeper, "comparison_approve", comparison, "approve");
		// Counted after the approval, so any increase comes from the next run.
		int before = MAIL.getReceivedMessages().length;
		alerts.run();
		MimeMessage confirm = mailTo("provider@paysite.example");
		assertNotNull(confirm);
		// The provider mail is multipart with at least two parts.
		assertTrue(((Multipart) confirm.getContent()).getCount() >= 2);
		MimeMessage alert = mailTo("operator@paysite.example");
		assertEquals("[acme.example] Duyệt đối soát.", alert.getSubject());
		int after = MAIL.getReceivedMessages().length;
		assertTrue(after > before);
		// A third run with no new state change sends nothing, so each change is mailed once.
		alerts.run();
		assertEquals(after, MAIL.getReceivedMessages().length);
	}
}
