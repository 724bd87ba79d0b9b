/*
 * Exercises two DAOs against the real data servers behind the root context. The wallet transaction
 * DAO is built by hand on the context's dataSource and read over rows written by plain JDBC. The
 * account message DAO is fed documents inserted straight into its Mongo collection.
 */
package vn.bravotra.dao;

import static org.junit.Assert.assertEquals;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.unique;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import vn.bravotra.account.message.dao.AccountMessageDAO;
import vn.bravotra.wallet.dao.impl.WalletTransactionDAOImpl;
import vn.bravotra.wallet.pojo.WalletTransaction;

/**
 * The data servers under the root context: the wallet ledger's JDBC DAO on MariaDB (through the context's
 * dataSource) and a Mongo DAO that counts with the group command of the Mongo stand-in.
 */
public class DataStoresTest {

	@Test
	public void countsAndPagesWalletTransactionsNewestFirst() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(bean("dataSource", DataSource.class));
		// An account name from the nanosecond clock keeps this run's rows apart; the finally block
		// removes them, together with the -other row, by prefix.
		String account = "test-" + System.nanoTime();
		try {
			for (int day = 1; day <= 3; day++) {
				// Day n gets amount 1000 times n, a ref padded with spaces and a time n days after
				// a fixed base, so the day-3 row is the newest.
				jdbc.update("INSERT INTO `wallet`.`transactions` (`account`, `transaction_amount`, `transaction_ref`, `ctime`) VALUES (?, ?, ?, ?)",
						account, 1000 * day, " ref" + day + " ", new Timestamp(1370000000000L + day * 86400000L));
			}
			// This row has the same prefix but another account, so the counts must match the
			// account exactly, not by prefix.
			jdbc.update("INSERT INTO `wallet`.`transactions` (`account`, `ctime`) VALUES (?, NOW())", account + "-other");
			WalletTransactionDAOImpl dao = new WalletTransactionDAOImpl();
			dao.setDataSource(bean("dataSource", DataSource.class));

			assertEquals(3, dao.findTotalTransactionByAccount(account));
			assertEquals(0, dao.findTotalTransactionByAccount(account + "-none"));
			// Arguments (1, 1) give one row; the expected row is day 2, the second newest, and its
			// ref comes back without the padding.
			List<WalletTransaction> page = dao.findTransactionByAccount(account, 1, 1);
			assertEquals(1, page.size());
			assertEquals("ref2", page.get(0).getTransactionRef());
			assertEquals(2000, page.get(0).getTransactionAmount(), 0);
		} finally {
			jdbc.update("DELETE FROM `wallet`.`transactions` WHERE `account` LIKE ?", account + "%");
		}
	}

	@Test
	public void countsAccountMessagesWithGroupCommand() {
		DBCollection messages = bean("mongoTemplate", MongoTemplate.class).getCollection("UserMessages");
		String user = unique("msg");
		long day = 86400000L;
		// Days 10 to 12 hold three notices for user; the alert, the day-20 notice and the other
		// user's notice each fail one filter.
		Object[][] rows = { { user, "notice", 10 }, { user, "notice", 11 }, { user, "notice", 12 }, { user, "alert", 11 },
				{ user, "notice", 20 }, { user + "x", "notice", 11 } };
		for (Object[] row : rows) {
			messages.insert(new BasicDBObject("username", row[0]).append("type", row[1])
					.append("created_time", new Date((Integer) row[2] * day)).append("title", "m" + row[2]));
		}
		AccountMessageDAO dao = bean("accountMessageDAO", AccountMessageDAO.class);

		// Both bounds are inclusive: the notices of day 10 and day 12 are counted, which gives 3.
		assertEquals(3, dao.countMessage(user, "notice", new Date(10 * day), new Date(12 * day)));
		assertEquals(0, dao.countMessage(user, "none", new Date(10 * day), new Date(12 * day)));
		// The list runs newest first, so the first page of size 1 holds the day-12 message.
		assertEquals("m12", dao.getAccountMessages(user, "notice", new Date(10 * day), new Date(12 * day), 0, 1).get(0).getTitle());
	}
}
