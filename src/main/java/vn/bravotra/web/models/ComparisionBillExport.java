/*
 * Extends ComparisonInfo with a billing information reference and its own sum_total_received. It
 * is filled by a copy constructor that takes an existing ComparisonInfo.
 */
package vn.bravotra.web.models;

import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.comparison.model.ComparisonInfo;

public class ComparisionBillExport extends ComparisonInfo{
	/**
	 * The overriding getSum_total_received reads this field, so the total copied in by the
	 * constructor is the one callers see.
	 */
	private double sum_total_received=0;
	private BillingInformation billingInformation;
	
	/**
	 * Tong quyet toan thanh toan
	 */
	@Override
	public double getSum_total_received() {
		return sum_total_received;
	}
	public void setSum_total_received(double sum_total_received) {
		this.sum_total_received = sum_total_received;
	}
	public BillingInformation getBillingInformation() {
		return billingInformation;
	}
	public void setBillingInformation(BillingInformation billingInformation) {
		this.billingInformation = billingInformation;
	}
	
	/**
	 * Copies nine values from the source through the setters. billingInformation stays null until
	 * setBillingInformation is called.
	 */
	public ComparisionBillExport(ComparisonInfo comparisonInfo) {
		setId(comparisonInfo.getId());
		setMerchant(comparisonInfo.getMerchant());
		setTitle(comparisonInfo.getTitle());
		setBilling_cycle(comparisonInfo.getBilling_cycle());
		setPayment_policy(comparisonInfo.getPayment_policy());
		setContract_type(comparisonInfo.getContract_type());
		setChargingComparisonGroups(comparisonInfo.getChargingComparisonGroups());
		setStatus(comparisonInfo.getStatus());
		setSum_total_received(comparisonInfo.getSum_total_received());
	}
}
