/*
 * Paging over an account's transaction history: one call counts the rows, the other returns one
 * page of them.
 */
package vn.bravotra.wallet.dao;

import java.sql.SQLException;
import java.util.List;

import org.springframework.dao.DataAccessException;

import vn.bravotra.wallet.pojo.WalletTransaction;

public interface WalletTransactionDAO {
	public static final String BEAN_NAME = "walletTransactionDAO";

	public int findTotalTransactionByAccount(final String userName)
			throws DataAccessException, SQLException;

	/**
	 * offset is the number of rows to skip and limit is the page size.
	 */
	public List<WalletTransaction> findTransactionByAccount(String userName,
			int offset, int limit) throws DataAccessException, SQLException;

}
