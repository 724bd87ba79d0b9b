/*
 * Keeps per-day running totals in merchant_content_statistic_day, one row per combination of
 * merchant, contracts, policies, day and services. execute is the public entry point: it finds the
 * row for the key with checkExisted, creates a zero-filled row with insert if none exists, then
 * adds the counts and amounts of the given transactions with increase, split by charge status and
 * billing status. All three helpers run on the caller's connection, which is never committed or
 * closed here.
 */
package vn.bravotra.wallet.extractor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import vn.bravotra.utils.Utils;

public class MerchantContentStatisticDayExtractor {

	public MerchantContentStatisticDayExtractor(){
		
	}
	
	/**
	 * Returns the id of the statistic row matching all nine key columns, or 0 when none does;
	 * execute relies on a non-positive result meaning missing. The date is first passed through
	 * Utils.getStartOfDay and bound as a java.sql.Date for the comparison on the date column.
	 */
	private int checkExisted(Connection conn, String merchant, String merchantContract, String merchantPolicy, Date date, String contentService, String chargingService, String paymentProvider, String providerContract, String providerPolicy)throws SQLException{
		int result = 0;
		String strSQL = "SELECT `id` FROM `1pay`.`merchant_content_statistic_day` WHERE `merchant` = ? AND `merchant_contract` = ? AND `merchant_policy` = ? AND  `date` = ? AND `content_service` = ? AND `charging_service` =? AND `payment_provider` = ? AND `provider_contract` = ? AND `provider_policy` =? LIMIT 0,1";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
	    try {
	        pstmt = conn.prepareStatement(strSQL);
	        int index = 1;
	        pstmt.setString(index++, merchant);
	        pstmt.setString(index++, merchantContract);
	        pstmt.setString(index++, merchantPolicy);
	        pstmt.setDate(index++, new java.sql.Date(Utils.getStartOfDay(date).getTime()));
	        pstmt.setString(index++, contentService);
	        pstmt.setString(index++, chargingService);
	        pstmt.setString(index++, paymentProvider);
	        pstmt.setString(index++, providerContract);
	        pstmt.setString(index++, providerPolicy);
	        rs = pstmt.executeQuery();
	        if (rs.next()) {
	        	result = rs.getInt("id");
	        }
	    } finally {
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
	
	/**
	 * Inserts a statistic row with the given key and totals and returns its generated id, throwing
	 * SQLException when no row is inserted or no key comes back. execute always calls it with zero
	 * totals and the current time for both timestamps, so the real counting happens only in
	 * increase.
	 */
	private int insert(Connection conn,  
			String merchant,
			String merchantContract,
			String merchantPolicy,
			Date date,
			String contentService,
    		String chargingService, 
    		String paymentProvider,
    		String providerContract,
			String providerPolicy,
			int totalTrans,
			int totalSuccess,
			int totalFailure,
			int totalBillingTrans,
			int totalBillingSuccess,
			int totalBillingFailure,
			double totalAmount,
			double totalRevenueA,
			double totalTax,
			double totalRevenue,
			double totalMerchantRevenue,
			double  totalProviderRevenue,
			Date createdTime,
			Date updatedTime)throws SQLException{
		int result = 0;
		String strSQL = "INSERT INTO `1pay`.`merchant_content_statistic_day` (`merchant`, `merchant_contract`, `merchant_policy`, `date`, `content_service`, `charging_service`, `payment_provider`, `provider_contract`, `provider_policy`, `total_trans`, `total_success`, `total_failure`, `total_billing_trans`, `total_billing_success`, `total_billing_failure`, `total_amount`, `total_revenue_a`,`total_tax`,`total_revenue`,`total_merchant_revenue`, `total_provider_revenue`,`created_time`, `updated_time`) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement pstmt = null;
		ResultSet generatedKeys = null;
	    try {
	        pstmt =  conn.prepareStatement("INSERT INTO `1pay`.`merchant_content_statistic_day` (`merchant`, `merchant_contract`, `merchant_policy`, `date`, `content_service`, `charging_service`, `payment_provider`, `provider_contract`, `provider_policy`, `total_trans`, `total_success`, `total_failure`, `total_billing_trans`, `total_billing_success`, `total_billing_failure`, `total_amount`, `total_revenue_a`,`total_tax`,`total_revenue`,`total_merchant_revenue`, `total_provider_revenue`,`created_time`, `updated_time`) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", PreparedStatement.RETURN_GENERATED_KEYS);
	        // Setter order follows the column list in the statement text one to one; twenty-three
	        // placeholders are bound here: nine key values, six counts, six amounts and two
	        // timestamps.
	        int index = 1;
	        pstmt.setString(index++, merchant);
	        pstmt.setString(index++, merchantContract);
	        pstmt.setString(index++, merchantPolicy);
	        pstmt.setDate(index++, new java.sql.Date(date.getTime()));
	        pstmt.setString(index++, contentService);
	        pstmt.setString(index++, chargingService);
	        pstmt.setString(index++, paymentProvider);
	        pstmt.setString(index++, providerContract);
	        pstmt.setString(index++, providerPolicy);
	        pstmt.setInt(index++, totalTrans);
	        pstmt.setInt(index++, totalSuccess);
	        pstmt.setInt(index++, totalFailure);
	        pstmt.setInt(index++, totalBillingTrans);
	        pstmt.setInt(index++, totalBillingSuccess);
	        pstmt.setInt(index++, totalBillingFailure);
	        pstmt.setDouble(index++, totalAmount);
	        pstmt.setDouble(index++, totalRevenueA);
	        pstmt.setDouble(index++, totalTax);
	        pstmt.setDouble(index++, totalRevenue);
	        pstmt.setDouble(index++, totalMerchantRevenue);
	        pstmt.setDouble(index++, totalProviderRevenue);
	        pstmt.setTimestamp(index++, new Timestamp(createdTime.getTime()));
	        pstmt.setTimestamp(index++, new Timestamp(updatedTime.getTime()));
	        int affectedRows = pstmt.executeUpdate();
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
	 * Adds the given deltas to the twelve counter and amount columns of the row with this id in
	 * one UPDATE, so the database applies each increment to the stored value instead of Java
	 * reading and rewriting it, and sets updated_time to now. Throws SQLException if no row has
	 * that id.
	 */
	private void increase(Connection conn, 
			int id,
			int numOfTrans,
			int numOfSuccess,
			int numOfFailure,
			int numOfBillingTrans,
			int numOfBillingSuccess,
			int numOfBillingFailure,
			double numOfAmount,
			double numOfRevenueA,
			double numOfTax,
			double numOfRevenue,
			double numOfMerchantRevenue,
			double numOfProviderRevenue)throws SQLException{
		String strSQL = "UPDATE `1pay`.`merchant_content_statistic_day` SET `total_trans` = `total_trans` + ?, `total_success` = `total_success` + ?, `total_failure` = `total_failure` + ?, `total_billing_trans` = `total_billing_trans` + ?, `total_billing_success` = `total_billing_success` + ?, `total_billing_failure` = `total_billing_failure` + ?, `total_amount` = `total_amount` + ?, `total_revenue_a` = `total_revenue_a` + ?, `total_tax` = `total_tax` + ?, `total_revenue` = `total_revenue` + ?, `total_merchant_revenue` = `total_merchant_revenue` + ?, `total_provider_revenue` = `total_provider_revenue` + ?, `updated_time` = ? WHERE id = ? ";
		PreparedStatement pstmt = null;
	    try {
	        pstmt =  conn.prepareStatement(strSQL);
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
	        pstmt.setDouble(index++,numOfProviderRevenue);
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
     * Records numOfTrans transactions with one charge status and one billing status against the
     * day row for the key, creating the row first if needed. Positive status counts as success and
     * positive billingStatus as billed; amounts and revenues are added only when both are
     * positive, so failed or unbilled transactions raise counters but never money totals.
     */
    public void execute(Connection conn, String merchant, String merchantContract, String merchantPolicy, Date date, String contentService, String chargingService, String paymentProvider, String providerContract, String providerPolicy, int numOfTrans,
    		double amountOfTrans,
    		double revenueAOfTrans,
    		double taxOfTrans,
    		double revenueOfTrans,
    		double merchantRevenueOfTrans,
    		double providerRevenueOfTrans,
    		byte billingStatus,
    		byte status)throws SQLException{
    	int id = checkExisted( conn,  merchant,  merchantContract,  merchantPolicy,  date,  contentService,  chargingService,  paymentProvider,  providerContract,  providerPolicy);
    	// checkExisted returns 0 for a missing row, so any non-positive id leads to inserting a
    	// zero-filled row whose new id is then incremented below.
    	if(id<=0){
    		id = insert( conn, merchant,  merchantContract,  merchantPolicy,  date,  contentService,  chargingService,  paymentProvider,  providerContract,  providerPolicy,  0,  0,  0,  0,  0,  0,  0d,  0d,  0d,  0d,  0d,  0d,  new Date(),  new Date());
    	}
    	// Each transaction is counted in exactly one of success or failure, depending only on
    	// status.
    	int numOfSuccess = status>0 ? numOfTrans:0;
    	int numOfFailure = status>0 ? 0:numOfTrans;
    	int numOfBillingTrans = billingStatus >0 ? numOfTrans:0;
    	// Example with numOfTrans = 1: status 1 and billing 1 adds success 1, billing_trans 1,
    	// billing_success 1, billing_failure 0 and all amounts; status 0 and billing 1 adds
    	// failure 1, billing_trans 1, billing_success 0, billing_failure 1 and no amounts; status
    	// 1 and billing 0 adds success 1 with every billing counter and amount at 0.
    	int numOfBillingSuccess = status>0 && billingStatus >0 ? numOfTrans:0;
    	// A billing failure needs both a non-positive status and a positive billingStatus; when
    	// both are non-positive only total_trans and total_failure grow.
    	int numOfBillingFailure = status>0 || billingStatus <=0 ?  0:numOfTrans;
    	// All six money deltas use the same condition as numOfBillingSuccess, so the stored amount
    	// totals sum only transactions that both succeeded and were billed.
    	double numOfAmount = status>0 && billingStatus >0 ? amountOfTrans:0;
    	double numOfRevenueA = status>0 && billingStatus >0 ? revenueAOfTrans:0;
    	double numOfTax = status>0 && billingStatus >0 ? taxOfTrans:0;
    	double numOfRevenue = status>0 && billingStatus >0 ? revenueOfTrans:0;
    	double numOfMerchantRevenue = status>0 && billingStatus >0 ? merchantRevenueOfTrans:0;
    	double numOfProviderRevenue = status>0 && billingStatus >0 ? providerRevenueOfTrans:0;
    	// total_trans grows by numOfTrans whatever the statuses are.
    	increase( conn,  id,  numOfTrans,  numOfSuccess,  numOfFailure,  numOfBillingTrans,  numOfBillingSuccess,  numOfBillingFailure,  numOfAmount,  numOfRevenueA,  numOfTax,  numOfRevenue,  numOfMerchantRevenue, numOfProviderRevenue);
    	
    }
}
