/*
 * Looks up a single wallet account row by account name, with a constant bean name for finding this
 * DAO by name.
 */
package vn.bravotra.wallet.dao;

import java.sql.SQLException;

import org.springframework.dao.DataAccessException;

import vn.bravotra.wallet.pojo.WalletAccount;

public interface WalletAccountDAO {

	public static final String BEAN_NAME = "walletAccountDAO";

	WalletAccount findWalletAccount(String account)
			throws DataAccessException, SQLException;

}
