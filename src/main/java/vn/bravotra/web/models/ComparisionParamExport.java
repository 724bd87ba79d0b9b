/*
 * Holds a fixed set of search filters for an export. Every value goes in through the one
 * constructor and there are no setters, so a stored instance replays exactly the search it was
 * built from. The lists are kept by reference, not copied, so a change to a list after
 * construction also changes what the export sees.
 */
package vn.bravotra.web.models;

import java.io.Serializable;
import java.util.List;

/**
 * The filters of the last payout list shown, kept in the session so that the export of that list
 * with bank details runs the same search.
 */
public class ComparisionParamExport implements Serializable {
	private List<String> restrictedMerchants;
	private String searchMerchant;
	private List<String> merchants;
	private int month;
	private int year;
	private String paymentPolicy;
	private int billingCycle;
	private List<String> contractTypes;
	private List<String> chargingServices;
	/**
	 * status is a list of Integer, so several statuses can be filtered at once. A null list and an
	 * empty list are different values, and the consumer must handle each.
	 */
	private List<Integer> status;
	/**
	 * offset and limit are stored with the filters, so replaying this object repeats the same page
	 * of results unless the consumer ignores them.
	 */
	private int offset;
	private int limit;

	public ComparisionParamExport(List<String> restrictedMerchants, String searchMerchant, List<String> merchants,
			int month, int year, String paymentPolicy, int billingCycle, List<String> contractTypes,
			List<String> chargingServices, List<Integer> status, int offset, int limit) {
		this.restrictedMerchants = restrictedMerchants;
		this.searchMerchant = searchMerchant;
		this.merchants = merchants;
		this.month = month;
		this.year = year;
		this.paymentPolicy = paymentPolicy;
		this.billingCycle = billingCycle;
		this.contractTypes = contractTypes;
		this.chargingServices = chargingServices;
		this.status = status;
		this.offset = offset;
		this.limit = limit;
	}

	public List<String> getRestrictedMerchants() {
		return restrictedMerchants;
	}
	public String getSearchMerchant() {
		return searchMerchant;
	}
	public List<String> getMerchants() {
		return merchants;
	}
	public int getMonth() {
		return month;
	}
	public int getYear() {
		return year;
	}
	public String getPaymentPolicy() {
		return paymentPolicy;
	}
	public int getBillingCycle() {
		return billingCycle;
	}
	public List<String> getContractTypes() {
		return contractTypes;
	}
	public List<String> getChargingServices() {
		return chargingServices;
	}
	public List<Integer> getStatus() {
		return status;
	}
	public int getOffset() {
		return offset;
	}
	public int getLimit() {
		return limit;
	}
}
