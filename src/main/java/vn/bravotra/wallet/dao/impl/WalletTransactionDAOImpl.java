/*
 * Spring JdbcTemplate queries over the transactions table for one account: a row count, and a page
 * ordered newest first and mapped by WalletTransactionRowMapper.
 */
package vn.bravotra.wallet.dao.impl;

import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;

import vn.bravotra.wallet.dao.WalletTransactionDAO;
import vn.bravotra.wallet.pojo.WalletTransaction;
import vn.bravotra.wallet.pojo.mapper.WalletTransactionRowMapper;

public class WalletTransactionDAOImpl extends SimpleJdbcDaoSupport implements
		WalletTransactionDAO {

	@Override
	public int findTotalTransactionByAccount(final String account)
			throws DataAccessException, SQLException {
		String sql = "SELECT COUNT(id) FROM `wallet`.`transactions` WHERE `account` = ?";
		// queryForInt returns the single COUNT value; an account with no rows gives 0.
		return getJdbcTemplate().queryForInt(sql, new Object[] { account });
	}

	@Override
	public List<WalletTransaction> findTransactionByAccount(String account,
			int offset, int limit) throws DataAccessException, SQLException {
		// MySQL's LIMIT ?, ? takes the offset first and then the row count, so offset 20 with
		// limit 10 returns the 21st to 30th rows by descending ctime.
		String sql = "SELECT * FROM `wallet`.`transactions` WHERE account = ? ORDER BY ctime DESC LIMIT ?, ?";
		return getJdbcTemplate().query(sql,
				new Object[] { account, offset, limit },
				new WalletTransactionRowMapper());
	}

}
