package vn.bravotra.account.dao;

import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;

public interface BillingInformationDAO {
	/**
	 * Saves the billing information when currentLoggedInUser may change it; false otherwise or on
	 * failure.
	 */
	public boolean save(Account currentLoggedInUser, BillingInformation billingInformation);

	/**
	 * The billing information of the merchant with this username, or null.
	 */
	public BillingInformation findByMerchant(String username);

	public List<BillingInformation> findAll();

	/**
	 * Sets one stored field of the billing information of this username, e.g. ("billing_type",
	 * "money_order").
	 */
	public boolean update(String username, String field, Object value);
}
