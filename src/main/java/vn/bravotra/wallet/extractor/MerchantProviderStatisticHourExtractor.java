/*
 * Keeps running totals per hour rather than per day in merchant_provider_statistic_hour, keyed by
 * the same eight values plus an hour number. execute finds the row id with checkExisted, creates a
 * zero-filled row through insert when needed, then derives deltas from the batch's status flags
 * and adds them with increase. Each step uses the caller's Connection and closes only the
 * statements and result sets it opens, leaving commit and connection lifetime to the caller.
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

public class MerchantProviderStatisticHourExtractor {

	/**
	 * Looks up the first row whose nine key columns, including hour, all match, and returns its id
	 * or 0 when there is none. The date is normalized through Utils.getStartOfDay; hour is bound
	 * exactly as given, with no range check.
	 */
	private int checkExisted (Connection conn, String merchant, String merchantContract,
			String merchantPolicy, Date date, int hour, String chargingService,
			String paymentProvider, String providerContract, String providerPolicy
			) throws SQLException {

		int result = 0;

		String strSQL = "SELECT `id` FROM `1pay`.`merchant_provider_statistic_hour` "
				+ "WHERE `merchant` = ? AND `merchant_contract` = ? AND `merchant_policy` = ? AND  "
				+ "`date` = ? AND `hour` = ? AND `charging_service` =? AND `payment_provider` =? "
				+ "AND `provider_contract` = ? AND `provider_policy` =? LIMIT 0,1" ;

		PreparedStatement pstmt = null;
		ResultSet rs = null;

		try {
		
			pstmt = conn.prepareStatement(strSQL);

			int index = 1;
			pstmt.setString(index++, merchant);
			pstmt.setString(index++, merchantContract);
			pstmt.setString(index++, merchantPolicy);
			pstmt.setDate(index++, new java.sql.Date(Utils.getStartOfDay(date).getTime()));
			pstmt.setInt(index++, hour);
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
				} catch (SQLException sqlEx) {}
			}

			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {}
			}
		}

		return result;
	}

	/**
	 * Creates a row for the key with the supplied totals and timestamps and returns the
	 * database-generated id. The placeholder count, twenty-three, is one more than in the day
	 * table because of the hour column. Throws SQLException when nothing is inserted or no key is
	 * returned.
	 */
	private int insert (Connection conn, String merchant, String merchantContract, 
			String merchantPolicy, Date date, int hour,
			String chargingService, String paymentProvider, String providerContract, 
			String providerPolicy, int totalTrans, int totalSuccess, int totalFailure,
			int totalBillingTrans, int totalBillingSuccess, int totalBillingFailure,
			double totalAmount, double totalRevenueA, double totalTax, double totalRevenue, 
			double totalMerchantRevenue, double totalProviderRevenue,
			Date createdTime, Date updatedTime) throws SQLException {

		int result = 0;

		String strSQL = "INSERT INTO `1pay`.`merchant_provider_statistic_hour` (`merchant`, `merchant_contract`, `merchant_policy`, `date`, `hour`, "
				+ "`charging_service`, `payment_provider`, `provider_contract`,  `provider_policy`, "
				+ "`total_trans`, `total_success`, `total_failure`, `total_billing_trans`, `total_billing_success`, `total_billing_failure`, "
				+ "`total_amount`, `total_revenue_a`, `total_tax`, `total_revenue`, `total_merchant_revenue`, `total_provider_revenue`, "
				+ "`created_time`, `updated_time`) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement pstmt = null;
		ResultSet generatedKeys = null;

		try {
			pstmt = conn.prepareStatement(strSQL, Statement.RETURN_GENERATED_KEYS);
			int index = 1;
			pstmt.setString(index++, merchant);
			pstmt.setString(index++, merchantContract);
			pstmt.setString(index++, merchantPolicy);
			// Binds the date as received; only checkExisted applies the start-of-day step.
			pstmt.setDate(index++, new java.sql.Date(date.getTime()));
			pstmt.setInt(index++, hour);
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
			pstmt.setTimestamp(index++, new java.sql.Timestamp(createdTime.getTime()));
			pstmt.setTimestamp(index++, new java.sql.Timestamp(updatedTime.getTime()));

			int affectedRows = pstmt.executeUpdate();
			if (affectedRows == 0) {
				throw new SQLException("Creating user failed, no rows affected.");
			}

			// The single generated key belongs to the one row just inserted.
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
				} catch (SQLException sqlEx) {}
			}
			
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException sqlEx) {}
			}
		}

		return result;
	}

	/**
	 * Package-private, unlike the day version, so other classes in this package can add deltas to
	 * a known row id. Each column is incremented inside the UPDATE, avoiding a separate read of
	 * the current totals. updated_time is set to now, and a missing id raises SQLException.
	 */
	void increase (Connection conn, int id, int numOfTrans, int numOfSuccess, int numOfFailure,
			int numOfBillingTrans, int numOfBillingSuccess, int numOfBillingFailure, 
			double numOfAmount, double numOfRevenueA, double numOfTax, double numOfRevenue, 
			double numOfMerchantRevenue, double numOfProviderRevenue) throws SQLException {

        String strSQL = "UPDATE `1pay`.`merchant_provider_statistic_hour"
        		+ "` SET `total_trans` = `total_trans` + ?, "
        		+ "`total_success` = `total_success` + ?, "
        		+ "`total_failure` = `total_failure` + ?, "
        		+ "`total_billing_trans` = `total_billing_trans` + ?, "
        		+ "`total_billing_success` = `total_billing_success` + ?, "
        		+ "`total_billing_failure` = `total_billing_failure` + ?, "
        		+ "`total_amount` = `total_amount` + ?, "
        		+ "`total_revenue_a` = `total_revenue_a` + ?, "
        		+ "`total_tax` = `total_tax` + ?, "
        		+ "`total_revenue` = `total_revenue` + ?, "
        		+ "`total_merchant_revenue` = `total_merchant_revenue` + ?, "
        		+ "`total_provider_revenue` = `total_provider_revenue` + ?, "
        		+ "`updated_time` = ? "
        		+ "WHERE id = ? ";
        PreparedStatement pstmt = null;

        try{
        	
            pstmt = conn.prepareStatement(strSQL);

			// Parameters are bound in SET-list order, with id last for the WHERE clause.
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
            pstmt.setTimestamp(index++, new java.sql.Timestamp((new Date()).getTime()));
            pstmt.setInt(index++, id);

            int affectedRows = pstmt.executeUpdate();
            if (affectedRows == 0) {
                throw new SQLException("Update failed, no rows affected.");
            }

        }finally{
            if (pstmt != null) {
                try {
                    pstmt.close();
                }catch (SQLException sqlEx){}
            }
        }
    }
	
	/**
	 * Adds a batch of numOfTrans transactions sharing one outcome to the hour row for the key.
	 * status chooses success or failure, billingStatus chooses whether they count as billed, and
	 * money columns grow only when both are positive.
	 */
	public void execute (Connection conn, String merchant, String merchantContract,
			String merchantPolicy, Date date, int hour, String chargingService,
			String paymentProvider, String providerContract, String providerPolicy,
			int numOfTrans, double amountOfTrans, double revenueAOfTrans,
			double taxOfTrans, double revenueOfTrans, 
			double merchantRevenueOfTrans, double providerRevenueOfTrans,
			byte billingStatus, byte status) throws SQLException {

		int id = checkExisted (conn, merchant, merchantContract, merchantPolicy, date, hour, chargingService, paymentProvider,
				providerContract, providerPolicy);
		
		// Ids from an auto-increment column start above 0, so 0 from checkExisted means the row
		// must be created first.
		if (id <= 0) {
			id = insert (conn, merchant, merchantContract, merchantPolicy, date, hour, chargingService, paymentProvider,
					providerContract, providerPolicy, 0, 0, 0, 0, 0, 0, 0d, 0d, 0d, 0d, 0d, 0d, new Date(), new Date());
		}
		
		// Example with numOfTrans 2, status 1 and billingStatus 1: total_trans, total_success,
		// total_billing_trans and total_billing_success each gain 2, failures gain 0, and every
		// amount column gains the passed value. With status 0 and billingStatus 0, only
		// total_trans and total_failure gain 2.
		int numOfSuccess = status > 0 ? numOfTrans : 0; 
		int numOfFailure = status <= 0 ? numOfTrans : 0;
		int numOfBillingTrans = billingStatus > 0 ? numOfTrans : 0;
		int numOfBillingSuccess = status > 0 && billingStatus > 0 ? numOfTrans : 0;
		int numOfBillingFailure = status <= 0 && billingStatus > 0 ? numOfTrans : 0;
		double numOfAmount = status > 0 && billingStatus > 0 ? amountOfTrans : 0d;
		double numOfRevenueA = status > 0 && billingStatus > 0 ? revenueAOfTrans : 0d;
		double numOfTax = status > 0 && billingStatus > 0 ? taxOfTrans : 0d;
		double numOfRevenue = status > 0 && billingStatus > 0 ? revenueOfTrans : 0d;
		double numOfMerchantRevenue = status > 0 && billingStatus > 0 ? merchantRevenueOfTrans : 0d;
		double numOfProviderRevenue = status > 0 && billingStatus > 0 ? providerRevenueOfTrans : 0d;
		
		// The increment runs against the id whether it was just inserted or already present, so
		// the first batch for a new hour is added the same way as later ones.
		this.increase(conn, id, numOfTrans, numOfSuccess, numOfFailure, numOfBillingTrans, numOfBillingSuccess, numOfBillingFailure,
				numOfAmount, numOfRevenueA, numOfTax, numOfRevenue, numOfMerchantRevenue, numOfProviderRevenue);
	}
}
