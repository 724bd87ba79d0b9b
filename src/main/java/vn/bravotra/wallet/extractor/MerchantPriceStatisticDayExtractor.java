/*
 * Keeps one daily statistics row per combination of merchant, merchant contract and policy, day,
 * price, charging service, payment provider and provider contract and policy, and adds each
 * reported batch of transactions to that row's counters and money totals. The public execute
 * method drives the flow. It finds the row's id with checkExisted, creates a zero-filled row
 * through insert when none is found, works out per-outcome deltas from the two status flags, and
 * applies them with increase. Every statement runs on the caller's Connection, which is never
 * committed or closed here; only the statements and result sets opened here are closed.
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

public class MerchantPriceStatisticDayExtractor {

  /**
   * Returns the id of the first row whose nine key columns equal the arguments, or 0 when nothing
   * matches; execute reads that 0 as "no row yet".
   */
  private int checkExisted (Connection conn, String merchant, String merchantContract, String merchantPolicy, 
      Date date, int price, String chargingService, String paymentProvider, String providerContract, String providerPolicy) throws SQLException {
    int result = 0;
    
    // Each key column is compared with plain =, so a null argument bound here matches no row under
    // SQL rules, and such a call always falls through to insert. LIMIT 0,1 returns at most one row
    // even if several share the key.
    String strSQL = "SELECT `id` FROM `1pay`.`merchant_price_statistic_day` "
        + "WHERE `merchant` = ? "
        + "AND `merchant_contract` = ? "
        + "AND `merchant_policy` = ? "
        + "AND  `date` = ? "
        + "AND `price` = ? "
        + "AND `charging_service` =? "
        + "AND `payment_provider` = ? "
        + "AND `provider_contract` = ? "
        + "AND `provider_policy` = ? "
        + "LIMIT 0,1";
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    try {
      pstmt = conn.prepareStatement(strSQL);
      int index = 1;      
      pstmt.setString(index++, merchant);
      pstmt.setString(index++, merchantContract);
      pstmt.setString(index++, merchantPolicy);
      // The caller's date is passed through Utils.getStartOfDay and then bound as a java.sql.Date,
      // a date-only SQL value.
      pstmt.setDate(index++, new java.sql.Date(Utils.getStartOfDay(date).getTime()));
      pstmt.setInt(index++, price);
      pstmt.setString(index++, chargingService);
      pstmt.setString(index++, paymentProvider);
      pstmt.setString(index++, providerContract);
      pstmt.setString(index++, providerPolicy);
      rs = pstmt.executeQuery();
      // Only the first row is read; when the query returns nothing, result keeps its initial 0.
      if (rs.next()) {
        result = rs.getInt("id");
      }
    } finally {
      // Close errors are caught and dropped so that an SQLException already thrown by the query is
      // not replaced by one raised inside finally. The result set is closed before the statement
      // that produced it.
      if (rs != null) {
        try {          
          rs.close();
        } catch (SQLException sqlEx) {
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (SQLException sqlEx) {
        }
      }
    }    
    return result;    
  }
  
  private int insert (Connection conn, String merchant, String merchantContract, String merchantPolicy, Date date, int price, String chargingService, 
      String paymentProvider, String providerContract, String providerPolicy, int totalTrans, int totalSuccess, int totalFailure, 
      int totalBillingTrans, int totalBillingSuccess, int totalBillingFailure, double totalAmount, double totalRevenueA, double totalTax, 
      double totalRevenue, double totalMerchantRevenue, double totalProviderRevenue, Date createdTime, Date updatedTime) throws SQLException {
    int result = 0;
    
    // Twenty-three columns are matched by twenty-three placeholders (ten, ten, three), bound in
    // the same order below. Adding or removing a column means changing the column list, the
    // placeholders and the binding sequence together.
    String strSQL = "INSERT INTO `1pay`.`merchant_price_statistic_day` ("
        + "`merchant`, "
        + "`merchant_contract`, "
        + "`merchant_policy`, "
        + "`date`, "
        + "`price`, "
        + "`charging_service`, "
        + "`payment_provider`, "
        + "`provider_contract`, "
        + "`provider_policy`, "
        + "`total_trans`, "
        + "`total_success`, "
        + "`total_failure`, "
        + "`total_billing_trans`, "
        + "`total_billing_success`, "
        + "`total_billing_failure`, "
        + "`total_amount`, "
        + "`total_revenue_a`, "
        + "`total_tax`, "
        + "`total_revenue`, "
        + "`total_merchant_revenue`, "
        + "`total_provider_revenue`, "
        + "`created_time`, "
        + "`updated_time`) "
        + "VALUES("
        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
        + "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, "
        + "?, ?, ?)";
    PreparedStatement pstmt = null;
    ResultSet generatedKeys = null;
    try {
      // RETURN_GENERATED_KEYS makes the driver expose the id created by this insert, which is read
      // back after executeUpdate.
      pstmt = conn.prepareStatement(strSQL, Statement.RETURN_GENERATED_KEYS);
      int index = 1;      
      pstmt.setString(index++, merchant);
      pstmt.setString(index++, merchantContract);
      pstmt.setString(index++, merchantPolicy);
      pstmt.setDate(index++, new java.sql.Date(date.getTime()));
      pstmt.setInt(index++, price);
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
      // Zero affected rows becomes an SQLException, so a caller never receives an id for a row
      // that was not written.
      int affectedRows = pstmt.executeUpdate();
      if (affectedRows == 0) {
          throw new SQLException("Creating user failed, no rows affected.");
      }
      generatedKeys = pstmt.getGeneratedKeys();
      // The new id is in the first column of the generated-keys result. A missing key is also
      // raised as an error, so insert never returns its initial 0.
      if (generatedKeys.next()) {
        result = generatedKeys.getInt(1);
      } else {
          throw new SQLException("Creating user failed, no generated key obtained.");
      }     
    } finally {
      if (generatedKeys != null) {
        try {
          generatedKeys.close();
        } catch (SQLException sqlEx) {
        }
      }
      if (pstmt != null) {
        try {
          pstmt.close();
        } catch (SQLException sqlEx) {
        }
      }
    }    
    return result;
  }
  
  /**
   * Adds the given deltas to the row with this id in a single UPDATE. Each sum is computed by the
   * database from the stored value (column = column + ?), so no earlier read of the row is needed.
   * Throws when no row has that id.
   */
  private void increase (Connection conn, int id, int numOfTrans, int numOfSuccess, int numOfFailure, int numOfBillingTrans, 
      int numOfBillingSuccess, int numOfBillingFailure, double numOfAmount, double numOfRevenueA, double numOfTax, 
      double numOfRevenue, double numOfMerchantRevenue, double numOfProviderRevenue) throws SQLException {
    
    String strSQL = "UPDATE `1pay`.`merchant_price_statistic_day` SET "
        + "`total_trans` = `total_trans` + ?, "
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
      // updated_time takes the JVM clock at the moment of the call, not the statistic's date.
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
        } catch (SQLException sqlEx) {
        }
      }
    }
  }
  
  /**
   * Records numOfTrans transactions that share one outcome. status > 0 counts them as successful
   * and any other value, including negatives, as failed. billingStatus > 0 also counts them as
   * billing transactions. The six money values are added only when both flags are positive.
   */
  public void execute (Connection conn, String merchant, String merchantContract, String merchantPolicy, Date date, int price, String chargingService, 
      String paymentProvider, String providerContract, String providerPolicy, int numOfTrans, double amountOfTrans, double revenueAOfTrans, 
      double taxOfTrans, double revenueOfTrans, double merchantRevenueOfTrans, double providerRevenueOfTrans, byte billingStatus, byte status) throws SQLException {
    // Lookup comes first and insert only on a miss, so increase always receives the id of an
    // existing row.
    int id = checkExisted(conn, merchant, merchantContract, merchantPolicy, date, price, chargingService, paymentProvider, providerContract, providerPolicy);
    if (id <= 0) {
      id = insert(conn, merchant, merchantContract, merchantPolicy, date, price, chargingService, paymentProvider, providerContract, providerPolicy, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, new Date(), new Date());
    }
    
    // Example with numOfTrans 3, status 1 and billingStatus 1: success 3, failure 0, billing trans
    // 3, billing success 3, billing failure 0, and all six money values are added. With status 0
    // and billingStatus 1 instead: success 0, failure 3, billing trans 3, billing success 0,
    // billing failure 3.
    int numOfSuccess = status > 0 ? numOfTrans : 0;
    int numOfFailure = status <= 0 ? numOfTrans : 0;
    int numOfBillingTrans = billingStatus > 0 ? numOfTrans : 0;
    int numOfBillingSuccess = (status > 0) && (billingStatus > 0) ? numOfTrans : 0;
    int numOfBillingFailure = (status <= 0) && (billingStatus > 0) ? numOfTrans : 0;

    // Money moves only when both flags are positive. With status 1 and billingStatus 0,
    // total_trans and total_success grow by 3 while total_amount and the revenue and tax totals
    // stay unchanged.
    double numOfAmount = (status > 0) && (billingStatus > 0) ? amountOfTrans : 0;
    double numOfRevenueA = (status > 0) && (billingStatus > 0) ? revenueAOfTrans : 0;
    double numOfTax = (status > 0) && (billingStatus > 0) ? taxOfTrans : 0;
    double numOfRevenue = (status > 0) && (billingStatus > 0) ? revenueOfTrans : 0;
    double numOfMerchantRevenue = (status > 0) && (billingStatus > 0) ? merchantRevenueOfTrans : 0;
    double numOfProviderRevenue = (status > 0) && (billingStatus > 0) ? providerRevenueOfTrans : 0;
    // numOfTrans goes to total_trans whatever the flags. Because success and failure are
    // exclusive, total_trans equals total_success plus total_failure for rows built only through
    // execute, and total_billing_trans likewise equals billing success plus billing failure.
    increase(conn, id, numOfTrans, numOfSuccess, numOfFailure, numOfBillingTrans, numOfBillingSuccess, numOfBillingFailure, numOfAmount, 
        numOfRevenueA, numOfTax, numOfRevenue, numOfMerchantRevenue, numOfProviderRevenue);
  }
}
