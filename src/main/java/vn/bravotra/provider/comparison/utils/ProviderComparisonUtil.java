/*
 * Flattens a provider profile into lists of rate objects for one service. The profile is a map
 * from service to key to a Long-to-Double map. Both methods skip the key "DEFAULT" in any letter
 * case and keep the key-set iteration order. They return an empty list when the service is absent,
 * and null when any exception is thrown, such as from a null profile or a null inner map.
 */
package vn.bravotra.provider.comparison.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vn.bravotra.web.models.AmountRate;
import vn.bravotra.web.models.ListAmountRate;
import vn.bravotra.web.models.TelcoRateCommand;

public class ProviderComparisonUtil {
	
	public static List<TelcoRateCommand> getListTelcoRate(
			Map<String, Map<String, Map<Long, Double>>> provider_profile,
				String service) {

		List<TelcoRateCommand> result =  null;

		try {
			result = new ArrayList<TelcoRateCommand>();

			if(provider_profile.containsKey(service))
			{
				Map<String, Map<Long, Double>> card = provider_profile.get(service);
				TelcoRateCommand telcoRateCommand = null;
				// Builds one TelcoRateCommand for each key, carrying a single rate.
				for(String key : card.keySet())
				{
					if(!"DEFAULT".equalsIgnoreCase(key))
					{
						Map<Long, Double> telco_ = card.get(key);
						Long range = null;
						Double value = null;
						// Only the value of the last entry that the inner map yields survives the
						// loop; an empty inner map leaves the rate null.
						for( Map.Entry<Long, Double> entry : telco_.entrySet()){
							range = entry.getKey();
							value = entry.getValue();
						}
						telcoRateCommand = new TelcoRateCommand(key, value);
						result.add(telcoRateCommand);
					}
				}
			}else{
				return result;
			}
		} catch (Exception e) {
			return null;
		}

		return result;
	}
	
	
	public static List<ListAmountRate> getListTelcoRates(
			Map<String, Map<String, Map<Long, Double>>> provider_profile,
				String service) {

		List<ListAmountRate> result =  null;

		try {
			result = new ArrayList<ListAmountRate>();

			if(provider_profile.containsKey(service))
			{
				Map<String, Map<Long, Double>> card = provider_profile.get(service);
				ListAmountRate telcoRateCommand = null;
				for(String key : card.keySet())
				{
					if(!"DEFAULT".equalsIgnoreCase(key))
					{
						Map<Long, Double> telco_ = card.get(key);
						Long key_ = null;
						Double value_ = null;
						List<AmountRate> rates = new ArrayList<AmountRate>();
						AmountRate amountRate = null;
						// Every entry becomes one AmountRate, so this method keeps the whole
						// Long-to-Double map for a key rather than one value.
						for( Map.Entry<Long, Double> entry : telco_.entrySet()){
							key_ = entry.getKey();
							value_ = entry.getValue();
							amountRate = new AmountRate(key_, value_);
							rates.add(amountRate);
						}
						telcoRateCommand = new ListAmountRate(key, rates);
						result.add(telcoRateCommand);
					}
				}
			}else{
				return result;
			}
		} catch (Exception e) {
			return null;
		}

		return result;
	}

}
