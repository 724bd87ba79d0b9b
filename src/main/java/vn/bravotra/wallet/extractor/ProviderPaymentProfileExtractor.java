/*
 * Keeps running totals of amount and revenue in the provider_payment_profile table, one row per
 * provider, profile, charging service and telco for each date range. execute is the write path: it
 * looks up the row whose start_date to end_date range holds currentDate, inserts a zero-valued row
 * when none is found, then adds the deltas to it. getCurrentAmount reads back the amount of that
 * same matching row. Every method works on the caller's connection and closes only the statements
 * and result sets it opens; none of them commits or closes the connection.
 */
package vn.bravotra.wallet.extractor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import vn.bravotra.utils.Utils;

public class ProviderPaymentProfileExtractor {

	/**
	 * Returns 0 both when no row matches and when the matching row holds 0, so callers cannot tell
	 * the two apart from the result alone.
	 */
	public double getCurrentAmount(Connection conn, String provider, String providerPaymentProfile,
			String chargingService, String telco, Date currentDate) throws SQLException {
		double result = 0;
		String strSQL = "SELECT `amount` FROM `1pay`.`provider_payment_profile` "
				+ "WHERE `provider` = ? AND `provider_profile` =? AND"
				+ "`charging_service` =? AND `telco` =? " + "AND `start_date` <=? AND `end_date` >=? LIMIT 0,1";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSQL);

			int index = 1;
			pstmt.setString(index++, provider);
			pstmt.setString(index++, providerPaymentProfile);
			pstmt.setString(index++, chargingService);
			pstmt.setString(index++, telco);
			// The same instant is bound twice, once for start_date <= ? and once for end_date >=
			// ?, so a row matches when currentDate falls inside its range, both ends included.
			pstmt.setTimestamp(index++, new Timestamp(currentDate.getTime()));
			pstmt.setTimestamp(index++, new Timestamp(currentDate.getTime()));

			rs = pstmt.executeQuery();
			// Only the first row is read; with no ORDER BY, which row comes back when several
			// ranges overlap depends on the database.
			if (rs.next()) {
				result = rs.getDouble("amount");
			}

		} finally {
			// Close failures are swallowed so they cannot replace an exception already thrown from
			// the try block.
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
	 * Same lookup as getCurrentAmount but yields the row id, or 0 when nothing matches; execute
	 * reads any value <= 0 as "no row".
	 */
	private int checkExisted(Connection conn, String provider, String providerPaymentProfile,
			String chargingService, String telco, Date currentDate) throws SQLException {
		int result = 0;
		String strSQL = "SELECT `id` FROM `1pay`.`provider_payment_profile` WHERE `provider` = ? AND `provider_profile` =?"
				+ " AND `charging_service` =? AND `telco` =? AND `start_date` <=? AND `end_date` >=? LIMIT 0,1";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSQL);

			int index = 1;
			pstmt.setString(index++, provider);
			pstmt.setString(index++, providerPaymentProfile);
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

	private int insert(Connection conn, String provider, String providerPaymentProfile,
			String chargingService, String telco, Date currentDate) throws SQLException {
		// A new row starts at zero; execute adds the actual deltas afterwards through increase.
		double amount = 0;
		double revenue = 0;
		// The row's range comes from Utils for currentDate, so later calls whose date falls in
		// that range find this row instead of inserting another.
		Date startDate = Utils.getStartOfMonth(currentDate);
		Date endDate = Utils.getEndOfMonth(currentDate);
		return insert(conn, provider, providerPaymentProfile, chargingService, telco, amount, revenue,
				startDate, endDate);
	}

	/**
	 * Returns the database-generated id of the new row and throws SQLException when no row is
	 * written or no key comes back.
	 */
	private int insert(Connection conn, String provider, String providerPaymentProfile,
			String chargingService, String telco, double amount, double revenue, Date startDate, Date endDate)
					throws SQLException {
		int result = 0;
		String strSQL = "INSERT INTO `1pay`.`provider_payment_profile` (`provider`, `provider_profile`,"
				+ "`charging_service`, `telco`, `amount`, `revenue`," + "`start_date`, `end_date`) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement pstmt = null;
		ResultSet generatedKeys = null;
		try {
			// RETURN_GENERATED_KEYS is required; without it getGeneratedKeys has no key to return.
			pstmt = conn.prepareStatement(strSQL, PreparedStatement.RETURN_GENERATED_KEYS);

			int index = 1;
			pstmt.setString(index++, provider);
			pstmt.setString(index++, providerPaymentProfile);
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
				// The key is read from column 1 of the first generated-key row.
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
	 * Both deltas being zero skips the update. An amount with no revenue, or the reverse, is
	 * recorded.
	 */
	void increase(Connection conn, int id, double numOfAmount, double numOfRevenue) throws SQLException {
		if (numOfAmount == 0 && numOfRevenue == 0) {
			return;
		}
		// The addition happens inside the UPDATE rather than in Java, so the stored total is read
		// and changed in one statement; amount 100 with numOfAmount 20 becomes 120, and a negative
		// delta subtracts.
		String strSQL = "UPDATE `1pay`.`provider_payment_profile` "
				+ "SET `amount` = `amount` + ?, `revenue` = `revenue` + ? WHERE id = ? ";
		PreparedStatement pstmt = null;
		try {
			pstmt = conn.prepareStatement(strSQL);
			int index = 1;
			pstmt.setDouble(index++, numOfAmount);
			pstmt.setDouble(index++, numOfRevenue);
			pstmt.setInt(index++, id);
			int affectedRows = pstmt.executeUpdate();

			// Zero affected rows means no row has this id, which is reported as an error instead
			// of silently dropping the deltas.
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
	 * For example, deltas (20, 5) with no matching row insert a row with amount 0 and revenue 0,
	 * then raise it to 20 and 5.
	 */
	public void execute(Connection conn, String provider, String providerPaymentProfile,
			String chargingService, String telco, double numOfAmount, double numOfRevenue, Date currentDate)
					throws SQLException {
		// Returns before any query so a (0, 0) call neither looks up nor creates a row.
		if (numOfAmount == 0 && numOfRevenue == 0) {
			return;
		}
		int id = checkExisted(conn, provider, providerPaymentProfile, chargingService, telco, currentDate);
		if (id <= 0) {
			id = insert(conn, provider, providerPaymentProfile, chargingService, telco, currentDate);
		}
		increase(conn, id, numOfAmount, numOfRevenue);
	}

}
