/*
 * Reads one wallet account by account name with Spring's JdbcTemplate and maps the first matching
 * row through WalletAccountRowMapper.
 */
package vn.bravotra.wallet.dao.impl;

import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;

import vn.bravotra.wallet.dao.WalletAccountDAO;
import vn.bravotra.wallet.pojo.WalletAccount;
import vn.bravotra.wallet.pojo.mapper.WalletAccountRowMapper;

public class WalletAccountDAOImpl extends SimpleJdbcDaoSupport implements
		WalletAccountDAO {

	@Override
	public WalletAccount findWalletAccount(String account)
			throws DataAccessException, SQLException {
		// queryForObject reports a missing row as an exception, so a missing row and any other
		// failure are both printed and become a null return; callers must check for null.
		try {
			String sql = "SELECT * FROM `wallet`.`accounts` WHERE `account` = ? LIMIT 0,1";
			WalletAccount walletAccount = (WalletAccount) getJdbcTemplate().queryForObject(
					sql, new Object[] { account }, new WalletAccountRowMapper());
			return walletAccount;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

}
