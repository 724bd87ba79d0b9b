/*
 * Builds ProviderProfile objects in memory and asserts the rate rules of the root context's
 * providerProfileManager and the acceptance and payment-date rules of the profile itself; nothing
 * is stored.
 */
package vn.bravotra.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static vn.bravotra.AppHarness.bean;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import vn.bravotra.billing.model.ProviderProfile;
import vn.bravotra.billing.service.ProviderProfileManager;

/**
 * The rules of the providers' profiles that routing, reconciliation and revenue booking rest on: rate tiers, the SMS
 * share, which merchants a provider serves and when it pays.
 */
public class ProviderProfileRulesTest {

	/**
	 * The same tier table serves CARD and SMS, on telco VTT only: 80 from 0, 85 from 1,000,000 and
	 * 120 from 5,000,000.
	 */
	private static ProviderProfile provider(String policy) {
		Map<Long, Double> tiers = new HashMap<Long, Double>();
		tiers.put(0L, 80.0);
		tiers.put(1000000L, 85.0);
		tiers.put(5000000L, 120.0);
		Map<String, Map<Long, Double>> telcos = new HashMap<String, Map<Long, Double>>();
		telcos.put("VTT", tiers);
		Map<String, Map<String, Map<Long, Double>>> rates = new HashMap<String, Map<String, Map<Long, Double>>>();
		rates.put("CARD", telcos);
		rates.put("SMS", telcos);
		ProviderProfile profile = new ProviderProfile();
		profile.setPaymentPolicy(policy);
		profile.setChargingRates(rates);
		return profile;
	}

	@Test
	public void ratesFollowTheHighestTierReachedCappedAndSharedForSms() {
		ProviderProfileManager manager = bean("providerProfileManager", ProviderProfileManager.class);
		ProviderProfile profile = provider("30_1");
		// 999,999 lies below the 1,000,000 step, so the 0 tier (80) applies, while 1,000,000
		// itself reaches 85; service names match regardless of case.
		assertEquals(80.0, manager.getOrginalCharingRateOfProviderProfile(profile, 999999, "card", "VTT"), 0);
		assertEquals(85.0, manager.getOrginalCharingRateOfProviderProfile(profile, 1000000, "CARD", "VTT"), 0);
		// 6,000,000 reaches the 120 tier, yet the expected result is 100.
		assertEquals(100.0, manager.getOrginalCharingRateOfProviderProfile(profile, 6000000, "CARD", "VTT"), 0);
		// getCharingRate gives a fraction (85 becomes 0.85); SMS is multiplied further by 0.98,
		// and a telco with no table (VMS) gives 0.
		assertEquals(0.85, manager.getCharingRate(profile, 2000000, "CARD", "VTT", false), 1e-9);
		assertEquals(0.98 * 0.85, manager.getCharingRate(profile, 2000000, "SMS", "VTT", false), 1e-9);
		assertEquals(0.0, manager.getCharingRate(profile, 2000000, "CARD", "VMS", false), 0);
	}

	@Test
	public void providerServesListedContractTypesAndPaysAfterItsCycle() throws Exception {
		ProviderProfile profile = provider("15_1");
		profile.setContractTypes(Arrays.asList("A_B2B"));
		// The contract type is compared without case; a type missing from contractTypes, or the
		// service BANK, is refused.
		assertTrue(profile.accept("card", "shop", "a_b2b", "30_1"));
		assertFalse(profile.accept("CARD", "shop", "B2_CN", "30_1"));
		assertFalse(profile.accept("BANK", "shop", "A_B2B", "30_1"));
		SimpleDateFormat day = new SimpleDateFormat("dd/MM/yyyy");
		// With policy 15_1 the test expects the 3rd of a month to pay on the 16th and the 20th to
		// pay on the 1st of the next month; with 30_15 the 3rd pays on the 15th of the next month.
		assertEquals("16/03/2026", day.format(profile.getTranferDate(day.parse("03/03/2026"))));
		assertEquals("01/04/2026", day.format(profile.getTranferDate(day.parse("20/03/2026"))));
		profile.setPaymentPolicy("30_15");
		assertEquals("15/04/2026", day.format(profile.getTranferDate(day.parse("03/03/2026"))));
	}
}
