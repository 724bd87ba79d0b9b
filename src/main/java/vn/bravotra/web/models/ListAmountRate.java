/*
 * Pairs one telco string with a list of AmountRate entries. The constructor stores the given list
 * reference, and getRates returns that same reference.
 */
package vn.bravotra.web.models;

import java.util.List;

public class ListAmountRate {
	private String telco;
	private List<AmountRate> rates;
	
	public ListAmountRate(String telco, List<AmountRate> rates) {
		this.telco = telco;
		this.rates = rates;
	}
	
	public String getTelco() {
		return telco;
	}
	public void setTelco(String telco) {
		this.telco = telco;
	}
	public List<AmountRate> getRates() {
		return rates;
	}
	public void setRates(List<AmountRate> rates) {
		this.rates = rates;
	}
}
