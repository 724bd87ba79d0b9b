/*
 * Keeps one running-total row per day and key combination (merchant, merchant contract and policy,
 * charging service, telco, price, payment provider, provider contract and policy) in the
 * merchant_provider_comparison_statistic_day table. The public execute method first looks the row
 * up with checkExisted. When no row is found, it creates a zero-filled row through insert. It then
 * derives per-outcome counts and amounts from the two status bytes and adds them with increase.
 * Every method works on the caller's Connection and neither commits nor closes it, so the
 * transaction and the connection's lifetime stay with the caller.
 */
package vn.bravotra.wallet.extractor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import vn.bravotra.utils.Utils;

public class MerchantProviderComparisonStatisticDayExtractor {
	/**
	 * Returns the id of the first row whose ten key columns all equal the arguments, or 0 when no
	 * row matches; execute treats any result of 0 or below as "no row yet".
	 */
	private int checkExisted(Connection conn, String merchant, String merchantContract, String merchantPolicy,
		Date date, String chargingService, String telco, int price, String paymentProvider,
		String providerContract, String providerPolicy) throws SQLException {
		int result = 0;

		String strSQL = "SELECT `id` FROM `1pay`.`merchant_provider_comparison_statistic_day` WHERE `merchant` = ? AND `merchant_contract` = ? AND `merchant_policy` = ? AND  `date` = ? AND `charging_service` =? AND `telco` =? AND `price` =? AND `payment_provider` =? AND `provider_contract` = ? AND `provider_policy` =? LIMIT 0,1";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSQL);
			int index = 1;
			pstmt.setString(index++, merchant);
			pstmt.setString(index++, merchantContract);
			pstmt.setString(index++, merchantPolicy);
			// The date passes through Utils.getStartOfDay before it is bound, so the lookup
			// compares the date column with that normalised value and not with the raw time given
			// by the caller.
			pstmt.setDate(index++, new java.sql.Date(Utils.getStartOfDay(date).getTime()));
			pstmt.setString(index++, chargingService);
			pstmt.setString(index++, telco);
			pstmt.setInt(index++, price);
			pstmt.setString(index++, paymentProvider);
			pstmt.setString(index++, providerContract);
			pstmt.setString(index++, providerPolicy);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// Only the first match is read, because LIMIT 0,1 caps the result at one row.
				result = rs.getInt("id");
			}
		} finally {
			// The result set is closed before its statement, and close failures are swallowed so
			// they cannot replace the id being returned or an SQLException already thrown by the
			// query.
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
	 * Writes one row with the given key and totals and returns the id the database generated for
	 * it; execute calls it with every total at 0 and both timestamps at the current time. It
	 * throws SQLException when no row is written or no generated key comes back, so the caller
	 * never receives a placeholder id from this method.
	 */
	private int insert(Connection conn, String merchant, String merchantContract, String merchantPolicy,
		java.util.Date date, String chargingService, String telco, int price, String paymentProvider,
		String providerContract, String providerPolicy, int totalTrans, int totalSuccess, int totalFailure,
		int totalBillingTrans, int totalBillingSuccess, int totalBillingFailure,
		double totalAmount, double totalRevenueA, double totalTax, double totalRevenue,
		double totalMerchantRevenue, double totalProviderRevenue, Date createdTime, Date updatedTime) throws SQLException {
		int result = 0;
		String strSQL = "INSERT INTO `1pay`.`merchant_provider_comparison_statistic_day` (`merchant`, `merchant_contract`, `merchant_policy`, `date`, `charging_service`, `telco`, `price`, `payment_provider`, `provider_contract`,  `provider_policy`, `total_trans`, `total_success`, `total_failure`, `total_billing_trans`, `total_billing_success` ,`total_billing_failure`, `total_amount`, `total_revenue_a`, `total_tax`, `total_revenue`, `total_merchant_revenue`, `total_provider_revenue`, `created_time`, `updated_time`) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement pstmt = null;
		ResultSet generatedKeys = null;
		try {
			// RETURN_GENERATED_KEYS must be requested here, or getGeneratedKeys below has no key
			// to return.
			pstmt = conn.prepareStatement(strSQL,
				PreparedStatement.RETURN_GENERATED_KEYS);
			int index = 1;
			pstmt.setString(index++, merchant);
			pstmt.setString(index++, merchantContract);
			pstmt.setString(index++, merchantPolicy);
			pstmt.setDate(index++, new java.sql.Date(date.getTime()));
			pstmt.setString(index++, chargingService);
			pstmt.setString(index++, telco);
			pstmt.setInt(index++, price);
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

			generatedKeys = pstmt.getGeneratedKeys();

			if (generatedKeys.next()) {
				// The first column of the generated-key result holds the new row's id.
				result = generatedKeys.getInt(1);
			} else {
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
	 * Adds each delta to its running total in the row with the given id and sets updated_time to
	 * the current time. The additions are written as column = column + ? inside the UPDATE, so the
	 * database applies them to the value the row holds when the statement runs, not to a value
	 * read earlier in Java.
	 */
	private void increase(Connection conn, int id,
		int numOfTrans, int numOfSuccess, int numOfFailure, int numOfBillingTrans, int numOfBillingSuccess, int numOfBillingFailure,
		double numOfAmount, double numOfRevenueA, double numOfTax, double numOfRevenue, double numOfMerchantRevenue, double numOfProviderRevenue) throws SQLException {
		String strSQL = "UPDATE `1pay`.`merchant_provider_comparison_statistic_day` SET `total_trans` = `total_trans` + ?, `total_success` = `total_success` + ?, `total_failure` = `total_failure` + ?, `total_billing_trans` = `total_billing_trans` + ?, `total_billing_success` = `total_billing_success` + ?, `total_billing_failure` = `total_billing_failure` + ?, `total_amount` = `total_amount` + ?, `total_revenue_a` = `total_revenue_a` + ?, `total_tax` = `total_tax` + ?, `total_revenue` = `total_revenue` + ?, `total_merchant_revenue` = `total_merchant_revenue` + ?, `total_provider_revenue` = `total_provider_revenue` + ?, `updated_time` = ? WHERE id = ? ";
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
			pstmt.setTimestamp(index++, new java.sql.Timestamp(new Date().getTime()));
			pstmt.setInt(index++, id);
			int affectedRows = pstmt.executeUpdate();
			// Zero affected rows means the id matched no row; execute avoids this by creating the
			// row before it calls increase.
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
	 * Records numOfTrans transactions for one key combination on one day by finding or creating
	 * the row, deriving the deltas, then adding them. The order matters because increase throws
	 * when its id matches no row.
	 */
	public void execute(Connection conn, String merchant, String merchantContract, String merchantPolicy,
		Date date, String chargingService, String telco, int price, String paymentProvider,
		String providerContract, String providerPolicy,
		int numOfTrans, double amountOfTrans, double revenueAOfTrans, double taxOfTrans, double revenueOfTrans, double merchantRevenueOfTrans, double providerRevenueOfTrans,
		byte billingStatus, byte status) throws SQLException {
		int id = checkExisted(conn, merchant, merchantContract, merchantPolicy, date, chargingService, telco, price, paymentProvider, providerContract, providerPolicy);
		if (id <= 0) {
			// The new row starts with every total at 0, so after the following increase it holds
			// exactly this call's deltas.
			id = insert(conn, merchant, merchantContract, merchantPolicy, date, chargingService, telco, price, paymentProvider, providerContract, providerPolicy,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, new Date(), new Date());
		}
		// Each status byte counts as set only when it is greater than 0, so 0 and negative values
		// both take the other branch. total_trans always receives numOfTrans. Success or failure
		// receives it according to status, and billing trans receives it according to
		// billingStatus.
		int numOfSuccess = status > 0 ? numOfTrans : 0;
		int numOfFailure = status > 0 ? 0 : numOfTrans;
		int numOfBillingTrans = billingStatus > 0 ? numOfTrans : 0;
		// Billing success and billing failure receive numOfTrans only when billingStatus is set,
		// and status then chooses which of the two is used.
		int numOfBillingSuccess = status > 0 ? (billingStatus > 0 ? numOfTrans : 0) : 0;
		int numOfBillingFailure = status > 0 ? 0 : (billingStatus > 0 ? numOfTrans : 0);
		// Money columns are added only when both bytes are above 0. For example, take numOfTrans 3
		// and amountOfTrans 30000. With status 1 and billingStatus 1, the row gains 3 success, 3
		// billing trans, 3 billing success and 30000 amount. With status 0 and billingStatus 1, it
		// gains 3 failure, 3 billing trans, 3 billing failure and no amount. With status 1 and
		// billingStatus 0, it gains 3 success and nothing in billing or money columns.
		double numOfAmount = status > 0 ? (billingStatus > 0 ? amountOfTrans : 0) : 0;
		double numOfRevenueA = status > 0 ? (billingStatus > 0 ? revenueAOfTrans : 0) : 0;
		double numOfTax = status > 0 ? (billingStatus > 0 ? taxOfTrans : 0) : 0;
		double numOfRevenue = status > 0 ? (billingStatus > 0 ? revenueOfTrans : 0) : 0;
		double numOfMerchantRevenue = status > 0 ? (billingStatus > 0 ? merchantRevenueOfTrans : 0) : 0;
		double numOfProviderRevenue = status > 0 ? (billingStatus > 0 ? providerRevenueOfTrans : 0) : 0;

		increase(conn, id, numOfTrans, numOfSuccess, numOfFailure, numOfBillingTrans, numOfBillingSuccess, numOfBillingFailure, numOfAmount, numOfRevenueA, numOfTax, numOfRevenue, numOfMerchantRevenue, numOfProviderRevenue);
	}
}
