/*
 * Holds one hourly statistics row that pairs a merchant side (merchant, contract, policy) with a
 * payment-provider side (provider, contract, policy) for a date, hour, charging service, telco and
 * price. Callers fill it either through the long constructor or through the no-arg constructor
 * followed by setters. Apart from getTotal1PayRevenue, every getter and setter reads or writes a
 * single field. The counters and money sums are stored as given, with no checks between them.
 * getTotal1PayRevenue derives its value from three revenue fields at call time and stores the
 * result in its own field.
 */
package vn.bravotra.pojos;

import java.io.Serializable;
import java.util.Date;

public class MerchantProviderComparisonStatisticHour implements Serializable {

    /**
     * Stays null after either constructor, since neither assigns it; only setId gives it a value.
     */
    private Integer id;
    
    private String merchant;
    private String merchantContract;
    private String merchantPolicy;

    private Date date;
    /**
     * Stored exactly as passed with no range check, so any byte from -128 to 127 is accepted;
     * nothing in this class limits it to 0 to 23.
     */
    private byte hour;  
    private String chargingService;
    private String telco;
    private int price;

    private String paymentProvider;
    private String providerContract;
    private String providerPolicy;

    /**
     * Start at zero, so an object from the no-arg constructor reports zero counts; no code keeps
     * totalSuccess plus totalFailure equal to totalTrans, so any consistency has to come from the
     * caller.
     */
    private int totalTrans = 0;
    private int totalSuccess = 0;
    private int totalFailure = 0;

    private int totalBillingTrans = 0;
    private int totalBillingSuccess = 0;
    private int totalBillingFailure = 0;

    private double totalAmount = 0;
    
    /**
     * Of this group only totalRevenue feeds getTotal1PayRevenue; totalRevenueA and totalTax are
     * stored and returned but take part in no calculation here.
     */
    private double totalRevenueA = 0;
    private double totalTax = 0;
    private double totalRevenue = 0;

    private double totalMerchantRevenue = 0;
    private double totalProviderRevenue = 0;
    /**
     * Has no setter and no constructor parameter; it reads 0 until getTotal1PayRevenue runs and
     * then keeps that call's result, so a serialized copy carries whatever was computed last.
     */
    private double total1PayRevenue = 0;

    private Date createdTime;
    private Date updatedTime;

    /**
     * Leaves every String, Date and id null and all numbers at zero, so setters must populate such
     * an instance.
     */
    public MerchantProviderComparisonStatisticHour() {
    }

    /**
     * Copies each argument into the field of the same name, covering everything except id and
     * total1PayRevenue. Neighbouring parameters share types (three transaction ints, three billing
     * ints, a run of doubles), so swapping two of them still compiles and silently misfiles
     * values.
     */
    public MerchantProviderComparisonStatisticHour(String merchant, String merchantContract,
                                                   String merchantPolicy, Date date, byte hour,
                                                   String chargingService, String telco, int price, 
                                                   String paymentProvider, String providerContract, 
                                                   String providerPolicy, int totalTrans,
                                                   int totalSuccess, int totalFailure, 
                                                   int totalBillingTrans, int totalBillingSuccess, 
                                                   int totalBillingFailure, double totalAmount,
                                                   double totalRevenueA, double totalTax, 
                                                   double totalRevenue, double totalMerchantRevenue, 
                                                   double totalProviderRevenue, Date createdTime, 
                                                   Date updatedTime) {
       
        this.merchant = merchant;
        this.merchantContract = merchantContract;
        this.merchantPolicy = merchantPolicy;

        this.date = date;
        this.hour = hour;
        this.chargingService = chargingService;
        this.telco = telco;
        this.price = price;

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
        // Dates are kept as the references passed in, so later changes the caller makes to those
        // Date objects show up in this record.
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
   
    public String getTelco() {
        return this.telco;
    }
    
    public void setTelco(String telco) {
        this.telco = telco;
    }
    
    public int getPrice() {
        return this.price;
    }
    
    public void setPrice(int price) {
        this.price = price;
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
     * Recomputes on every call and writes the result into total1PayRevenue before returning it, so
     * reading it changes object state; for example, totalRevenue 1000, totalMerchantRevenue 600
     * and totalProviderRevenue 300 give 100.
     */
    public double getTotal1PayRevenue() {
        this.total1PayRevenue = 0;
        // A totalRevenue of zero or below, or NaN (which fails the > test), skips the subtraction
        // and returns 0 whatever the two shares hold.
        if (totalRevenue > 0) {
            // No lower bound applies: totalRevenue 1000 with shares 700 and 400 gives -100.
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
