/*
 * Holds helpers for merchant profile views. One gives a display name for a billing code, and two
 * check whether a charging service falls back to default rates. Two more convert a service's
 * nested rate map into range commands or into amount-rate lists. The last tests whether an
 * approved profile has an effective date still in the future.
 */
package vn.bravotra.merchantprofile.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.web.models.AmountTelcoRate;
import vn.bravotra.web.models.ListAmountTelcoRate;
import vn.bravotra.web.models.TelcoRateRangeCommand;
import vn.bravotra.web.util.NumberUtil;

public class MerchantProfileUtil {

	public static String getBillingTypeNameByCode(String code) {
		if ("wire_transfer".equalsIgnoreCase(code)) {
			return "Qua TK ngân hàng";
		}
		if ("money_order".equalsIgnoreCase(code)) {
			return "Bằng tiền mặt";
		}
		// Codes are matched ignoring case, and any other code, including null, gives an empty
		// name.
		return "";
	}

	/**
	 * The result is true only when isDefault is false and chargingRates is non-null with no entry
	 * for the service. An exception from containsKey is printed and treated as false.
	 */
	public static boolean isDefaultChargingService(boolean isDefault, Map<String, Map<String, Map<Long, Double>>> chargingRates, String service) {
		try {
			if (isDefault) {
				return false;
			}
			if (chargingRates == null)
				return false;
			if (chargingRates.containsKey(service)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A null chargingServices skips the first check, while a non-null one must list the service.
	 * After that, the result is true only if chargingRates is non-null and holds no rates of its
	 * own for the service.
	 */
	public static boolean isDefaultRatesOfChargingService(Map<String, String> chargingServices, Map<String, Map<String, Map<Long, Double>>> chargingRates, String service) {
		try {
			if (chargingServices != null) {
				if (!chargingServices.containsKey(service))
					return false;
			}
			if (chargingRates == null)
				return false;
			if (chargingRates.containsKey(service))
				return false;

			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static List<TelcoRateRangeCommand> getListTelcoRate(Map<String, Map<String, Map<Long, Double>>> merchant_profile, String service) {
		try {
			List<TelcoRateRangeCommand> result = new ArrayList<TelcoRateRangeCommand>();
			if (merchant_profile.containsKey(service)) {
				Map<String, Map<Long, Double>> card = merchant_profile.get(service);

				TelcoRateRangeCommand telcoRateCommand = null;

				// Unlike getListTelcoRates, this method keeps the DEFAULT entry.
				for (String key : card.keySet()) {
					Map<Long, Double> telco_ = card.get(key);
					Long range = null;
					Double value = null;
					String amount_range = "";
					String amount_range_view = "";

					int total = telco_.size();
					int loop = 1;
					long amountBefore = 0;
					String temp = "";
					String temp_rate = "";
					for (Map.Entry<Long, Double> entry : telco_.entrySet()) {
						range = entry.getKey();
						value = entry.getValue();

						// For entries 100 to 0.5 and 500 to 0.3, amount_range grows to
						// 100:0.5-500:0.3- and temp_rate grows to 0.5<br>0.3<br>. The band text in
						// temp follows the same rule as in
						// MerchantProfileConvert.getListAllTelcoRates.
						amount_range += range + ":" + value + "-";
						amount_range_view += range + ":" + value + "<br>-";

						if (loop > 1)
							temp += NumberUtil.thousandseperate(String.valueOf(amountBefore)) + " < DT <= " + NumberUtil.thousandseperate(String.valueOf(range)) + "<br>";
						if (loop == total)
							temp += NumberUtil.thousandseperate(String.valueOf(range)) + " < DT" + "<br>";

						temp_rate += value + "<br>";
						amountBefore = range;
						loop++;
					}
					// check end two ranh gioi
					if (amount_range.length() > 1) {

						// This drops the trailing dash, giving 100:0.5-500:0.3. An empty inner map
						// leaves amount_range empty, so this step is skipped and the command
						// receives a null rate.
						String str_end = amount_range.substring(amount_range.length() - 1, amount_range.length());
						if ("-".equalsIgnoreCase(str_end))
							amount_range = amount_range.substring(0, amount_range.length() - 1);
					}
					if (amount_range_view.length() > 1) {

						String str_end = amount_range_view.substring(amount_range_view.length() - 1, amount_range_view.length());
						if ("-".equalsIgnoreCase(str_end))
							amount_range_view = amount_range_view.substring(0, amount_range_view.length() - 1);
					}
					// The single rate passed here is the rate of the last entry iterated.
					telcoRateCommand = new TelcoRateRangeCommand(key, value, amount_range, temp, temp_rate);
					result.add(telcoRateCommand);
				}
				return result;
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	public static List<ListAmountTelcoRate> getListTelcoRates(Map<String, Map<String, Map<Long, Double>>> merchant_profile, String service) {
		try {
			// This is the same conversion as MerchantProfileConvert.getListTelcoRates: DEFAULT is
			// skipped, every pair is kept, and any exception gives null.
			List<ListAmountTelcoRate> result = new ArrayList<ListAmountTelcoRate>();
			if (merchant_profile.containsKey(service)) {
				Map<String, Map<Long, Double>> card = merchant_profile.get(service);

				ListAmountTelcoRate telcoRateCommand = null;

				for (String key : card.keySet()) {
					if (!"DEFAULT".equalsIgnoreCase(key)) {
						Map<Long, Double> telco_ = card.get(key);

						Long key_ = null;
						Double value_ = null;
						List<AmountTelcoRate> rates = new ArrayList<AmountTelcoRate>();
						AmountTelcoRate amountRate = null;
						for (Map.Entry<Long, Double> entry : telco_.entrySet()) {
							key_ = entry.getKey();
							value_ = entry.getValue();
							amountRate = new AmountTelcoRate(key_, value_);
							rates.add(amountRate);
						}
						telcoRateCommand = new ListAmountTelcoRate(key, rates);
						result.add(telcoRateCommand);
					}
				}
				return result;
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	public static boolean verifyActivedProfile(MerchantProfile merchantProfile) {
		// The result is true only for status 10 with activate equal to approved, ignoring case,
		// and an effective date strictly after the current time. The profile must be non-null. The
		// effective date is read only after the first two tests pass, so a null date throws only
		// in that case.
		if (("approved".equalsIgnoreCase(merchantProfile.getActivate()) && merchantProfile.getStatus() == 10) && (merchantProfile.getEffectiveDate().after(new Date()))) {
			return true;
		} else
			return false;
	}
}
