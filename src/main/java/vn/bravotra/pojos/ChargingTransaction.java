/*
 * Holds one charging transaction as a mutable, serializable bean. It records who was charged and
 * through which merchant, content service, charging service, payment provider and telco. It also
 * holds the money split of the charge, the merchant-side and provider-side profile, contract and
 * policy strings, two status bytes, a message and three timestamps. Callers fill it through one of
 * the two full constructors, or through the no-argument constructor followed by setters. No method
 * computes or checks a value, so each field holds exactly what was last passed in, or its declared
 * default.
 */
package vn.bravotra.pojos;

import java.io.Serializable;
import java.util.Date;

public class ChargingTransaction implements Serializable {
    /**
     * Boxed so it can be null; neither full constructor sets it, so it stays null until setId is
     * called.
     */
    private Integer id;

    private String transactionRef;

    private String merchant;
    private String contentService;
    private String chargingService;
    private String paymentProvider;
    private String telco;
    /**
     * Defaults to the text "Unknown", but that default survives only the no-argument constructor:
     * both full constructors assign their msisdn argument unconditionally, so passing null there
     * leaves this field null.
     */
    private String msisdn = "Unknown";

    /**
     * Money fields are plain doubles that start at 0; nothing in this class derives one from
     * another or checks that tax and the merchant and provider shares agree with amount, so
     * whatever figures the caller passes are kept as they are.
     */
    private double amount = 0;
    private double revenueA = 0;
    private double tax = 0;
    private double revenue = 0;
    private double merchantRevenue = 0;

    /**
     * Merchant-side reference strings, stored exactly as passed; the provider side keeps a
     * matching trio below.
     */
    private String merchantPaymentProfile;
    private String merchantContract;
    private String merchantPolicy;

    private double providerRevenue = 0;

    private String providerPaymentProfile;
    private String providerContract;
    private String providerPolicy;

    /**
     * Both statuses are single bytes (range -128 to 127) with no meaning defined in this class;
     * billingStatus is filled from the constructor parameter named merchantBillingStatus.
     */
    private byte billingStatus;
    private byte status;
    /**
     * Only the second full constructor and setMessage assign this; after the first full
     * constructor or the no-argument one it is null.
     */
    private String message;

    /**
     * Date objects are mutable and are kept by reference: the getters return the stored object
     * itself, so changing it through a getter's result changes this transaction too.
     */
    private Date chargingTime;
    private Date createdTime;
    private Date updatedTime;

    /**
     * Leaves id, every String except msisdn, and every Date null, both status bytes 0 and every
     * double 0.
     */
    public ChargingTransaction() {
    }

    /**
     * Copies each argument into the field of the same role; it does not set id or message, so both
     * stay null. The overload that follows takes a message as well.
     */
    public ChargingTransaction(String txnRef,
                               String merchant, String contentService, String chargingService,
                               String paymentProvider, String telco,
                               String msisdn,
                               double amount, double revenueA, double tax, double revenue, double merchantRevenue,
                               String merchantPaymentProfile, String merchantContract, String merchantPolicy,
                               double providerRevenue, String providerPaymentProfile, String providerContract, String providerPolicy,
                               byte merchantBillingStatus, byte status,
                               Date chargingTime, Date createdTime, Date updatedTime) {

        this.transactionRef = txnRef;

        this.merchant = merchant;
        this.contentService = contentService;
        this.chargingService = chargingService;
        this.paymentProvider = paymentProvider;

        this.telco = telco;
        // Replaces the "Unknown" default even when msisdn is null.
        this.msisdn = msisdn;

        this.amount = amount;
        this.revenueA = revenueA;
        this.tax = tax;
        this.revenue = revenue;
        this.merchantRevenue = merchantRevenue;

        this.merchantPaymentProfile = merchantPaymentProfile;
        this.merchantContract = merchantContract;
        this.merchantPolicy = merchantPolicy;

        this.providerRevenue = providerRevenue;

        this.providerPaymentProfile = providerPaymentProfile;
        this.providerContract = providerContract;
        this.providerPolicy = providerPolicy;

        // The parameter name differs from the field: the merchant billing status passed here is
        // what getBillingStatus later returns.
        this.billingStatus = merchantBillingStatus;
        this.status = status;

        this.chargingTime = chargingTime;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
    }

    /**
     * Same assignments as the constructor above, plus message, which sits between status and
     * chargingTime in the parameter list; swapping adjacent String, double or Date arguments still
     * compiles, so argument order must match exactly.
     */
    public ChargingTransaction(String txnRef,
                               String merchant, String contentService, String chargingService,
                               String paymentProvider, String telco,
                               String msisdn,
                               double amount, double revenueA, double tax, double revenue, double merchantRevenue,
                               String merchantPaymentProfile, String merchantContract, String merchantPolicy,
                               double providerRevenue, String providerPaymentProfile, String providerContract, String providerPolicy,
                               byte merchantBillingStatus, byte status, String message,
                               Date chargingTime, Date createdTime, Date updatedTime) {

        this.transactionRef = txnRef;

        this.merchant = merchant;
        this.contentService = contentService;
        this.chargingService = chargingService;
        this.paymentProvider = paymentProvider;

        this.telco = telco;
        this.msisdn = msisdn;

        this.amount = amount;
        this.revenueA = revenueA;
        this.tax = tax;
        this.revenue = revenue;
        this.merchantRevenue = merchantRevenue;

        this.merchantPaymentProfile = merchantPaymentProfile;
        this.merchantContract = merchantContract;
        this.merchantPolicy = merchantPolicy;

        this.providerRevenue = providerRevenue;

        this.providerPaymentProfile = providerPaymentProfile;
        this.providerContract = providerContract;
        this.providerPolicy = providerPolicy;

        this.billingStatus = merchantBillingStatus;
        this.status = status;

        this.message = message;
        this.chargingTime = chargingTime;
        this.createdTime = createdTime;
        this.updatedTime = updatedTime;
    }

    public Integer getId() {
        return this.id;
    }

    /**
     * Sets the only field that neither full constructor fills.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getTransactionRef() {
        return transactionRef;
    }

    public void setTransactionRef(String txnRef) {
        this.transactionRef = txnRef;
    }

    public String getMerchant() {
        return this.merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }

    public String getContentService() {
        return contentService;
    }

    public void setContentService(String contentService) {
        this.contentService = contentService;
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

    public String getTelco() {
        return this.telco;
    }

    public void setTelco(String telco) {
        this.telco = telco;
    }

    public String getMsisdn() {
        return msisdn;
    }

    /**
     * Unlike the declared default, a null passed here is stored as null.
     */
    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getRevenueA() {
        return revenueA;
    }

    public void setRevenueA(double revenueA) {
        this.revenueA = revenueA;
    }

    public double getTax() {
        return tax;
    }

    public void setTax(double tax) {
        this.tax = tax;
    }

    public double getRevenue() {
        return revenue;
    }

    public void setRevenue(double revenue) {
        this.revenue = revenue;
    }

    public double getMerchantRevenue() {
        return merchantRevenue;
    }

    public void setMerchantRevenue(double merchantRevenue) {
        this.merchantRevenue = merchantRevenue;
    }

    public String getMerchantPaymentProfile() {
        return this.merchantPaymentProfile;
    }

    public void setMerchantPaymentProfile(String merchantPaymentProfile) {
        this.merchantPaymentProfile = merchantPaymentProfile;
    }

    public String getMerchantContract() {
        return this.merchantContract;
    }

    public void setMerchantContract(String contract) {
        this.merchantContract = contract;
    }

    public String getMerchantPolicy() {
        return this.merchantPolicy;
    }

    public void setMerchantPolicy(String policy) {
        this.merchantPolicy = policy;
    }

    public double getProviderRevenue() {
        return providerRevenue;
    }

    public void setProviderRevenue(double providerRevenue) {
        this.providerRevenue = providerRevenue;
    }

    public String getProviderPaymentProfile() {
        return providerPaymentProfile;
    }

    public void setProviderPaymentProfile(String providerPaymentProfile) {
        this.providerPaymentProfile = providerPaymentProfile;
    }

    public String getProviderContract() {
        return this.providerContract;
    }

    public void setProviderContract(String contract) {
        this.providerContract = contract;
    }

    public String getProviderPolicy() {
        return this.providerPolicy;
    }

    public void setProviderPolicy(String policy) {
        this.providerPolicy = policy;
    }

    public byte getBillingStatus() {
        return this.billingStatus;
    }

    /**
     * Same field that the full constructors fill from merchantBillingStatus.
     */
    public void setBillingStatus(byte status) {
        this.billingStatus = status;
    }

    public byte getStatus() {
        return this.status;
    }

    public void setStatus(byte status) {
        this.status = status;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getChargingTime() {
        return chargingTime;
    }

    /**
     * Stores the caller's Date object itself, so later changes the caller makes to it show through
     * getChargingTime.
     */
    public void setChargingTime(Date chargingTime) {
        this.chargingTime = chargingTime;
    }

    public Date getCreatedTime() {
        return this.createdTime;
    }

    public void setCreatedTime(Date date) {
        this.createdTime = date;
    }

    public Date getUpdatedTime() {
        return this.updatedTime;
    }

    public void setUpdatedTime(Date date) {
        this.updatedTime = date;
    }
}
