/*
 * Holds one day's aggregated transaction counts and money totals for a single combination of
 * merchant, merchant contract and policy, telco, charging service, payment provider and provider
 * contract and policy. A record is filled either through the full constructor or through the
 * no-argument constructor followed by setters, and read back through getters. Every getter except
 * getTotal1PayRevenue returns its field unchanged. That method derives its value from three of the
 * stored revenue totals each time it is called.
 */
package vn.bravotra.pojos;

import java.io.Serializable;
import java.util.Date;

public class MerchantTelcoStatisticDay implements Serializable {

	/**
	 * Neither constructor assigns the id, so it stays null until setId is called.
	 */
	private Integer id;
	private String merchant;
	private String merchantContract;
	private String merchantPolicy;
	private Date date;
	private String telco;
	private String chargingService;
	private String paymentProvider;
	private String providerContract;
	private String providerPolicy;

	/**
	 * The counters start at zero, so a record built with the no-argument constructor reports zero
	 * counts until they are set. Nothing in this class requires totalSuccess plus totalFailure to
	 * equal totalTrans, and the billing counters are likewise unchecked.
	 */
	private int totalTrans = 0;
	private int totalSuccess = 0;
	private int totalFailure = 0;

	private int totalBillingTrans = 0;
	private int totalBillingSuccess = 0;
	private int totalBillingFailure = 0;

	/**
	 * Money totals are doubles, so values summed into them carry binary floating-point rounding
	 * rather than exact decimal amounts.
	 */
	private double totalAmount = 0;
	private double totalRevenueA = 0;
	private double totalTax = 0;
	private double totalRevenue = 0;
	private double totalMerchantRevenue = 0;
	private double totalProviderRevenue = 0;
	/**
	 * No setter or constructor parameter writes this field; getTotal1PayRevenue overwrites it on
	 * every call, so reading it any other way gives either 0 or the result of the last call.
	 */
	private double total1PayRevenue = 0;

	private Date createdTime;
	private Date updatedTime;

	/**
	 * Leaves every String and Date null and every total at zero, for callers that fill the record
	 * through setters.
	 */
	public MerchantTelcoStatisticDay() {
	}

	/**
	 * Takes every field except id and total1PayRevenue; the second is always computed on demand.
	 * Date arguments are stored as the same objects the caller passed, not copies.
	 */
	public MerchantTelcoStatisticDay(final String merchant, final String merchantContract, final String merchantPolicy, final Date date,
			final String telco, final String chargingService, final String paymentProvider, final String providerContract, final String providerPolicy, final int totalTrans, final int totalSuccess, final int totalFailure,
			final int totalBillingTrans, final int totalBillingSuccess, final int totalBillingFailure, final double totalAmount,
			final double totalRevenueA, final double totalTax, final double totalRevenue, final double totalMerchantRevenue,
			final double totalProviderRevenue, final Date createdTime, final Date updatedTime) {

		this.merchant = merchant;
		this.merchantContract = merchantContract;
		this.merchantPolicy = merchantPolicy;
		this.date = date;
		this.telco = telco;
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

	public void setId(final Integer id) {
		this.id = id;
	}

	public String getMerchant() {
		return this.merchant;
	}

	public void setMerchant(final String merchant) {
		this.merchant = merchant;
	}

	public String getMerchantContract() {
		return this.merchantContract;
	}

	public void setMerchantContract(final String merchantContract) {
		this.merchantContract = merchantContract;
	}

	public String getMerchantPolicy() {
		return this.merchantPolicy;
	}

	public void setMerchantPolicy(String merchantPolicy) {
		this.merchantPolicy = merchantPolicy;
	}

	public Date getDate() {
		return this.date;
	}

	public void setDate(final Date date) {
		this.date = date;
	}

	public String getTelco() {
		return this.telco;
	}

	public void setTelco(final String telco) {
		this.telco = telco;
	}

	public String getChargingService() {
		return this.chargingService;
	}

	public void setChargingService(final String chargingService) {
		this.chargingService = chargingService;
	}

	public String getPaymentProvider() {
		return this.paymentProvider;
	}

	public void setPaymentProvider(final String paymentProvider) {
		this.paymentProvider = paymentProvider;
	}

	public String getProviderContract() {
		return this.providerContract;
	}

	public void setProviderContract(final String providerContract) {
		this.providerContract = providerContract;
	}

	public String getProviderPolicy() {
		return this.providerPolicy;
	}

	public void setProviderPolicy(final String providerPolicy) {
		this.providerPolicy = providerPolicy;
	}

	public int getTotalTrans() {
		return this.totalTrans;
	}

	public void setTotalTrans(final int totalTrans) {
		this.totalTrans = totalTrans;
	}

	public int getTotalSuccess() {
		return this.totalSuccess;
	}

	public void setTotalSuccess(final int totalSuccess) {
		this.totalSuccess = totalSuccess;
	}

	public int getTotalFailure() {
		return this.totalFailure;
	}

	public void setTotalFailure(final int totalFailure) {
		this.totalFailure = totalFailure;
	}

	public int getTotalBillingTrans() {
		return this.totalBillingTrans;
	}

	public void setTotalBillingTrans(final int totalBillingTrans) {
		this.totalBillingTrans = totalBillingTrans;
	}

	public int getTotalBillingSuccess() {
		return this.totalBillingSuccess;
	}

	public void setTotalBillingSuccess(final int totalBillingSuccess) {
		this.totalBillingSuccess = totalBillingSuccess;
	}

	public int getTotalBillingFailure() {
		return this.totalBillingFailure;
	}

	public void setTotalBillingFailure(final int totalBillingFailure) {
		this.totalBillingFailure = totalBillingFailure;
	}

	public double getTotalAmount() {
		return this.totalAmount;
	}

	public void setTotalAmount(final double totalAmount) {
		this.totalAmount = totalAmount;
	}

	public double getTotalRevenueA() {
		return this.totalRevenueA;
	}

	public void setTotalRevenueA(final double totalRevenueA) {
		this.totalRevenueA = totalRevenueA;
	}

	public double getTotalTax() {
		return totalTax;
	}

	public void setTotalTax(final double totalTax) {
		this.totalTax = totalTax;
	}

	public double getTotalRevenue() {
		return this.totalRevenue;
	}

	public void setTotalRevenue(final double totalRevenue) {
		this.totalRevenue = totalRevenue;
	}

	public double getTotalMerchantRevenue() {
		return this.totalMerchantRevenue;
	}

	public void setTotalMerchantRevenue(final double totalMerchantRevenue) {
		this.totalMerchantRevenue = totalMerchantRevenue;
	}

	public double getTotalProviderRevenue() {
		return this.totalProviderRevenue;
	}

	public void setTotalProviderRevenue(final double totalProviderRevenue) {
		this.totalProviderRevenue = totalProviderRevenue;
	}

	/**
	 * Result is totalRevenue minus totalMerchantRevenue minus totalProviderRevenue, recomputed
	 * from the current fields on each call so it follows any setter change. For example, revenue
	 * 1000, merchant 600 and provider 300 give 100.
	 */
	public double getTotal1PayRevenue() {
		this.total1PayRevenue = 0;
		// When totalRevenue is zero, negative or NaN, the comparison fails and the method returns
		// 0 instead of the subtraction. A positive revenue smaller than the two shares combined
		// still goes through and yields a negative result, such as 500 - 400 - 300 = -200.
		if (totalRevenue > 0) {
			this.total1PayRevenue = this.totalRevenue - this.totalMerchantRevenue - this.totalProviderRevenue;
		}
		return this.total1PayRevenue;
	}

	/**
	 * Returns the stored Date object itself, so a caller that mutates it changes this record's
	 * created time as well.
	 */
	public Date getCreatedTime() {
		return this.createdTime;
	}

	public void setCreatedTime(final Date createdTime) {
		this.createdTime = createdTime;
	}

	/**
	 * Same sharing as the created time: the returned Date is the record's own instance.
	 */
	public Date getUpdatedTime() {
		return this.updatedTime;
	}

	public void setUpdatedTime(final Date updatedTime) {
		this.updatedTime = updatedTime;
	}
}
