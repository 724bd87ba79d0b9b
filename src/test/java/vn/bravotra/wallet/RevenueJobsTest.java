/*
 * Books records of five charging services into MySQL revenue rows and checks the split against
 * rates seeded once. It then covers the wallet ledger, the WAP notification servlet, re-extraction
 * of a past period, card routing, staff alerts and the product export. profiles runs first and
 * sets the shared mongo and jdbc templates that every test uses, seeding a default merchant
 * profile and the provider PROVIDER only when that provider is absent. Records are written
 * straight to Mongo or MySQL, a job bean is run, and its results are read back through booked or
 * direct queries. Each test makes its keys unique, so earlier rows in the same databases do not
 * change counts or lookups.
 */
package vn.bravotra.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.seedAccount;
import static vn.bravotra.AppHarness.unique;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.AppHarness;
import vn.bravotra.alert.PaymentConnectorAlert;
import vn.bravotra.alert.RevenueAlert;
import vn.bravotra.billing.service.ChargingTransactionRevenueExtractor;
import vn.bravotra.merchant.product.cronjob.MerchantProductExporter;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.routing.model.CardRoutingProfile;
import vn.bravotra.routing.service.ChargingProfileRouter;
import vn.bravotra.account.model.Account;
import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.card.model.CardCdr;
import vn.bravotra.charging.api.sms.SMS6x86Proxy;
import vn.bravotra.charging.bank.model.BankCdr;
import vn.bravotra.charging.iac.model.IacCdr;
import vn.bravotra.charging.sms.model.SmsCdr;
import vn.bravotra.charging.wap.WapCdrNotificationServlet;
import vn.bravotra.charging.wap.model.WapCdr;
import vn.bravotra.merchant.dao.MerchantChargingRateDAO;
import vn.bravotra.merchant.dao.MerchantContractDAO;
import vn.bravotra.merchant.dao.MerchantProfileDAO;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.wallet.crontab.BankCDRExtractor;
import vn.bravotra.wallet.crontab.CardCDRExtractor;
import vn.bravotra.wallet.crontab.IacCDRExtractor;
import vn.bravotra.wallet.crontab.SmsCDRExtractor;
import vn.bravotra.wallet.crontab.WapCDRExtractor;
import vn.bravotra.wallet.exception.InsufficientFundException;
import vn.bravotra.wallet.service.WalletService;

/** Revenue booking from transaction records, the wallet ledger and the intake of WAP records. */
public class RevenueJobsTest {

	/**
	 * Serves as the provider's Mongo id, as its code on every record, and as the prefix of the
	 * payment profile name that assertBooked expects.
	 */
	static final String PROVIDER = "prov18";
	static MongoTemplate mongo;
	static JdbcTemplate jdbc;

	/** The default merchant profile (80% of net revenue to the merchant) and a provider paying 15%. */
	@BeforeClass
	public static void profiles() {
		mongo = bean("mongoTemplate", MongoTemplate.class);
		jdbc = new JdbcTemplate(bean("dataSource", DataSource.class));
		// The templates are set before this early return, so reruns against an already seeded
		// database still have them; the provider's presence is the sign that seeding finished.
		if (mongo.findById(PROVIDER, ProviderProfile.class) != null) {
			return;
		}
		// This staff account is the one recorded as saving the rate and the profile.
		Account staff = seedAccount(unique("ops"), null, "staff", "operation_manager");
		MerchantContract contract = new MerchantContract();
		contract.setMerchant("default");
		contract.setContractType("A");
		contract.setPaymentPolicy("30_1");
		bean("merchantContractDAO", MerchantContractDAO.class).save(contract);
		MerchantChargingRate rate = new MerchantChargingRate();
		rate.setMerchant("default");
		rate.setChargingRates(rates(80));
		bean("merchantChargingRateDAO", MerchantChargingRateDAO.class).save(staff, rate);
		MerchantProfile profile = new MerchantProfile();
		profile.setMerchant("default");
		profile.setProfileCode("default_merchant_profile");
		profile.setIs_default(true);
		profile.setVersion(2); // in force over the seed's default profile
		profile.setStatus(10);
		profile.setActivate("approved");
		// One day earlier, 86,400,000 ms, so the profile is already effective when the jobs run.
		profile.setEffectiveDate(new Date(System.currentTimeMillis() - 86400000L));
		profile.setContractInfo(contract);
		profile.setMerchantChargingRate(rate);
		assertTrue(bean("merchantProfileDAO", MerchantProfileDAO.class).save(staff, profile));
		ProviderProfile provider = new ProviderProfile();
		provider.setId(PROVIDER);
		provider.setProviderCode(PROVIDER);
		provider.setProfileCode(PROVIDER + "_profile");
		provider.setContractType("A");
		provider.setPaymentPolicy("30_1");
		provider.setChargingRates(rates(15));
		// Inserted last, so a run that failed at an earlier save leaves no provider and the next
		// run seeds again.
		mongo.insert(provider);
	}

	/**
	 * Gives all five services one "DEFAULT" entry whose single key 0 maps to the percent, so
	 * rates(80) is 80 for every service.
	 */
	static Map<String, Map<String, Map<Long, Double>>> rates(double percent) {
		Map<String, Map<String, Map<Long, Double>>> rates = new HashMap<String, Map<String, Map<Long, Double>>>();
		for (String service : new String[] { "CARD", "WAP", "SMS", "IAC", "BANK" }) {
			rates.put(service, Collections.singletonMap("DEFAULT", Collections.singletonMap(0L, percent)));
		}
		return rates;
	}

	static Map<String, Object> booked(String ref) {
		// Spring's queryForMap needs exactly one row, so a missing or duplicated booking fails
		// here rather than at a later assertion.
		return jdbc.queryForMap("SELECT * FROM `1pay`.`charging_transaction` WHERE `transaction_ref` = ?", ref);
	}

	static void assertBooked(String ref, String service, double amount, double revenueA) {
		Map<String, Object> row = booked(ref);
		assertEquals(service, row.get("charging_service"));
		assertEquals(amount, (Double) row.get("amount"), 0.5);
		assertEquals(revenueA, (Double) row.get("revenue_a"), 0.5);
		// Revenue is revenue_a × 10/11: 50000 gives 45454.5, so the merchant's 80% is 36363.6 and
		// the provider's 15% is 6818.2, each checked to within 0.5.
		double revenue = revenueA * 10 / 11;
		assertEquals(revenue, (Double) row.get("revenue"), 0.5);
		// SMS shares are cut by a further 2%: revenue_a 6750 gives revenue 6136.4, merchant 6136.4
		// × 0.8 × 0.98 ≈ 4810.9 and provider ≈ 902.0.
		assertEquals(revenue * 0.8 * ("SMS".equals(service) ? 0.98 : 1), (Double) row.get("merchant_revenue"), 0.5);
		assertEquals(revenue * 0.15 * ("SMS".equals(service) ? 0.98 : 1), (Double) row.get("provider_revenue"), 0.5);
		assertEquals(PROVIDER + "_profile", row.get("provider_payment_profile"));
	}

	@Test
	public void booksCardWapSmsIacAndBankRecordsWithTheRates() throws Exception {
		// A merchant unique to each run lets the final count see only the five records inserted
		// here.
		String merchant = unique("m" + System.currentTimeMillis() + "x");
		CardCdr card = new CardCdr();
		card.setMerchant(merchant);
		card.setPaymentProvider(PROVIDER);
		card.setType("viettel");
		card.setSerial(unique("s"));
		card.setAmount(50000);
		card.setStatus("00");
		card.setTimestamp(new Date());
		mongo.insert(card);
		WapCdr wap = new WapCdr();
		wap.setMerchant(merchant);
		wap.setPaymentProvider(PROVIDER);
		wap.setMsisdn("0912345678");
		wap.setAmount(10000);
		wap.setStatus("1");
		wap.setTimestamp(new Date());
		mongo.insert(wap);
		SmsCdr sms = new SmsCdr();
		sms.setMerchant(merchant);
		sms.setPaymentProvider(PROVIDER);
		sms.setMsisdn("0912345678");
		// The SMS record sets no amount; the test expects 15000 to be booked for short code 8755.
		sms.setShortCode("8755");
		sms.setStatus("1");
		sms.setBillingStatus("1");
		sms.setRequestTime(new Date());
		mongo.insert(sms);
		IacCdr iac = new IacCdr();
		iac.setMerchant(merchant);
		iac.setProvider(PROVIDER);
		iac.setMsisdn("0912345678");
		iac.setAmount(5000);
		iac.setStatus("1");
		iac.setBillingStatus("1");
		iac.setRequestTime(new Date());
		mongo.insert(iac);
		BankCdr bank = new BankCdr();
		bank.setMerchant(merchant);
		bank.setProvider(PROVIDER);
		bank.setOrder_id(unique("o"));
		bank.setOrder_type("ND");
		bank.setResponse_code("00");
		bank.setAmount(200000);
		bank.setRequest_time(new Date());
		mongo.insert(bank);

		// Each job is run once, and each record must be booked by that single run.
		bean("cardCDRExtractor", CardCDRExtractor.class).run();
		bean("wapCDRExtractor", WapCDRExtractor.class).run();
		bean("smsCDRExtractor", SmsCDRExtractor.class).run();
		bean("iacCDRExtractor", IacCDRExtractor.class).run();
		bean("bankCDRExtractor", BankCDRExtractor.class).run();

		assertBooked(card.getId(), "CARD", 50000, 50000);
		// WAP, SMS and IAC book 45% of the amount as revenue_a (10000 → 4500, 15000 → 6750, 5000 →
		// 2250), while card and bank book the full amount.
		assertBooked(wap.getId(), "WAP", 10000, 4500);
		assertBooked(sms.getId(), "SMS", 15000, 6750);
		assertBooked(iac.getId(), "IAC", 5000, 2250);
		assertBooked(bank.getId(), "BANK", 200000, 200000);
		// Booking also marks the WAP record as extracted in Mongo.
		assertTrue(mongo.findById(wap.getId(), WapCdr.class).getExtractStatus());
		assertEquals(5, jdbc.queryForObject("SELECT COUNT(*) FROM `1pay`.`charging_transaction` WHERE `merchant` = ?", Integer.class, merchant).intValue());
	}

	@Test
	public void movesMoneyThroughTheWalletLedger() throws Exception {
		WalletService wallet = bean("walletService", WalletService.class);
		// The bank account is created with 1,000,000 only on the first run; later runs reuse its
		// remaining balance, which is why it is read before the deposit.
		if (jdbc.queryForObject("SELECT COUNT(*) FROM `wallet`.`accounts` WHERE `account` = 'mbank'", Integer.class) == 0) {
			wallet.initBank(1000000);
		}
		String account = unique("w" + System.currentTimeMillis());
		wallet.initAccount(account);
		double bank = wallet.getBalance("mbank");
		// A deposit moves money from mbank to the account, so the account gains exactly what the
		// bank loses.
		wallet.deposit(50000, account, "nap tien", "commission", "CARD", account + "-cdr1");
		assertEquals(50000, wallet.getBalance(account), 0.001);
		assertEquals(bank - 50000, wallet.getBalance("mbank"), 0.001);
		wallet.withdraw(20000, account, unique("wd"));
		assertEquals(30000, wallet.getBalance(account), 0.001);
		// With 50000 − 20000 = 30000 left, a 40000 withdrawal must throw
		// InsufficientFundException; the AssertionError is not of that type, so it escapes the
		// catch when no exception comes.
		try {
			wallet.withdraw(40000, account, unique("wd"));
			throw new AssertionError("withdrew more than the balance");
		} catch (InsufficientFundException expected) {
		}
	}

	@Test
	public void takesWapRecordsOverHttpAndTheProxyRefusesGet() throws Exception {
		WapCdrNotificationServlet servlet = new WapCdrNotificationServlet();
		MockServletConfig config = new MockServletConfig(AppHarness.SERVLET_CONTEXT);
		config.addInitParameter("allow-address", "|127.0.0.1|");
		servlet.init(config);
		String transid = unique("t" + System.currentTimeMillis());
		// The first post of a transid answers 1 and the repeat with the same transid answers 2.
		String[] answers = { "1", "2" };
		for (String answer : answers) {
			MockHttpServletRequest post = new MockHttpServletRequest(AppHarness.SERVLET_CONTEXT, "POST", "/wap-cdr-notification");
			post.addParameter("app_code", "game1");
			post.addParameter("transid", transid);
			post.addParameter("merchant", "m18w");
			post.addParameter("price", "10000");
			post.addParameter("msisdn", "0912345678");
			post.addParameter("debit_status", "1");
			post.addParameter("request_time", String.valueOf(System.currentTimeMillis()));
			MockHttpServletResponse response = new MockHttpServletResponse();
			servlet.service(post, response);
			assertEquals(answer, response.getContentAsString());
		}
		MockHttpServletRequest forged = new MockHttpServletRequest(AppHarness.SERVLET_CONTEXT, "POST", "/wap-cdr-notification");
		// An address outside the allowed list gets 403, and nothing is stored for its transid.
		forged.setRemoteAddr("203.0.113.7");
		String forgedTransid = unique("f");
		forged.addParameter("app_code", "game1");
		forged.addParameter("transid", forgedTransid);
		forged.addParameter("price", "10000");
		forged.addParameter("request_time", String.valueOf(System.currentTimeMillis()));
		MockHttpServletResponse refused = new MockHttpServletResponse();
		servlet.service(forged, refused);
		assertEquals(403, refused.getStatus());
		assertNull(mongo.findOne(new Query(Criteria.where("transid").is(forgedTransid)), WapCdr.class));
		MockHttpServletRequest bad = new MockHttpServletRequest(AppHarness.SERVLET_CONTEXT, "POST", "/wap-cdr-notification");
		bad.addParameter("transid", unique("t"));
		// A price that is not a number gets the answer -1.
		bad.addParameter("price", "abc");
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(bad, response);
		assertEquals("-1", response.getContentAsString());
		// The posted record is looked up by transid to get its id; the post named no provider, yet
		// the booked row must carry 1pay_wap_charging.
		WapCdr posted = mongo.findOne(new Query(Criteria.where("transid").is(transid)), WapCdr.class);
		bean("wapCDRExtractor", WapCDRExtractor.class).run();
		assertEquals("1pay_wap_charging", booked(posted.getId()).get("payment_provider"));
		MockHttpServletResponse proxy = new MockHttpServletResponse();
		// The proxy answers a GET with 403.
		new SMS6x86Proxy().service(new MockHttpServletRequest("GET", "/sms-6x86"), proxy);
		assertEquals(403, proxy.getStatus());
	}
	@Test
	public void reExtractsRevenueOfAPeriodWithTheCurrentRates() throws Exception {
		String merchant = unique("re" + System.currentTimeMillis());
		String ref = unique("ref" + System.currentTimeMillis());
		// The row is seeded as already extracted, with merchant and provider revenue of 1, so only
		// a recalculation with the current rates can give the values checked below.
		jdbc.update("INSERT INTO `1pay`.`charging_transaction` (`transaction_ref`, `merchant`, `content_service`, `charging_service`, `payment_provider`, `telco`, "
				+ "`amount`, `revenue_a`, `tax`, `revenue`, `merchant_revenue`, `provider_revenue`, `billing_status`, `status`, `is_extract`, `charging_time`) "
				+ "VALUES (?, ?, 'app', 'CARD', ?, 'VTM', 11000, 11000, 1000, 10000, 1, 1, 1, 1, 1, '2013-09-30 10:00:00')", ref, merchant, PROVIDER);
		ChargingTransactionRevenueExtractor extractor = bean("chargingTransactionRevenueExtractor", ChargingTransactionRevenueExtractor.class);
		Date from = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2013-09-01");
		Date to = new java.text.SimpleDateFormat("yyyy-MM-dd").parse("2013-09-30");
		// to parses to the midnight that starts 30 September, yet the row at 10:00 that day is
		// expected in the period.
		assertTrue(extractor.reset(from, to));
		// Batches of 1000 are run until getTotal4Execute reports none left, so the loop ends only
		// once every row in the period is done.
		while (extractor.getTotal4Execute(null, from, to) > 0) {
			extractor.execute(null, from, to, 1000);
		}
		Map<String, Object> row = booked(ref);
		// Revenue 10000 on CARD gives merchant 80% = 8000 and provider 15% = 1500 with no SMS cut,
		// and the merchant's day statistic totals 10000.
		assertEquals(8000, (Double) row.get("merchant_revenue"), 0.5);
		assertEquals(1500, (Double) row.get("provider_revenue"), 0.5);
		assertEquals(10000, jdbc.queryForObject("SELECT SUM(`total_revenue`) FROM `1pay`.`merchant_provider_statistic_day` WHERE `merchant` = ?", Double.class, merchant), 0.5);
		jdbc.update("DELETE FROM `1pay`.`charging_transaction` WHERE `transaction_ref` = ?", ref); // the re-extraction tool's period
	}

	@Test
	public void routesCardChargingToTheProvidersThatFitTheMerchantRate() throws Exception {
		// Once routing has run over the seeded profiles, the default merchant's VTM entry must
		// list PROVIDER.
		bean("chargingProfileRouter", ChargingProfileRouter.class).route();
		CardRoutingProfile routing = mongo.findOne(new Query(Criteria.where("merchant").is("default")), CardRoutingProfile.class);
		assertTrue(routing.getRouting().get("VTM").containsKey(PROVIDER));
	}

	@Test
	public void textsStaffWhenACardConnectorFailsAndMailsTheRevenue() throws Exception {
		String provider = unique("conn" + System.currentTimeMillis());
		// Ten failed card rows (status 0) for a fresh provider, stamped now, plus a day statistic
		// row, give the connector alert a failing provider to report.
		for (int i = 0; i < 10; i++) {
			jdbc.update("INSERT INTO `1pay`.`charging_transaction` (`transaction_ref`, `merchant`, `charging_service`, `payment_provider`, `telco`, `status`, `revenue`, `charging_time`) "
					+ "VALUES (?, 'mconn', 'CARD', ?, 'VTM', 0, 0, NOW())", provider + "-" + i, provider);
		}
		jdbc.update("INSERT INTO `1pay`.`merchant_telco_statistic_day` (`merchant`, `charging_service`, `payment_provider`, `telco`, `date`) VALUES ('mconn', 'CARD', ?, 'VTM', CURDATE())", provider);
		Account boss = seedAccount(unique("boss"), "0912000111", "staff", "admin");
		PaymentConnectorAlert connectors = bean("paymentConnectorAlert", PaymentConnectorAlert.class);
		RevenueAlert revenue = bean("revenueAlert", RevenueAlert.class);
		// Recipients are narrowed to the admin just seeded, whose phone and email the checks below
		// depend on.
		connectors.setAccounts(Collections.singletonList(boss.getUsername()));
		revenue.setAccounts(Collections.singletonList(boss.getUsername()));
		connectors.run();
		assertTrue(AppHarness.paymentRequests().contains(provider));
		revenue.run();
		javax.mail.internet.MimeMessage mail = AppHarness.mailTo(boss.getEmail());
		assertEquals("[PayCo] Thong bao tong doanh thu", mail.getSubject());
		String body = (String) mail.getContent();
		// The mail body must contain the card label and no unfilled ${ placeholder.
		assertTrue(body.contains("Thẻ cào") && !body.contains("${"));
	}

	@Test
	public void copiesLegacyConsoleProductsIntoMongo() throws Exception {
		String key = unique("ak" + System.currentTimeMillis());
		// The unique access key lets the lookup find this product among earlier exports.
		jdbc.update("INSERT INTO `console`.`product` (`product_name`, `product_code`, `merchant`, `secret_key`, `access_key`, `active`, `time_created`, `icon`) "
				+ "VALUES ('Game 18', 'game18', 'm18p', 'sec', ?, 12, NOW(), ?)", key, new byte[] { 1, 2, 3 });
		bean("merchantProductExporter", MerchantProductExporter.class).run();
		MerchantProduct product = bean("merchantProductDAO", MerchantProductDAO.class).findMerchantProductByAccessKey(key);
		// The export carries product_name into title and keeps the merchant.
		assertEquals("Game 18", product.getTitle());
		assertEquals("m18p", product.getMerchant());
	}
}
