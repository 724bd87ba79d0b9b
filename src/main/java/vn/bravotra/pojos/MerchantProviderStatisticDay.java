/*
 * Holds one daily statistics row keyed by merchant, merchant contract and policy, date, charging
 * service and payment provider with its contract and policy, together with transaction counts,
 * billing counts and money totals. It has the same field set as the hourly variant minus the hour,
 * and it is filled either through the long constructor or through the no-arg constructor plus
 * setters. Every getter and setter touches one field, except getTotal1PayRevenue, which derives a
 * residual from totalRevenue, totalMerchantRevenue and totalProviderRevenue when called and stores
 * it.
 */
package vn.bravotra.pojos;

import java.io.Serializable;
import java.util.Date;

public class MerchantProviderStatisticDay implements Serializable {

    /**
     * Null after construction; neither constructor sets it, so only setId assigns it.
     */
    private Integer id;
    
    private String merchant;
    private String merchantContract;
    private String merchantPolicy;

    /**
     * The only time key in this class; any time-of-day inside the Date is kept as given, not
     * truncated to midnight.
     */
    private Date date;
    private String chargingService;

    private String paymentProvider;
    private String providerContract;
    private String providerPolicy;

    /**
     * Zero by default; the class never checks totalSuccess and totalFailure against totalTrans,
     * nor the billing counts against each other.
     */
    private int totalTrans = 0;
    private int totalSuccess = 0;
    private int totalFailure = 0;

    private int totalBillingTrans = 0;
    private int totalBillingSuccess = 0;
    private int totalBillingFailure = 0;

    private double totalAmount = 0;
    
    /**
     * totalRevenueA and totalTax are carried along but not used by any calculation here; only
     * totalRevenue reaches getTotal1PayRevenue.
     */
    private double totalRevenueA = 0;
    private double totalTax = 0;
    private double totalRevenue = 0;

    private double totalMerchantRevenue = 0;
    private double totalProviderRevenue = 0;
    /**
     * Written only by getTotal1PayRevenue; before that method's first call it holds 0, and it has
     * no setter or constructor argument.
     */
    private double total1PayRevenue = 0;

    private Date createdTime;
    private Date updatedTime;

    /**
     * Produces a record with null strings, dates and id and all totals at zero.
     */
    public MerchantProviderStatisticDay() {
    }

    /**
     * Assigns every field except id and total1PayRevenue. Many adjacent parameters have the same
     * type, so an argument placed one position off compiles and lands in the wrong total.
     */
    public MerchantProviderStatisticDay(String merchant, String merchantContract,
                                        String merchantPolicy, Date date, 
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
        // createdTime and updatedTime keep the caller's Date references rather than copies.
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
     * Overwrites total1PayRevenue on each call and returns it; totalRevenue 500 with merchant
     * share 300 and provider share 150 yields 50.
     */
    public double getTotal1PayRevenue() {
        // Cleared first so the non-positive-revenue path returns 0 instead of a value left from an
        // earlier call.
        this.total1PayRevenue = 0;
        // Zero, negative or NaN totalRevenue fails this test, giving 0 regardless of the shares.
        if (totalRevenue > 0) {
            // The difference is not clamped, so shares larger than totalRevenue produce a negative
            // value.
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
