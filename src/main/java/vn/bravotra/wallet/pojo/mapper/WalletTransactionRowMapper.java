/*
 * Builds one WalletTransaction from the current ResultSet row, reading each column by its literal
 * name; Spring calls mapRow once per row. Every text column is trimmed and never null, while the
 * three timestamps stay unset when NULL.
 */
package vn.bravotra.wallet.pojo.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.springframework.jdbc.core.RowMapper;

import vn.bravotra.wallet.pojo.WalletTransaction;

public class WalletTransactionRowMapper implements RowMapper {

	public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
		WalletTransaction trans = new WalletTransaction();
		// getInt and getDouble return 0 for SQL NULL, so missing numbers read as zero.
		trans.setId(rs.getInt("id"));
		// trimToEmpty maps NULL to an empty string and drops surrounding whitespace, so " abc "
		// becomes "abc".
		trans.setAccount(StringUtils.trimToEmpty(rs.getString("account")));
		trans.setBalance(rs.getDouble("balance"));
		trans.setTransactionAmount(rs.getDouble("transaction_amount"));
		trans.setTransactionContent(StringUtils.trimToEmpty(rs.getString("transaction_content")));
		trans.setTransactionType(StringUtils.trimToEmpty(rs.getString("transaction_type")));
		trans.setTransactionRef(StringUtils.trimToEmpty(rs.getString("transaction_ref")));
		trans.setTransactionId(StringUtils.trimToEmpty(rs.getString("transaction_id")));
		trans.setTransactionService(StringUtils.trimToEmpty(rs.getString("transaction_service")));
		trans.setTransactionStatus(StringUtils.trimToEmpty(rs.getString("transaction_status")));
		trans.setChargingType(StringUtils.trimToEmpty(rs.getString("charging_type")));
		trans.setTransactionSourceRef(StringUtils.trimToEmpty(rs.getString("transaction_source_ref")));
		trans.setTransactionComment(StringUtils.trimToEmpty(rs.getString("transaction_comment")));
		trans.setBillingStatus(StringUtils.trimToEmpty(rs.getString("billing_status")));
		// Each timestamp is fetched twice, once for the null check and once to copy its
		// milliseconds into a java.util.Date.
		if(rs.getTimestamp("ctime") != null) {
			trans.setCtime(new Date(rs.getTimestamp("ctime").getTime()));
		}
		if(rs.getTimestamp("utime") != null) {
			trans.setUtime(new Date(rs.getTimestamp("utime").getTime()));
		}
		if(rs.getTimestamp("billing_time") != null) {
			trans.setBillingTime(new Date(rs.getTimestamp("billing_time").getTime()));
		}
		
		return trans;
	}
}
