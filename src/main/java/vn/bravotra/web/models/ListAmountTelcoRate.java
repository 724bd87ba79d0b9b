/*
 * Pairs a telco string with a list of AmountTelcoRate entries and an optional amountRange string.
 */
package vn.bravotra.web.models;

import java.util.List;

public class ListAmountTelcoRate {
	private String telco;
	private List<AmountTelcoRate> rates;
	/**
	 * Stays null when the two-argument constructor is used; only the three-argument constructor or
	 * setAmountRange fills it.
	 */
	private String amountRange;

	public ListAmountTelcoRate(String telco, List<AmountTelcoRate> rates, String amountRange) {
		this.telco = telco;
		this.rates = rates;
		this.amountRange = amountRange;
	}
	
	/**
	 * Sets telco and rates only, leaving amountRange null.
	 */
	public ListAmountTelcoRate(String telco, List<AmountTelcoRate> rates) {
		this.telco = telco;
		this.rates = rates;
	}
	
	public String getTelco() {
		return telco;
	}
	public void setTelco(String telco) {
		this.telco = telco;
	}
	public List<AmountTelcoRate> getRates() {
		return rates;
	}
	public void setRates(List<AmountTelcoRate> rates) {
		this.rates = rates;
	}

	public String getAmountRange() {
		return amountRange;
	}

	public void setAmountRange(String amountRange) {
		this.amountRange = amountRange;
	}
}
