package vn.bravotra.billing.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.utils.Utils;

/**
 * Payment providers' profiles and rates (collection ProviderProfiles), read by the reports,
 * reconciliation, routing and revenue booking.
 */
public class ProviderProfileManager {

	private MongoTemplate mongoTemplate;

	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}

	public ProviderProfile getProviderProfile(String providerCode, int status) {
		Query query = new Query(Criteria.where("providerCode").is(providerCode).and("status").is(status));
		return mongoTemplate.findOne(query, ProviderProfile.class);
	}

	public ProviderProfile getDefaultProviderActivedProfile() {
		return getProviderProfile(ProviderProfile.DEFAULT_PROVIDER, 1);
	}

	public List<ProviderProfile> getAllProviderProfiles() {
		return mongoTemplate.find(new Query(Criteria.where("status").is(1)), ProviderProfile.class);
	}

	/**
	 * The running profiles that have rates for the charging service, the default one aside.
	 */
	public List<ProviderProfile> findProviderProfiles(String chargingService) {
		List<ProviderProfile> providerProfiles = new ArrayList<ProviderProfile>();
		for (ProviderProfile providerProfile : getAllProviderProfiles()) {
			if (!ProviderProfile.DEFAULT_PROVIDER.equalsIgnoreCase(providerProfile.getProviderCode())
					&& findRates(providerProfile, chargingService, null) != null)
				providerProfiles.add(providerProfile);
		}
		return providerProfiles;
	}

	/**
	 * The percent of the highest threshold not above amount, capped at 100, from the provider's
	 * rates or else the default provider's; 0 when none applies.
	 */
	public double getOrginalCharingRateOfProviderProfile(ProviderProfile providerProfile, double amount, String chargingService, String telco) {
		Map<Long, Double> rates = findRates(providerProfile, chargingService, telco);
		if (rates == null)
			rates = findRates(getDefaultProviderActivedProfile(), chargingService, telco);
		return rate(rates, amount);
	}

	/**
	 * The same rate as a fraction: percent / 100, multiplied by 0.98 for SMS. Without useDefault
	 * only the provider's own rates count.
	 */
	public double getCharingRate(ProviderProfile providerProfile, double amount, String chargingService, String telco, boolean useDefault) {
		Map<Long, Double> rates = findRates(providerProfile, chargingService, telco);
		if (rates == null && useDefault)
			rates = findRates(getDefaultProviderActivedProfile(), chargingService, telco);
		double rate = rate(rates, amount) / 100.0;
		return "SMS".equalsIgnoreCase(chargingService) ? 0.98 * rate : rate;
	}

	/**
	 * The threshold table of the service for the telco, or its "DEFAULT" table; with a null telco
	 * the first table of the service.
	 */
	private Map<Long, Double> findRates(ProviderProfile providerProfile, String chargingService, String telco) {
		if (providerProfile == null || providerProfile.getChargingRates() == null)
			return null;
		for (Map.Entry<String, Map<String, Map<Long, Double>>> service : providerProfile.getChargingRates().entrySet()) {
			Map<String, Map<Long, Double>> telcoRates = service.getValue();
			if (!service.getKey().equalsIgnoreCase(chargingService) || telcoRates == null || telcoRates.isEmpty())
				continue;
			if (telco == null)
				return telcoRates.values().iterator().next();
			if (telcoRates.containsKey(telco))
				return telcoRates.get(telco);
			if (telcoRates.containsKey("DEFAULT"))
				return telcoRates.get("DEFAULT");
		}
		return null;
	}

	private double rate(Map<Long, Double> rates, double amount) {
		if (rates == null)
			return 0;
		double rate = 0;
		for (Map.Entry<Long, Double> rateEntry : new TreeMap<Long, Double>(rates).entrySet()) {
			if (Utils.doubleToLong(amount) >= rateEntry.getKey())
				rate = rateEntry.getValue();
		}
		return rate <= 100.0 ? rate : 100.0;
	}
}
