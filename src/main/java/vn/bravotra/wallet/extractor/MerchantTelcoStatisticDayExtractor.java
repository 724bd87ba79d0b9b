/*
 * Keeps one running-totals row per day in merchant_telco_statistic_day. Each row is keyed by
 * merchant, merchant contract and policy, date, telco, charging service, payment provider,
 * provider contract and provider policy. The public execute method drives the flow: checkExisted
 * finds the row id for the key, insert creates a zero-filled row when none exists, and increase
 * adds the deltas for one batch of transactions. All three methods use the caller's Connection and
 * never commit or close it. How the three statements group into a transaction therefore depends on
 * how the caller set up that connection.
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

/**
 * Extractor data for wallet
 *
 */
public class MerchantTelcoStatisticDayExtractor {
	/**
	 * Returns the id of the first row that matches all nine key columns, or 0 when none does.
	 * execute treats any result not above 0 as a missing row.
	 */
	private int checkExisted(Connection conn, String merchant, String merchantContract, String merchantPolicy, 
			Date date, String telco, String chargingService, 
			String paymentProvider, String providerContract, String providerPolicy) throws SQLException {
		int result = 0;
		String strSQL = "SELECT `id`" +
            " FROM `1pay`.`merchant_telco_statistic_day`" +
            " WHERE `merchant` = ?" +
            " AND `merchant_contract` = ?" +
            " AND `merchant_policy` = ?" +
            " AND  `date` = ?" +
            " AND `telco` = ?" +
            " AND `charging_service` =?" +
            " AND `payment_provider` = ?" +
            " AND `provider_contract` = ?" +
            " AND `provider_policy` = ?" +
            " LIMIT 0,1";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		try {
			pstmt = conn.prepareStatement(strSQL);
			int index = 1;
			pstmt.setString(index++, merchant);
			pstmt.setString(index++, merchantContract);
			pstmt.setString(index++, merchantPolicy);
			// The date goes through Utils.getStartOfDay before it is bound as a java.sql.Date, so
			// the value that helper returns decides which day row matches.
			pstmt.setDate(index++, new java.sql.Date(Utils.getStartOfDay(date).getTime()));
			pstmt.setString(index++, telco);
			pstmt.setString(index++, chargingService);
			pstmt.setString(index++, paymentProvider);
			pstmt.setString(index++, providerContract);
			pstmt.setString(index++, providerPolicy);
			rs = pstmt.executeQuery();
			// LIMIT 0,1 yields at most one row. If the key were ever duplicated, whichever row the
			// database returns first is the one that later gets the increments.
			if(rs.next()) {
				result = rs.getInt("id");
			}
			
		} finally {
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
	
	private int insert(Connection conn, String merchant, String merchantContract, String merchantPolicy,
			Date date, String telco, String chargingService, 
			String paymentProvider, String providerContract, String providerPolicy, 
			int totalTrans, int totalSuccess, int totalFailure, 
			int totalBillingTrans, int totalBillingSuccess, int totalBillingFailure, 
			double totalAmount, double totalRevenueA, double totalTax, double totalRevenue, double totalMerchantRevenue, double totalProviderRevenue, 
			Date createdTime, Date updatedTime) throws SQLException {
		int result = 0;
		String strSQL = "INSERT INTO `1pay`.`merchant_telco_statistic_day`" +
	            " (`merchant`, `merchant_contract`, `merchant_policy`, `date`, `telco`, " + 
	            "`charging_service`, `payment_provider`, `provider_contract`, `provider_policy`, " +
	            "`total_trans`, `total_success`, `total_failure`, " + 
	            "`total_billing_trans`, `total_billing_success`, `total_billing_failure`, " +
	            "`total_amount`, `total_revenue_a`, `total_tax`, `total_revenue`, `total_merchant_revenue`, `total_provider_revenue`," +
	            "`created_time`, `updated_time`)" +
	            " VALUES" +
	            "(?, ?, ?, ?, ?, " + 
	            "?, ?, ?, ?, " + 
	            "?, ?, ?, " +
	            "?, ?, ?, " + 
	            "?, ?, ?, ?, ?, ?," + 
	            "?, ?)";
		
		PreparedStatement pstmt = null;
		ResultSet generatedKeys = null;
		try {
			pstmt = conn.prepareStatement(strSQL, Statement.RETURN_GENERATED_KEYS);
			int index = 1;
			pstmt.setString(index++, merchant);
			pstmt.setString(index++, merchantContract);
			pstmt.setString(index++, merchantPolicy);
			// The date is bound from its millisecond value as a java.sql.Date, so a null date
			// fails here with a NullPointerException before any SQL runs.
			pstmt.setDate(index++, new java.sql.Date(date.getTime()));
			pstmt.setString(index++, telco);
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
			// createdTime and updatedTime must be non-null because getTime() is called on them
			// directly.
			pstmt.setTimestamp(index++, new Timestamp(createdTime.getTime()));
			pstmt.setTimestamp(index++, new Timestamp(updatedTime.getTime()));
			
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows == 0) {
				throw new SQLException("Creating user failed, no rows affected.");
			} else {
				// The key is read only after the update reports a written row. The result set is
				// left for the finally block to close.
				generatedKeys = pstmt.getGeneratedKeys();
				if(generatedKeys.next()) {
					result = generatedKeys.getInt(1);
				} else {
					throw new SQLException("Creating user failed, no generated key obtained.");
				}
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
	 * Adds each delta to its column inside one UPDATE. Concurrent calls on the same row therefore
	 * accumulate in the database and do not overwrite a value read earlier. The deltas may be
	 * zero, and updated_time is set to the JVM's current time. It throws SQLException when no row
	 * has the given id.
	 */
	void increase(Connection conn, int id, 
			int numOfTrans, int numOfSuccess, int numOfFailure, 
			int numOfBillingTrans, int numOfBillingSuccess, int numOfBillingFailure, 
			double numOfAmount, double numOfRevenueA, double numOfTax, double numOfRevenue, double numOfMerchantRevenue, double numOfProviderRevenue) throws SQLException {
		String strSQL = "UPDATE `1pay`.`merchant_telco_statistic_day`" +
				" SET `total_trans` = `total_trans` + ?" +
				", `total_success` = `total_success` + ?" +
	            ", `total_failure` = `total_failure` + ?" + 
	            ", `total_billing_trans` = `total_billing_trans` + ?" +
	            ", `total_billing_success` = `total_billing_success` + ?" +
	            ", `total_billing_failure` = `total_billing_failure` + ?" +
	            ", `total_amount` = `total_amount` + ?" +
	            ", `total_revenue_a` = `total_revenue_a` + ?" +
	            ", `total_tax` = `total_tax` + ?" +
	            ", `total_revenue` = `total_revenue` + ?" +
	            ", `total_merchant_revenue` = `total_merchant_revenue` + ?" +
	            ", `total_provider_revenue` = `total_provider_revenue` + ?" +
	            ", `updated_time` = ?" +
				" WHERE id = ? ";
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
			if (affectedRows == 0) {
				throw new SQLException("Update failed, no rows affected.");
			}
			
		} finally {
			 if (pstmt != null) {
	             try {
	                 pstmt.close();
	             } catch (SQLException ignore) {
	             }
	         }
		}
	}
	
	/**
	 * Records a batch of numOfTrans transactions that all share one status and one billingStatus.
	 * The row is looked up first and created with zero totals if it is missing, so increase always
	 * gets a real id. A SQLException from any of the three steps propagates unchanged.
	 */
	public void execute(Connection conn, String merchant, String merchantContract, String merchantPolicy,
			Date date, String telco, String chargingService, String paymentProvider,
			String providerContract, String providerPolicy,
			int numOfTrans, double amountOfTrans, double revenueAOfTrans, double taxOfTrans, 
			double revenueOfTrans, double merchantRevenueOfTrans, double providerRevenueOfTrans,
			byte billingStatus, byte status) throws SQLException {
		int id = this.checkExisted(conn, 
				merchant, merchantContract, merchantPolicy, date, 
				telco, chargingService, paymentProvider, providerContract, providerPolicy);
		// Creating the row with zero totals and then always running increase keeps a single path
		// for adding numbers. Both timestamps of a new row are set to now.
		if(id <= 0) {
			id = this.insert(conn, 
					merchant, merchantContract, merchantPolicy, date, 
					telco, chargingService, paymentProvider, providerContract, providerPolicy,
					0, 0, 0, 
					0, 0, 0, 
					0, 0, 0, 0, 0, 0,
					new Date(), new Date());
		}
		
		// A status counts as success only when it is above 0, so 0 and negative values both count
		// as failure. Every transaction adds to exactly one of numOfSuccess and numOfFailure.
		// Example: numOfTrans=3, status=1, billingStatus=0 gives success 3, failure 0, and 0 for
		// all three billing counters.
		int numOfSuccess = status > 0 ? numOfTrans : 0; 
		int numOfFailure = status <= 0 ? numOfTrans : 0;
		int numOfBillingTrans = billingStatus > 0 ? numOfTrans : 0;
		// The billing split follows status but counts only when billingStatus is above 0. Example:
		// numOfTrans=3, status=0, billingStatus=1 gives billing trans 3, billing success 0,
		// billing failure 3.
		int numOfBillingSuccess = (status > 0 && billingStatus > 0) ? numOfTrans : 0;
		int numOfBillingFailure = (status <= 0 && billingStatus > 0) ? numOfTrans : 0;
		// Every money delta is nonzero only when both status and billingStatus are above 0.
		// Otherwise the counters still move while amount, revenue_a, tax, revenue, merchant
		// revenue and provider revenue each get 0 added. Example: status=1, billingStatus=1,
		// amountOfTrans=50000 adds 50000 to total_amount.
		double numOfAmount = (status > 0 && billingStatus > 0) ? amountOfTrans : 0;
		double numOfRevenueA = (status > 0 && billingStatus > 0)  ? revenueAOfTrans : 0;
		double numOfTax = (status > 0 && billingStatus > 0)  ? taxOfTrans : 0;
		double numOfRevenue = (status > 0 && billingStatus > 0)  ? revenueOfTrans : 0;
		double numOfMerchantRevenue = (status > 0 && billingStatus > 0)  ? merchantRevenueOfTrans : 0;
		double numOfProviderRevenue = (status > 0 && billingStatus > 0)  ? providerRevenueOfTrans : 0;
		this.increase(conn, id, numOfTrans, numOfSuccess, numOfFailure, 
				numOfBillingTrans, numOfBillingSuccess, numOfBillingFailure, 
				numOfAmount, numOfRevenueA, numOfTax, numOfRevenue, numOfMerchantRevenue, numOfProviderRevenue);
	}
}
