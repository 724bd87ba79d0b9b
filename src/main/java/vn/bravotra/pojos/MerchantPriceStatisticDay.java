/*
 * Holds one day's aggregated figures for a combination of merchant, contract, policy, price,
 * charging service and payment provider, as a mutable serializable bean. A caller fills it either
 * through the no-argument constructor plus setters or through the full positional constructor,
 * then reads the values back through the getters. The only derived value comes from
 * getTotal1PayRevenue, which reads totalRevenue, totalMerchantRevenue and totalProviderRevenue at
 * call time, so those three must be set before it is asked for.
 */
package vn.bravotra.pojos;

import java.io.Serializable;
import java.util.Date;

public class MerchantPriceStatisticDay implements Serializable {

	/**
	 * Neither constructor assigns id, so it stays null until setId is called.
	 */
	private Integer id;
	private String merchant;
	private String merchantContract;
	private String merchantPolicy;
	/**
	 * The constructor and setDate keep the caller's Date object itself, so changing that object
	 * later also changes this record's date; the same holds for createdTime and updatedTime.
	 */
	private Date date;
	/**
	 * Price is a whole int while the money totals below are doubles, so a price can be compared or
	 * grouped exactly but carries no fractional part.
	 */
	private int price;
	private String chargingService;
	private String paymentProvider;
	private String providerContract;
	private String providerPolicy;

	/**
	 * Counters start at zero, so a record built with the no-argument constructor reports zero
	 * counts until set; the setters store any value as given, and nothing here ties totalSuccess
	 * plus totalFailure to totalTrans.
	 */
	private int totalTrans = 0;
	private int totalSuccess = 0;
	private int totalFailure = 0;
	
	private int totalBillingTrans = 0;
	private int totalBillingSuccess = 0;
	private int totalBillingFailure = 0;
	
	/**
	 * Money totals are doubles, so sums built from them carry binary rounding, for example 0.1 +
	 * 0.2 gives 0.30000000000000004.
	 */
	private double totalAmount = 0;
	private double totalRevenueA = 0;
	private double totalTax = 0;
	private double totalRevenue = 0;
	
	private double totalMerchantRevenue = 0;
	private double totalProviderRevenue = 0;
	/**
	 * No setter and no constructor argument reach this field; only getTotal1PayRevenue writes it,
	 * so it reads 0 before the first call and is overwritten on each call.
	 */
	private double total1PayRevenue = 0;
	
	private Date createdTime;
	private Date updatedTime;

	public MerchantPriceStatisticDay() {		
	}
	
	/**
	 * Takes 23 arguments in a fixed order, with id and total1PayRevenue not among them; since runs
	 * of neighbouring parameters share a type (Strings, ints, doubles), swapping two of them still
	 * compiles and silently stores values in the wrong fields.
	 */
	public MerchantPriceStatisticDay(String merchant, String merchantContract, String merchantPolicy,
			Date date, int price, String chargingService, String paymentProvider, String providerContract, String providerPolicy,
			int totalTrans, int totalSuccess, int totalFailure,
			int totalBillingTrans, int totalBillingSuccess, int totalBillingFailure,
			double totalAmount, double totalRevenueA, double totalTax, double totalRevenue,
			double totalMerchantRevenue, double totalProviderRevenue, Date createdTime, Date updatedTime) {
		this.merchant = merchant;
		this.merchantContract = merchantContract;
		this.merchantPolicy = merchantPolicy;
		this.date = date;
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
	 * Recomputes the value on every call from the current revenue fields rather than returning a
	 * cached figure, so it always reflects the latest setter calls.
	 */
	public double getTotal1PayRevenue() {
		this.total1PayRevenue = 0;
		// When totalRevenue is 0 or negative the result stays 0 whatever the two shares hold, e.g.
		// total 0 with merchant share 5 gives 0; when it is positive the difference is returned as
		// is, so total 100 with shares 60 and 25 gives 15, and shares 70 and 40 give -10.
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
