/*
 * Groups charging comparison rows for one provider and charging service. The group's amount,
 * revenue and provider revenue are not stored totals: each getter sums its rows at the moment it
 * is called.
 */
package vn.bravotra.provider.comparison.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChargingComparisonGroup implements Serializable {
	private String provider;
	private String chargingService;
	private double rate = 100;
	private double amount;
	private double revenue;
	private double provider_revenue;
	/**
	 * Starts as an empty list. setChargingComparisonElements may replace it with null, and the
	 * summing getters treat null as having no rows.
	 */
	private List<ChargingComparisonElement> chargingComparisonElements = new ArrayList<ChargingComparisonElement>();
	
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public String getChargingService() {
		return chargingService;
	}
	public void setChargingService(String chargingService) {
		this.chargingService = chargingService;
	}
	public double getRate() {
		// The field is reset to 100 on every call, so whatever setRate stored is never returned.
		rate = 100;
		return rate;
	}
	public void setRate(double rate) {
		this.rate = rate;
	}
	public double getAmount() {
		// Recomputed on each call from the rows: amounts 1000 and 2500 give 3500, and a null or
		// empty list gives 0.
		amount = 0;
		if (this.chargingComparisonElements != null && this.chargingComparisonElements.size() > 0) {
			for (ChargingComparisonElement chargingComparisonElement : chargingComparisonElements) {
				amount += chargingComparisonElement.getAmount();
			}
		}
		return amount;
	}
	public double getRevenue() {
		revenue = 0;
		if (this.chargingComparisonElements != null && this.chargingComparisonElements.size() > 0) {
			for (ChargingComparisonElement chargingComparisonElement : chargingComparisonElements) {
				revenue += chargingComparisonElement.getRevenue();
			}
		}
		return revenue;
	}
	public double getProvider_revenue() {
		provider_revenue = 0;
		if (this.chargingComparisonElements != null && this.chargingComparisonElements.size() > 0) {
			for (ChargingComparisonElement chargingComparisonElement : chargingComparisonElements) {
				provider_revenue += chargingComparisonElement.getProvider_revenue();
			}
		}
		return provider_revenue;
	}
	/**
	 * Returns the held list itself, so rows added through it count in the next total.
	 */
	public List<ChargingComparisonElement> getChargingComparisonElements() {
		return chargingComparisonElements;
	}
	public void setChargingComparisonElements(
			List<ChargingComparisonElement> chargingComparisonElements) {
		this.chargingComparisonElements = chargingComparisonElements;
	}
}
