/*
 * Holds one hourly statistics row keyed by merchant, merchant contract and policy, date, hour,
 * charging service and payment provider with its contract and policy, alongside transaction
 * counts, billing counts and money totals. Instances are built either in one step by the long
 * constructor or through the no-arg constructor followed by setters. Every accessor reads or
 * writes one field, except getTotal1PayRevenue, which computes totalRevenue minus the merchant and
 * provider shares at call time and caches the result.
 */
package vn.bravotra.pojos;

import java.io.Serializable;
import java.util.Date;

public class MerchantProviderStatisticHour implements Serializable {

    /**
     * Left null by both constructors and set only through setId.
     */
    private Integer id;
    
    private String merchant;
    private String merchantContract;
    private String merchantPolicy;

    private Date date;
    /**
     * Byte value stored without validation, so -128 to 127 are all accepted and nothing restricts
     * it to 0 to 23.
     */
    private byte hour;  
    private String chargingService;

    private String paymentProvider;
    private String providerContract;
    private String providerPolicy;

    /**
     * Default to zero; no code links totalSuccess and totalFailure to totalTrans, or the billing
     * counters to one another.
     */
    private int totalTrans = 0;
    private int totalSuccess = 0;
    private int totalFailure = 0;

    private int totalBillingTrans = 0;
    private int totalBillingSuccess = 0;
    private int totalBillingFailure = 0;

    private double totalAmount = 0;
    
    /**
     * Only totalRevenue from this group is used in the derived value; totalRevenueA and totalTax
     * are plain stored numbers.
     */
    private double totalRevenueA = 0;
    private double totalTax = 0;
    private double totalRevenue = 0;

    private double totalMerchantRevenue = 0;
    private double totalProviderRevenue = 0;
    /**
     * No setter or constructor parameter writes it; it stays 0 until getTotal1PayRevenue first
     * runs, then keeps that method's latest result.
     */
    private double total1PayRevenue = 0;

    private Date createdTime;
    private Date updatedTime;

    /**
     * Gives null strings, dates and id and zero totals; populate through the setters.
     */
    public MerchantProviderStatisticHour() {
    }

    /**
     * Fills every field except id and total1PayRevenue. Same-typed parameters sit next to each
     * other, so swapped arguments compile without warning and store values in the wrong fields.
     */
    public MerchantProviderStatisticHour(String merchant, String merchantContract,
                                         String merchantPolicy, Date date, byte hour,
                                         String chargingService, String paymentProvider, 
                                         String providerContract, String providerPolicy, 
                                         int totalTrans, int totalSuccess, int totalFailure, 
                                         int totalBillingTrans, int totalBillingSuccess, 
                                         int totalBillingFailure, double totalAmount,
                                         double totalRevenueA, double totalTax, double totalRevenue, 
                                         double totalMerchantRevenue, double totalProviderRevenue, 
                                         Date createdTime, Date updatedTime) {
       
        this.merchant = merchant;
        this.merchantContract = merchantContract;
        this.merchantPolicy = merchantPolicy;

        this.date = date;
        this.hour = hour;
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
        // The Date references passed in are kept as they are, so the caller's later edits to them
        // alter this record.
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
        return this.merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
    }
    
    public String getMerchantContract() {
        return this.merchantContract;
    }

    public void setMerchantContract(String merchantContract) {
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

    public void setDate(Date date) {
        this.date = date;
    }

    public byte getHour() {
        return this.hour;
    }
    
    public void setHour(byte hour) {
        this.hour = hour;
    }

    public String getChargingService() {
        return this.chargingService;
    }
    
    public void setChargingService(String chargingService) {
        this.chargingService = chargingService;
    }
    
    
    public String getPaymentProvider() {
        return this.paymentProvider;
    }
    
    public void setPaymentProvider(String paymentProvider) {
        this.paymentProvider = paymentProvider;
    }
     
    public String getProviderContract() {
        return this.providerContract;
    }

    public void setProviderContract(String providerContract) {
        this.providerContract = providerContract;
    }

    public String getProviderPolicy() {
        return this.providerPolicy;
    }

    public void setProviderPolicy(String providerPolicy) {
        this.providerPolicy = providerPolicy;
    }


    public int getTotalTrans() {
        return this.totalTrans;
    }
    
    public void setTotalTrans(int totalTrans) {
        this.totalTrans = totalTrans;
    }

    public int getTotalSuccess() {
        return this.totalSuccess;
    }
    
    public void setTotalSuccess(int totalSuccess) {
        this.totalSuccess = totalSuccess;
    }
  
    public int getTotalFailure() {
        return this.totalFailure;
    }
    
    public void setTotalFailure(int totalFailure) {
        this.totalFailure = totalFailure;
    }

    public int getTotalBillingTrans() {
        return this.totalBillingTrans;
    }
    
    public void setTotalBillingTrans(int totalBillingTrans) {
        this.totalBillingTrans = totalBillingTrans;
    }

    public int getTotalBillingSuccess() {
        return this.totalBillingSuccess;
    }
    
    public void setTotalBillingSuccess(int totalBillingSuccess) {
        this.totalBillingSuccess = totalBillingSuccess;
    }
  
    public int getTotalBillingFailure() {
        return this.totalBillingFailure;
    }
    
    public void setTotalBillingFailure(int totalBillingFailure) {
        this.totalBillingFailure = totalBillingFailure;
    }

   
    public double getTotalAmount() {
        return this.totalAmount;
    }
    
    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    
    public double getTotalRevenueA() {
        return this.totalRevenueA;
    }
    
    public void setTotalRevenueA(double totalRevenueA) {
        this.totalRevenueA = totalRevenueA;
    }

    public double getTotalTax() {
        return this.totalTax;
    }
    
    public void setTotalTax(double totalTax) {
        this.totalTax = totalTax;
    }

    public double getTotalRevenue() {
        return this.totalRevenue;
    }
    
    public void setTotalRevenue(double totalRevenue) {
        this.totalRevenue = totalRevenue;
    }

    public double getTotalMerchantRevenue() {
        return this.totalMerchantRevenue;
    }
    
    public void setTotalMerchantRevenue(double totalMerchantRevenue) {
        this.totalMerchantRevenue = totalMerchantRevenue;
    }

    public double getTotalProviderRevenue() {
        return this.totalProviderRevenue;
    }
    
    public void setTotalProviderRevenue(double totalProviderRevenue) {
        this.totalProviderRevenue = totalProviderRevenue;
    }
  
    /**
     * Writes the freshly computed value into total1PayRevenue on each call before returning it;
     * totalRevenue 2000, merchant share 1200 and provider share 500 give 300.
     */
    public double getTotal1PayRevenue() {
        // Reset so that a non-positive totalRevenue returns 0 rather than an earlier result.
        this.total1PayRevenue = 0;
        // Zero, negative or NaN revenue fails the comparison and yields 0 whatever the two shares
        // are.
        if (totalRevenue > 0) {
            // Nothing clamps the result, so shares summing past totalRevenue give a negative
            // number.
            this.total1PayRevenue = (totalRevenue - totalMerchantRevenue - totalProviderRevenue);
        }
        return this.total1PayRevenue;
    }
    
    public Date getCreatedTime () {
        return this.createdTime;
    }
    
    public void setCreatedTime (Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getUpdatedTime () {
        return this.updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }
}
