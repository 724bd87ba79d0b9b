/*
 * Mutable command object for creating a merchant comparison. It holds identity and contract
 * strings, telco, rate, amount and revenue values grouped under the prefixes card, bank, sms, wap
 * and iac, two month/year pairs, and fee, tax and advance payment values. Every setter stores its
 * argument as given with no checks, so ranges such as month 1 to 12 or non-negative rates are up
 * to whoever fills or reads the object. The three FIELD_ constants spell property names that match
 * the merchant, merchantName and title accessors.
 */
package vn.bravotra.web.models;

public class CreateComparisonCommand {
	/**
	 * Each value equals the name of the matching property.
	 */
	public static final String FIELD_MERCHANT = "merchant";
	public static final String FIELD_MERCHANT_NAME = "merchantName";
	public static final String FIELD_TITLE = "title";
	/**
	 * Every String field except paymentPolicy starts null until it is set.
	 */
	private String id;
	private String title;
	private String merchant;
	private String merchantName;
	private String contractNo;
	/**
	 * Kept as free text; no date format is checked or parsed here.
	 */
	private String contractDate;
	private String contractType;
	/**
	 * Starts as an empty string rather than null, so reading it before setPaymentPolicy gives "".
	 */
	private String paymentPolicy = "";
	/**
	 * Is 1 when the caller never sets it.
	 */
	private int billingCycle = 1;
	private String card_telco;
	/**
	 * bank has a telco and a rate but, unlike card, sms, wap and iac, no amount or revenue field.
	 */
	private String bank_telco;
	private String sms_telco;
	private String wap_telco;
	private String iac_telco;
	/**
	 * Rates are doubles and so may be fractional, e.g. 12.5, while the amounts and revenues below
	 * are whole ints.
	 */
	private double card_rate;
	private double bank_rate;
	private double sms_rate;
	private double wap_rate;
	private double iac_rate;
	/**
	 * Amount and revenue ints top out at 2,147,483,647. A larger total cannot be held, and int
	 * arithmetic past that limit wraps to a negative value.
	 */
	private int card_amount;
	private int sms_amount;
	private int wap_amount;
	private int iac_amount;
	private int card_revenue;
	private int sms_revenue;
	private int wap_revenue;
	private int iac_revenue;
	/**
	 * Two separate month/year pairs with nothing tying them together. Each is 0 until set, which
	 * is outside any calendar month.
	 */
	private int monthComparison;
	private int yearComparison;
	private int month;
	private int year;
	/**
	 * Fee, tax and advance values default to 0 and, like the amounts, are whole ints with no sign
	 * check.
	 */
	private int fee_open;
	private int fee_maintain;
	private int fee_chargeback;
	private int fee_other;
	private int income_tax;
	private int advance_payment;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getMerchant() {
		return merchant;
	}
	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	/**
	 * Held apart from merchant; nothing here keeps the code and the name consistent.
	 */
	public String getMerchantName() {
		return merchantName;
	}
	public void setMerchantName(String merchantName) {
		this.merchantName = merchantName;
	}
	public String getContractNo() {
		return contractNo;
	}
	public void setContractNo(String contractNo) {
		this.contractNo = contractNo;
	}
	public String getContractDate() {
		return contractDate;
	}
	public void setContractDate(String contractDate) {
		this.contractDate = contractDate;
	}
	public String getContractType() {
		return contractType;
	}
	public void setContractType(String contractType) {
		this.contractType = contractType;
	}
	public String getPaymentPolicy() {
		return paymentPolicy;
	}
	public void setPaymentPolicy(String paymentPolicy) {
		this.paymentPolicy = paymentPolicy;
	}
	public int getBillingCycle() {
		return billingCycle;
	}
	/**
	 * Replaces the default of 1 with whatever is passed, including 0 or a negative value.
	 */
	public void setBillingCycle(int billingCycle) {
		this.billingCycle = billingCycle;
	}
	public String getCard_telco() {
		return card_telco;
	}
	public void setCard_telco(String card_telco) {
		this.card_telco = card_telco;
	}
	public String getBank_telco() {
		return bank_telco;
	}
	public void setBank_telco(String bank_telco) {
		this.bank_telco = bank_telco;
	}
	public String getSms_telco() {
		return sms_telco;
	}
	public void setSms_telco(String sms_telco) {
		this.sms_telco = sms_telco;
	}
	
	public String getWap_telco() {
		return wap_telco;
	}
	public void setWap_telco(String wap_telco) {
		this.wap_telco = wap_telco;
	}
	public String getIac_telco() {
		return iac_telco;
	}
	public void setIac_telco(String iac_telco) {
		this.iac_telco = iac_telco;
	}
	public double getCard_rate() {
		return card_rate;
	}
	public void setCard_rate(double card_rate) {
		this.card_rate = card_rate;
	}
	public double getBank_rate() {
		return bank_rate;
	}
	public void setBank_rate(double bank_rate) {
		this.bank_rate = bank_rate;
	}
	public double getSms_rate() {
		return sms_rate;
	}
	public void setSms_rate(double sms_rate) {
		this.sms_rate = sms_rate;
	}
	public double getWap_rate() {
		return wap_rate;
	}
	public void setWap_rate(double wap_rate) {
		this.wap_rate = wap_rate;
	}
	public double getIac_rate() {
		return iac_rate;
	}
	public void setIac_rate(double iac_rate) {
		this.iac_rate = iac_rate;
	}
	public int getCard_amount() {
		return card_amount;
	}
	public void setCard_amount(int card_amount) {
		this.card_amount = card_amount;
	}
	public int getSms_amount() {
		return sms_amount;
	}
	public void setSms_amount(int sms_amount) {
		this.sms_amount = sms_amount;
	}
	public int getWap_amount() {
		return wap_amount;
	}
	public void setWap_amount(int wap_amount) {
		this.wap_amount = wap_amount;
	}
	public int getIac_amount() {
		return iac_amount;
	}
	public void setIac_amount(int iac_amount) {
		this.iac_amount = iac_amount;
	}
	public int getCard_revenue() {
		return card_revenue;
	}
	public void setCard_revenue(int card_revenue) {
		this.card_revenue = card_revenue;
	}
	public int getSms_revenue() {
		return sms_revenue;
	}
	public void setSms_revenue(int sms_revenue) {
		this.sms_revenue = sms_revenue;
	}
	public int getWap_revenue() {
		return wap_revenue;
	}
	public void setWap_revenue(int wap_revenue) {
		this.wap_revenue = wap_revenue;
	}
	public int getIac_revenue() {
		return iac_revenue;
	}
	public void setIac_revenue(int iac_revenue) {
		this.iac_revenue = iac_revenue;
	}
	public int getMonthComparison() {
		return monthComparison;
	}
	public void setMonthComparison(int monthComparison) {
		this.monthComparison = monthComparison;
	}
	public int getYearComparison() {
		return yearComparison;
	}
	public void setYearComparison(int yearComparison) {
		this.yearComparison = yearComparison;
	}
	/**
	 * Returns 0 if setMonth was never called.
	 */
	public int getMonth() {
		return month;
	}
	public void setMonth(int month) {
		this.month = month;
	}
	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	public int getFee_open() {
		return fee_open;
	}
	public void setFee_open(int fee_open) {
		this.fee_open = fee_open;
	}
	public int getFee_maintain() {
		return fee_maintain;
	}
	public void setFee_maintain(int fee_maintain) {
		this.fee_maintain = fee_maintain;
	}
	public int getFee_chargeback() {
		return fee_chargeback;
	}
	public void setFee_chargeback(int fee_chargeback) {
		this.fee_chargeback = fee_chargeback;
	}
	public int getFee_other() {
		return fee_other;
	}
	public void setFee_other(int fee_other) {
		this.fee_other = fee_other;
	}
	public int getIncome_tax() {
		return income_tax;
	}
	public void setIncome_tax(int income_tax) {
		this.income_tax = income_tax;
	}
	public int getAdvance_payment() {
		return advance_payment;
	}
	public void setAdvance_payment(int advance_payment) {
		this.advance_payment = advance_payment;
	}

	
	   
	
}
