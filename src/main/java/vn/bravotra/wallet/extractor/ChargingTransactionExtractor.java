/*
 * Reads and writes rows of the charging_transaction table through a JDBC connection supplied by
 * the caller. checkExisted looks up a row id by transaction reference, and create inserts a full
 * row and returns its generated key. The two updateChargingRevenue overloads rewrite the merchant
 * and provider revenue split on an existing row, matched by id or by reference. Every method
 * closes its own statement and result set but leaves the connection open, so commit, rollback and
 * closing stay with the caller.
 */
package vn.bravotra.wallet.extractor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import vn.bravotra.utils.Utils;

public class ChargingTransactionExtractor {
	public ChargingTransactionExtractor(){
		
	}
	
	/**
	 * Returns the id of the first row whose transaction_ref equals the argument, or 0 when no row
	 * matches, so callers can treat 0 as not found; a null reference binds SQL NULL, which an
	 * equality test never matches, so it also yields 0.
	 */
	public int checkExisted(Connection conn, String transactionRef)throws SQLException{
		int result = 0;
		String strSQL = "SELECT `id` FROM `1pay`.`charging_transaction` WHERE `transaction_ref` = ? LIMIT 0,1";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
	    try {
	        pstmt =  conn.prepareStatement(strSQL);
	        int index = 1;
	        pstmt.setString(index++, transactionRef);
	        rs = pstmt.executeQuery();
	        if (rs.next()) {
	        	result = rs.getInt("id");
	        }
	    } finally {
	        // Result set and statement are closed separately and any close error is swallowed, so
	        // a failure while closing never replaces the query's own result or exception.
	        if (rs != null) { 
	        	try { 
	        		rs.close(); 
	        	} catch (SQLException e) { 
	        	} 
	        }
	        if (pstmt != null) { 
	        	try { 
	        		pstmt.close(); 
	        	} catch (SQLException e) { 
	        	} 
	        }
	    }
	    return result;
	}
	
	public int create(Connection conn, 
    		String transactionSourceRef,
    		String merchant,
    		String contentService,
    		String chargingService, 
    		String paymentProvider,
    		String telco, 
    		String msisdn, 
    		double amount,  
    		double revenueA, 
    		double tax, 
    		double revenue, 
    		double merchantRevenue,
    		String merchantPaymentProfile,
    		String merchantContract,
    		String merchantPaymentPolicy,
    		double providerRevenue,
    		String providerPaymentProfile,
    		String providerContract,
    		String providerPaymentPolicy,
    		byte billingStatus,
    		byte status,
    		String message,
    		Date chargingTime,
    		Date createdTime,
    		Date updatedTime)throws SQLException{
		int result = 0;
		String strSQL = "INSERT INTO `1pay`.`charging_transaction` (`transaction_ref`, `merchant`, `content_service`, `charging_service`, `payment_provider`, `telco`, `msisdn`, `amount`, `revenue_a`, `tax`, `revenue`, `merchant_revenue`, `merchant_payment_profile`, `merchant_contract`, `merchant_payment_policy`, `provider_revenue`, `provider_payment_profile`, `provider_contract`, `provider_payment_policy`, `billing_status`, `status`, `message`, `charging_time`, `created_time`, `updated_time`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
		PreparedStatement pstmt = null;
		ResultSet generatedKeys = null;
	    try {
	        // RETURN_GENERATED_KEYS is requested so that getGeneratedKeys below can return the id
	        // of the new row.
	        pstmt =  conn.prepareStatement(strSQL, PreparedStatement.RETURN_GENERATED_KEYS);
	        // Placeholders are bound positionally with a running index, so the setter order must
	        // match the column list in strSQL exactly; adding a column means adding both the
	        // column name and its setter at the same position.
	        int index = 1;
	        pstmt.setString(index++,transactionSourceRef);
	        pstmt.setString(index++,merchant);
	        pstmt.setString(index++,contentService);
	        pstmt.setString(index++,chargingService);
	        pstmt.setString(index++,paymentProvider);
	        pstmt.setString(index++,telco);
	        // The msisdn is stored as returned by Utils.getFormatedMsisdn, not as passed in.
	        pstmt.setString(index++,Utils.getFormatedMsisdn(msisdn));
	        pstmt.setDouble(index++,amount);
	        pstmt.setDouble(index++,revenueA);
	        pstmt.setDouble(index++,tax);
	        pstmt.setDouble(index++,revenue);
	        pstmt.setDouble(index++,merchantRevenue);
	        pstmt.setString(index++,merchantPaymentProfile);
	        pstmt.setString(index++,merchantContract);
	        pstmt.setString(index++,merchantPaymentPolicy);
	        pstmt.setDouble(index++,providerRevenue);
	        pstmt.setString(index++,providerPaymentProfile);
	        pstmt.setString(index++,providerContract);
	        pstmt.setString(index++,providerPaymentPolicy);
	        pstmt.setByte(index++,billingStatus);
	        pstmt.setByte(index++,status);
	        pstmt.setString(index++,message);
	        // Each java.util.Date is bound as a Timestamp so the time of day is kept, which a
	        // java.sql.Date would drop.
	        pstmt.setTimestamp(index++, new Timestamp(chargingTime.getTime()));
	        pstmt.setTimestamp(index++, new Timestamp(createdTime.getTime()));
	        pstmt.setTimestamp(index++, new Timestamp(updatedTime.getTime()));
	        int affectedRows = pstmt.executeUpdate();
	        // Zero affected rows and a missing generated key both raise SQLException, so a normal
	        // return always carries a key read back from this insert.
	        if (affectedRows == 0) {
	            throw new SQLException("Creating user failed, no rows affected.");
	        }
	        generatedKeys = pstmt.getGeneratedKeys();
	        if (generatedKeys.next()) {
	            result = generatedKeys.getInt(1);
	        }
	        else {
	            throw new SQLException("Creating user failed, no generated key obtained.");
	        }
	    } finally {
	        if (generatedKeys != null) { 
	        	try { 
	        		generatedKeys.close(); 
	        	} catch (SQLException e) { 
	        	} 
	        }
	        if (pstmt != null) { 
	        	try { 
	        		pstmt.close(); 
	        	} catch (SQLException e) { 
	        	} 
	        }
	    }
	    return result;
    }
	
	/**
	 * Overwrites the revenue split fields of the row with this id and stamps updated_time with the
	 * current time; amounts, status and reference are left unchanged. Throws SQLException when no
	 * row reports as affected, for example an id that does not exist.
	 */
	public void updateChargingRevenue(Connection conn, 
    		int id,
    		double merchantRevenue,
    		String merchantPaymentProfile,
    		String merchantContract,
    		String merchantPaymentPolicy,
    		double providerRevenue,
    		String providerPaymentProfile,
    		String providerContract,
    		String providerPaymentPolicy)throws SQLException{
		String strSQL = "UPDATE `1pay`.`charging_transaction` SET `merchant_revenue` = ?, `merchant_payment_profile` =  ?, `merchant_contract` = ?,  `merchant_payment_policy` =  ?, `provider_revenue` =  ?, `provider_payment_profile` =  ?, `provider_contract` = ?, `provider_payment_policy` =  ?, `updated_time` =  ? WHERE id = ? ";
		PreparedStatement pstmt = null;
	    try {
	        pstmt =  conn.prepareStatement(strSQL);
	        int index = 1;
	        pstmt.setDouble(index++,merchantRevenue);
	        pstmt.setString(index++,merchantPaymentProfile);
	        pstmt.setString(index++,merchantContract);
	        pstmt.setString(index++,merchantPaymentPolicy);
	        pstmt.setDouble(index++,providerRevenue);
	        pstmt.setString(index++,providerPaymentProfile);
	        pstmt.setString(index++,providerContract);
	        pstmt.setString(index++,providerPaymentPolicy);
	        // updated_time comes from the JVM clock at call time, not from a caller argument or
	        // the database clock.
	        pstmt.setTimestamp(index++, new Timestamp(new Date().getTime()));
	        pstmt.setInt(index++, id);
	        int affectedRows = pstmt.executeUpdate();
	        if (affectedRows == 0) {
	            throw new SQLException("Update failed, no rows affected.");
	        }
	    } finally {
	        if (pstmt != null) { 
	        	try { 
	        		pstmt.close(); 
	        	} catch (SQLException e) { 
	        	} 
	        }
	    }
    }
	
	/**
	 * Same update as the id-based overload but matched on transaction_ref, so every row sharing
	 * that reference is updated; it throws only when none matches.
	 */
	public void updateChargingRevenue(Connection conn, 
    		String transactionRef,
    		double merchantRevenue,
    		String merchantPaymentProfile,
    		String merchantContract,
    		String merchantPaymentPolicy,
    		double providerRevenue,
    		String providerPaymentProfile,
    		String providerContract,
    		String providerPaymentPolicy)throws SQLException{
		String strSQL = "UPDATE `1pay`.`charging_transaction` SET `merchant_revenue` = ?, `merchant_payment_profile` =  ?, `merchant_contract` = ?, `merchant_payment_policy` =  ?, `provider_revenue` =  ?, `provider_payment_profile` =  ?, `provider_contract` = ?, `provider_payment_policy` =  ?, `updated_time` =  ? WHERE transaction_ref = ? ";
		PreparedStatement pstmt = null;
	    try {
	        pstmt =  conn.prepareStatement(strSQL);
	        int index = 1;
	        pstmt.setDouble(index++,merchantRevenue);
	        pstmt.setString(index++,merchantPaymentProfile);
	        pstmt.setString(index++,merchantContract);
	        pstmt.setString(index++,merchantPaymentPolicy);
	        pstmt.setDouble(index++,providerRevenue);
	        pstmt.setString(index++,providerPaymentProfile);
	        pstmt.setString(index++,providerContract);
	        pstmt.setString(index++,providerPaymentPolicy);
	        pstmt.setTimestamp(index++, new Timestamp(new Date().getTime()));
	        pstmt.setString(index++, transactionRef);
	        int affectedRows = pstmt.executeUpdate();
	        if (affectedRows == 0) {
	            throw new SQLException("Update failed, no rows affected.");
	        }
	    } finally {
	        if (pstmt != null) { 
	        	try { 
	        		pstmt.close(); 
	        	} catch (SQLException e) { 
	        	} 
	        }
	    }
    }
}
