package vn.bravotra.tools;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;

import vn.bravotra.AppHarness;
import vn.bravotra.billing.service.ChargingTransactionRevenueExtractor;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.dao.service.BaseService;
import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.wallet.service.WalletService;

/** The command-line tools' Spring contexts, at the classpath names they load, give the beans each tool takes. */
public class ToolContextsTest {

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
}
