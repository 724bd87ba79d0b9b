/*
 * Keeps hourly running totals in the merchant_content_statistic_hour table, with one row per
 * combination of merchant, merchant contract, merchant policy, date, hour, content service,
 * charging service, payment provider, provider contract and provider policy. execute looks up that
 * row with checkExisted, creates a zero-filled row with insert when none is found, and then adds
 * one batch of transactions to it through increase. Every statement runs on the connection the
 * caller passes in. The class holds no state and never commits or rolls back, so the caller
 * decides how far a transaction reaches.
 */
package vn.bravotra.wallet.extractor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import vn.bravotra.utils.Utils;

public class MerchantContentStatisticHourExtractor {
		
	/**
	 * Returns the id of a row whose ten key columns equal the arguments, or 0 when nothing
	 * matches. execute treats any value <= 0 as "not found". Only the calendar day of date takes
	 * part in the match, because it is cut to the start of its day before binding.
	 */
	private int checkExisted(Connection conn, String merchant, String merchantContract, 
			String merchantPolicy, Date date, int hour, String contentService, 
			String chargingService, String paymentProvider, String providerContract, String providerPolicy) throws SQLException{
		int result = 0;
	
		String strSQL = "SELECT `id` FROM `1pay`.`merchant_content_statistic_hour` WHERE `merchant` = ? AND `merchant_contract` = ? AND `merchant_policy` = ?"
				+ " AND  `date` = ?"
				+ " AND `hour` = ?"
				+ " AND `content_service` = ?"
				+ " AND `charging_service` =?"
				+ " AND `payment_provider` = ?"
				+ " AND `provider_contract` = ?"
				+ " AND `provider_policy` = ?"
				+ " LIMIT 0,1";
		
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try { 
			pstmt = conn.prepareStatement(strSQL);
			// Placeholders are numbered from 1 and bound in the order the WHERE clause lists its
			// columns, so adding or reordering a condition means moving the matching set call as
			// well.
			int index = 1; 
			pstmt.setString(index++, merchant);
			 pstmt.setString(index++, merchantContract);
			pstmt.setString(index++, merchantPolicy);					
			pstmt.setDate(index++, new java.sql.Date(Utils.getStartOfDay(date).getTime()));
			pstmt.setInt(index++, hour);
			pstmt.setString(index++, contentService);
			pstmt.setString(index++, chargingService);
			pstmt.setString(index++, paymentProvider);
			pstmt.setString(index++, providerContract);
			pstmt.setString(index++, providerPolicy);
			
			rs = pstmt.executeQuery();
			// LIMIT 0,1 with no ORDER BY reads at most one row, and it is the first one the
			// database returns.
			if (rs.next()) {
				result = rs.getInt("id");
			}
			
		} finally {
			// Resources are closed in finally, the result set before its statement. A failure
			// while closing is swallowed so it cannot replace an exception thrown by the query
			// itself.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException ignore) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
				}
			}
		}
		
		return result;

	}
	
	
	private int insert(Connection conn, String merchant, String merchantContract, 
			String merchantPolicy, Date date, int hour, String contentService, 
			String chargingService, String paymentProvider, String providerContract, String providerPolicy,
			int totalTrans,int totalSuccess, int totalFailure, 
			int totalBillingTrans, int totalBillingSuccess, int totalBillingFailure, 
			double totalAmount, double totalRevenueA, double totalTax, double totalRevenue, double totalMerchantRevenue, double totalProviderRevenue, 
			Date createdTime, Date updatedTime) throws SQLException{
		int result = 0;
		String strSQL = "INSERT INTO `1pay`.`merchant_content_statistic_hour` "
				+ "(`merchant`, `merchant_contract`, `merchant_policy`, "
				+ "`date`, `hour`, "
				+ "`content_service`, `charging_service`, `payment_provider`, "
				+ "`provider_contract`, `provider_policy`, "
				+ "`total_trans`,`total_success`, `total_failure`, "
				+ "`total_billing_trans`, `total_billing_success`, `total_billing_failure`, "
				+ "`total_amount`, `total_revenue_a`,`total_tax`, `total_revenue`, "
				+ "`total_merchant_revenue`, `total_provider_revenue`, "
				+ "`created_time`, `updated_time`) VALUES"
				+ "(?, ?, ?, "
				+ "?, ?, "
				+ "?, ?, ?, "
				+ "?, ?, "
				+ "?, ?, ?, "
				+ "?, ?, ?, "
				+ "?, ?, ?, ?, "
				+ "?, ?, "
				+ "?, ?)";
		
		PreparedStatement pstmt = null;
		ResultSet generatedKeys = null;
		try {
			// RETURN_GENERATED_KEYS is what lets getGeneratedKeys below return the new row's id.
			pstmt = conn.prepareStatement(strSQL, Statement.RETURN_GENERATED_KEYS);
			// The 24 placeholders are bound in exactly the order of the column list: the keys
			// first, then the six integer counters, then the six double amounts, then the two
			// timestamps.
			int index = 1;
			pstmt.setString(index++, merchant);
			 pstmt.setString(index++, merchantContract);pstmt.setString(index++, merchantPolicy);
			 pstmt.setDate(index++, new java.sql.Date(date.getTime()));
			pstmt.setInt(index++, hour);
			pstmt.setString(index++, contentService);pstmt.setString(index++, chargingService);pstmt.setString(index++, paymentProvider);
			pstmt.setString(index++, providerContract);pstmt.setString(index++, providerPolicy);
			pstmt.setInt(index++, totalTrans);pstmt.setInt(index++, totalSuccess);pstmt.setInt(index++, totalFailure);
			pstmt.setInt(index++, totalBillingTrans);pstmt.setInt(index++, totalBillingSuccess);pstmt.setInt(index++, totalBillingFailure);
			pstmt.setDouble(index++, totalAmount);pstmt.setDouble(index++, totalRevenueA);
			pstmt.setDouble(index++, totalTax);
			pstmt.setDouble(index++, totalRevenue);pstmt.setDouble(index++, totalMerchantRevenue);
			pstmt.setDouble(index++, totalProviderRevenue);
			// The created and updated times are bound as Timestamp values, so they keep the time
			// of day, unlike the date column.
			pstmt.setTimestamp(index++, new Timestamp(createdTime.getTime()));
			pstmt.setTimestamp(index++, new Timestamp(updatedTime.getTime()));
			
			int affectedRows = pstmt.executeUpdate();

			// An insert that touches no rows, or that yields no generated key, raises an
			// SQLException instead of returning 0, so a normal return always carries a key read
			// from the database.
			if (affectedRows == 0) {
				throw new SQLException("Creating user failed, no rows affected.");
			}

			generatedKeys = pstmt.getGeneratedKeys();
			if (generatedKeys.next()) {
				result = generatedKeys.getInt(1);
			} else {
				throw new SQLException("Creating user failed, no generated key obtained.");
			}

		} finally {
			if (generatedKeys != null) {
				try {
					generatedKeys.close();
				} catch (SQLException ignore) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
				}
			}
		}
		return result;
	}
	
	/**
	 * Adds the given deltas to an existing row in a single UPDATE that computes column + ? in the
	 * database, with no read of the old values in Java. updated_time is set to the current time.
	 */
	void increase(Connection conn, int id, int numOfTrans, int numOfSuccess,
			int numOfFailure, int numOfBillingTrans, int numOfBillingSuccess,
			int numOfBillingFailure, double numOfAmount,
			double numOfRevenueA, double numOfTax, double numOfRevenue, double numOfMerchantRevenue, double numOfProviderRevenue) throws SQLException {
		
		String strSQL = "UPDATE `1pay`.`merchant_content_statistic_hour` SET "
				+ "`total_trans` = `total_trans` + ?,"
				+ " `total_success` = `total_success` + ?,"
				+ " `total_failure` = `total_failure` + ?,"
				+ " `total_billing_trans` = `total_billing_trans` + ?,"
				+ " `total_billing_success` = `total_billing_success` + ?,"
				+ " `total_billing_failure` = `total_billing_failure` + ?,"
				+ " `total_amount` = `total_amount` + ?,"
				+ " `total_revenue_a` = `total_revenue_a` + ?,"
				+ " `total_tax` = `total_tax` + ?,"
				+ " `total_revenue` = `total_revenue` + ?,"
				+ " `total_merchant_revenue` = `total_merchant_revenue` + ?,"
				+ " `total_provider_revenue` = `total_provider_revenue` + ?,"
				+ " `updated_time` = ?"
				+ " WHERE id = ? ";
		
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(strSQL);
			int index = 1;
			pstmt.setInt(index++, numOfTrans);
			pstmt.setInt(index++, numOfSuccess);
			pstmt.setInt(index++, numOfFailure);
			pstmt.setInt(index++, numOfBillingTrans);
			pstmt.setInt(index++, numOfBillingSuccess);
			pstmt.setInt(index++, numOfBillingFailure);
			pstmt.setDouble(index++, numOfAmount);
			pstmt.setDouble(index++, numOfRevenueA);
			pstmt.setDouble(index++, numOfTax);
			pstmt.setDouble(index++, numOfRevenue);
			pstmt.setDouble(index++, numOfMerchantRevenue);
			pstmt.setDouble(index++, numOfProviderRevenue);
			pstmt.setTimestamp(index++, new Timestamp(new Date().getTime()));
			pstmt.setInt(index++, id);

			int affectedRows = pstmt.executeUpdate();

			// An id that matches no row updates nothing and is reported as an SQLException.
			if (affectedRows == 0) {
				throw new SQLException("Update failed, no rows affected.");
			}
		}
		finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException ignore) {
				}
			}
		}
	}



	
	/**
	 * Records numOfTrans transactions in one hourly bucket. A status above 0 counts the batch as
	 * successful, and a billingStatus above 0 counts it as billed. Money is added only when both
	 * conditions hold.
	 */
	public void execute(Connection conn, String merchant, 
			String merchantContract, String merchantPolicy,
			Date date, int hour, String contentService, 
			String chargingService, String paymentProvider, String providerContract, String providerPolicy, int numOfTrans, 
			double amountOfTrans, 
			double revenueAOfTrans, double taxOfTrans, double revenueOfTrans, 
			double merchantRevenueOfTrans, double providerRevenueOfTrans,
			byte billingStatus, byte status)  throws SQLException{

		
		
		int id = this.checkExisted(conn, merchant, merchantContract, merchantPolicy, date, hour, 
					contentService, chargingService, paymentProvider, providerContract, providerPolicy);
		
		// When no row is found, a row with all twelve totals at zero and both times set to now is
		// created first. New rows and existing rows then go through the same increase call.
		if(id <= 0){
			id = this.insert(conn, merchant, merchantContract, merchantPolicy, date, hour, 
						contentService, chargingService, paymentProvider, providerContract, providerPolicy, 
						0,0,0,0,0,0,0,0,0,0,0,0, new Date(), new Date());
		} 
		
		int numOfSuccess = 0;
		int numOfFailure = 0;
		int numOfBillingTrans = 0;
		int numOfBillingSuccess = 0;
		int numOfBillingFailure = 0;
		double numOfAmount = 0;
		double numOfRevenueA = 0;
		double numOfTax = 0;
		double numOfRevenue = 0;
		double numOfMerchantRevenue = 0;
		double numOfProviderRevenue = 0;
		
		// Worked example with numOfTrans = 3. If status = 1 and billingStatus = 0, success becomes
		// 3 and failure 0, all billing counters are 0, and all amounts are 0. If status = 0 and
		// billingStatus = 1, failure becomes 3, billing trans 3, billing failure 3, and the
		// amounts stay 0.
		numOfSuccess = status > 0 ? numOfTrans : 0;
		numOfFailure = status > 0 ? 0 : numOfTrans;
		
		numOfBillingTrans = billingStatus > 0 ? numOfTrans : 0;
		numOfBillingSuccess = status > 0 && billingStatus > 0 ? numOfTrans : 0;
		numOfBillingFailure = status <= 0 && billingStatus > 0 ? numOfTrans: 0;
		// Each of the six money deltas takes its input value only when status > 0 and
		// billingStatus > 0, and is 0 in every other case.
		numOfAmount = status > 0 && billingStatus > 0 ? amountOfTrans : 0;
		numOfRevenueA = status > 0 && billingStatus > 0 ? revenueAOfTrans : 0; 
		numOfTax = status > 0 && billingStatus > 0 ? taxOfTrans : 0; 
		numOfRevenue = status > 0 && billingStatus > 0 ? revenueOfTrans : 0; 
		numOfMerchantRevenue = status > 0 && billingStatus > 0 ? merchantRevenueOfTrans : 0;
		numOfProviderRevenue = status > 0 && billingStatus > 0 ? providerRevenueOfTrans : 0; 
		
		
		// total_trans always grows by numOfTrans, whatever the status, so success plus failure in
		// each call adds up to numOfTrans.
		this.increase(conn, id, numOfTrans, numOfSuccess, numOfFailure, 
				numOfBillingTrans, numOfBillingSuccess, numOfBillingFailure, 
				numOfAmount, numOfRevenueA, numOfTax, numOfRevenue,
				numOfMerchantRevenue, numOfProviderRevenue);

	}
	
}
