/*
 * Holds a charging service name and its revenue, and derives a discount from them. The rate is
 * looked up from the service name each time it is read, and the discount is that percentage of the
 * revenue.
 */
package vn.bravotra.comparison.model;

import java.io.Serializable;

public class ChargingComparisonDiscount implements Serializable {
	
	private String chargingService;
	private double discountRate;
	private double revenue;
	private double discount;
	
	public ChargingComparisonDiscount(String chargingString, double revenue){
		this.chargingService = chargingString;
		this.revenue = revenue;
	}
	
	public String getChargingService() {
		return chargingService;
	}
	public void setChargingService(String chargingService) {
		this.chargingService = chargingService;
	}
	public double getDiscountRate() {
		// The rate is recomputed on every call, so the field only keeps the last result. Names
		// match case-insensitively, and any other name, or null, gives 0.
		discountRate = 0d;
		if ("CARD".equalsIgnoreCase(chargingService)){
			discountRate = 10d;
		}else if ("BANK".equalsIgnoreCase(chargingService)){
			discountRate = 10d;
		}else if ("SMS".equalsIgnoreCase(chargingService)){
			discountRate = 4.5d;
		}else if ("IAC".equalsIgnoreCase(chargingService)){
			discountRate = 4.5d;
		}else if ("WAP".equalsIgnoreCase(chargingService)){
			discountRate = 4.5d;
		}	
		return discountRate;
	}
	
	public double getRevenue() {
		return revenue;
	}
	public void setRevenue(double revenue) {
		this.revenue = revenue;
	}
	public double getDiscount() {
		// Example: SMS with revenue 1000 gives 4.5 / 100 * 1000 = 45, while an unknown service
		// gives 0.
		discount = (getDiscountRate()/100.0d) * getRevenue();
		return discount;
	}
}
