/*
 * Flat holder of merchant, title, amount_merchant_final_received and billing information. All four
 * are set together by the only constructor and can be changed later through the setters.
 */
package vn.bravotra.web.models;

import vn.bravotra.account.model.BillingInformation;

public class ComparisonInfoExport {
	private String merchant;
	private String title;
	/**
	 * The default 0 is always overwritten, because the single constructor assigns this field.
	 */
	private double amount_merchant_final_received=0;
	private BillingInformation billingInformation;
	
	public ComparisonInfoExport(String merchant, String title,
			double amount_merchant_final_received,
			BillingInformation billingInformation) {
		// Only runs Object's constructor, which would run implicitly anyway.
		super();
		this.merchant = merchant;
		this.title = title;
		this.amount_merchant_final_received = amount_merchant_final_received;
		this.billingInformation = billingInformation;
	}
	public String getMerchant() {
		return merchant;
	}
	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public double getAmount_merchant_final_received() {
		return amount_merchant_final_received;
	}
	public void setAmount_merchant_final_received(
			double amount_merchant_final_received) {
		this.amount_merchant_final_received = amount_merchant_final_received;
	}
	public BillingInformation getBillingInformation() {
		return billingInformation;
	}
	public void setBillingInformation(BillingInformation billingInformation) {
		this.billingInformation = billingInformation;
	}
	
}
