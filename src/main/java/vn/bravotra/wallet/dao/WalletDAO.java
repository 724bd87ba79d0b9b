/*
 * JDBC wallet operations that run on a Connection the caller supplies, so several calls can share
 * one connection and whatever transaction the caller opens on it.
 */
package vn.bravotra.wallet.dao;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

public interface WalletDAO {

	public int checkExisted(Connection conn, String account) throws SQLException;

	public int initAccount(Connection conn, String account) throws SQLException;

	public double getBalance(Connection conn, String account)
			throws SQLException;

	/**
	 * Moves amount from a fixed system account to the named account and records both legs.
	 */
	public void deposit(Connection conn, double amount, String account,
			String content, String transactionService, String chargingType,
			String transactionSourceRef, Date ctime) throws SQLException;

}
