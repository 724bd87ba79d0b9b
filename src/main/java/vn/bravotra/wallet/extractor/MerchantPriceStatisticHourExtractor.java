/*
 * Keeps one hourly statistics row per combination of merchant, merchant contract and policy, day,
 * hour, price, charging service, payment provider and provider contract and policy. Each reported
 * batch of transactions is added to that row's counters and money totals. execute finds the row
 * with checkExisted, inserts an empty row through insert when the lookup yields no positive id,
 * converts the status flags into deltas, and passes them to increase. The hour value takes part in
 * both lookup and insert, so one day's activity for a key is split into separate rows per hour.
 * All statements share the caller's Connection and are closed here, while the connection itself is
 * left open and uncommitted.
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

public class MerchantPriceStatisticHourExtractor {

  /**
   * Unlike its private siblings, checkExisted is public, so callers can query a row id directly.
   * It returns the id of the first row matching all ten key columns, or 0 when there is none.
   */
  public int checkExisted (Connection conn, String merchant, String merchantContract, String merchantPolicy, 
      Date date, int hour, int price, String chargingService, String paymentProvider, String providerContract, String providerPolicy) throws SQLException {
    int result = 0;
    
    // The ten conditions are bound in this order below, with hour between date and price. A null
    // string argument never satisfies = in SQL, so it always yields 0. LIMIT 0,1 caps the answer
    // at one row if duplicates exist.
    String strSQL = "SELECT `id` FROM `1pay`.`merchant_price_statistic_hour` "
        + "WHERE `merchant` = ? "
        + "AND `merchant_contract` = ? "
        + "AND `merchant_policy` = ? "
        + "AND  `date` = ? "
        + "AND `hour` = ? "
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
      // The date goes through Utils.getStartOfDay before becoming a date-only java.sql.Date. The
      // hour is bound separately as an int, just after the date.
      pstmt.setDate(index++, new java.sql.Date(Utils.getStartOfDay(date).getTime()));
      pstmt.setInt(index++, hour);
      pstmt.setInt(index++, price);
      pstmt.setString(index++, chargingService);
      pstmt.setString(index++, paymentProvider);
      pstmt.setString(index++, providerContract);
      pstmt.setString(index++, providerPolicy);
      rs = pstmt.executeQuery();
      // A match returns the stored id; an empty result leaves the method returning 0.
      if (rs.next()) {
        result = rs.getInt("id");
      }
    } finally {
      // Close failures are ignored so that they cannot replace an SQLException that is already
      // leaving the try block. The result set is closed before its statement.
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
  
  /**
   * Writes a new row holding the key and the given totals and returns its generated id. execute
   * passes zero totals and two fresh Date objects for the timestamps, so the first batch is always
   * applied afterwards by increase rather than by this insert.
   */
  private int insert (Connection conn, String merchant, String merchantContract, String merchantPolicy, Date date, int hour, int price, 
      String chargingService, String paymentProvider, String providerContract, String providerPolicy, int totalTrans, int totalSuccess, 
      int totalFailure, int totalBillingTrans, int totalBillingSuccess, int totalBillingFailure, double totalAmount, double totalRevenueA, 
      double totalTax, double totalRevenue, double totalMerchantRevenue, double totalProviderRevenue, Date createdTime, 
      Date updatedTime) throws SQLException {    
    int result = 0;
    
    // Twenty-four columns and twenty-four placeholders (ten, ten, four), one more than the daily
    // table because of hour. The bindings below follow the column list exactly, so any change must
    // touch all three in step.
    String strSQL = "INSERT INTO `1pay`.`merchant_price_statistic_hour` ("
        + "`merchant`, "
        + "`merchant_contract`, "
        + "`merchant_policy`, "
        + "`date`, "
        + "`hour`, "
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
        + "?, ?, ?, ?)";
    PreparedStatement pstmt = null;
    ResultSet generatedKeys = null;
    try {
      // The generated-keys option lets the auto-assigned id be read back from the statement after
      // the insert.
      pstmt = conn.prepareStatement(strSQL, Statement.RETURN_GENERATED_KEYS);
      int index = 1;      
      pstmt.setString(index++, merchant);
      pstmt.setString(index++, merchantContract);
      pstmt.setString(index++, merchantPolicy);
      pstmt.setDate(index++, new java.sql.Date(date.getTime()));
      pstmt.setInt(index++, hour);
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
      // An insert that reports zero rows is raised as an SQLException instead of producing an id.
      int affectedRows = pstmt.executeUpdate();
      if (affectedRows == 0) {
          throw new SQLException("Creating user failed, no rows affected.");
      }
      generatedKeys = pstmt.getGeneratedKeys();
      // The first generated-key column carries the new id. If the driver returns no key, an
      // exception is thrown rather than returning 0, so execute never calls increase with id 0
      // after an insert.
      if (generatedKeys.next()) {
        result = generatedKeys.getInt(1);
      } else {
          throw new SQLException("Creating user failed, no generated key obtained.");
      }     
    } finally {
      // Generated keys are closed before the statement, and any close error is suppressed so it
      // cannot mask a failure from the insert.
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
   * Applies the deltas to the row with this id in one UPDATE. The database adds each value to the
   * stored column, so no earlier read is needed. An id that matches nothing leads to an
   * SQLException.
   */
  private void increase (Connection conn, int id, int numOfTrans, int numOfSuccess, int numOfFailure, int numOfBillingTrans, 
      int numOfBillingSuccess, int numOfBillingFailure, double numOfAmount, double numOfRevenueA, double numOfTax, 
      double numOfRevenue, double numOfMerchantRevenue, double numOfProviderRevenue) throws SQLException {
    
    String strSQL = "UPDATE `1pay`.`merchant_price_statistic_hour` SET "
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
      // updated_time is stamped with the current JVM time whenever deltas are applied, independent
      // of the date and hour of the row.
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
   * Adds numOfTrans transactions with a single outcome to the hourly row for this key. status > 0
   * means success and any other value means failure; billingStatus > 0 marks them as billed.
   * Amounts, revenues and tax are only added for transactions that are both successful and billed.
   */
  public void execute (Connection conn, String merchant, String merchantContract, String merchantPolicy, Date date, int hour, int price, String chargingService, 
      String paymentProvider, String providerContract, String providerPolicy, int numOfTrans, double amountOfTrans, double revenueAOfTrans, 
      double taxOfTrans, double revenueOfTrans, double merchantRevenueOfTrans, double providerRevenueOfTrans, byte billingStatus, byte status) throws SQLException {
    // The lookup must come before insert so that repeated calls for the same key and hour reuse
    // one row instead of creating a new one each time.
    int id = checkExisted(conn, merchant, merchantContract, merchantPolicy, date, hour, price, chargingService, paymentProvider, providerContract, providerPolicy);
    if (id <= 0) {
      id = insert(conn, merchant, merchantContract, merchantPolicy, date, hour, price, chargingService, paymentProvider, providerContract, providerPolicy, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, new Date(), new Date());
    }
    
    // Example with numOfTrans 5, status -1 and billingStatus 0: success 0, failure 5, billing
    // trans 0, billing success 0, billing failure 0. With status -1 and billingStatus 1: failure
    // 5, billing trans 5, billing failure 5.
    int numOfSuccess = status > 0 ? numOfTrans : 0;
    int numOfFailure = status <= 0 ? numOfTrans : 0;
    int numOfBillingTrans = billingStatus > 0 ? numOfTrans : 0;
    int numOfBillingSuccess = (status > 0) && (billingStatus > 0) ? numOfTrans : 0;
    int numOfBillingFailure = (status <= 0) && (billingStatus > 0) ? numOfTrans : 0;

    // Each money delta is either the caller's value or 0. For example, amountOfTrans 50000 with
    // status 1 and billingStatus 1 adds 50000 to total_amount, while the same call with
    // billingStatus 0 adds 0.
    double numOfAmount = (status > 0) && (billingStatus > 0) ? amountOfTrans : 0;
    double numOfRevenueA = (status > 0) && (billingStatus > 0) ? revenueAOfTrans : 0;
    double numOfTax = (status > 0) && (billingStatus > 0) ? taxOfTrans : 0;
    double numOfRevenue = (status > 0) && (billingStatus > 0) ? revenueOfTrans : 0;
    double numOfMerchantRevenue = (status > 0) && (billingStatus > 0) ? merchantRevenueOfTrans : 0;
    double numOfProviderRevenue = (status > 0) && (billingStatus > 0) ? providerRevenueOfTrans : 0;
    // total_trans always grows by numOfTrans. Success and failure are mutually exclusive, so for
    // rows written only through execute, total_trans equals total_success plus total_failure, and
    // total_billing_trans equals billing success plus billing failure.
    increase(conn, id, numOfTrans, numOfSuccess, numOfFailure, numOfBillingTrans, numOfBillingSuccess, numOfBillingFailure, numOfAmount, 
        numOfRevenueA, numOfTax, numOfRevenue, numOfMerchantRevenue, numOfProviderRevenue);
    
  }

}
