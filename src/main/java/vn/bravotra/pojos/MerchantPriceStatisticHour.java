/*
 * Holds the figures for one hour of one day for a combination of merchant, contract, policy,
 * price, charging service and payment provider, as a mutable serializable bean. It is filled
 * either by the no-argument constructor followed by setters or by the full positional constructor,
 * and read back through getters. getTotal1PayRevenue derives its result from totalRevenue,
 * totalMerchantRevenue and totalProviderRevenue when called, so those must already hold their
 * final values.
 */
package vn.bravotra.pojos;

import java.io.Serializable;
import java.util.Date;

public class MerchantPriceStatisticHour implements Serializable {

	/**
	 * Left null by both constructors; only setId assigns it.
	 */
	private Integer id;
	private String merchant;
	private String merchantContract;
	private String merchantPolicy;
	/**
	 * Stored by reference, so later changes to the passed Date object show up here; createdTime
	 * and updatedTime behave the same way.
	 */
	private Date date;
	/**
	 * A byte holds -128 to 127, so hours 0 to 23 fit; neither the constructor nor setHour checks
	 * the range, and any byte is stored as given.
	 */
	private byte hour;
	private int price;
	private String chargingService;
	private String paymentProvider;
	private String providerContract;
	private String providerPolicy;

	/**
	 * All counters default to zero for records built with the no-argument constructor; setters
	 * accept any int, and no rule here keeps totalSuccess plus totalFailure equal to totalTrans or
	 * the billing counts consistent with each other.
	 */
	private int totalTrans = 0;
	private int totalSuccess = 0;
	private int totalFailure = 0;
	
	private int totalBillingTrans = 0;
	private int totalBillingSuccess = 0;
	private int totalBillingFailure = 0;
	
	/**
	 * Doubles, so repeated additions by callers can drift by binary rounding, for example 0.1 +
	 * 0.2 yields 0.30000000000000004.
	 */
	private double totalAmount = 0;
	private double totalRevenueA = 0;
	private double totalTax = 0;
	private double totalRevenue = 0;
	
	private double totalMerchantRevenue = 0;
	private double totalProviderRevenue = 0;
	/**
	 * Written only inside getTotal1PayRevenue; there is no setter and no constructor argument for
	 * it, so it holds 0 until that getter runs and is overwritten on each call.
	 */
	private double total1PayRevenue = 0;
	
	private Date createdTime;
	private Date updatedTime;

	public MerchantPriceStatisticHour() {		
	}
	
	/**
	 * Arguments follow a fixed order in which hour sits between date and price; id and
	 * total1PayRevenue are not taken, and adjacent parameters of equal type can be swapped by a
	 * caller without a compile error.
	 */
	public MerchantPriceStatisticHour(String merchant, String merchantContract, String merchantPolicy,
			Date date, byte hour, int price, String chargingService, String paymentProvider, String providerContract, String providerPolicy,
			int totalTrans, int totalSuccess, int totalFailure,
			int totalBillingTrans, int totalBillingSuccess, int totalBillingFailure,
			double totalAmount, double totalRevenueA, double totalTax, double totalRevenue, 
			double totalMerchantRevenue, double totalProviderRevenue, Date createdTime, Date updatedTime) {
		this.merchant = merchant;
		this.merchantContract = merchantContract;
		this.merchantPolicy = merchantPolicy;
		this.date = date;
		this.hour = hour;
		this.price = price;
		this.chargingService = chargingService;
		this.paymentProvider = paymentProvider;
		this.providerContract = providerContract;
		this.providerPolicy = providerPolicy;
		this.totalTrans = totalTrans;
		this.totalSuccess = totalSuccess;
		this.totalFailure = totalFailure;
		this.totalBillingTrans = totalBillingTrans;
		this.totalBillingSuccess = totalBillingSuccess;
		this.totalBillingFailure = totalBillingFailure;		
		this.totalAmount = totalAmount;
		this.totalRevenueA = totalRevenueA;
		this.totalTax = totalTax;
		this.totalRevenue = totalRevenue;
		this.totalMerchantRevenue = totalMerchantRevenue;
		this.totalProviderRevenue = totalProviderRevenue;
		this.createdTime = createdTime;
		this.updatedTime = updatedTime;

	}
	
	public Integer getId() {
		return this.id;
	}
	public void setId(Integer id) {
		this.id = id;
	}

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public String getMerchantContract() {
		return merchantContract;
	}

	public void setMerchantContract(String merchantContract) {
		this.merchantContract = merchantContract;
	}

	public String getMerchantPolicy() {
		return merchantPolicy;
	}

	public void setMerchantPolicy(String merchantPolicy) {
		this.merchantPolicy = merchantPolicy;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public byte getHour() {
		return this.hour;
	}
	
	public void setHour(byte hour) {
		this.hour = hour;
	}
	
	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public String getChargingService() {
		return chargingService;
	}

	public void setChargingService(String chargingService) {
		this.chargingService = chargingService;
	}

	public String getPaymentProvider() {
		return paymentProvider;
	}

	public void setPaymentProvider(String paymentProvider) {
		this.paymentProvider = paymentProvider;
	}

	public String getProviderContract() {
		return providerContract;
	}

	public void setProviderContract(String providerContract) {
		this.providerContract = providerContract;
	}

	public String getProviderPolicy() {
		return providerPolicy;
	}

	public void setProviderPolicy(String providerPolicy) {
		this.providerPolicy = providerPolicy;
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

	public double getTotalRevenueA() {
		return totalRevenueA;
	}

	public void setTotalRevenueA(double totalRevenueA) {
		this.totalRevenueA = totalRevenueA;
	}

	public double getTotalTax() {
		return totalTax;
	}

	public void setTotalTax(double totalTax) {
		this.totalTax = totalTax;
	}

	public double getTotalRevenue() {
		return totalRevenue;
	}

	public void setTotalRevenue(double totalRevenue) {
		this.totalRevenue = totalRevenue;
	}

	public double getTotalMerchantRevenue() {
		return totalMerchantRevenue;
	}

	public void setTotalMerchantRevenue(double totalMerchantRevenue) {
		this.totalMerchantRevenue = totalMerchantRevenue;
	}

	public double getTotalProviderRevenue() {
		return totalProviderRevenue;
	}

	public void setTotalProviderRevenue(double totalProviderRevenue) {
		this.totalProviderRevenue = totalProviderRevenue;
	}

	/**
	 * Recalculated on each call from the present revenue fields, so the returned value follows any
	 * setter call made since the last read.
	 */
	public double getTotal1PayRevenue() {
		this.total1PayRevenue = 0;
		// A zero or negative totalRevenue forces the result to 0 even when the shares are nonzero;
		// a positive one returns the raw difference, so 200 minus 120 and 50 gives 30, while 100
		// minus 70 and 40 gives -10.
		if(this.totalRevenue > 0) {
			this.total1PayRevenue = this.totalRevenue - totalMerchantRevenue - totalProviderRevenue;
		}
		return total1PayRevenue;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public Date getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(Date updatedTime) {
		this.updatedTime = updatedTime;
	}
}
