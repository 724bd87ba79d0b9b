/*
 * Declares storage operations for merchant profiles: saving, updating one or several named fields
 * of a profile by id, lookups by id, code or merchant and status, active-profile lookups for a
 * merchant now or at a given date, and filtered counting and paging. The filtered count and list
 * take lists of contract and charging-rate models as filters, alongside merchant, status, type and
 * code lists.
 */
package vn.bravotra.merchant.dao;

import java.util.Date;
import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;

public interface MerchantProfileDAO {
	public static final String BEAN_NAME = "merchantProfileDAO";

	public boolean save(Account account, MerchantProfile merchantProfile);

	public boolean update(Account account, String profileId, String updatedFieldName, Object updatedFieldValue);

	/**
	 * Multi-field form of the update above, taking the field names and their new values as two
	 * separate arrays.
	 */
	public boolean update(Account account, String profileId, String[] updatedFieldNames, Object[] updatedFieldValues);

	public MerchantProfile findDefaultMerchantActivedProfile();

	public MerchantProfile findById(String id);

	public MerchantProfile findByCode(String code);

	public List<MerchantProfile> findByMerchant(String merchant, int status);

	public List<MerchantProfile> findByMerchant(String merchant, int status, String profileId);

	public boolean checkExistedMerchantProfile(String code);

	public MerchantProfile findMerchantActivedProfile(String merchant);

	public MerchantProfile findMerchantActivedProfile(String merchant, Date date);

	public List<MerchantProfile> findAllMerchantActivedProfiles();

	public List<MerchantProfile> findMerchantProfile4ActivationScheduler();

	public List<MerchantProfile> findMerchantInActivedProfile(String merchant, Date activedDate,
			Date excludedExpiredDate, Date excludeCodeCreatedDate, int offset, int limit);

	public int findTotalMerchantProfiles(Account account, List<String> restrictedMerchants, String searchMerchant,
			List<String> merchants, List<MerchantContract> contracts, List<MerchantChargingRate> chargingRates,
			List<Integer> statuses, List<Integer> types, List<String> codes);

	/**
	 * Takes the filters of findTotalMerchantProfiles plus lastLogins and paging, so the count does
	 * not receive the lastLogins filter.
	 */
	public List<MerchantProfile> findMerchantProfiles(Account account, List<String> restrictedMerchants,
			String searchMerchant, List<String> merchants, List<MerchantContract> contracts,
			List<MerchantChargingRate> chargingRates, List<Integer> statuses, List<Integer> types, List<String> codes,
			List<String> lastLogins, int offset, int limit);

}
