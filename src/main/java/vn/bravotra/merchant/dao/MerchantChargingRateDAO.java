/*
 * Declares the charging-rate storage contract that MerchantChargingRateDAOMongo implements below:
 * an account-checked save, a bulk cleanup, and a count plus a paged list that take the same
 * account, merchant and service filters so they describe one result set.
 */
package vn.bravotra.merchant.dao;

import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.model.MerchantChargingRate;

public interface MerchantChargingRateDAO {
	public static final String BEAN_NAME = "merchantChargingRateDAO";

	public boolean save(Account account, MerchantChargingRate merchantChargingRate);

	public void fixAllInvalidChargingRate(Account account);

	public int findTotalMerchantChargingRates(Account account, List<String> restrictedMerchants, String searchMerchant,
			List<String> merchants, List<String> chargingServices);

	public List<MerchantChargingRate> findMerchantChargingRates(Account account, List<String> restrictedMerchants,
			String searchMerchant, List<String> merchants, List<String> chargingServices, int offset, int limit);

}
