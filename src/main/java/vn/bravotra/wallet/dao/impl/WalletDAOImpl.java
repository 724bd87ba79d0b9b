/*
 * Plain JDBC implementation of wallet account and ledger operations on a Connection the caller
 * owns; no method here commits, rolls back or closes it, so grouping calls into one transaction is
 * up to the caller. checkExisted and getBalance read the accounts table by account name.
 * initAccount inserts a zero-balance row once checkExisted finds none. deposit moves an amount
 * from the fixed account "mbank" to a target account and writes a debit row and a credit row to
 * the transactions table. Each method closes the statements and result sets it opens in a finally
 * block and ignores errors from close.
 */
package vn.bravotra.wallet.dao.impl;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import vn.bravotra.wallet.common.WalletUtils;
import vn.bravotra.wallet.dao.WalletDAO;

public class WalletDAOImpl implements WalletDAO {

	/**
	 * Returns the id of the first matching accounts row, or 0 when none matches; initAccount
	 * treats a positive result as existence.
	 */
	@Override
	public int checkExisted(Connection conn, String walletAccount)
			throws SQLException {
		int result = 0;
		String strSQL = "SELECT `id` FROM `wallet`.`accounts` WHERE `account` =?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSQL);
			int index = 1;
			pstmt.setString(index++, walletAccount);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt("id");
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException logOrIgnore) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException logOrIgnore) {
				}
			}
		}
		return result;
	}

	/**
	 * Returns the generated id of the new row; a name for which checkExisted returns a positive id
	 * fails with an SQLException before any insert.
	 */
	@Override
	public int initAccount(Connection conn, String walletAccount)
			throws SQLException {
		int id = checkExisted(conn, walletAccount);
		if (id > 0) {
			throw new SQLException("Account " + walletAccount
					+ " already existed!");
		}
		int result = 0;
		String strSQL = "INSERT INTO `wallet`.`accounts` (`account`, `balance`, `available_balance`, `ctime`, `utime`) VALUES (?,?,?,?,?)";
		PreparedStatement pstmt = null;
		ResultSet generatedKeys = null;
		try {
			// RETURN_GENERATED_KEYS is needed for getGeneratedKeys below to yield the new row's
			// id.
			pstmt = conn.prepareStatement(strSQL,
					PreparedStatement.RETURN_GENERATED_KEYS);
			int index = 1;
			pstmt.setString(index++, walletAccount);
			// balance and available_balance both start at 0.
			pstmt.setDouble(index++, 0);
			pstmt.setDouble(index++, 0);
			// Date here is java.sql.Date, built from the current millisecond value of a
			// java.util.Date.
			pstmt.setDate(index++, new Date(new java.util.Date().getTime()));
			pstmt.setDate(index++, new Date(new java.util.Date().getTime()));

			int affectedRows = pstmt.executeUpdate();

			// Both a zero row count and a missing key become an SQLException, so the method
			// returns normally only with a key read from the driver.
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
				} catch (SQLException logOrIgnore) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException logOrIgnore) {
				}
			}
		}
		return result;
	}

	/**
	 * Unlike checkExisted, an unknown account throws instead of giving 0, so a 0 result means a
	 * stored balance of zero.
	 */
	@Override
	public double getBalance(Connection conn, String account)
			throws SQLException {
		double result = 0;
		String strSQL = "SELECT `id`, `balance` FROM `wallet`.`accounts` WHERE `account` =?";
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement(strSQL);
			int index = 1;
			pstmt.setString(index++, account);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				result = rs.getDouble("balance");
			} else {
				throw new SQLException("Account " + account + " not exists!");
			}
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException logOrIgnore) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException logOrIgnore) {
				}
			}
		}
		return result;
	}

	/**
	 * Debits "mbank" and credits targetAccount by the same amount under one shared transactionRef,
	 * writing a "d" row for mbank and a "c" row for the target, both tagged with
	 * transactionSourceRef and ctime. The steps run in order on the caller's connection; whether
	 * earlier steps are undone after a later exception depends on the caller's transaction.
	 */
	@Override
	public void deposit(Connection conn, double amount, String targetAccount,
			String content, String transactionService, String chargingType,
			String transactionSourceRef, java.util.Date ctime)
			throws SQLException {
		// Nothing to do for a non-positive amount
		if (amount <= 0) {
			return;
		}
		// Initiate variables
		PreparedStatement pstmt = null;
		// rs from the duplicate check stays open until finally; only pstmt is replaced between
		// steps.
		ResultSet rs = null;
		try {
			// Check existed transactionSourceRef
			String strSQL = "SELECT `id` FROM `wallet`.`transactions` WHERE `transaction_source_ref` =?";
			pstmt = conn.prepareStatement(strSQL);
			int index = 1;
			pstmt.setString(index++, transactionSourceRef);
			rs = pstmt.executeQuery();
			// An existing row with the same source ref aborts before any balance changes, so a
			// second call for the same source record throws instead of paying twice.
			if (rs.next()) {
				throw new SQLException("Transactions with the SourceRef "
						+ transactionSourceRef + " already exists");
			}

			// generate transactionRef
			String transactionRef = WalletUtils.generateTransactionRef();

			// Debit BANK
			// The stored balance is changed relative to its current value in SQL, and the
			// balance written to the log row is read back after that update.
			strSQL = "UPDATE `wallet`.`accounts` SET `balance` = `balance` - ? WHERE `account`  = ?";
			// Each earlier statement is closed before pstmt is reassigned, because finally closes
			// only the last one.
			pstmt.close();
			pstmt = conn.prepareStatement(strSQL);
			index = 1;
			pstmt.setDouble(index++, amount);
			pstmt.setString(index++, "mbank");
			int affectedRows = pstmt.executeUpdate();
			// Zero affected rows means there is no "mbank" row.
			if (affectedRows == 0) {
				throw new SQLException(
						"Update BANK's balance failed, no rows affected.");
			}
			// Read back after the update, so the debit row records mbank's balance after this
			// debit: 1000 with an amount of 200 is logged as 800.
			double afterBankBalance = this.getBalance(conn, "mbank");

			// Create BANK's transaction
			strSQL = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			pstmt.close();
			pstmt = conn.prepareStatement(strSQL);
			index = 1;
			pstmt.setDouble(index++, amount);
			pstmt.setString(index++, content);
			// "d" marks the debit leg; the credit leg below uses "c".
			pstmt.setString(index++, "d");
			pstmt.setString(index++, transactionRef);
			pstmt.setString(index++, "mbank");
			// Each leg gets its own transaction id, while transactionRef is shared by both.
			pstmt.setString(index++, WalletUtils.generateTransactionId());
			// ctime must be non-null, because getTime is called on it for both rows.
			pstmt.setTimestamp(index++, new Timestamp(ctime.getTime()));
			pstmt.setString(index++, transactionService);
			pstmt.setString(index++, "Completed");
			pstmt.setDouble(index++, afterBankBalance);
			pstmt.setString(index++, chargingType);
			pstmt.setString(index++, transactionSourceRef);
			affectedRows = pstmt.executeUpdate();
			if (affectedRows == 0) {
				throw new SQLException(
						"Create BANK's transaction failed, no rows affected.");
			}

			// Deposit to targetAccount
			double beforeAccountBalance = this.getBalance(conn, targetAccount);
			// getBalance above runs before this update and throws for an unknown targetAccount, so
			// that case stops before the credit.
			strSQL = "UPDATE `wallet`.`accounts` SET `balance` = `balance` + ? WHERE `account`  = ?";
			pstmt.close();
			pstmt = conn.prepareStatement(strSQL);
			index = 1;
			pstmt.setDouble(index++, amount);
			pstmt.setString(index++, targetAccount);
			affectedRows = pstmt.executeUpdate();
			if (affectedRows == 0) {
				throw new SQLException("Update " + targetAccount
						+ "'s balance failed, no rows affected.");
			}

			// Create targetAccount's transaction
			strSQL = "INSERT `wallet`.`transactions` (`transaction_amount`, `transaction_content`, `transaction_type`, `transaction_ref`, `account`, `transaction_id`, `ctime`, `transaction_service`, `transaction_status`, `balance`, `charging_type`, `transaction_source_ref`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
			pstmt.close();
			pstmt = conn.prepareStatement(strSQL);
			index = 1;
			pstmt.setDouble(index++, amount);
			pstmt.setString(index++, content);
			pstmt.setString(index++, "c");
			pstmt.setString(index++, transactionRef);
			pstmt.setString(index++, targetAccount);
			pstmt.setString(index++, WalletUtils.generateTransactionId());
			pstmt.setTimestamp(index++, new Timestamp(ctime.getTime()));
			pstmt.setString(index++, transactionService);
			pstmt.setString(index++, "Completed");
			// The credit row's balance is computed rather than read back: 500 before with an
			// amount of 200 logs 700.
			pstmt.setDouble(index++, beforeAccountBalance + amount);
			pstmt.setString(index++, chargingType);
			pstmt.setString(index++, transactionSourceRef);
			affectedRows = pstmt.executeUpdate();
			if (affectedRows == 0) {
				throw new SQLException("Create " + targetAccount
						+ "'s transaction failed, no rows affected.");
			}

		} finally {
			// Always close open resources.
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException logOrIgnore) {
				}
			}
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException logOrIgnore) {
				}
			}
		}
	}
}
