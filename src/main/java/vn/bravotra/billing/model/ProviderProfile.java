package vn.bravotra.billing.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * The profile of a payment provider (the party that collects a charge for the platform): its
 * contract, payment policy and rates, stored in ProviderProfiles. The provider with code
 * "default" holds the rates used when a provider has none of its own.
 *
 * chargingRates maps a charging service (CARD, SMS, WAP, IAC, BANK) to a telco or "DEFAULT", then
 * to a table from amount threshold to percent, as in MerchantChargingRate.
 */
@Document(collection = "ProviderProfiles")
public class ProviderProfile implements Serializable {

	public static final String DEFAULT_PROVIDER = "default";

	@Id
	private String id;
	private String providerCode;
	private String providerName;
	private String profileCode;
	private String contractNo;
	private Date contractDate;
	private String contractType;
	/** "X_Y": a cycle of 15 or 30 days, paid Y days after the cycle ends, e.g. "15_1", "30_15". */
	private String paymentPolicy;
	/** 1 for the running profile. */
	private int status = 1;
	/** Routing weight (W3i). */
	private int weight;
	/** Merchants, merchant contract types and payment policies served; empty serves all. */
	private List<String> merchants;
	private List<String> contractTypes;
	private List<String> paymentPolicies;
	private Map<String, Map<String, Map<Long, Double>>> chargingRates;

	/**
	 * True when the provider has rates for the service and serves the merchant, its contract type
	 * and its payment policy.
	 */
	public boolean accept(String chargingService, String merchant, String merchantContract, String merchantPaymentPolicy) {
		if (chargingRates == null || chargingService == null)
			return false;
		boolean hasService = false;
		for (String service : chargingRates.keySet()) {
			if (chargingService.equalsIgnoreCase(service))
				hasService = true;
		}
		return hasService && serves(merchants, merchant) && serves(contractTypes, merchantContract)
				&& serves(paymentPolicies, merchantPaymentPolicy);
	}

	private static boolean serves(List<String> values, String value) {
		if (values == null || values.isEmpty())
			return true;
		for (String v : values) {
			if (v.equalsIgnoreCase(value))
				return true;
		}
		return false;
	}

	/**
	 * The day the provider pays for a charge made on the given day: the end of its cycle (the 15th
	 * or the last day of the month) plus the days of the payment policy.
	 */
	public Date getTranferDate(Date chargingDate) {
		String[] policy = String.valueOf(paymentPolicy).split("[_+]");
		int cycle = 30;
		int delay = 1;
		try {
			cycle = Integer.parseInt(policy[0].trim());
			delay = Integer.parseInt(policy[1].trim());
		} catch (Exception e) {
		}
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(chargingDate);
		if (cycle == 15 && calendar.get(Calendar.DATE) <= 15)
			calendar.set(Calendar.DATE, 15);
		else
			calendar.set(Calendar.DATE, calendar.getActualMaximum(Calendar.DATE));
		calendar.add(Calendar.DATE, delay);
		return calendar.getTime();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getProviderCode() {
		return providerCode;
	}

	public void setProviderCode(String providerCode) {
		this.providerCode = providerCode;
	}

	public String getProviderName() {
		return providerName;
	}

	public void setProviderName(String providerName) {
		this.providerName = providerName;
	}

	public String getProfileCode() {
		return profileCode;
	}

	public void setProfileCode(String profileCode) {
		this.profileCode = profileCode;
	}

	public String getContractNo() {
		return contractNo;
	}

	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}

	public Date getContractDate() {
		return contractDate;
	}

	public void setContractDate(Date contractDate) {
		this.contractDate = contractDate;
	}

	public String getContractType() {
		return contractType;
	}

	public void setContractType(String contractType) {
		this.contractType = contractType;
	}

	public String getPaymentPolicy() {
		return paymentPolicy;
	}

	public void setPaymentPolicy(String paymentPolicy) {
		this.paymentPolicy = paymentPolicy;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public List<String> getMerchants() {
		return merchants;
	}

	public void setMerchants(List<String> merchants) {
		this.merchants = merchants;
	}

	public List<String> getContractTypes() {
		return contractTypes;
	}

	public void setContractTypes(List<String> contractTypes) {
		this.contractTypes = contractTypes;
	}

	public List<String> getPaymentPolicies() {
		return paymentPolicies;
	}

	public void setPaymentPolicies(List<String> paymentPolicies) {
		this.paymentPolicies = paymentPolicies;
	}

	public Map<String, Map<String, Map<Long, Double>>> getChargingRates() {
		return chargingRates;
	}

	public void setChargingRates(Map<String, Map<String, Map<Long, Double>>> chargingRates) {
		this.chargingRates = chargingRates;
	}
}
