/*
 * Checks the Spring XML contexts the command-line tools load, and the output of two Mongo
 * map-reduce tools. bean builds a context from classpath names, fetches one bean and closes the
 * context. printed runs a tool's static main with System.out redirected and returns what it wrote,
 * and count pulls the first count figure from that text. The SMS test reads the total before and
 * after saving its records, so the store's earlier contents do not affect it.
 */
package vn.bravotra.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

import vn.bravotra.AppHarness;
import vn.bravotra.billing.service.ChargingTransactionRevenueExtractor;
import vn.bravotra.charging.sms.dao.SmsCdrDAO;
import vn.bravotra.charging.sms.model.SmsCdr;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.dao.service.BaseService;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.mongodb.test.CountAndAmountMapReduce;
import vn.bravotra.mongodb.test.MapReduce;
import vn.bravotra.wallet.service.WalletService;

/** The command-line tools' Spring contexts, at the classpath names they load, give the beans each tool takes. */
public class ToolContextsTest {

	/**
	 * Each call builds a fresh context and closes it when the lookup returns, so the tests only
	 * check that the named bean exists with the given type.
	 */
	private static <T> T bean(String[] contexts, String name, Class<T> type) {
		AppHarness.accounts(); // the settings of the tests' stand-ins
		try (ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext(contexts)) {
			return ctx.getBean(name, type);
		}
	}

	@Test
	public void eachToolContextHoldsTheBeansItsToolUses() {
		assertNotNull(bean(new String[] { "/vn/bravotra/routing/model/mongo-config.xml" }, "mongoTemplate", MongoTemplate.class));
		assertNotNull(bean(new String[] { "/vn/bravotra/comparison/test/mongo-config.xml" }, "comparisonDAO", ComparisonDAO.class));
		assertNotNull(bean(new String[] { "/vn/bravotra/amqp/mongo-config.xml", "/vn/bravotra/amqp/rabbitmq-context.xml" },
				"merchantProductDAO", MerchantProductDAO.class));
		assertNotNull(bean(new String[] { "/vn/bravotra/wallet/wallet-application-context.xml" }, "walletService", WalletService.class));
		assertNotNull(bean(new String[] { "/vn/bravotra/wallet/wallet-application-context.xml" }, "chargingTransactionRevenueExtractor",
				ChargingTransactionRevenueExtractor.class));
		assertNotNull(bean(new String[] { "/vn/bravotra/wallet/wallet-hibernate-context.xml" }, "baseService", BaseService.class));
	}

	private static String printed(Class<?> tool) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			// The cast to Object makes reflection pass the empty array as main's single argument
			// instead of spreading it as zero arguments; a main that throws still reaches the
			// finally that restores System.out.
			tool.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	private static double count(String printed) {
		// Only the first match counts: "count=3.0" gives 3.0, and output with no count fails the
		// assertion with the whole text as its message.
		Matcher m = Pattern.compile("count=([0-9.]+)").matcher(printed);
		assertTrue(printed, m.find());
		return Double.parseDouble(m.group(1));
	}

	@Test
	public void smsToolsCountTheSmsCdrsTheProgramStores() throws Exception {
		String merchant = AppHarness.unique("smstool"); // the stand-ins' settings first
		double before = count(printed(CountAndAmountMapReduce.class));
		// The two records differ only by hour, so their amounts are 8000 and 9000.
		for (int hour = 8; hour < 10; hour++) {
			SmsCdr cdr = new SmsCdr();
			cdr.setMerchant(merchant);
			cdr.setMsisdn("84912345678");
			cdr.setAmount(1000 * hour);
			cdr.setRequestTime(new SimpleDateFormat("dd/MM/yyyy HH").parse("10/05/2014 " + hour));
			AppHarness.bean("smsCdrDAO", SmsCdrDAO.class).save(cdr);
		}
		// Spaces are stripped so the JSON matches however the tool spaces it; the unique merchant
		// keeps this group to the two records just saved, with count 2.0 and amount 8000 + 9000 =
		// 17000.0.
		assertTrue(printed(MapReduce.class).replace(" ", "")
				.matches("(?s).*\\{\"msisdn\":\"84912345678\",\"merchant\":\"" + merchant + "\"},\"value\":\\{\"count\":2.0,\"amount\":17000.0}.*"));
		assertEquals(before + 2, count(printed(CountAndAmountMapReduce.class)), 0);
	}
}
