/*
 * Keeps running amount and revenue totals in merchant_payment_profile for each merchant, merchant
 * profile, charging service and telco, over periods bounded by start_date and end_date. execute
 * finds the row whose period contains the given date, or inserts one that spans that date's month
 * with zero totals. It then adds the deltas through increase. getCurrentAmount reads back the
 * summed amount for whichever filters are not empty, using the same date check. The class is
 * stateless and works only on the caller's connection.
 */
package vn.bravotra.wallet.extractor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

import vn.bravotra.utils.Utils;

public class MerchantPaymentProfileExtractor {

	/**
	 * Returns the total amount of the rows whose period contains currentDate. A null or empty
	 * filter adds no condition, so every value of that column matches. When no row matches, SUM
	 * yields SQL NULL, and getDouble returns 0 for it.
	 */
	public double getCurrentAmount(Connection conn, String merchant, String merchantPaymentProfile, String chargingService, String telco, Date currentDate)
			throws SQLException {
		
		double result = 0;

		String strSQL = "SELECT "
				+ "SUM(`amount`) AS `amount`"
				+ " FROM `1pay`.`merchant_payment_profile` "
				+ " WHERE 1=1 ";
		// The bind calls below must repeat these same isNotEmpty tests in the same order, because
		// placeholder positions depend on which conditions were added. For example, if only
		// merchant and telco are given, merchant binds at 1, telco at 2 and the two dates at 3 and
		// 4.
		if (StringUtils.isNotEmpty(merchant)) {
			strSQL += " AND `merchant` = ?";
		}
		if (StringUtils.isNotEmpty(merchantPaymentProfile)) {
			strSQL += " AND `merchant_profile` = ?";
		}
		if (StringUtils.isNotEmpty(chargingService)) {
			strSQL += " AND `charging_service` = ?";
		}
		if (StringUtils.isNotEmpty(telco)) {
			strSQL += " AND `telco` = ?";
		}

		strSQL += " AND `start_date` <=? AND `end_date` >=?";

		// All matching rows are summed into a single result row.

		strSQL += " LIMIT 0,1;";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSQL);

			int index = 1;
			if (StringUtils.isNotEmpty(merchant)) {
				// Values are trimmed before binding. The test is isNotEmpty, so a value made only
				// of spaces still adds its condition and is bound as "".
				pstmt.setString(index++,
						StringUtils.trimToEmpty(merchant));
			}

			if (StringUtils.isNotEmpty(merchantPaymentProfile)) {
				pstmt.setString(index++,
						StringUtils.trimToEmpty(merchantPaymentProfile));
			}
			
			if (StringUtils.isNotEmpty(chargingService)) {
				pstmt.setString(index++,
						StringUtils.trimToEmpty(chargingService));
			}
			
			if (StringUtils.isNotEmpty(telco)) {
				pstmt.setString(index++,
						StringUtils.trimToEmpty(telco));
			}
			
			// The same instant is bound twice, once for start_date <= ? and once for end_date >=
			// ?, so both ends of the period count as inside it.
			pstmt.setTimestamp(index++, new Timestamp(currentDate.getTime()));
			pstmt.setTimestamp(index++, new Timestamp(currentDate.getTime()));

			rs = pstmt.executeQuery();
			if (rs.next()) {				
				result =  rs.getDouble("amount");
			}
		} catch (Exception e) {
			// Any exception is printed and rethrown as an SQLException, so a failed query is not
			// mistaken for having no data.
			e.printStackTrace();
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			throw new SQLException(e);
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
	 * Unlike getCurrentAmount, this method matches all four key columns unconditionally and also
	 * requires the period to contain currentDate. It returns the first matching id, or 0.
	 */
	private int checkExisted(Connection conn, String merchant,  String merchantPaymentProfile,
			String chargingService, String telco, Date currentDate)
			throws SQLException {
		int result = 0;

		String strSQL = "SELECT `id` FROM `1pay`.`merchant_payment_profile` WHERE "
				+ " `merchant` = ? AND `merchant_profile` =? AND `charging_service` =? AND `telco` =?"
				+ " AND `start_date` <=? AND `end_date` >=?"
				+ " LIMIT 0,1";

		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSQL);
			int index = 1; 
			pstmt.setString(index++,merchant);
			pstmt.setString(index++, merchantPaymentProfile);
			pstmt.setString(index++, chargingService);
			pstmt.setString(index++, telco);
			pstmt.setTimestamp(index++, new Timestamp(currentDate.getTime()));
			pstmt.setTimestamp(index++, new Timestamp(currentDate.getTime()));
			rs = pstmt.executeQuery();
			if (rs.next()) {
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
	 * Creates a period row that runs from Utils.getStartOfMonth to Utils.getEndOfMonth of
	 * currentDate, with amount and revenue both starting at 0.
	 */
	private int insert(Connection conn, String merchant, String merchantPaymentProfile,
			String chargingService, String telco, Date currentDate)
			throws SQLException {
		double amount = 0;		
		double revenue = 0;
		Date startDate = Utils.getStartOfMonth(currentDate);
		Date endDate = Utils.getEndOfMonth(currentDate);

		return this.insert(conn, merchant, merchantPaymentProfile, chargingService, telco, amount, revenue, startDate, endDate);
	}
	
	/**
	 * Inserts a row with the given values and returns its generated id. It throws SQLException
	 * when no row is inserted or no key comes back.
	 */
	private int insert(Connection conn, String merchant,
			String merchantPaymentProfile, String chargingService, String telco,
			double amount, double revenue, Date startDate, Date endDate)
					throws SQLException {
		int result = 0;
		String strSQL = "INSERT INTO `1pay`.`merchant_payment_profile` "
				+ "(`merchant`, `merchant_profile`,"
				+ "`charging_service`,"
				+ "`telco`,"
				+ "`amount`, `revenue`,"
				+ "`start_date`, `end_date`) VALUES"
				+ "(?, ?, ?, ?, ?, ?, ?, ?)";

		PreparedStatement pstmt = null;
		ResultSet generatedKeys = null;
		try {
			pstmt = conn.prepareStatement(strSQL,
					Statement.RETURN_GENERATED_KEYS);
			int index = 1;
			pstmt.setString(index++, merchant);
			pstmt.setString(index++, merchantPaymentProfile);
			pstmt.setString(index++, chargingService);
			pstmt.setString(index++, telco);
			pstmt.setDouble(index++, amount);
			pstmt.setDouble(index++, revenue);
			pstmt.setTimestamp(index++, new Timestamp(startDate.getTime()));
			pstmt.setTimestamp(index++, new Timestamp(endDate.getTime()));

			int affectedRows = pstmt.executeUpdate();

			if (affectedRows == 0) {
				throw new SQLException("Creating user failed, no rows affected.");
			}

			generatedKeys = pstmt.getGeneratedKeys();
			if (generatedKeys.next()) {
				result = generatedKeys.getInt(1);
			} else {
				throw new SQLException(
						"Creating user failed, no generated key obtained.");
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
	 * Adds both deltas to the row in a single UPDATE done by the database. An id that matches no
	 * row raises SQLException.
	 */
	void increase(Connection conn, int id, double numOfAmount, double numOfRevenue)
			throws SQLException {
		
		// If both values are 0, nothing is added.
		if(numOfAmount == 0 && numOfRevenue == 0)
			return;
		
		String strSQL = "UPDATE `1pay`.`merchant_payment_profile` SET "
				+ "`amount` = `amount` + ?,"
				+ " `revenue` = `revenue` + ?"				
				+ " WHERE id = ? ";

		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(strSQL);
			int index = 1;
			pstmt.setDouble(index++, numOfAmount);
			pstmt.setDouble(index++, numOfRevenue);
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
	 * Adds one amount and revenue delta to the period row that covers currentDate. For example,
	 * amount 10000 and revenue 0 on a date with no row for that month first inserts a zero row
	 * spanning the month, which then ends at amount 10000.
	 */
	public void execute(Connection conn, String merchant,
			String merchantPaymentProfile, String chargingService, String telco, double numOfAmount, double numOfRevenue,
			Date currentDate) throws SQLException {
		
		// Returning early here keeps a zero delta from creating an empty period row.
		if(numOfAmount == 0 && numOfRevenue == 0)
			return;
		
		int id = this.checkExisted(conn, merchant, merchantPaymentProfile, chargingService, telco, currentDate);

		if (id <= 0) {
			id = this.insert(conn, merchant, merchantPaymentProfile, chargingService, telco, currentDate);
		}

		// increase checks for zero itself as well, so it stays a no-op when called directly with
		// two zeros.
		this.increase(conn, id, numOfAmount,  numOfRevenue);

	}
}
