/*
 * Flattens a nested rate profile (service name to card key to a map from amount range to rate)
 * into view lists for one service. getListTelcoRate keeps a single rate per card key, while
 * getListTelcoRates keeps every range and rate pair. Both skip the DEFAULT key in any letter case,
 * return an empty list when the service is absent, and return null when any exception occurs while
 * walking the maps.
 */
package vn.bravotra.comparison.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import vn.bravotra.web.models.AmountRate;
import vn.bravotra.web.models.ListAmountRate;
import vn.bravotra.web.models.TelcoRateCommand;

public class ComparisonUtil {

    /**
     * A null profile or a null inner map throws inside the try, so the caller gets null rather
     * than a partial list.
     */
    public static List<TelcoRateCommand> getListTelcoRate(Map<String, Map<String, Map<Long, Double>>> merchant_profile, String service) {
        try{
            List<TelcoRateCommand> result = new ArrayList<TelcoRateCommand>();
            if (merchant_profile.containsKey(service)) {
                Map<String, Map<Long, Double>> card = merchant_profile.get(service);
                TelcoRateCommand telcoRateCommand = null;
                for (String key : card.keySet()) {
                    if (!"DEFAULT".equalsIgnoreCase(key)) {
                        Map<Long, Double> telco_ = card.get(key);
                        Long range = null;
                        Double value = null;
                        // keeps the rate of the last entry
                        for (Map.Entry<Long, Double> entry : telco_.entrySet()) {
                            range = entry.getKey();
                            value = entry.getValue();
                        }
                        telcoRateCommand = new TelcoRateCommand(key, value);
                        result.add(telcoRateCommand);
                    }
                }
                return result;
            }
            return result;
        }catch (Exception e){
            return null;
        }

    }

    /**
     * Example: a card key A with ranges 10000 at 0.1 and 50000 at 0.12 yields one ListAmountRate
     * for A holding both AmountRates, in the inner map's iteration order.
     */
    public static List<ListAmountRate> getListTelcoRates(Map<String, Map<String, Map<Long, Double>>> merchant_profile, String service) {
        try {
            List<ListAmountRate> result = new ArrayList<ListAmountRate>();
            if (merchant_profile.containsKey(service)) {
                Map<String, Map<Long, Double>> card = merchant_profile.get(service);
                ListAmountRate telcoRateCommand = null;
                for (String key : card.keySet()) {
                    if (!"DEFAULT".equalsIgnoreCase(key)) {
                        Map<Long, Double> telco_ = card.get(key);
                        Long key_ = null;
                        Double value_ = null;
                        List<AmountRate> rates = new ArrayList<AmountRate>();
                        AmountRate amountRate = null;
                        for (Map.Entry<Long, Double> entry : telco_.entrySet()) {
                            key_ = entry.getKey();
                            value_ = entry.getValue();
                            amountRate = new AmountRate(key_, value_);
                            rates.add(amountRate);
                        }
                        telcoRateCommand = new ListAmountRate(key, rates);
                        result.add(telcoRateCommand);
                    }
                }
                return result;
            }
            return result;
        }catch (Exception e){
            return  null;
        }

    }

}
