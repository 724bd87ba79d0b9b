/*
 * Rebuilds the card-charging route table for every active merchant plus the default merchant. For
 * each operator code it scores every provider that accepts the merchant and keeps the providers in
 * descending score order. route gathers merchants and providers, then calls routeCardCharging.
 * That method opens one JDBC connection shared by both payment extractors, computes rates and day
 * counts, and builds a RoutingWeight for each qualifying provider. If any merchant got routes, it
 * replaces the MongoDB collection with the new profiles. All collaborators arrive through setters
 * and must be set before route runs.
 */
package vn.bravotra.routing.service;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.springframework.data.mongodb.core.MongoTemplate;

import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.routing.model.CardRoutingProfile;
import vn.bravotra.routing.model.RoutingWeight;
import vn.bravotra.wallet.extractor.MerchantPaymentProfileExtractor;
import vn.bravotra.wallet.extractor.ProviderPaymentProfileExtractor;

public class ChargingProfileRouter {
	
	private static Logger logger = Logger.getLogger(ChargingProfileRouter.class);
	
	private DataSource dataSource;
	private MongoTemplate mongoTemplate;
	private MerchantProfileService merchantProfileService;
	private ProviderProfileManager providerProfileManager;
	private MerchantPaymentProfileExtractor merchantPaymentProfileExtractor;
	private ProviderPaymentProfileExtractor providerPaymentProfileExtractor;
	
	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}
	
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}
	
	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}
	
	public void setProviderProfileManager(ProviderProfileManager providerProfileManager) {
		this.providerProfileManager = providerProfileManager;
	}
	
	public ProviderProfileManager getProviderProfileManager() {
		return providerProfileManager;
	}

	public void setMerchantPaymentProfileExtractor(MerchantPaymentProfileExtractor merchantPaymentProfileExtractor) {
		this.merchantPaymentProfileExtractor = merchantPaymentProfileExtractor;
	}
	
	public void setProviderPaymentProfileExtractor(ProviderPaymentProfileExtractor providerPaymentProfileExtractor) {
		this.providerPaymentProfileExtractor = providerPaymentProfileExtractor;
	}
  
	/**
	 * Sets the order of the operator loop. A code becomes a routing key for a merchant only when
	 * at least one provider qualifies for it.
	 */
	public static final String[] MOBILE_OPERATORS = {
		"VNP", "VMS", "VTM", "VNM", "GATE", "VCOIN", "ZING"
	};

    public final String SPECIAL_MERCHANTS = "|cmnonline|scoin|sample_user01|sample_user02|newcompany|";
	
    /**
     * Returns the fixed bonus component of a score. For card charging it returns 1000 when the
     * provider has the first code checked and accepts the merchant's contract and policy. It also
     * returns 1000 when the provider has the second code and the merchant is one of the three
     * codes listed inline. Every other case returns 1. A bonus of 1000 usually outweighs the other
     * components. The merchant's contract info is read first, so it must be non-null.
     */
    public static int getW2i(String chargingService, String telco, MerchantProfile merchantProfile, ProviderProfile providerProfile) {
		// Merchant
		String merchant = merchantProfile.getMerchant();
		String merchantContract = merchantProfile.getContractInfo().getContractType();
		String merchantPaymentPolicy = merchantProfile.getContractInfo().getPaymentPolicy();

		// Provider
		if ("CARD".equalsIgnoreCase(chargingService)) {
		    // DIRECT BILLING 03
		    if ("1pay_home_direct_3".equalsIgnoreCase(providerProfile.getProviderCode()) &&
		    		providerProfile.accept(chargingService, merchant, merchantContract, merchantPaymentPolicy)) {
		    	return 1000;
		    }

		    // Cac merchant dac biet
		    if ("home_direct_2".equalsIgnoreCase(providerProfile.getProviderCode())
			    && (
				"cmnonline".equalsIgnoreCase(merchantProfile.getMerchant()) || 
				"scoin".equalsIgnoreCase(merchantProfile.getMerchant())	||
				"sample_user01".equalsIgnoreCase(merchantProfile.getMerchant())
			    )
		    ) {
		    	return 1000;
		    }
		}
		
		return 1;
    }
  
    /**
     * Counts whole days from d1 to d2, truncated toward zero. Dates 36 hours apart give 1, and a
     * d2 earlier than d1 gives a negative count. Any exception, such as from a null date, is
     * printed and yields 0.
     */
    public static int daysBetween(Date d1, Date d2) {
    	try {
    	    return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		return 0;
    	}
    }
    
    /**
     * Returns a new LinkedHashMap with the same entries ordered by RoutingWeight.compareTo,
     * descending when asc is false. Weights 5, 12 and 0 come out as 12, 5, 0. Collections.sort is
     * stable, so equal weights keep the input map's iteration order.
     */
    public static Map<String, RoutingWeight> sortByComparator(Map<String, RoutingWeight> unsortMap, final boolean asc) {
    	// Convert Map to List
		List<Map.Entry<String, RoutingWeight>> list = new LinkedList<Map.Entry<String, RoutingWeight>>(unsortMap.entrySet());
	 
		// Sort list with comparator, to compare the Map values
		Collections.sort(list, new Comparator<Map.Entry<String, RoutingWeight>>() {
			@Override
			public int compare(Map.Entry<String, RoutingWeight> o1, Map.Entry<String, RoutingWeight> o2) {
				if (asc)
					return (o1.getValue()).compareTo(o2.getValue());
				else
					return (o2.getValue()).compareTo(o1.getValue());
			}
		});
	 
		// Convert sorted map back to a Map
		Map<String, RoutingWeight> sortedMap = new LinkedHashMap<String, RoutingWeight>();
		for (Iterator<Map.Entry<String, RoutingWeight>> it = list.iterator(); it.hasNext();) {
			Map.Entry<String, RoutingWeight> entry = it.next();
			sortedMap.put(entry.getKey(), entry.getValue());
		}
		
		return sortedMap;
    }

    /**
     * Builds a CardRoutingProfile for each merchant that gets any route. The connection is shared
     * by every extractor call and closed in finally. If a single merchant fails, the error is
     * logged and that merchant is skipped. Failing to obtain the connection or to write to MongoDB
     * rethrows as a RuntimeException.
     */
    private void routeCardCharging(List<MerchantProfile> merchantProfiles, List<ProviderProfile> providerProfiles, Date now) {
	String chargingService = "CARD";
	    
	Connection conn = null;
	try {
	    conn = dataSource.getConnection();

	    List<CardRoutingProfile> routingProfiles = new ArrayList<CardRoutingProfile>();
	    for (MerchantProfile merchantProfile : merchantProfiles) {
			// Merchant
			String merchant = merchantProfile.getMerchant();
			String merchantContract = merchantProfile.getContractInfo().getContractType();
			String merchantPaymentPolicy = merchantProfile.getContractInfo().getPaymentPolicy();
	
			try {
			    System.out.println("Route4Merchant:" + merchantProfile.getMerchant());
			    
			    CardRoutingProfile routingProfile = new CardRoutingProfile();
			    routingProfile.setMerchant(merchantProfile.getMerchant());
			    routingProfile.setMerchant_profile(merchantProfile.getProfileCode());
			    routingProfile.setMerchant_contract(merchantProfile.getContractInfo().getContractType());
			    routingProfile.setMerchant_policy(merchantProfile.getContractInfo().getPaymentPolicy());
		
			    Map<String, Map<String, RoutingWeight>> routing = new HashMap<String, Map<String, RoutingWeight>>();
			    
			    for (String vendor : MOBILE_OPERATORS) {
					// Merchant
					int merchantTime = daysBetween(now, merchantProfile.getContractInfo().getTranferDate(now));
					double currentMerchantAmount = merchantPaymentProfileExtractor.getCurrentAmount(
						conn, 
						merchantProfile.getMerchant(), 
						merchantProfile.getProfileCode(), 
						"CARD", 
						"CARD".equalsIgnoreCase("CARD") ? vendor : null, 
						now
					);
					double merchantChargingRate = merchantProfileService.getCharingRate(merchantProfile, currentMerchantAmount, "CARD", vendor);
					// A rate of zero or below skips this operator for the merchant, so it gets no
					// routing key.
					if (merchantChargingRate > 0) {
						Map<String, RoutingWeight> mapProviderWeight = new HashMap<String, RoutingWeight>();
						for (ProviderProfile providerProfile : providerProfiles) {
						    // Check correct provider
						    if (!providerProfile.accept(chargingService, merchant, merchantContract, merchantPaymentPolicy)) {
						    	// Providers that reject the merchant's service, contract or policy
						    	// stay out of this operator's map.
						    	continue;
						    }
		
						    double currentProviderAmount = providerPaymentProfileExtractor.getCurrentAmount(
						    	conn, 
						    	providerProfile.getProviderCode(), 
						    	providerProfile.getProfileCode(), 
						    	"CARD", 
						    	vendor, 
						    	now
						    );
						    double providerChargingRate = providerProfileManager.getCharingRate(providerProfile, currentProviderAmount, "CARD", vendor, false);
						    // A provider qualifies only with a positive rate and when the two
						    // rates together do not exceed 1. Rates 0.6 and 0.5 sum to 1.1, so
						    // that provider is dropped.
						    if (providerChargingRate > 0 && 1 - merchantChargingRate - providerChargingRate >= 0) {
								// W1i below is a times the day gap scaled by R/365 and 100, plus b
								// times the rate gap times 100, truncated to int. Take a = b = 5,
								// R = 12, merchant 10 days, provider 3 days, rates 0.2 and 0.1.
								// Then 5 * 7 * (12/365) * 100 ≈ 115.07, plus 5 * 10 = 50, gives
								// 165.
								int providerTime = daysBetween(now, providerProfile.getTranferDate(now));
		
								// Calc W1i for providerProfile
								int W1i = 0;
	
								// Calc W2i for providerProfile
								int W2i = getW2i(chargingService, vendor, merchantProfile, providerProfile);
		
								// Calc W3i for providerProfile
								int W3i = providerProfile.getWeight();
		
								// Calc W4i for providerProfile
								int W4i = 0;
								
								// Tham so
								double a = 5, b = 5, R = 12;
		
								// Calcalate W1i
								W1i = (int) (a * ((merchantTime - providerTime) * (R / 365) * 100) + b * ((merchantChargingRate - providerChargingRate) * 100));
								
								// Init routing weight
								RoutingWeight routingWeight = new RoutingWeight(W1i, W2i, W3i, W4i);
								// The inputs are stored beside the components, with rates
								// multiplied by 100, so the saved document shows how the score
								// arose.
								routingWeight.setProvider_contract(providerProfile.getContractType());
								routingWeight.setProvider_policy(providerProfile.getPaymentPolicy());
								
								// Init params
								routingWeight.setA(a);
								routingWeight.setB(b);
								routingWeight.setR(R);
								
								// Init rate and time
								routingWeight.setMerchant_rate(merchantChargingRate*100);
								routingWeight.setProvider_rate(providerChargingRate*100);
								routingWeight.setMerchant_time(merchantTime);
								routingWeight.setProvider_time(providerTime);
								
								// Keyed by provider code, so if two profiles share a code only the
								// last one stays.
								mapProviderWeight.put(providerProfile.getProviderCode(), routingWeight);
						    }
						}
			
						if (mapProviderWeight != null && mapProviderWeight.size() > 0) {
							// Replaced by a copy in descending weight order, so the saved inner
							// map lists the highest-scoring provider first.
							mapProviderWeight = sortByComparator(mapProviderWeight, false);
							routing.put(vendor, mapProviderWeight);
						}
					}
			    }
			    
			    // A merchant with no qualifying operator gets no profile, so it is absent from the
			    // rewritten table.
			    if (routing != null && routing.size() > 0) {
			    	routingProfile.setRouting(routing);
				    routingProfiles.add(routingProfile);
			    }
			} catch (Exception e) {
			    logger.error("Route4Merchant failed: " + merchant, e);
			}
	    }
	    
	    // The old collection is dropped only when at least one new profile exists, so a run that
	    // builds nothing keeps the previous table. Otherwise every old document goes, including
	    // those of merchants missing from this run.
	    if (routingProfiles != null && routingProfiles.size() > 0) {
    		// Clear collection
		    mongoTemplate.dropCollection(CardRoutingProfile.class);
		    
	    	for (CardRoutingProfile routingProfile : routingProfiles) {
	    		for (String telco : routingProfile.getRouting().keySet()) {
					Map<String, RoutingWeight> map = routingProfile.getRouting().get(telco);
					for (String provider : map.keySet()) {
					    RoutingWeight weight = map.get(provider);
					    System.out.println(provider + ":" + weight.toString());
					}
			    }
			    
	    		mongoTemplate.save(routingProfile);
	    	}
	    }
	} catch (Exception ex) {
	    logger.error("routeCardCharging failed", ex);
	    // Rethrown so the caller of route sees the failure. Failures inside a single merchant are
	    // caught earlier and never reach here.
	    throw new RuntimeException(ex);
	} finally {
	    // Runs on success and failure alike; an SQLException raised while closing is ignored.
	    try {
	    	if (conn != null) {
	    		conn.close();
	    	}
	    } catch (SQLException e) {
	    	
	    }
	}
    }
    
    /**
     * Appends the default merchant profile to the list the service returns, so that list must
     * support add. Providers whose code equals default, ignoring case, are excluded before card
     * routing runs for the given instant.
     */
    public void route(Date now) {
    	// Lay thong tin tat ca merchantProfiles
    	List<MerchantProfile> merchantProfiles = merchantProfileService.findAllMerchantActivedProfiles();
    	// Them merchantProfiles mac dinh (default)
    	merchantProfiles.add(merchantProfileService.findDefaultMerchantActivedProfile());
    	
    	// Lay thong tin tat ca providerProfiles
    	List<ProviderProfile> providerProfiles = new ArrayList<ProviderProfile>();
    	for (ProviderProfile providerProfile : providerProfileManager.getAllProviderProfiles()) {
			// Bo default provider out list
			if ("default".equalsIgnoreCase(providerProfile.getProviderCode()))
			    continue;
		
			providerProfiles.add(providerProfile);
    	}
    	
    	// route Card
    	routeCardCharging(merchantProfiles, providerProfiles, now);
    }
    
    public void route() {
    	// Routes against the current time.
    	route(new Date());
    }
}
