/*
 * Groups ChargingComparisonElement entries under one merchant and charging service. Amount and
 * revenue are not stored inputs but sums recomputed over the element list on each read, and the
 * rate is derived from the service name.
 */
package vn.bravotra.comparison.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChargingComparisonGroup implements Serializable {
	private String merchant;
	private String chargingService;
	private double rate;
	private double amount;
	private double revenue;
	
	private List<ChargingComparisonElement> chargingComparisonElements = new ArrayList<ChargingComparisonElement>();
	public String getMerchant() {
		return merchant;
	}
	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	public String getChargingService() {
		return chargingService;
	}
	public void setChargingService(String chargingService) {
		this.chargingService = chargingService;
	}
	
	public double getRate() {
		// Defaults to 100, and only SMS (case-insensitive) lowers it to 98, so null or unknown
		// names also give 100. setRate has no lasting effect because this getter overwrites the
		// field.
		rate = 100d;
		if ("CARD".equalsIgnoreCase(chargingService)){
			rate = 100d;
		}
		if ("SMS".equalsIgnoreCase(chargingService)){
			rate = 98d;
		}
		if ("WAP".equalsIgnoreCase(chargingService)){
			rate = 100d;
		}
		if ("IAC".equalsIgnoreCase(chargingService)){
			rate = 100d;
		}
		if ("BANK".equalsIgnoreCase(chargingService)){
			rate = 100d;
		}

		return rate;
	}
	public void setRate(double rate) {
		this.rate = rate;
	}
	
	public double getAmount() {
		// A null or empty list gives 0; for example, elements with amounts 2 and 3 give 5.
		amount = 0;
		if (chargingComparisonElements != null && chargingComparisonElements.size() > 0 ){
			for (ChargingComparisonElement chargingComparisonElement : chargingComparisonElements) {
				amount += chargingComparisonElement.getAmount();
			}
		}			
		return amount;
	}
			
	public double getRevenue() {
		revenue = 0;
		if (chargingComparisonElements != null && chargingComparisonElements.size() > 0 ){
			for (ChargingComparisonElement chargingComparisonElement : chargingComparisonElements) {
				revenue += chargingComparisonElement.getRevenue();
			}
		}			
		return revenue;
	}
	public List<ChargingComparisonElement> getChargingComparisonElements() {
		return chargingComparisonElements;
	}
	/**
	 * The list is stored as given, not copied, so later changes by the caller show up in the sums.
	 * Passing null makes both sums 0.
	 */
	public void setChargingComparisonElements(
			List<ChargingComparisonElement> chargingComparisonElements) {
		this.chargingComparisonElements = chargingComparisonElements;
	}
}
