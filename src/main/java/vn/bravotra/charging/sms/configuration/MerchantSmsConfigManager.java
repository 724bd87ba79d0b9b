/*
 * Finds a merchant SMS configuration in a two-level map, keyed first by service code and then by
 * an inner key. It returns the first entry whose command codes contain the given command, or null
 * if none does.
 */
package vn.bravotra.charging.sms.configuration;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

public class MerchantSmsConfigManager implements Serializable{
	Map<String, Map<String, MerchantSmsConfig>> merchantSmsConfigs;

	public void setMerchantSmsConfigs(
			Map<String, Map<String, MerchantSmsConfig>> merchantSmsConfigs) {
		this.merchantSmsConfigs = merchantSmsConfigs;
	}
	public Map<String, Map<String, MerchantSmsConfig>> getMerchantSmsConfigs() {
		return merchantSmsConfigs;
	}
	public MerchantSmsConfig findMerchantSmsConfig(String serviceCode, String shortCode,String commandCode){		
		// The serviceCode argument is overwritten, so the lookup always reads the "6x86" group
		// whatever the caller passes.
		serviceCode = "6x86";
		MerchantSmsConfig merchantSmsConfig = null;
		Map<String, MerchantSmsConfig> smsConfigs = merchantSmsConfigs.get(serviceCode);
		// If the group is missing, smsConfigs is null and this keySet call throws.
		Iterator iterator = smsConfigs.keySet().iterator();
		String key = "";
		// Iteration order is that of the inner map. If two configs accept the same command, the
		// one reached first wins.
		while (iterator.hasNext()) {
			key = (String) iterator.next();
			merchantSmsConfig = smsConfigs.get(key);
			if (merchantSmsConfig.chkCommandCode(shortCode, commandCode))
				return merchantSmsConfig;
		}
		return null;
	}
}
