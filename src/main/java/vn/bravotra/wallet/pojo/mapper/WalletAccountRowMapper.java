/*
 * Builds one WalletAccount from the current row of a JDBC ResultSet, reading columns by the names
 * held in WalletAccount constants; as a Spring RowMapper it is called once per row and returns the
 * object untyped.
 */
package vn.bravotra.wallet.pojo.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

import vn.bravotra.wallet.pojo.WalletAccount;

public class WalletAccountRowMapper implements RowMapper {

	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		WalletAccount waletAccount = new WalletAccount();
		waletAccount.setId(rs.getInt(WalletAccount.WALLET_ACCOUNT_ID_FIELD));
		// trimToEmpty turns a NULL account into an empty string and strips surrounding spaces.
		waletAccount.setAccount(StringUtils.trimToEmpty(rs.getString(WalletAccount.WALLET_ACCOUNT_ACCOUNT_FIELD)));
		waletAccount.setBalance(rs.getDouble(WalletAccount.WALLET_ACCOUNT_BALANCE_FIELD));
		waletAccount.setAvailableBalance(rs.getDouble(WalletAccount.WALLET_AVAIBLE_BALANCE_FIELD));
		// A NULL timestamp leaves ctime unset instead of failing; the column is read twice, once
		// to test and once to copy.
		if(rs.getTimestamp(WalletAccount.WALLET_ACCOUNT_CTIME_FIELD) != null) {
			waletAccount.setCtime(new Date(rs.getTimestamp(WalletAccount.WALLET_ACCOUNT_CTIME_FIELD).getTime()));
		}
		if(rs.getTimestamp(WalletAccount.WALLET_ACCOUNT_UTIME_FIELD) != null) {
			waletAccount.setUtime(new Date(rs.getTimestamp(WalletAccount.WALLET_ACCOUNT_UTIME_FIELD).getTime()));
		}
		
		return waletAccount;
	}
}
