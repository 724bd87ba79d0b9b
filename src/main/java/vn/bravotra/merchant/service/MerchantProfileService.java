/*
 * Declares the merchant service contract. It saves merchant contracts, charging rates and profiles
 * on behalf of an Account, and updates single profile fields. It looks up active, inactive and
 * default profiles by merchant, id, code or date. It offers counted and paged searches over
 * contracts and profiles that take the same filter lists. It also gives charging-rate lookups for
 * a profile, service and vendor. A caller can size a search with the count method and then fetch
 * it page by page with offset and limit on the matching list method.
 */
package vn.bravotra.merchant.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;

public interface MerchantProfileService {
	/**
	 * Constant name for locating the service as a bean; changing it changes every lookup that uses
	 * this constant.
	 */
	public static final String BEAN_NAME = "merchantProfileService";
	
	public boolean saveMerchantContract(MerchantContract merchantContract);
	
	public boolean saveMerchantContract(Account account, MerchantContract merchantContract);
	
	public boolean saveMerchantChargingRate(Account account, MerchantChargingRate merchantChargingRate);
	
	public boolean saveMerchantProfile(Account account, MerchantProfile merchantProfile);
	
	/**
	 * Changes one field, named by key, of the profile identified by dbId; the array overload below
	 * takes several keys and values in one call.
	 */
	public boolean updateMerchantProfile(Account account, String dbId, String key, Object value);
	
	public boolean updateMerchantProfile(Account account, String dbId, String[] key, Object[] value);
	
	/**
	 * The two flags choose whether the profile's contract and its charging rate are written along
	 * with the profile.
	 */
	public boolean saveMerchantProfile(Account account, MerchantProfile merchantProfile, boolean syncContractInfo, boolean syncCharingRates);
	
	public MerchantContract findDefaultActivedMerchantContract();
	
	public MerchantProfile findDefaultMerchantActivedProfile();

	public MerchantChargingRate findDefaultMerchantChargingRate();
	
	public MerchantProfile findMerchantActivedProfile(String merchant);
	
	public MerchantProfile findMerchantActivedProfile(String merchant, Date effectiveDate);
	
	public List<MerchantProfile> findAllMerchantActivedProfiles();
	
	public List<MerchantProfile> findMerchantProfile4ActivationScheduler();
	
	public List<MerchantProfile> findMerchantInActivedProfile(String merchant, Date date, Date fromExpiredDate, Date toExpiredDate, int offset, int limit);
	
	public MerchantProfile findMerchantProfileById(String dbId);
	
	public MerchantProfile findMerchantProfileByCode(String profileCode);
	
	public List<MerchantProfile> findMerchantProfileByMerchant(String merchant, int status);
	
	public List<MerchantProfile> findMerchantProfileByMerchant(String merchant, int status, String activatedStatus);
	
	public boolean checkExistedMerchantProfile(String merchant);
	
	public MerchantContract findMerchantContractById(String dbId);
	
	public MerchantContract findMerchantContractByMerchant(String merchant);
	
	public List<MerchantContract> findAllMerchantContracts(int offset, int limit);

	/**
	 * Counterpart of findMerchantContracts without offset and limit; pass the same filter values
	 * to both when counting and paging one search.
	 */
	public int findTotalMerchantContracts(Account account, List<String> restrictedMerchants, String searchMerchant,List<String> merchants, List<String> paymentPolicies, List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Boolean> hardCopyStatus);

	public List<MerchantContract> findMerchantContracts(Account account, List<String> restrictedMerchants, String searchMerchant,List<String> merchants, List<String> paymentPolicies, List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Boolean> hardCopyStatus, int offset, int limit);

	/**
	 * Counterpart of findMerchantProfiles without ordering, offset and limit; it takes the same
	 * filters, including the restricted and activation status lists.
	 */
	public int findTotalMerchantProfiles(Account account, List<String> restrictedMerchants, String searchMerchant,List<String> merchants, List<String> paymentPolicies, List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Integer> restrictedStatus, List<String> activedStatus);

	public List<MerchantProfile> findMerchantProfiles(Account account, List<String> restrictedMerchants, String searchMerchant,List<String> merchants, List<String> paymentPolicies, List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Integer> restrictedStatus, List<String> activedStatus, List<String> orderByFields, int offset, int limit);

	/**
	 * Returns the whole amount-threshold-to-rate table for one service and vendor; the next two
	 * overloads return a single rate for a given amount.
	 */
	public Map<Long, Double> getOrginalCharingRate(MerchantProfile merchantProfile, String chargingService,String vendor);
	
	public double getOrginalCharingRate(MerchantProfile merchantProfile, double amount, String chargingService,String vendor);
	
	public double getCharingRate(MerchantProfile merchantProfile, double amount, String chargingService,String vendor);

}
