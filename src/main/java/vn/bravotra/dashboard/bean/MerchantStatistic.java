/*
 * Holds per-merchant, per-charging-service statistics as a serializable bean: transaction counts,
 * billing counts and two money totals, each with a plain getter and setter. No method computes or
 * checks anything, so every value is whatever a caller last set.
 */
package vn.bravotra.dashboard.bean;

import java.io.Serializable;

public class MerchantStatistic implements Serializable{
	/**
	 * Starts as null until set; no setter rejects null or empty input.
	 */
	private String merchant;
	private String chargingService;
	
	/**
	 * Count fields start at 0, and nothing ties totalSuccess plus totalFailure to totalTrans.
	 * Setting totalSuccess to 5 leaves totalTrans at its old value.
	 */
	private int totalTrans;
	private int totalSuccess;
	private int totalFailure;
	
	/**
	 * Billing counts form a separate group that no setter links to the transaction counts or to
	 * each other.
	 */
	private int totalBillingTrans;
	private int totalBillingSuccess;
	private int totalBillingFailure;
	
	/**
	 * Money totals are stored as double and start at 0.0; amount and revenue are never derived
	 * from each other.
	 */
	private double totalAmount;
	private double totalRevenue;
	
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
	
	public int getTotalTrans() {
		return totalTrans;
	}
	public void setTotalTrans(int totalTrans) {
		this.totalTrans = totalTrans;
	}
	
	public int getTotalSuccess() {
		return totalSuccess;
	}
	public void setTotalSuccess(int totalSuccess) {
		this.totalSuccess = totalSuccess;
	}
	
	public int getTotalFailure() {
		return totalFailure;
	}
	public void setTotalFailure(int totalFailure) {
		this.totalFailure = totalFailure;
	}
	
	public int getTotalBillingTrans() {
		return totalBillingTrans;
	}
	public void setTotalBillingTrans(int totalBillingTrans) {
		this.totalBillingTrans = totalBillingTrans;
	}
	
	public int getTotalBillingSuccess() {
		return totalBillingSuccess;
	}
	public void setTotalBillingSuccess(int totalBillingSuccess) {
		this.totalBillingSuccess = totalBillingSuccess;
	}
	
	public int getTotalBillingFailure() {
		return totalBillingFailure;
	}
	public void setTotalBillingFailure(int totalBillingFailure) {
		this.totalBillingFailure = totalBillingFailure;
	}
	
	public double getTotalAmount() {
		return totalAmount;
	}
	public void setTotalAmount(double totalAmount) {
		this.totalAmount = totalAmount;
	}
	
	public double getTotalRevenue() {
		return totalRevenue;
	}
	public void setTotalRevenue(double totalRevenue) {
		this.totalRevenue = totalRevenue;
	}
	
}
