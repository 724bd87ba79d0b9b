/*
 * Checks the report pages against seeded data: SMS, IAC and bank transaction searches with counts,
 * sums and Excel exports, the traffic and revenue dashboards built from statistics tables, and the
 * account listings. Each test seeds its records under a fresh name from unique and filters on that
 * name, so rows left by other tests do not change the totals. Records are written directly through
 * the DAOs or JDBC, then read back through run, with model returning the request's model attribute
 * and excel parsing the response body. The MBiz switch is saved and cleared before each test and
 * restored after it.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static vn.bravotra.AppHarness.accounts;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.signedIn;
import static vn.bravotra.AppHarness.unique;

import java.io.ByteArrayInputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import vn.bravotra.AppHarness;
import vn.bravotra.account.cache.AccountCacheBuilder;
import vn.bravotra.charging.bank.dao.BankCdrDAO;
import vn.bravotra.charging.bank.model.BankCdr;
import vn.bravotra.charging.iac.dao.IacCdrDAO;
import vn.bravotra.charging.iac.model.IacCdr;
import vn.bravotra.charging.sms.dao.SmsCdrDAO;
import vn.bravotra.charging.sms.model.SmsCdr;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.utils.Utils;

/**
 * Jobs of the reports: transaction searches with totals and Excel export (through Mongo's group command), the
 * dashboards on the statistics tables of MariaDB, the account overviews.
 */
public class ReportJobsTest {

	/**
	 * Every seeded record falls on this day, and RANGE covers just this day.
	 */
	private static final String DAY = "15/03/2026";

	/**
	 * Value of the shared static switch before the test, put back by restoreMbiz so other test
	 * classes keep their setting.
	 */
	private boolean mbiz;

	/** The MBiz switch (left on by tests that start MBizServlet) narrows what staff see to its merchants; these jobs run with it off. */
	@Before
	public void switchMbizOff() {
		mbiz = SharedConstants.MBIZ;
		SharedConstants.MBIZ = false;
	}

	@After
	public void restoreMbiz() {
		SharedConstants.MBIZ = mbiz;
	}
	private static final String RANGE = DAY + " - " + DAY;

	/**
	 * Parses a dd/MM/yyyy day plus an hour in the default time zone; at(DAY, 10) gives 10:00 on
	 * DAY.
	 */
	private static java.util.Date at(String day, int hour) throws Exception {
		return new SimpleDateFormat("dd/MM/yyyy HH").parse(day + " " + hour);
	}

	/**
	 * Runs the request through the dispatcher and returns the map the controller left under the
	 * model attribute, or null if it set none.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> model(MockHttpServletRequest request) throws Exception {
		run(request);
		return (Map<String, Object>) request.getAttribute("model");
	}

	/**
	 * Reads the first sheet of an old-format Excel workbook from the response body.
	 */
	private static HSSFSheet excel(MockHttpServletResponse response) throws Exception {
		return new HSSFWorkbook(new ByteArrayInputStream(response.getContentAsByteArray())).getSheetAt(0);
	}

	@Test
	public void merchantSearchesOwnSmsTransactionsWithTotalsAndExportsThem() throws Exception {
		String merchant = unique("sms");
		seedAccount(merchant, "0912000001", "merchant");
		SmsCdrDAO dao = bean("smsCdrDAO", SmsCdrDAO.class);
		// The first three records belong to the merchant and the fourth to another name, so the
		// search counts 3 and sums 1000 + 2000 + 5000 = 8000.
		int[] amounts = { 1000, 2000, 5000, 10000 };
		for (int i = 0; i < amounts.length; i++) {
			SmsCdr cdr = new SmsCdr();
			cdr.setMerchant(i < 3 ? merchant : merchant + "x");
			cdr.setMsisdn("8491200000" + i);
			cdr.setShortCode("8" + i + "55");
			cdr.setCommandCode("GAME");
			cdr.setAmount(amounts[i]);
			cdr.setStatus("1");
			// Hours 8 to 11 keep each record inside the range and give the records a distinct time
			// order.
			cdr.setRequestTime(at(DAY, 8 + i));
			cdr.setResponseTime(at(DAY, 8 + i));
			dao.save(cdr);
		}
		MockHttpSession session = signedIn(merchant);
		Map<String, Object> model = model(AppHarness.request("GET", "/protected/sms-cdr-report.html", session, "reservation", RANGE));
		// sumary holds the record count first and the amount sum second.
		assertEquals(3.0, ((Double[]) model.get("sumary"))[0], 0);
		assertEquals(8000.0, ((Double[]) model.get("sumary"))[1], 0);
		assertEquals(3, ((List<?>) model.get("list")).size());

		// The lower-case command code game still matches the GAME records. Two header rows sit
		// above the three data rows, so the last row index is 4. The rows are newest first: row 2
		// holds the msisdn ending in 2 and row 4 the 1000 amount.
		HSSFSheet sheet = excel(run("GET", "/protected/export-sms-cdr-report.html", session, "reservation", RANGE, "commandCode", "game"));
		assertEquals(4, sheet.getLastRowNum());
		assertEquals("84912000002", sheet.getRow(2).getCell(3).getStringCellValue());
		assertEquals(1000, sheet.getRow(4).getCell(9).getNumericCellValue(), 0);
	}

	@Test
	public void staffSearchesIacTransactionsOfOneMerchantAndExportsThem() throws Exception {
		String merchant = unique("iac");
		seedAccount(merchant, "0912000002", "merchant");
		String staff = unique("rep");
		seedAccount(staff, "0912000003", "staff", "reporter");
		IacCdrDAO dao = bean("iacCdrDAO", IacCdrDAO.class);
		// Three records of the one merchant with amounts 500, 1000 and 1500; only the first two
		// have status 1.
		for (int i = 0; i < 3; i++) {
			IacCdr cdr = new IacCdr();
			cdr.setMerchant(merchant);
			cdr.setMsisdn("8498000000" + i);
			cdr.setCommand("GAME" + i);
			cdr.setAmount(500 * (i + 1));
			cdr.setStatus(i < 2 ? "1" : "0");
			cdr.setRequestTime(at(DAY, 10 + i));
			dao.saveIacCdr(cdr);
		}
		MockHttpSession session = signedIn(staff);
		Map<String, Object> model = model(AppHarness.request("GET", "/protected/iac-cdr-report.html", session, "reservation", RANGE,
				"merchant", merchant, "status", "1"));
		// Filtering on status 1 leaves two records, summing 500 + 1000 = 1500.
		assertEquals(2.0, ((Double[]) model.get("sumary"))[0], 0);
		assertEquals(1500.0, ((Double[]) model.get("sumary"))[1], 0);

		// Without the status filter the export lists all three records newest first, so GAME2 is
		// at row 2.
		HSSFSheet sheet = excel(run("GET", "/protected/iac-cdr-report.html", session, "reservation", RANGE, "merchant", merchant, "export", "true"));
		assertEquals(4, sheet.getLastRowNum());
		assertEquals("GAME2", sheet.getRow(2).getCell(5).getStringCellValue());
	}

	@Test
	public void merchantSearchesBankOrdersAndExportsThem() throws Exception {
		String merchant = unique("bank");
		seedAccount(merchant, "0912000004", "merchant");
		BankCdrDAO dao = bean("bankCdrDAO", BankCdrDAO.class);
		// The response codes pair with amounts 100000, 200000 and 300000; only the first two
		// orders have 00.
		String[] codes = { "00", "00", "05" };
		for (int i = 0; i < codes.length; i++) {
			BankCdr cdr = new BankCdr();
			cdr.setMerchant(merchant);
			cdr.setOrder_id("ORD" + i);
			cdr.setOrder_info("order " + i);
			cdr.setAmount(100000 * (i + 1));
			cdr.setResponse_code(codes[i]);
			cdr.setStatus("finish");
			cdr.setRequest_time(at(DAY, 9 + i));
			dao.save(cdr);
		}
		MockHttpSession session = signedIn(merchant);
		Map<String, Object> model = model(AppHarness.request("GET", "/protected/bank-cdr-report.html", session, "reservation", RANGE,
				"response_code", "00"));
		// The 00 filter gives 2 orders summing 100000 + 200000 = 300000.
		assertEquals(2.0, ((Double[]) model.get("sumary"))[0], 0);
		assertEquals(300000.0, ((Double[]) model.get("sumary"))[1], 0);

		// The unfiltered export lists all three orders newest first, so ORD2, the one with code
		// 05, is at row 2.
		HSSFSheet sheet = excel(run("GET", "/protected/bank-cdr-report.html", session, "reservation", RANGE, "export", "true"));
		assertEquals(4, sheet.getLastRowNum());
		assertEquals("ORD2", sheet.getRow(2).getCell(3).getStringCellValue());
	}

	/** Statistics rows of a merchant: per hour on DAY and per day on DAY and the day after. */
	private static void seedStatistics(JdbcTemplate jdbc, String merchant) throws Exception {
		// Deletes any earlier rows of this merchant before inserting, so the sums below count only
		// these rows.
		jdbc.update("DELETE FROM `1pay`.`merchant_provider_statistic_hour` WHERE `merchant` = ?", merchant);
		jdbc.update("DELETE FROM `1pay`.`merchant_provider_statistic_day` WHERE `merchant` = ?", merchant);
		Date day = new Date(at(DAY, 0).getTime());
		Date next = new Date(Utils.dateAdd(at(DAY, 0), 1).getTime());
		// The hour rows for 9 and 10 take their figures from the hour. Transactions are 9 and 10,
		// successes one fewer, and revenue is hour × 1000, giving 9000 and 10000. Merchant revenue
		// is hour × 600 and provider revenue hour × 100.
		for (int hour : new int[] { 9, 10 }) {
			jdbc.update("INSERT INTO `1pay`.`merchant_provider_statistic_hour` (`merchant`, `date`, `hour`, `charging_service`, `payment_provider`,"
					+ " `total_trans`, `total_success`, `total_revenue`, `total_merchant_revenue`, `total_provider_revenue`) VALUES (?, ?, ?, 'SMS', 'vnp', ?, ?, ?, ?, ?)",
					merchant, day, hour, hour, hour - 1, hour * 1000.0, hour * 600.0, hour * 100.0);
		}
		// Two day rows with the same figures, 19 transactions and 19000 revenue each, so a one-day
		// range totals 19000 and a two-day range 38000; the first also equals the sum of the hour
		// rows.
		for (Date date : new Date[] { day, next }) {
			jdbc.update("INSERT INTO `1pay`.`merchant_provider_statistic_day` (`merchant`, `date`, `charging_service`, `payment_provider`,"
					+ " `total_trans`, `total_success`, `total_billing_trans`, `total_revenue`, `total_merchant_revenue`, `total_provider_revenue`) VALUES (?, ?, 'SMS', 'vnp', 19, 17, 17, 19000, 11400, 1900)",
					merchant, date);
		}
	}

	@Test
	public void dashboardShowsMerchantTrafficByHourForOneDayAndByDayForARange() throws Exception {
		String merchant = unique("dash");
		seedAccount(merchant, "0912000005", "merchant");
		seedStatistics(new JdbcTemplate(bean("dataSource", DataSource.class)), merchant);
		MockHttpSession session = signedIn(merchant);
		// The index page redirects a merchant to the dashboard.
		assertEquals("/protected/dashboard.html", run("GET", "/protected/index.html", session).getRedirectedUrl());

		// A one-day range gives 19 transactions and 19000 revenue, and the line chart is keyed by
		// hour, so 10h carries the 10000 of the hour-10 row.
		Map<String, Object> day = model(AppHarness.request("GET", "/protected/dashboard.html", session, "reservation", RANGE));
		assertEquals(19, day.get("totalTransSummary"));
		assertEquals(19000.0, day.get("totalRevenueSummary"));
		assertEquals(10000.0, ((Map<?, ?>) day.get("summaryLineChart")).get("10h"));

		// Over two days revenue doubles to 38000, and the provider tab keys its line data by day
		// and provider, each day holding 19000.
		Map<String, Object> range = model(AppHarness.request("GET", "/protected/dashboard.html", session, "reservation",
				DAY + " - 16/03/2026", "tab", "provider"));
		assertEquals(38000.0, range.get("totalRevenueSummary"));
		assertEquals(19000.0, ((Map<?, ?>) range.get("lineDatas")).get("16/03/2026_vnp"));
	}

	@Test
	public void managementRevenueDashboardSumsTheChosenMerchant() throws Exception {
		String merchant = unique("rev");
		seedAccount(merchant, "0912000014", "merchant");
		seedStatistics(new JdbcTemplate(bean("dataSource", DataSource.class)), merchant);
		String operator = unique("op");
		seedAccount(operator, "0912000015", "staff", "operation_manager");

		Map<String, Object> revenue = model(AppHarness.request("GET", "/protected/revenue-dashboard.html", signedIn(operator),
				"reservation", DAY + " - 16/03/2026", "merchant", merchant));
		// Merchant revenue sums 11400 over the two day rows, giving 22800; a merchant opening this
		// page is redirected to /.
		assertEquals(38000.0, revenue.get("totalRevenueSummary"));
		assertEquals(22800.0, revenue.get("totalMerchantRevenueSummary"));
		assertEquals("/", run("GET", "/protected/revenue-dashboard.html", signedIn(merchant)).getRedirectedUrl());
	}

	@Test
	public void kpiDashboardSumsTheDepartmentsMerchants() throws Exception {
		String merchant = unique("kpi");
		seedAccount(merchant, "0912000006", "merchant");
		// The SU2 tag ties the merchant to the department the KPI page is asked for; the account
		// cache is rebuilt after this update and the seeding.
		accounts().update(merchant, "tags", new String[] { "SU2" });
		seedStatistics(new JdbcTemplate(bean("dataSource", DataSource.class)), merchant);
		bean("accountCacheBuilder", AccountCacheBuilder.class).run();
		String operator = unique("op");
		seedAccount(operator, "0912000007", "staff", "operation_manager");

		Map<String, Object> kpi = model(AppHarness.request("GET", "/protected/kpi-dashboard.html", signedIn(operator),
				"reservation", DAY + " - 16/03/2026", "department", "SU2"));
		assertEquals(38000.0, kpi.get("totalRevenueSummary"));
		// A merchant gets no model from the KPI page.
		assertNull(model(AppHarness.request("GET", "/protected/kpi-dashboard.html", signedIn(merchant))));
	}

	@Test
	public void staffBrowsesAccountsWithGrowthAndManagerSeesOwnMerchants() throws Exception {
		String prefix = unique("grow");
		String manager = prefix + "mgr";
		seedAccount(manager, "0912000008", "merchant_manager");
		accounts().update(manager, "created_time", new java.util.Date());
		// The manager and both merchants share the prefix, so a user-name search with it finds
		// three accounts, and the owner field ties the two merchants to the manager.
		for (String merchant : new String[] { prefix + "a", prefix + "b" }) {
			seedAccount(merchant, "0912000009", "merchant");
			accounts().update(merchant, "owner", manager);
			accounts().update(merchant, "created_time", new java.util.Date());
		}
		String staff = unique("care");
		seedAccount(staff, "0912000010", "staff", "customer_care");

		// Customer-care staff browse accounts across owners; total and list size both count 3.
		Map<String, Object> accountsModel = model(AppHarness.request("GET", "/protected/account-manager.html", signedIn(staff), "userName", prefix));
		assertEquals(3, accountsModel.get("total"));
		assertEquals(3, ((List<?>) accountsModel.get("list")).size());

		// The manager's page lists only the two merchants it owns.
		Map<String, Object> managerModel = model(AppHarness.request("GET", "/protected/merchant-manager.html", signedIn(manager)));
		List<?> owned = (List<?>) managerModel.get("listAccount");
		assertEquals(2, owned.size());
		assertEquals(2, managerModel.get("size"));
	}

	@Test
	public void operatorExportsAccountsSharingAnEmail() throws Exception {
		String first = unique("same");
		String second = unique("same");
		seedAccount(first, "0912000011", "merchant");
		seedAccount(second, "0912000012", "merchant");
		// Giving second the address first is expected to have makes the two accounts share one
		// email, which the export groups into one row.
		accounts().update(second, "email", first + "@mail.test");
		String operator = unique("op");
		seedAccount(operator, "0912000013", "staff", "operation_manager");

		HSSFSheet sheet = excel(run("GET", "/protected/export-account-same-info.html", signedIn(operator), "type", "email"));
		// Data rows begin at index 2; the scan walks down to the row for the shared address, whose
		// second cell lists both user names.
		int row = 2;
		while (!sheet.getRow(row).getCell(0).getStringCellValue().equals(first + "@mail.test")) {
			row++;
		}
		assertEquals(first + ", " + second, sheet.getRow(row).getCell(1).getStringCellValue());
		// A merchant asking for the same export gets a plain refusal text instead of a workbook.
		assertEquals("Not allow access!", run("GET", "/protected/export-account-same-info.html", signedIn(first), "type", "email")
				.getContentAsString().trim());
	}
}
