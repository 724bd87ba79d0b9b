/*
 * Implements the merchant service by delegating storage to three DAOs, for contracts, charging
 * rates and profiles, which are injected through setters that must run before any other call.
 * Active profiles, both per merchant and the default one, are kept in one shared in-memory cache.
 * Listing all active profiles refreshes the per-merchant entries, and the contract and
 * default-rate lookups read through the same cache. Profile searches first turn narrowing payment,
 * contract-type and charging-service filters into lists of matching contracts and charging rates,
 * then hand those to the profile DAO. Rate lookups walk a service-to-vendor-to-threshold table on
 * the merchant's profile, falling back to the default active profile's table.
 */
package vn.bravotra.merchant.service.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import vn.bravotra.account.model.Account;
import vn.bravotra.cache.dynacache.PassiveDynaCache;
import vn.bravotra.cache.dynacache.PassiveDynaHashTableCache;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.dao.MerchantChargingRateDAO;
import vn.bravotra.merchant.dao.MerchantContractDAO;
import vn.bravotra.merchant.dao.MerchantProfileDAO;
import vn.bravotra.merchant.model.MerchantChargingRate;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.merchantprofile.util.MerchantProfileUtil;
import vn.bravotra.utils.Utils;

public class MerchantProfileServiceImpl implements MerchantProfileService {

	private MerchantChargingRateDAO merchantChargingRateDAO;
	
	private MerchantContractDAO merchantContractDAO;
	
	private MerchantProfileDAO merchantProfileDAO;
	
	/**
	 * Shared by every cached lookup below and built with the argument 1000; saves and updates
	 * never touch it, so a changed profile reaches cached readers only after its 30*60 = 1800
	 * lifetime runs out.
	 */
	private PassiveDynaCache passiveDynaCache = new PassiveDynaHashTableCache(1000);
	
	/**
	 * Same text as the DEFAULT vendor key that the rate lookups fall back to when a service has no
	 * entry for the requested vendor.
	 */
	private static final String DEFAULT_VENDOR = "DEFAULT";
	
	public void setMerchantChargingRateDAO(MerchantChargingRateDAO merchantChargingRateDAO) {
		this.merchantChargingRateDAO = merchantChargingRateDAO;
	}

	public void setMerchantContractDAO(MerchantContractDAO merchantContractDAO) {
		this.merchantContractDAO = merchantContractDAO;
	}

	public void setMerchantProfileDAO(MerchantProfileDAO merchantProfileDAO) {
		this.merchantProfileDAO = merchantProfileDAO;
	}
	
	@Override
	public boolean saveMerchantContract(MerchantContract merchantContract) {
		return merchantContractDAO.save(merchantContract);
	}

	@Override
	public boolean saveMerchantContract(Account account, MerchantContract merchantContract) {
		return merchantContractDAO.save(account, merchantContract);
	}

	@Override
	public boolean saveMerchantChargingRate(Account account, MerchantChargingRate merchantChargingRate) {
		return merchantChargingRateDAO.save(account, merchantChargingRate);
	}

	@Override
	public boolean saveMerchantProfile(Account account, MerchantProfile merchantProfile) {
		// A profile for which MerchantProfileUtil.verifyActivedProfile returns true is refused
		// with false, and nothing is written.
		if (MerchantProfileUtil.verifyActivedProfile(merchantProfile)) {
			return false;
		}
		
		return merchantProfileDAO.save(account, merchantProfile);
	}
	
	@Override
	public boolean updateMerchantProfile(Account account, String dbId, String key, Object value) {
		return merchantProfileDAO.update(account, dbId, key, value);
	}

	@Override
	public boolean updateMerchantProfile(Account account, String dbId, String[] key, Object[] value) {
		return merchantProfileDAO.update(account, dbId, key, value);
	}
	
	@Override
	public boolean saveMerchantProfile(Account account, MerchantProfile merchantProfile, boolean syncContractInfo, boolean syncCharingRates) {
		// Same refusal as the two-argument save, checked before either sync so that a refused
		// profile writes neither contract nor rate.
		if (MerchantProfileUtil.verifyActivedProfile(merchantProfile)) {
			return false;
		}
		
		// The contract is written first; a null contract is skipped, but a failed contract save
		// returns false before the rate and the profile are written.
		if (syncContractInfo) {
			MerchantContract merchantContract = merchantProfile.getContractInfo();
			
			if (merchantContract != null && !merchantContractDAO.save(account, merchantProfile.getContractInfo())) {
				return false;
			}
		}
		
		if (syncCharingRates) {
			MerchantChargingRate merchantChargingRate = merchantProfile.getMerchantChargingRate();
			
			// A rate flagged as default is not saved again; only a non-default rate is written,
			// and its failure stops the save before the profile.
			if (!merchantChargingRate.getIs_default() && !merchantChargingRateDAO.save(account, merchantChargingRate)) {
				return false;
			}
			
			merchantProfile.setMerchantChargingRate(merchantChargingRate);
		}
		
		return merchantProfileDAO.save(account, merchantProfile);
	}

	@Override
	public MerchantContract findDefaultActivedMerchantContract() {
		// Reads through the cached default profile, so it returns null whenever no default active
		// profile exists.
		MerchantProfile defaultMerchantProfile = findDefaultMerchantActivedProfile();
		
		if (defaultMerchantProfile != null) {
			return defaultMerchantProfile.getContractInfo();
		}
				
		return null;
	}

	@Override
	public MerchantProfile findDefaultMerchantActivedProfile() {
		// Fixed key, unlike the per-merchant keys, so the one default profile is shared by every
		// rate fallback in this class.
		String cacheKey = "default_merchant_actived_profile";
		
		MerchantProfile defaultMerchantActivedProfile = (MerchantProfile)passiveDynaCache.getCachedItem(cacheKey);
		
		// A miss goes to the DAO; a null result is not cached, so while no default profile exists
		// every call reaches the DAO.
		if (defaultMerchantActivedProfile == null) {
			defaultMerchantActivedProfile = merchantProfileDAO.findDefaultMerchantActivedProfile();
						
			if (defaultMerchantActivedProfile != null) {
				passiveDynaCache.setCachedItem(cacheKey, defaultMerchantActivedProfile, 30*60);
			}
		}
		
		return defaultMerchantActivedProfile;
	}

	@Override
	public MerchantChargingRate findDefaultMerchantChargingRate() {
		// Taken from the cached default profile, so the rate object is the same one the rate
		// fallbacks below read.
		MerchantProfile defaultMerchantProfile = findDefaultMerchantActivedProfile();
		
		if (defaultMerchantProfile != null) {
			return defaultMerchantProfile.getMerchantChargingRate();
		}
				
		return null;
	}
	
	@Override
	public List<MerchantProfile> findAllMerchantActivedProfiles() {
		List<MerchantProfile> result = merchantProfileDAO.findAllMerchantActivedProfiles();
		
		if (result != null && result.size() > 0) {
			for (MerchantProfile merchantActivedProfile : result) {
				try{
					// Uses the exact key format of findMerchantActivedProfile(String), so this
					// call warms the cache for later single-merchant lookups; a profile whose
					// merchant throws here is printed, skipped for caching and still returned in
					// the list.
					String cacheKey = merchantActivedProfile.getMerchant().toLowerCase() + "_merchant_actived_profile";
					passiveDynaCache.setCachedItem(cacheKey, merchantActivedProfile, 30*60);
				}catch(Exception e){
					e.printStackTrace();
				}
				
			}
		}
		
		return result;
	}

	@Override
	public List<MerchantProfile> findMerchantProfile4ActivationScheduler() {
		return merchantProfileDAO.findMerchantProfile4ActivationScheduler();
	}

	@Override
	public List<MerchantProfile> findMerchantInActivedProfile(String merchant, Date date, Date fromExpiredDate, Date toExpiredDate, int offset, int limit) {
		return merchantProfileDAO.findMerchantInActivedProfile(merchant, date, fromExpiredDate, toExpiredDate, offset, limit);
	}

	@Override
	public MerchantProfile findMerchantActivedProfile(String merchant) {
		// Key is lowercased, so "ABC" and "abc" share one cache entry; a null merchant throws
		// NullPointerException before any lookup.
		String cacheKey = merchant.toLowerCase() + "_merchant_actived_profile";
		
		MerchantProfile merchantActivedProfile = (MerchantProfile)passiveDynaCache.getCachedItem(cacheKey);
		
		if (merchantActivedProfile == null) {
			// The DAO receives the merchant as given, not lowercased; only a non-null result is
			// cached.
			merchantActivedProfile = merchantProfileDAO.findMerchantActivedProfile(merchant);
						
			if (merchantActivedProfile != null) {
				passiveDynaCache.setCachedItem(cacheKey, merchantActivedProfile, 30*60);
			}
		}
		
		return merchantActivedProfile;
	}

	@Override
	public MerchantProfile findMerchantActivedProfile(String merchant, Date date) {
		// Date-specific lookups bypass the cache, which holds only the dateless result per
		// merchant.
		return merchantProfileDAO.findMerchantActivedProfile(merchant, date);
	}

	@Override
	public MerchantProfile findMerchantProfileById(String dbId) {
		return merchantProfileDAO.findById(dbId);
	}
	
	@Override
	public MerchantProfile findMerchantProfileByCode(String profileCode) {
		return merchantProfileDAO.findByCode(profileCode);
	}

	@Override
	public List<MerchantProfile> findMerchantProfileByMerchant(String merchant, int status) {
		return merchantProfileDAO.findByMerchant(merchant, status);
	}

	@Override
	public List<MerchantProfile> findMerchantProfileByMerchant(String merchant, int status, String activatedStatus) {
		return merchantProfileDAO.findByMerchant(merchant, status, activatedStatus);
	}

	@Override
	public boolean checkExistedMerchantProfile(String merchant) {
		return merchantProfileDAO.checkExistedMerchantProfile(merchant);
	}

	@Override
	public MerchantContract findMerchantContractById(String dbId) {
		return merchantContractDAO.findById(dbId);
	}
	
	@Override
	public MerchantContract findMerchantContractByMerchant(String merchant) {
		// Prefers the contract on the cached active profile and returns it even when it is null;
		// the DAO search across all contract statuses runs only when the merchant has no active
		// profile.
		MerchantProfile merchantActivedProfile = findMerchantActivedProfile(merchant);
		
		if (merchantActivedProfile != null) {
			return merchantActivedProfile.getContractInfo();
		}
		
		return merchantContractDAO.findByMerchant(merchant, MerchantContract.ALL_MERCHANT_CONTRACT_STATUS);
	}

	@Override
	public List<MerchantContract> findAllMerchantContracts(int offset, int limit) {
		return merchantContractDAO.findAllMerchantContracts(offset, limit);
	}

	@Override
	public int findTotalMerchantContracts(Account account, List<String> restrictedMerchants, String searchMerchant,List<String> merchants,
			List<String> paymentPolicies, List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Boolean> hardCopyStatus){
		return merchantContractDAO.findTotalMerchantContracts(account, restrictedMerchants, searchMerchant, merchants, paymentPolicies, contractTypes, chargingServices, status, hardCopyStatus);
	}

	@Override
	public List<MerchantContract> findMerchantContracts(Account account, List<String> restrictedMerchants, String searchMerchant,List<String> merchants,
			List<String> paymentPolicies, List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Boolean> hardCopyStatus, int offset, int limit) {
		return merchantContractDAO.findMerchantContracts(account, restrictedMerchants, searchMerchant, merchants, paymentPolicies, contractTypes, chargingServices, status, hardCopyStatus, offset, limit);
	}

	@Override
	public int findTotalMerchantProfiles(Account account, List<String> restrictedMerchants, String searchMerchant,List<String> merchants,
			List<String> paymentPolicies, List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Integer> restrictedStatus, List<String> activedStatus) {
		List<MerchantContract> contracts = null;
		
		// Contracts are resolved only when a filter narrows: a list that is null, empty or
		// contains every known value adds nothing to the test. Example: paymentPolicies equal to
		// the full ALL_MERCHANT_PROFILE_PAYMENT_POLICY list, with the other two lists empty, skips
		// this query and leaves contracts null.
		if ((paymentPolicies != null && paymentPolicies.size() > 0 && !paymentPolicies.containsAll(MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY))
				|| (contractTypes != null && contractTypes.size() > 0 && !contractTypes.containsAll(MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE)) 
				|| (chargingServices != null && chargingServices.size() > 0 && !chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES)))) {
			int contractOffset = 0;
			int contractLimit = 0;
			List<Integer> contractStatus = null;
			List<Boolean> contractHardCopyStatus = null;
			
			// The contract query gets the merchant and narrowing filters but zero offset and limit
			// and null status and hard-copy lists, so the profile status filters are not applied
			// to contracts here.
			contracts = merchantContractDAO.findMerchantContracts(account, restrictedMerchants, searchMerchant, merchants, paymentPolicies, contractTypes, chargingServices, contractStatus, contractHardCopyStatus, contractOffset, contractLimit);
		}
		
		List<MerchantChargingRate> chargingRates = null;
		
		// Charging rates use the same narrowing test on chargingServices alone, so a
		// charging-service filter narrows both contracts and rates.
		if (chargingServices != null && chargingServices.size() > 0 && !chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES))) {
			int chargingRateOffset = 0;
			int chargingRateLimit = 0;
			
			chargingRates = merchantChargingRateDAO.findMerchantChargingRates(account, restrictedMerchants, searchMerchant, merchants, chargingServices, chargingRateOffset, chargingRateLimit);
		}
		
		// The resolved contract and rate lists, or null when no filter narrowed, stand in for the
		// raw policy, type and service filters at the profile DAO.
		return merchantProfileDAO.findTotalMerchantProfiles(account, restrictedMerchants, searchMerchant, merchants, contracts, chargingRates, status, restrictedStatus, activedStatus);
	}

	@Override
	public List<MerchantProfile> findMerchantProfiles(Account account, List<String> restrictedMerchants, String searchMerchant,List<String> merchants,
			List<String> paymentPolicies, List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Integer> restrictedStatus, List<String> activedStatus, List<String> orderByFields, int offset, int limit) {
		// Resolves contracts and rates exactly as findTotalMerchantProfiles does; keep the two in
		// step so that counts and pages rest on the same filters.
		List<MerchantContract> contracts = null;
		
		if ((paymentPolicies != null && paymentPolicies.size() > 0 && !paymentPolicies.containsAll(MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY))
				|| (contractTypes != null && contractTypes.size() > 0 && !contractTypes.containsAll(MerchantContract.ALL_MERCHANT_PROFILE_CONTRACT_TYPE)) 
				|| (chargingServices != null && chargingServices.size() > 0 && !chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES)))) {
			int contractOffset = 0;
			int contractLimit = 0;
			List<Integer> contractStatus = null;
			List<Boolean> contractHardCopyStatus = null;
			
			contracts = merchantContractDAO.findMerchantContracts(account, restrictedMerchants, searchMerchant, merchants, paymentPolicies, contractTypes, chargingServices, contractStatus, contractHardCopyStatus, contractOffset, contractLimit);
		}
		
		List<MerchantChargingRate> chargingRates = null;
		
		if (chargingServices != null && chargingServices.size() > 0 && !chargingServices.containsAll(Arrays.asList(SharedConstants.ALL_ACTIVED_CHARGING_SERVICES))) {
			int chargingRateOffset = 0;
			int chargingRateLimit = 0;
			
			chargingRates = merchantChargingRateDAO.findMerchantChargingRates(account, restrictedMerchants, searchMerchant, merchants, chargingServices, chargingRateOffset, chargingRateLimit);
		}
		
		return merchantProfileDAO.findMerchantProfiles(account, restrictedMerchants, searchMerchant,merchants, contracts, chargingRates, status, restrictedStatus, activedStatus, orderByFields, offset, limit);
	}

	@Override
	public Map<Long, Double> getOrginalCharingRate(MerchantProfile merchantProfile, String service, String vendor) {
		// Table shape is service name to vendor to amount threshold to rate.
		Map<String, Map<String, Map<Long, Double>>> chargingRatesMap = null;
		Map<String, Map<Long, Double>> chargingRates = null;
		
		try {
			chargingRatesMap = merchantProfile.getMerchantChargingRate().getChargingRates();
			
			if (chargingRatesMap != null) {
				// The first service key, in the map's iteration order, that equals the requested
				// service ignoring case and holds either the vendor or a DEFAULT entry is used; a
				// match holding neither is passed over.
				for (String chargingService : chargingRatesMap.keySet()) {
					if (service.equalsIgnoreCase(chargingService) && (chargingRatesMap.get(chargingService).containsKey(vendor) || chargingRatesMap.get(chargingService).containsKey("DEFAULT"))) {
						chargingRates = chargingRatesMap.get(chargingService);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			// Falls back to the default active profile's table only when the merchant's own table
			// gave nothing; if no default profile exists, the exception is printed and the result
			// stays null.
			if (chargingRates == null) {
				MerchantProfile defaultActivedProfile = findDefaultMerchantActivedProfile();

				chargingRatesMap = defaultActivedProfile.getMerchantChargingRate().getChargingRates();
				
				if (chargingRatesMap != null) {
					for (String chargingService : chargingRatesMap.keySet()) {
						if (service.equalsIgnoreCase(chargingService) && (chargingRatesMap.get(chargingService).containsKey(vendor) || chargingRatesMap.get(chargingService).containsKey("DEFAULT"))) {
							chargingRates = chargingRatesMap.get(chargingService);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (chargingRates == null) {
				return null;
			}
			
			// The vendor entry wins over DEFAULT; the TreeMap copy orders thresholds ascending and
			// is a separate map from the profile's own table.
			Map<Long, Double> vendorRates = new TreeMap<Long, Double>(chargingRates.containsKey(vendor) ? chargingRates.get(vendor) : chargingRates.get("DEFAULT"));
			
			return vendorRates;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	@Override
	public double getOrginalCharingRate(MerchantProfile merchantProfile, double amount, String service, String vendor) {
		Map<String, Map<String, Map<Long, Double>>> chargingRatesMap = null;
		Map<String, Map<Long, Double>> chargingRates = null;
		
		try {
			// Chooses the service table exactly as the map-returning overload does, including the
			// fallback to the default profile.
			chargingRatesMap = merchantProfile.getMerchantChargingRate().getChargingRates();
			
			if (chargingRatesMap != null) {
				for (String chargingService : chargingRatesMap.keySet()) {
					if (service.equalsIgnoreCase(chargingService) && (chargingRatesMap.get(chargingService).containsKey(vendor) || chargingRatesMap.get(chargingService).containsKey("DEFAULT"))) {
						chargingRates = chargingRatesMap.get(chargingService);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (chargingRates == null) {
				MerchantProfile defaultActivedProfile = findDefaultMerchantActivedProfile();

				chargingRatesMap = defaultActivedProfile.getMerchantChargingRate().getChargingRates();
				
				if (chargingRatesMap != null) {
					for (String chargingService : chargingRatesMap.keySet()) {
						if (service.equalsIgnoreCase(chargingService) && (chargingRatesMap.get(chargingService).containsKey(vendor) || chargingRatesMap.get(chargingService).containsKey("DEFAULT"))) {
							chargingRates = chargingRatesMap.get(chargingService);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (chargingRates == null) {
				return 0.0;
			}
			
			Map<Long, Double> vendorRates = new TreeMap<Long, Double>(chargingRates.containsKey(vendor) ? chargingRates.get(vendor) : chargingRates.get("DEFAULT"));
			
			if (vendorRates == null || vendorRates.size() <= 0) {
				return 0.0;
			}
			
			// Example: thresholds {0: 2.5, 100000: 2.0, 500000: 1.5} and amount 250000 reach 0 and
			// 100000, so rate ends at 2.0; an amount below the smallest threshold leaves rate at
			// 0.
			double rate = 0;
			
			// rates are keyed by amount threshold; the last threshold reached wins
			for (Map.Entry<Long,Double> rateEntry: vendorRates.entrySet()){
				// The amount is converted with Utils.doubleToLong before it is compared with the
				// long thresholds.
				if (Utils.doubleToLong(amount)>=rateEntry.getKey()){
					rate= rateEntry.getValue().doubleValue();
				}
			}
			
			// The result is a percentage capped at 100, so a stored rate of 120 comes back as 100.
			rate = (rate <= 100.0) ? rate : 100.0;
			
			return rate;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Any failure while reading the vendor table yields 0.0 rather than an exception, the same
		// value as when no table is found.
		return 0.0;
	}
	
	@Override
	public double getCharingRate(MerchantProfile merchantProfile, double amount, String service, String vendor) {
		Map<String, Map<String, Map<Long, Double>>> chargingRatesMap = null;
		Map<String, Map<Long, Double>> chargingRates = null;
		
		try {
			// Finds the table and threshold rate exactly as the amount overload of
			// getOrginalCharingRate does, then turns the capped percentage into a fraction.
			chargingRatesMap = merchantProfile.getMerchantChargingRate().getChargingRates();
			
			if (chargingRatesMap != null) {
				for (String chargingService : chargingRatesMap.keySet()) {
					if (service.equalsIgnoreCase(chargingService) && (chargingRatesMap.get(chargingService).containsKey(vendor) || chargingRatesMap.get(chargingService).containsKey("DEFAULT"))) {
						chargingRates = chargingRatesMap.get(chargingService);
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (chargingRates == null) {
				MerchantProfile defaultActivedProfile = findDefaultMerchantActivedProfile();

				chargingRatesMap = defaultActivedProfile.getMerchantChargingRate().getChargingRates();
				
				if (chargingRatesMap != null) {
					for (String chargingService : chargingRatesMap.keySet()) {
						if (service.equalsIgnoreCase(chargingService) && (chargingRatesMap.get(chargingService).containsKey(vendor) || chargingRatesMap.get(chargingService).containsKey("DEFAULT"))) {
							chargingRates = chargingRatesMap.get(chargingService);
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			if (chargingRates == null) {
				return 0.0;
			}
			
			Map<Long, Double> vendorRates = new TreeMap<Long, Double>(chargingRates.containsKey(vendor) ? chargingRates.get(vendor) : chargingRates.get("DEFAULT"));
			
			if (vendorRates == null || vendorRates.size() <= 0) {
				return 0.0;
			}
			
			double rate = 0;
			
			// rates are keyed by amount threshold; the last threshold reached wins
			for (Map.Entry<Long,Double> rateEntry: vendorRates.entrySet()){
				if (Utils.doubleToLong(amount)>=rateEntry.getKey()){
					rate= rateEntry.getValue().doubleValue();
				}
			}
			
			rate = (rate <= 100.0) ? rate : 100.0;
			
			// For the SMS service, matched ignoring case, the fraction is also multiplied by 0.98:
			// a 2.0 percent rate gives 0.0196 against 0.02 for other services, and the 100 cap
			// makes 1.0, or 0.98 for SMS, the largest result.
			if("SMS".equalsIgnoreCase(service)){
				rate = (0.98*(rate/100.0));
			}
			else{
				rate = (rate/100.0);
			}
			return rate;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Failures fall through to 0.0, which callers cannot tell apart from a genuine zero rate.
		return 0.0;
	}
}
