/*
 * Holds one comparison row: the merchant, charging service and telco code, with amount, rate and
 * revenue figures set by the caller. The telco's name is looked up from the code each time it is
 * read.
 */
package vn.bravotra.comparison.model;

import java.io.Serializable;

import vn.bravotra.utils.Utils;

/**
 * One row of a charging comparison, per merchant, charging service and telco.
 */
public class ChargingComparisonElement implements Serializable {
	private String merchant;
	private String chargingService;
	private String telco;
	/**
	 * Has no setter; it only keeps the name last found by getTelco_name.
	 */
	private String telco_name;
	private double amount;
	private double rate;
	private double revenue;
	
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
	public String getTelco() {
		return telco;
	}
	public void setTelco(String telco) {
		this.telco = telco;
	}
	public String getTelco_name() {
		// Looked up again on every call, so a telco changed through setTelco shows at once.
		telco_name = Utils.findMobileOperatorByCode(telco);
		return telco_name;
	}
	public double getAmount() {
		return amount;
	}
	public void setAmount(double amount) {
		this.amount = amount;
	}
	public double getRate() {
		return rate;
	}
	public void setRate(double rate) {
		this.rate = rate;
	}
	public double getRevenue() {
		return revenue;
	}
	public void setRevenue(double revenue) {
		this.revenue = revenue;
	}
}
