/*
 * Keeps one running-totals row per hour in merchant_telco_statistic_hour, using the same key as
 * the daily statistics plus an hour column. execute is the entry point: checkExisted returns the
 * matching row id, or 0 when there is none. insert then creates a zero-filled row if needed, and
 * increase adds the success, failure, billing and money deltas to it. No state is kept between
 * calls. Every statement runs on the caller's Connection, and the methods neither commit nor close
 * it.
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

public class MerchantTelcoStatisticHourExtractor {
	/**
	 * Returns the id of the first row matching the ten key columns, including hour, or 0 when
	 * there is no match. 0 is the value execute reads as "not yet created".
	 */
	private int checkExisted(Connection conn, String merchant, String merchantContract, String merchantPolicy, 
			Date date, int hour, String telco, String chargingService, 
			String paymentProvider, String providerContract, String providerPolicy) throws SQLException {
		int result = 0;
		String strSQL = "SELECT `id`" +
            " FROM `1pay`.`merchant_telco_statistic_hour`" +
            " WHERE `merchant` = ?" +
            " AND `merchant_contract` = ?" +
            " AND `merchant_policy` = ?" +
            " AND  `date` = ?" +
            " AND `hour` = ?" +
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
			// Only the value returned by Utils.getStartOfDay is compared with `date`, and the hour
			// is matched separately as an int. The row's hour therefore comes from the hour
			// argument and not from the time part of date.
			pstmt.setDate(index++, new java.sql.Date(Utils.getStartOfDay(date).getTime()));
			// hour is bound as given, with no range check here. Whatever integer the caller passes
			// becomes part of the key.
			pstmt.setInt(index++, hour);
			pstmt.setString(index++, telco);
			pstmt.setString(index++, chargingService);
			pstmt.setString(index++, paymentProvider);
			pstmt.setString(index++, providerContract);
			pstmt.setString(index++, providerPolicy);
			rs = pstmt.executeQuery();
			// With LIMIT 0,1 the method reads at most one id. An empty result leaves result at 0.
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
	
	/**
	 * Writes one row with the full key, the supplied counters and both timestamps, then returns
	 * the generated id. SQLException is thrown if the insert reports zero rows or no generated key
	 * comes back, so execute never continues with a 0 id from this path.
	 */
	private int insert(Connection conn, String merchant, String merchantContract, String merchantPolicy,
			Date date, int hour, String telco, String chargingService, 
			String paymentProvider, String providerContract, String providerPolicy, 
			int totalTrans, int totalSuccess, int totalFailure, 
			int totalBillingTrans, int totalBillingSuccess, int totalBillingFailure, 
			double totalAmount, double totalRevenueA, double totalTax, double totalRevenue, double totalMerchantRevenue, double totalProviderRevenue, 
			Date createdTime, Date updatedTime) throws SQLException {
		int result = 0;
		String strSQL = "INSERT INTO `1pay`.`merchant_telco_statistic_hour`" +
	            " (`merchant`, `merchant_contract`, `merchant_policy`, `date`, `hour`, `telco`, " + 
	            "`charging_service`, `payment_provider`, `provider_contract`, `provider_policy`, " +
	            "`total_trans`, `total_success`, `total_failure`, " + 
	            "`total_billing_trans`, `total_billing_success`, `total_billing_failure`, " +
	            "`total_amount`, `total_revenue_a`, `total_tax`, `total_revenue`, `total_merchant_revenue`, `total_provider_revenue`, " +
	            "`created_time`, `updated_time`)" +
	            " VALUES" +
	            "(?, ?, ?, ?, ?, ?, " + 
	            "?, ?, ?, ?, " + 
	            "?, ?, ?, " +
	            "?, ?, ?, " + 
	            "?, ?, ?, ?, ?, ?, " + 
	            "?, ?)";
		
		PreparedStatement pstmt = null;
		ResultSet generatedKeys = null;
		try {
			pstmt = conn.prepareStatement(strSQL, Statement.RETURN_GENERATED_KEYS);
			int index = 1;
			pstmt.setString(index++, merchant);
			pstmt.setString(index++, merchantContract);
			pstmt.setString(index++, merchantPolicy);
			// The date is converted from its millisecond value without Utils.getStartOfDay, so a
			// null date throws a NullPointerException here.
			pstmt.setDate(index++, new java.sql.Date(date.getTime()));
			// The hour column is bound right after date, matching its position in the column list.
			// All 24 placeholders must stay in the same order as the column names.
			pstmt.setInt(index++, hour);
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
			pstmt.setTimestamp(index++, new Timestamp(createdTime.getTime()));
			pstmt.setTimestamp(index++, new Timestamp(updatedTime.getTime()));
			
			// Zero affected rows is treated as a failure before any generated keys are requested.
			int affectedRows = pstmt.executeUpdate();
			if (affectedRows == 0) {
				throw new SQLException("Creating user failed, no rows affected.");
			} else {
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
	 * Applies the deltas with `column = column + ?` in one UPDATE. Repeated or concurrent calls
	 * therefore sum in the database rather than replacing a total read earlier. updated_time is
	 * refreshed to the JVM's current time. A missing id gives zero affected rows and a
	 * SQLException.
	 */
	private void increase(Connection conn, int id, 
			int numOfTrans, int numOfSuccess, int numOfFailure, 
			int numOfBillingTrans, int numOfBillingSuccess, int numOfBillingFailure, 
			double numOfAmount, double numOfRevenueA, double numOfTax, double numOfRevenue, double numOfMerchantRevenue, double numOfProviderRevenue) throws SQLException {
		String strSQL = "UPDATE `1pay`.`merchant_telco_statistic_hour`" +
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
	 * Adds one batch of numOfTrans transactions for a single date, hour and key to the hourly
	 * totals. The row is found or created first, so the later UPDATE always targets an existing
	 * id. Exceptions from any step are not caught here.
	 */
	public void execute(Connection conn, String merchant, String merchantContract, String merchantPolicy,
			Date date, int hour, String telco, String chargingService, String paymentProvider,
			String providerContract, String providerPolicy,
			int numOfTrans, double amountOfTrans, double revenueAOfTrans, double taxOfTrans, 
			double revenueOfTrans, double merchantRevenueOfTrans, double providerRevenueOfTrans,
			byte billingStatus, byte status) throws SQLException {
		int id = this.checkExisted(conn, 
				merchant, merchantContract, merchantPolicy, date, hour,
				telco, chargingService, paymentProvider, providerContract, providerPolicy);
		// Any id not above 0 means the lookup found nothing, and a row with all totals at 0 is
		// inserted. The id returned by that insert is then used for the increment.
		if(id <= 0) {
			id = this.insert(conn, 
					merchant, merchantContract, merchantPolicy, date, hour,
					telco, chargingService, paymentProvider, providerContract, providerPolicy,
					0, 0, 0, 
					0, 0, 0, 
					0, 0, 0, 0, 0, 0,
					new Date(), new Date());
		}
		
		// Status above 0 sends the whole batch to success; 0 or below sends it to failure.
		// Example: numOfTrans=5, status=-1, billingStatus=1 gives success 0, failure 5, billing
		// trans 5, billing success 0, billing failure 5.
		int numOfSuccess = status > 0 ? numOfTrans : 0; 
		int numOfFailure = status <= 0 ? numOfTrans : 0;
		int numOfBillingTrans = billingStatus > 0 ? numOfTrans : 0;
		// Billing success and billing failure can be nonzero only when billingStatus is above 0.
		// Their sum then equals numOfBillingTrans, because status picks exactly one of them.
		int numOfBillingSuccess = (status > 0 && billingStatus > 0) ? numOfTrans : 0;
		int numOfBillingFailure = (status <= 0 && billingStatus > 0) ? numOfTrans : 0;
		// Money deltas pass through only when status and billingStatus are both above 0; every
		// other case adds 0. Example: status=1, billingStatus=0, taxOfTrans=1000 adds nothing to
		// total_tax but still adds numOfTrans to total_success.
		double numOfAmount = (status > 0 && billingStatus > 0) ? amountOfTrans : 0;
		double numOfRevenueA = (status > 0 && billingStatus > 0)  ? revenueAOfTrans : 0;
		double numOfTax = (status > 0 && billingStatus > 0)  ? taxOfTrans : 0;
		double numOfRevenue = (status > 0 && billingStatus > 0)  ? revenueOfTrans : 0;
		double numOfMerchantRevenue = (status > 0 && billingStatus > 0)  ? merchantRevenueOfTrans : 0;
		double numOfProviderRevenue = (status > 0 && billingStatus > 0)  ? providerRevenueOfTrans : 0;
		// increase runs even when every delta is 0, for example when numOfTrans is 0. It still
		// refreshes updated_time and fails if the row has vanished since the lookup.
		this.increase(conn, id, numOfTrans, numOfSuccess, numOfFailure, 
				numOfBillingTrans, numOfBillingSuccess, numOfBillingFailure, 
				numOfAmount, numOfRevenueA, numOfTax, numOfRevenue, numOfMerchantRevenue, numOfProviderRevenue);
	}
	
}
