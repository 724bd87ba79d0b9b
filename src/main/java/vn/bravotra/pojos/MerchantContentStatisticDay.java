/*
 * Holds one day's aggregated charging figures for a single combination of merchant, merchant
 * contract and policy, content service, charging service, payment provider and provider contract
 * and policy. Transaction and billing counts are ints and money totals are doubles; all start at 0
 * and are stored as given by the full constructor or the setters. The one derived value,
 * total1PayRevenue, has no setter: getTotal1PayRevenue recomputes it from totalRevenue and the
 * merchant and provider shares on every call.
 */
package vn.bravotra.pojos;

import java.io.Serializable;
import java.util.Date;

public class MerchantContentStatisticDay implements Serializable {
    /**
     * Null until setId; the full constructor does not set it.
     */
    private Integer id;
    private String merchant;
    private String merchantContract;
    private String merchantPolicy;

    /**
     * The day these totals belong to, stored as a full Date; nothing here strips the time of day
     * from it.
     */
    private Date date;

    private String contentService;
    private String chargingService;

    private String paymentProvider;
    private String providerContract;
    private String providerPolicy;

    /**
     * Counters start at 0; the class does not check that success plus failure equals the total,
     * for plain or for billing transactions.
     */
    private int totalTrans = 0;
    private int totalSuccess = 0;
    private int totalFailure = 0;

    private int totalBillingTrans = 0;
    private int totalBillingSuccess = 0;
    private int totalBillingFailure = 0;

    private double totalAmount = 0;
    private double totalRevenueA = 0;
    private double totalTax = 0;
    private double totalRevenue = 0;
    private double totalMerchantRevenue = 0;
    private double totalProviderRevenue = 0;
    /**
     * Holds the last result of getTotal1PayRevenue; no constructor or setter writes it, so it is 0
     * until that getter has run.
     */
    private double total1PayRevenue = 0;

    private Date createdTime;
    private Date updatedTime;

    /**
     * Leaves every count and total at 0, and id, the strings and both Dates null.
     */
    public MerchantContentStatisticDay() {
    }

    /**
     * Copies every argument into its field; the parameter named service fills contentService. It
     * takes neither id, which setId assigns, nor total1PayRevenue, which is derived on read.
     */
    public MerchantContentStatisticDay(String merchant, String merchantContract,
                                       String merchantPolicy, Date date, String service,
                                       String chargingService, String paymentProvider,
                                       String providerContract, String providerPolicy,
                                       int totalTrans, int totalSuccess, int totalFailure,

                                       int totalBillingTrans, int totalBillingSuccess, int totalBillingFailure,

                                       double totalAmount, double totalRevenueA, double totalTax,
                                       double totalRevenue, double totalMerchantRevenue, double totalProviderRevenue,
                                       Date createdTime, Date updatedTime) {
        this.merchant = merchant;
        this.merchantContract = merchantContract;
        this.merchantPolicy = merchantPolicy;

        this.date = date;

        this.contentService = service;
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
        return this.merchant;
    }

    public void setMerchant(String merchant) {
        this.merchant = merchant;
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

    /**
     * Returns the stored Date itself, so changing the returned object changes this record's day.
     */
    public Date getDate() {
        return this.date;
    }

    public void setDate(Date date) {
        this.date = date;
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

    /**
     * Changes what getTotal1PayRevenue returns next, since that method reads totalRevenue on every
     * call.
     */
    public void setTotalRevenue(double totalRevenue) {
        this.totalRevenue = totalRevenue;
    }

    public double getTotalMerchantRevenue() {
        return totalMerchantRevenue;
    }

    /**
     * The parameter name differs, but this sets totalMerchantRevenue, one of the two shares
     * getTotal1PayRevenue subtracts.
     */
    public void setTotalMerchantRevenue(double revenue) {
        this.totalMerchantRevenue = revenue;
    }

    public double getTotalProviderRevenue() {
        return totalProviderRevenue;
    }

    public void setTotalProviderRevenue(double totalProviderRevenue) {
        this.totalProviderRevenue = totalProviderRevenue;
    }

    /**
     * Recomputes the remainder on every call and writes it back into total1PayRevenue before
     * returning it. When totalRevenue is 0 or negative the result is 0; otherwise it is
     * totalRevenue minus the merchant and provider revenues, e.g. 1000 - 600 - 250 = 150. The
     * subtraction has no lower bound, so 100 - 80 - 40 gives -20.
     */
    public double getTotal1PayRevenue() {
        // Reset first so a value left from an earlier call cannot survive once totalRevenue has
        // dropped to 0 or below.
        this.total1PayRevenue = 0;
        if (this.totalRevenue > 0) {
            this.total1PayRevenue = this.totalRevenue - this.totalMerchantRevenue - this.totalProviderRevenue;
        }
        return total1PayRevenue;
    }

    public Date getCreatedTime() {
        return this.createdTime;
    }

    public void setCreatedTime(Date createdTime) {
        this.createdTime = createdTime;
    }

    public Date getUpdatedTime() {
        return this.updatedTime;
    }

    public void setUpdatedTime(Date updatedTime) {
        this.updatedTime = updatedTime;
    }
}
