/*
 * Each test seeds a merchant whose card traffic and profile rates are known, builds that
 * merchant's monthly statement, then drives the reconciliation pages, API actions and scheduled
 * jobs over it and checks the stored result. generated() builds statements by running the import
 * page as STAFF, which holds the staff roles the pages need, and reads them back through
 * ComparisonDAO. Workflow steps go through act(), which posts the statement's status as it stands
 * in the store at that moment. Forms are replayed with posted(), Excel replies are flattened by
 * cells(), and raw MongoDB documents are compared with stored() and assertKept(). STAFF and the
 * default profile are shared by all tests and made once when the class loads.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.sql.DataSource;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.ui.ModelMap;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.comparison.crontab.ComparisonEmailAlertScheduler;
import vn.bravotra.comparison.crontab.ComparisonExportScheduler;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.dao.ComparisonLogDAO;
import vn.bravotra.comparison.model.ChargingComparisonElement;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.merchant.dao.MerchantChargingRateDAO;
import vn.bravotra.merchant.dao.MerchantContractDAO;
import vn.bravotra.merchant.dao.MerchantProfileDAO;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.web.models.CreateComparisonCommand;

import org.bson.types.ObjectId;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

/**
 * Jobs of the merchant reconciliation through the dispatcher and the two scheduled jobs: statements come from
 * traffic rows put into MariaDB and the rates of merchant profiles made here.
 */
public class ComparisonJobsTest {

	/**
	 * Month and year of the statements built by hand; the scheduled test uses the month before the
	 * current one instead.
	 */
	private static final int MONTH = 11, YEAR = 2026;
	/** MariaDB keeps the traffic of earlier runs: merchant names carry the run. */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	/**
	 * Declared above the static block because that block's profile() call saves with STAFF; static
	 * initializers run in textual order, so placed below it STAFF would still be null there.
	 */
	private static final Account STAFF = seedAccount(unique("cmpstaff"), "0912000001", "staff", "operation_manager", "book_keeper",
			"billing", "biz_supporter");

	static {
		// The default_comparison profile, marked default and without bank details, made once per
		// class load.
		profile("default_comparison", true, null);
	}

	/**
	 * A new JdbcTemplate over the application's DataSource bean on each call, used to insert
	 * traffic rows.
	 */
	private static JdbcTemplate jdbc() {
		return new JdbcTemplate(bean("dataSource", DataSource.class));
	}

	private static ComparisonDAO comparisons() {
		return bean("comparisonDAO", ComparisonDAO.class);
	}

	/** An active profile, contract A_B2B paid monthly, card rate 80% for VTM and 75% else. */
	private static void profile(String merchant, boolean isDefault, BillingInformation bank) {
		MerchantContract contract = new MerchantContract(merchant);
		contract.setMerchantName("Cong ty " + merchant);
		contract.setContractNo("HD-" + merchant);
		contract.setContractType("A_B2B");
		contract.setPaymentPolicy("30_1");
		contract.setContractDate(new Date(0));
		// Rates are nested by service, then by telco, then in a sorted map from a Long key to the
		// percent; DEFAULT covers telcos without their own entry, as the 75% applied to VNP shows.
		Map<String, Map<Long, Double>> card = new TreeMap<String, Map<Long, Double>>();
		card.put("VTM", new TreeMap<Long, Double>(java.util.Collections.singletonMap(0L, 80.0)));
		card.put("DEFAULT", new TreeMap<Long, Double>(java.util.Collections.singletonMap(0L, 75.0)));
		Map<String, Map<String, Map<Long, Double>>> rates = new HashMap<String, Map<String, Map<Long, Double>>>();
		rates.put("CARD", card);
		MerchantChargingRate chargingRate = new MerchantChargingRate();
		chargingRate.setMerchant(merchant);
		chargingRate.setChargingRates(rates);
		MerchantProfile profile = new MerchantProfile();
		profile.setProfileCode(merchant + "_profile");
		profile.setMerchant(merchant);
		profile.setStatus(10);
		profile.setActivate("approved");
		profile.setIs_default(isDefault);
		profile.setEffectiveDate(new Date(0));
		profile.setContractInfo(contract);
		profile.setMerchantChargingRate(chargingRate);
		profile.setBillingInformation(bank);
		// Contract, rate table and profile are each saved as STAFF through their own DAO, after
		// the profile has been linked to the other two.
		bean("merchantContractDAO", MerchantContractDAO.class).save(STAFF, contract);
		bean("merchantChargingRateDAO", MerchantChargingRateDAO.class).save(STAFF, chargingRate);
		bean("merchantProfileDAO", MerchantProfileDAO.class).save(STAFF, profile);
	}

	/** A merchant with its profile, its bank account and card traffic of 2,000,000 (VTM) and 400,000 (VNP) in the month. */
	private static String merchant(int month, int year) {
		String merchant = unique("cmpshop" + RUN + "x");
		seedAccount(merchant, "0912000002", "merchant");
		BillingInformation bank = new BillingInformation();
		bank.setUsername(merchant);
		bank.setBilling_type("wire_transfer");
		bank.setBank_account_holder("Nguyen Van " + merchant);
		bank.setBank_account_number("0011223344");
		bank.setBank_name("Vietcombank");
		bank.setBank_branch("Ha Noi");
		bean("billingInformationDAO", BillingInformationDAO.class).save(STAFF, bank);
		profile(merchant, false, bank);
		// Three day rows: VTM on the 3rd for 1,500,000 and on the 20th for 500,000, and VNP on the
		// 20th for 400,000, each with merchant revenue 0.
		String day = "INSERT INTO `1pay`.`merchant_telco_statistic_day` (`merchant`, `date`, `telco`, `charging_service`, `total_revenue`, `total_merchant_revenue`) VALUES (?, ?, ?, 'CARD', ?, 0)";
		jdbc().update(day, merchant, String.format("%d-%02d-03", year, month), "VTM", 1500000);
		jdbc().update(day, merchant, String.format("%d-%02d-20", year, month), "VTM", 500000);
		jdbc().update(day, merchant, String.format("%d-%02d-20", year, month), "VNP", 400000);
		// A VTM card payment profile starting on the 1st of the month, with amount 2,400,000 and
		// revenue 1,900,000, the same totals the statement works out from the day rows.
		jdbc().update("INSERT INTO `1pay`.`merchant_payment_profile` (`merchant`, `charging_service`, `telco`, `amount`, `revenue`, `start_date`) VALUES (?, 'CARD', 'VTM', 2400000, 1900000, ?)",
				merchant, String.format("%d-%02d-01", year, month));
		return merchant;
	}

	/** The statement of the month generated for the merchant from its traffic. */
	private static ComparisonInfo generated(String merchant) throws Exception {
		// Imports as STAFF with payment policy 30_1; success redirects to the biz-support list for
		// that month, and the statement is then fetched with 0 as the third lookup argument.
		MockHttpServletResponse response = run("GET", "/protected/import_comparison.html", signedIn(STAFF.getUsername()), "action", "import",
				"merchant", merchant, "paymentPolicy", "30_1", "month", String.valueOf(MONTH), "year", String.valueOf(YEAR));
		assertEquals("/protected/biz_support_comparison.html?month=" + MONTH + "&year=" + YEAR, response.getRedirectedUrl());
		return comparisons().findComparisonInfo(merchant, "30_1", 0, MONTH, YEAR);
	}

	/** Stores fees on the statement: opening, maintenance, chargeback, other and the advance payment, 480,000 in all. */
	private static void fees(String id) throws Exception {
		ComparisonInfo statement = comparisons().findById(id);
		statement.setFee_open(100000);
		statement.setFee_maintain(50000);
		statement.setFee_chargeback(20000);
		statement.setFee_other(10000);
		statement.setAdvance_payment(300000);
		statement.valide(); // works out the totals as the forms do before they store
		comparisons().update(statement);
	}

	/**
	 * What comparison_form.jsp posts unchanged for the edit or clone form shown for the request: the command's fields,
	 * the fees the controller handed over beside it and a row per stored element.
	 */
	private static List<String> posted(MockHttpServletRequest shown) {
		// The command object the form page left in the request attribute command.
		CreateComparisonCommand c = (CreateComparisonCommand) shown.getAttribute("command");
		List<String> form = new ArrayList<String>(Arrays.asList("id", shown.getParameter("id"), "merchant", c.getMerchant(), "merchantName",
				c.getMerchantName(), "title", c.getTitle(), "contractNo", c.getContractNo(), "contractDate", c.getContractDate(), "contractType",
				c.getContractType(), "paymentPolicy", c.getPaymentPolicy(), "billingCycle", "" + c.getBillingCycle(), "monthComparison",
				"" + c.getMonthComparison(), "yearComparison", "" + c.getYearComparison(), "month", "" + c.getMonth(), "year", "" + c.getYear(),
				"fee_open", "" + shown.getAttribute("fee_open"), "fee_maintain", "" + shown.getAttribute("fFee_maintain"), "fee_chargeback",
				"" + shown.getAttribute("fee_chargeback"), "fee_other", "" + shown.getAttribute("fee_other"), "advance_payment",
				"" + shown.getAttribute("advance_payment")));
		// Adds four hd_ fields for each stored element of each of the five services, in stored
		// order; a service without a list attribute adds nothing.
		for (String svc : new String[] { "card", "sms", "wap", "iac", "bank" }) {
			List<ChargingComparisonElement> rows = (List<ChargingComparisonElement>) shown.getAttribute(svc + "ChargingComparisonElements");
			for (int i = 0; rows != null && i < rows.size(); i++) {
				ChargingComparisonElement e = rows.get(i);
				form.addAll(Arrays.asList("hd_nhamang_" + svc, e.getTelco(), "hd_sanluong_" + svc, "" + e.getAmount(), "hd_tyle_" + svc,
						"" + e.getRate(), "hd_revenue_" + svc, "" + e.getRevenue()));
			}
		}
		// Null values become empty strings so that every entry can be posted as a parameter value.
		for (int i = 0; i < form.size(); i++) {
			form.set(i, form.get(i) == null ? "" : form.get(i));
		}
		return form;
	}

	private static MockHttpServletRequest shown(String uri, MockHttpSession session, String id) throws Exception {
		// Fails the test unless the page forwards to the shared form view.
		MockHttpServletRequest shown = request("GET", uri, session, "id", id);
		assertEquals("/WEB-INF/views/comparison_form.jsp", run(shown).getForwardedUrl());
		return shown;
	}

	/** The stored statement; a group's rate is left out, it is derived on each read whatever is stored. */
	private static DBObject stored(String id) {
		DBObject stored = bean("mongoTemplate", MongoTemplate.class).getCollection("ComparisonInfos").findOne(new BasicDBObject("_id", new ObjectId(id)));
		for (Object group : (List<?>) stored.get("chargingComparisonGroups")) {
			((DBObject) group).removeField("rate");
		}
		return stored;
	}

	/** Each value stored before is still stored, but the time of the last change. */
	private static void assertKept(DBObject before, DBObject after) {
		// Keys found only in after are not checked.
		for (String key : before.keySet()) {
			if (!key.equals("updated_time")) {
				assertEquals(key, before.get(key), after.get(key));
			}
		}
	}

	private static String act(MockHttpSession session, String action, ComparisonInfo statement, String... params) throws Exception {
		MockHttpServletRequest request = request("POST", "/protected/comparison_api.html", session, params);
		// The action and statement id are added after the given params.
		request.addParameter("a", action);
		request.addParameter("popup_pid", statement.getId());
		// The status is read from the store on each call rather than from the passed statement,
		// which keeps the value it had when it was generated.
		request.addParameter("popup_status", String.valueOf(comparisons().findById(statement.getId()).getStatus()));
		return run(request).getContentAsString();
	}

	/**
	 * Runs the request first and then reads the model from the request attribute, typed as
	 * ModelMap.
	 */
	private static ModelMap model(MockHttpServletRequest request) throws Exception {
		run(request);
		return (ModelMap) request.getAttribute("model");
	}

	private static String cells(byte[] xls) throws Exception {
		StringBuilder text = new StringBuilder();
		// Only the first sheet is read.
		Sheet sheet = new HSSFWorkbook(new ByteArrayInputStream(xls)).getSheetAt(0);
		for (Row row : sheet) {
			for (Cell cell : row) {
				// Each cell is followed by '|', with numeric cells written as whole numbers and
				// any fraction dropped; a row then reads like VTM|2000000|80|1600000|, so
				// assertions can search for runs of cells.
				text.append(cell.getCellType() == Cell.CELL_TYPE_NUMERIC ? String.valueOf((long) cell.getNumericCellValue()) : cell.getStringCellValue()).append('|');
			}
		}
		return text.toString();
	}

	@Test
	public void browsesStatementsByTabAndRole() throws Exception {
		String merchant = merchant(MONTH, YEAR);
		ComparisonInfo statement = generated(merchant);
		// STAFF's index forwards to the active tab, while an account holding only biz_supporter
		// goes to the biz-support tab.
		assertEquals("/protected/comparison_active.html", run("GET", "/protected/comparison_index.html", signedIn(STAFF.getUsername())).getForwardedUrl());
		String supporter = seedAccount(unique("support"), "0912000003", "staff", "biz_supporter").getUsername();
		assertEquals("/protected/biz_support_comparison.html", run("GET", "/protected/comparison_index.html", signedIn(supporter)).getForwardedUrl());

		ModelMap biz = model(request("GET", "/protected/biz_support_comparison.html", signedIn(STAFF.getUsername()), "merchant", merchant, "month", String.valueOf(MONTH), "year", String.valueOf(YEAR)));
		assertEquals(statement.getId(), ((List<ComparisonInfo>) biz.get("list")).get(0).getId());
		// MONTH % 12 + 1 is the following month (11 gives 12), where the merchant has no
		// statement.
		assertEquals("another month lists none", 0, model(request("GET", "/protected/biz_support_comparison.html", signedIn(STAFF.getUsername()),
				"merchant", merchant, "month", String.valueOf(MONTH % 12 + 1), "year", String.valueOf(YEAR))).get("total"));
		ModelMap own = model(request("GET", "/protected/comparison.html", signedIn(merchant), "month", String.valueOf(MONTH), "year", String.valueOf(YEAR)));
		// The merchant's own list leaves the statement out while it is still a draft.
		assertEquals("a draft stays hidden from its merchant", 0, own.get("total"));

		act(signedIn(STAFF.getUsername()), "biz_supporter_approve", statement, "submit2", "approve");
		act(signedIn(STAFF.getUsername()), "require_preliminary_confirm", statement, "submit2", "approve");
		// The third step is posted with reject and a description; afterwards the statement is
		// listed under the reject tab and not under active.
		act(signedIn(STAFF.getUsername()), "preliminary_confirm", statement, "submit2", "reject", "popup_des", "sai so lieu");
		ModelMap rejected = model(request("GET", "/protected/comparison_reject.html", signedIn(STAFF.getUsername()), "merchant", merchant, "month", String.valueOf(MONTH), "year", String.valueOf(YEAR)));
		assertEquals(statement.getId(), ((List<ComparisonInfo>) rejected.get("list")).get(0).getId());
		ModelMap active = model(request("GET", "/protected/comparison_active.html", signedIn(STAFF.getUsername()), "merchant", merchant, "month", String.valueOf(MONTH), "year", String.valueOf(YEAR)));
		assertEquals(0, active.get("total"));
	}

	@Test
	public void generatesStatementsFromTheMonthsTrafficByHandAndOnSchedule() throws Exception {
		ComparisonInfo statement = generated(merchant(MONTH, YEAR));
		// A fresh import is a draft with status -1 and takes the profile's contract type.
		assertEquals(-1, statement.getStatus());
		assertEquals("A_B2B", statement.getContract_type());
		// 2,000,000 from VTM plus 400,000 from VNP make 2,400,000; received is 1,600,000 at 80%
		// plus 300,000 at 75%, which is 1,900,000.
		assertEquals(2400000, statement.getSum_total(), 0.001);
		assertEquals(2000000 * 0.8 + 400000 * 0.75, statement.getSum_total_received(), 0.001);
		// The first group's second element is the VTM row, which carries the 80% rate.
		ChargingComparisonElement vtm = statement.getChargingComparisonGroups().get(0).getChargingComparisonElements().get(1);
		assertEquals("VTM", vtm.getTelco());
		assertEquals(80.0, vtm.getRate(), 0.001);

		// The scheduled job is checked on the month before the current one, so traffic is seeded
		// there, and its statement is found with 1 as the third lookup argument.
		Calendar last = Calendar.getInstance();
		last.add(Calendar.MONTH, -1);
		int month = last.get(Calendar.MONTH) + 1, year = last.get(Calendar.YEAR);
		String merchant = merchant(month, year);
		bean("comparisonExportScheduler", ComparisonExportScheduler.class).run_5_n_1();
		ComparisonInfo scheduled = comparisons().findComparisonInfo(merchant, "30_1", 1, month, year);
		assertEquals(1900000, scheduled.getSum_total_received(), 0.001);
	}

	@Test
	public void createsStatementByHandWithTheProfilesRates() throws Exception {
		String merchant = merchant(MONTH, YEAR);
		MockHttpSession session = signedIn(STAFF.getUsername());
		// The rate lookup answers with the profile's VTM card rate, 80, as JSON.
		assertEquals("{\"rate\":80}", run("GET", "/protected/comparison_create_api.html", session, "a", "change_telco_merchant", "merchant",
				merchant, "service", "card", "telco", "VTM").getContentAsString());
		assertEquals("/WEB-INF/views/comparison_form.jsp", run("GET", "/protected/create_comparison.html", session).getForwardedUrl());
		// Posts 3,000,000 at 80% with revenue 2,400,000; the new statement's code is the merchant,
		// yearComparison and monthComparison joined by hyphens.
		MockHttpServletResponse response = run("POST", "/protected/create_comparison.html", session, "merchant", merchant, "merchantName", "Shop",
				"contractType", "A_B2B", "paymentPolicy", "30_1", "billingCycle", "1", "monthComparison", "10", "yearComparison", "2026",
				"hd_nhamang_card", "VTM", "hd_sanluong_card", "3000000", "hd_tyle_card", "80", "hd_revenue_card", "2400000");
		assertEquals("/protected/comparison_index.html", response.getRedirectedUrl());
		ComparisonInfo created = comparisons().findByCode(merchant + "-2026-10");
		assertEquals(2400000, created.getSum_total_received(), 0.001);
	}

	@Test
	public void clonesRejectedStatementAndEditsTheDraft() throws Exception {
		ComparisonInfo statement = generated(merchant(MONTH, YEAR));
		MockHttpSession session = signedIn(STAFF.getUsername());
		// Approve, approve, then reject leave the statement rejected before it is cloned.
		act(session, "biz_supporter_approve", statement, "submit2", "approve");
		act(session, "require_preliminary_confirm", statement, "submit2", "approve");
		act(session, "preliminary_confirm", statement, "submit2", "reject", "popup_des", "sai so lieu");

		// The fees, 480,000 in all, are set after the rejection, and the clone must carry them to
		// match the original's final amount.
		fees(statement.getId());
		List<String> form = posted(shown("/protected/clone_comparison.html", session, statement.getId()));
		form.set(form.indexOf("title") + 1, "Ban sao");
		String cloneUrl = run("POST", "/protected/clone_comparison.html", session, form.toArray(new String[0])).getRedirectedUrl();
		// The new id is taken from the redirect URL, after id=.
		String cloneId = cloneUrl.substring(cloneUrl.indexOf("id=") + 3);
		ComparisonInfo copy = comparisons().findById(cloneId);
		assertEquals(statement.getId(), copy.getReference());
		assertEquals("Ban sao", copy.getTitle());
		assertEquals(comparisons().findById(statement.getId()).getAmount_merchant_final_received(), copy.getAmount_merchant_final_received(), 0.001);

		// A new signed-in session opens the edit form before posting to it.
		session = signedIn(STAFF.getUsername());
		run("GET", "/protected/edit_comparison.html", session, "id", cloneId);
		// 2,500,000 at 80% with revenue 2,000,000 replaces the card rows, so received becomes
		// 2,000,000.
		run("POST", "/protected/edit_comparison.html", session, "id", cloneId, "merchant", statement.getMerchant(), "merchantName", "Shop",
				"title", "Da sua", "contractType", "A_B2B", "paymentPolicy", "30_1", "billingCycle", "1", "monthComparison", String.valueOf(MONTH),
				"yearComparison", String.valueOf(YEAR), "hd_nhamang_card", "VTM", "hd_sanluong_card", "2500000", "hd_tyle_card", "80",
				"hd_revenue_card", "2000000");
		ComparisonInfo edited = comparisons().findById(cloneId);
		assertEquals("Da sua", edited.getTitle());
		assertEquals(2000000, edited.getSum_total_received(), 0.001);
	}

	@Test
	public void editsStatementUnchangedKeepingItsFeesAndOneFeeMovesTheFinalAmount() throws Exception {
		String id = generated(merchant(MONTH, YEAR)).getId();
		fees(id);
		DBObject before = stored(id);
		double finalAmount = comparisons().findById(id).getAmount_merchant_final_received();
		MockHttpSession session = signedIn(STAFF.getUsername());
		List<String> form = posted(shown("/protected/edit_comparison.html", session, id));
		// Posting the form exactly as shown must leave every stored value except updated_time
		// unchanged, the fees included.
		run("POST", "/protected/edit_comparison.html", session, form.toArray(new String[0]));
		assertKept(before, stored(id));

		form = posted(shown("/protected/edit_comparison.html", session, id));
		// fee_other goes from 10,000 to 60,000, so the final amount drops by 50,000 while the
		// other three fees still total 170,000.
		form.set(form.indexOf("fee_other") + 1, "60000");
		run("POST", "/protected/edit_comparison.html", session, form.toArray(new String[0]));
		ComparisonInfo edited = comparisons().findById(id);
		assertEquals(60000, edited.getFee_other(), 0.001);
		assertEquals(100000 + 50000 + 20000, edited.getFee_open() + edited.getFee_maintain() + edited.getFee_chargeback(), 0.001);
		assertEquals(finalAmount - 50000, edited.getAmount_merchant_final_received(), 0.001);
	}

	@Test
	public void showsDetailLogAndPrint() throws Exception {
		ComparisonInfo statement = generated(merchant(MONTH, YEAR));
		act(signedIn(STAFF.getUsername()), "biz_supporter_approve", statement, "submit2", "approve");
		// After one approval, each of the three pages shows the statement and the single log entry
		// that approval made.
		for (String page : new String[] { "detail_comparison", "comparison_log", "print_comparison" }) {
			ModelMap model = model(request("GET", "/protected/" + page + ".html", signedIn(STAFF.getUsername()), "id", statement.getId()));
			assertEquals(statement.getId(), ((ComparisonInfo) model.get("comparison")).getId());
			assertEquals(1, ((List<?>) model.get("comparisonLogs")).size());
		}
		// A merchant that doesn't own the statement is redirected to its own list.
		assertEquals("/protected/comparison.html", run("GET", "/protected/detail_comparison.html", signedIn(seedAccount(unique("other"), "0912000004", "merchant").getUsername()), "id",
				statement.getId()).getRedirectedUrl());
	}

	@Test
	public void exportsOneStatementToExcel() throws Exception {
		ComparisonInfo statement = generated(merchant(MONTH, YEAR));
		MockHttpServletResponse response = run("GET", "/protected/export_comparison.html", signedIn(STAFF.getUsername()), "id", statement.getId());
		// The export is an Excel file whose cells include the merchant, the VTM row of 2,000,000
		// at 80 giving 1,600,000, and the 1,900,000 received.
		assertEquals("application/vnd.ms-excel", response.getContentType());
		String text = cells(response.getContentAsByteArray());
		assertTrue(text, text.contains(statement.getMerchant() + "|"));
		assertTrue(text, text.contains("VTM|2000000|80|1600000|"));
		assertTrue(text, text.contains("|1900000|"));
	}

	@Test
	public void movesStatementThroughEachApprovalState() throws Exception {
		ComparisonInfo statement = generated(merchant(MONTH, YEAR));
		MockHttpSession session = signedIn(STAFF.getUsername());
		// Each approved action must answer with the next even status, from 0 up to 12, and each
		// adds one log entry, seven in all.
		String[] actions = { "biz_supporter_approve", "require_preliminary_confirm", "preliminary_confirm", "merchant_confirm",
				"offical_confirm", "billing_confirm", "merchant_confirm_bill" };
		String[] states = { "0", "2", "4", "6", "8", "10", "12" };
		for (int i = 0; i < actions.length; i++) {
			assertEquals(actions[i], states[i], act(session, actions[i], statement, "submit2", "approve"));
		}
		assertEquals(12, comparisons().findById(statement.getId()).getStatus());
		assertEquals(7, bean("comparisonLogDAO", ComparisonLogDAO.class).findLogOfComparisonInfo(statement.getId()).size());
		// Repeating an earlier step on the finished statement answers with text starting with 0
		// and leaves the status at 12.
		assertTrue(act(session, "offical_confirm", statement, "submit2", "approve").startsWith("0"));
		assertEquals(12, comparisons().findById(statement.getId()).getStatus());
	}

	@Test
	public void officialApprovalOfResellerStatementAddsItToTheAggregateAndKeepsItsOwnRows() throws Exception {
		// The mwork_30_1_ba profile is set up first; after official approval a statement under
		// that merchant exists, and its first group carries that name.
		profile("mwork_30_1_ba", false, null);
		ComparisonInfo statement = generated(merchant(MONTH, YEAR));
		// The contract type is changed to B1_B2B directly in the store.
		comparisons().update(statement.getId(), "contract_type", "B1_B2B");
		MockHttpSession session = signedIn(STAFF.getUsername());
		for (String action : new String[] { "biz_supporter_approve", "require_preliminary_confirm", "preliminary_confirm",
				"merchant_confirm", "offical_confirm" }) {
			act(session, action, statement, "submit2", "approve");
		}
		ComparisonInfo aggregate = comparisons().findComparisonInfo("mwork_30_1_ba", "30_1", 0, MONTH, YEAR);
		assertEquals("mwork_30_1_ba", aggregate.getChargingComparisonGroups().get(0).getMerchant());
		ComparisonInfo approved = comparisons().findById(statement.getId());
		// The merchant's own statement stays at status 8, and its first group and element still
		// name the merchant.
		assertEquals(8, approved.getStatus());
		assertEquals(statement.getMerchant(), approved.getChargingComparisonGroups().get(0).getMerchant());
		assertEquals(statement.getMerchant(), approved.getChargingComparisonGroups().get(0).getChargingComparisonElements().get(0).getMerchant());
	}

	@Test
	public void listsAndExportsPayoutsWithBankDetails() throws Exception {
		ComparisonInfo statement = generated(merchant(MONTH, YEAR));
		MockHttpSession session = signedIn(STAFF.getUsername());
		for (String action : new String[] { "biz_supporter_approve", "require_preliminary_confirm", "preliminary_confirm",
				"merchant_confirm", "offical_confirm" }) {
			act(session, action, statement, "submit2", "approve");
		}
		// After official approval, the statement appears once in the payout list for its month.
		ModelMap list = model(request("GET", "/protected/comparison_export_billing.html", session, "merchant", statement.getMerchant(),
				"month", String.valueOf(MONTH), "year", String.valueOf(YEAR)));
		assertEquals(1, list.get("total"));
		// The full payout export includes the merchant with the account number and bank name from
		// its billing details.
		String text = cells(run("GET", "/protected/comparison_billing_export_excel.html", session).getContentAsByteArray());
		assertTrue(text, text.contains(statement.getMerchant() + "|"));
		assertTrue(text, text.contains("|0011223344|Vietcombank|"));
		// With export=1 the same list comes back as a sheet that puts CK and the account holder
		// beside the merchant.
		MockHttpServletResponse payout = run("GET", "/protected/comparison_export_billing.html", session, "merchant", statement.getMerchant(),
				"month", String.valueOf(MONTH), "year", String.valueOf(YEAR), "export", "1");
		text = cells(payout.getContentAsByteArray());
		assertTrue(text, text.contains(statement.getMerchant() + "|"));
		assertTrue(text, text.contains("|CK|Nguyen Van " + statement.getMerchant() + "|"));
	}

	@Test
	public void mailsStateChangesWithTheStatementAttached() throws Exception {
		ComparisonInfo statement = generated(merchant(MONTH, YEAR));
		MockHttpSession session = signedIn(STAFF.getUsername());
		for (String action : new String[] { "biz_supporter_approve", "require_preliminary_confirm", "preliminary_confirm" }) {
			act(session, action, statement, "submit2", "approve");
		}
		// The alert job mails the merchant with the statement attached as the second body part,
		// named doi_soat_ plus merchant, year and month; it also mails the second recipient
		// checked below and leaves no log waiting for an alert.
		bean("comparisonEmailAlertScheduler", ComparisonEmailAlertScheduler.class).run();
		MimeMessage mail = mailTo(statement.getMerchant() + "@mail.test");
		assertNotNull(mail);
		Multipart parts = (Multipart) mail.getContent();
		assertEquals("doi_soat_" + statement.getMerchant() + "_" + YEAR + "_" + MONTH + ".xls", parts.getBodyPart(1).getFileName());
		assertNotNull(mailTo("bookkeeper@paysite.example"));
		assertTrue(bean("comparisonLogDAO", ComparisonLogDAO.class).findComparisonLog4Alert().isEmpty());
	}
}
