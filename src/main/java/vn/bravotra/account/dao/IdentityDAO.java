package vn.bravotra.account.dao;

import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.Identity;

public interface IdentityDAO {
	/**
	 * Saves the identity when currentLoggedInUser may change it; false otherwise or on failure.
	 */
	public boolean save(Account currentLoggedInUser, Identity identity);

	public Identity findById(String id);

	/**
	 * The identity of the merchant with this username, or null.
	 */
	public Identity findByMerchant(String username);
}
