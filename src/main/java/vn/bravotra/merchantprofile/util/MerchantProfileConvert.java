/*
 * Flattens a nested rate map into view lists for one service; the map is keyed by service, then by
 * a name, then by an amount threshold that maps to a rate. Each method returns an empty list when
 * the service is absent, and null when any exception is thrown, for example with a null outer map
 * or a null inner map. The first two methods skip the entry named DEFAULT in any letter case. The
 * third keeps that entry and also builds a text label of amount bands.
 */
package vn.bravotra.merchantprofile.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vn.bravotra.web.models.AmountTelcoRate;
import vn.bravotra.web.models.ListAmountTelcoRate;
import vn.bravotra.web.models.MerchantTelcoRateCommand;
import vn.bravotra.web.util.NumberUtil;

public class MerchantProfileConvert {
	
	
	
	public static List<MerchantTelcoRateCommand> getListTelcoRate(Map<String, Map<String, Map<Long, Double>>> merchant_profile, String service) {
		try
		{
			List<MerchantTelcoRateCommand> result = new ArrayList<MerchantTelcoRateCommand>();
			if (merchant_profile.containsKey(service)) {
				Map<String, Map<Long, Double>> card = merchant_profile.get(service);

				MerchantTelcoRateCommand telcoRateCommand = null;

				for (String key : card.keySet()) {
					if (!"DEFAULT".equalsIgnoreCase(key))
					{
						Map<Long, Double> telco_ = card.get(key);
	
						Long range = null;
						Double value = null;
	
						// Each pass overwrites the previous one, so the command carries the rate
						// of the last entry iterated, and an empty inner map gives a null rate.
						// Which entry comes last depends on the map's iteration order.
						for (Map.Entry<Long, Double> entry : telco_.entrySet()) {
							range = entry.getKey();
							value = entry.getValue();
						}
						telcoRateCommand = new MerchantTelcoRateCommand(key, value);
						result.add(telcoRateCommand);
					}
				}
				return result;
			}
			return result;
		}
		catch (Exception e) {
			return null;
		}
	}

	
	public static List<ListAmountTelcoRate> getListTelcoRates(Map<String, Map<String, Map<Long, Double>>> merchant_profile, String service) {
		try
		{
			List<ListAmountTelcoRate> result = new ArrayList<ListAmountTelcoRate>();
			if (merchant_profile.containsKey(service)) {
				Map<String, Map<Long, Double>> card = merchant_profile.get(service);

				ListAmountTelcoRate telcoRateCommand = null;

				for (String key : card.keySet()) {
					if (!"DEFAULT".equalsIgnoreCase(key)) {
						Map<Long, Double> telco_ = card.get(key);
	
						Long key_ = null;
						Double value_ = null;
						List<AmountTelcoRate> rates =  new ArrayList<AmountTelcoRate>();
						AmountTelcoRate amountRate =null;
						// Every threshold and rate pair is kept, in the inner map's iteration
						// order.
						for (Map.Entry<Long, Double> entry : telco_.entrySet()) {
							key_ = entry.getKey();
							value_ = entry.getValue();
							amountRate = new AmountTelcoRate(key_,value_);
							rates.add(amountRate);
						}
						telcoRateCommand = new ListAmountTelcoRate(key, rates);
						result.add(telcoRateCommand);
					}
				}
				return result;
			}
			return result;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	
	public static List<ListAmountTelcoRate> getListAllTelcoRates(Map<String, Map<String, Map<Long, Double>>> merchant_profile, String service) {
		try
		{
			List<ListAmountTelcoRate> result = new ArrayList<ListAmountTelcoRate>();
			if (merchant_profile.containsKey(service)) {
				Map<String, Map<Long, Double>> card = merchant_profile.get(service);

				ListAmountTelcoRate telcoRateCommand = null;

				for (String key : card.keySet()) {
					Map<Long, Double> telco_ = card.get(key);
					Long key_ = null;
					Double value_ = null;
					List<AmountTelcoRate> rates =  new ArrayList<AmountTelcoRate>();
					AmountTelcoRate amountRate =null;
					int total = telco_.size();
					int loop = 1;
					long amountBefore = 0;
					String temp = "";
					// From the second entry on, each step adds a band from the previous threshold
					// up to the current one, and the last entry adds an open band above itself.
					// For thresholds 0, 100 and 500 in that order, the label is 0 < DT <= 100,
					// then 100 < DT <= 500, then 500 < DT, with each number formatted by
					// thousandseperate and each band ending in <br>. A single entry gives only the
					// open band, and the bands read correctly only if the keys iterate in
					// ascending order.
					for (Map.Entry<Long, Double> entry : telco_.entrySet()) {	
						key_ = entry.getKey();
						value_ = entry.getValue();
						amountRate = new AmountTelcoRate(key_,value_);
						rates.add(amountRate);
						if (loop > 1)
							temp += NumberUtil.thousandseperate(String.valueOf(amountBefore)) + " < DT <= " + NumberUtil.thousandseperate(String.valueOf(key_)) + "<br>";
						if (loop == total)
							temp += NumberUtil.thousandseperate(String.valueOf(key_)) + " < DT" + "<br>";
							
						amountBefore = key_;
						loop++;
					}
					telcoRateCommand = new ListAmountTelcoRate(key, rates,temp);
					result.add(telcoRateCommand);
				}
				return result;
			}
			return result;
		}
		catch (Exception e) {
			return null;
		}
	}
}
