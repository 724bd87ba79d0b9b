/*
 * Serializable value holder pairing a telco string with a numeric rate and up to three strings
 * describing an amount range and its display forms. Four constructors each fill a different subset
 * of fields. Fields a constructor does not take keep Java defaults: null for the strings and 0.0
 * for rate. After construction, every field can still be changed through its setter.
 */
package vn.bravotra.web.models;

import java.io.Serializable;

public class TelcoRateRangeCommand implements Serializable{
	
	private String telco;
	/**
	 * Stays 0.0 when the object is built with the (telco, amount_rate_range) constructor, so a
	 * zero here can mean no rate was supplied.
	 */
	private double rate;
	private String amount_rate_range;
	private String amount_rate_range_view;
	private String rate_range_view;
	
	/**
	 * Leaves all three range strings null.
	 */
	public TelcoRateRangeCommand(String telco, double rate) {
		super();
		this.telco = telco;
		this.rate = rate;
	}
	/**
	 * This is the only constructor without a rate, so rate stays 0.0 and both view strings stay
	 * null.
	 */
	public TelcoRateRangeCommand(String telco, String amount_rate_range) {
		super();
		this.telco = telco;
		this.amount_rate_range = amount_rate_range;
	}
	/**
	 * Same as the five-argument constructor except that rate_range_view stays null.
	 */
	public TelcoRateRangeCommand(String telco, double rate,
			String amount_rate_range, String amount_rate_range_view) {
		super();
		this.telco = telco;
		this.rate = rate;
		this.amount_rate_range = amount_rate_range;
		this.amount_rate_range_view = amount_rate_range_view;
	}
	public TelcoRateRangeCommand(String telco, double rate,
			String amount_rate_range, String amount_rate_range_view,
			String rate_range_view) {
		super();
		this.telco = telco;
		this.rate = rate;
		this.amount_rate_range = amount_rate_range;
		this.amount_rate_range_view = amount_rate_range_view;
		this.rate_range_view = rate_range_view;
	}
	public String getTelco() {
		return telco;
	}
	public void setTelco(String telco) {
		this.telco = telco;
	}
	public double getRate() {
		return rate;
	}
	public void setRate(double rate) {
		this.rate = rate;
	}
	public String getAmount_rate_range() {
		return amount_rate_range;
	}
	public void setAmount_rate_range(String amount_rate_range) {
		this.amount_rate_range = amount_rate_range;
	}
	public String getAmount_rate_range_view() {
		return amount_rate_range_view;
	}
	public void setAmount_rate_range_view(String amount_rate_range_view) {
		this.amount_rate_range_view = amount_rate_range_view;
	}
	public String getRate_range_view() {
		return rate_range_view;
	}
	public void setRate_range_view(String rate_range_view) {
		this.rate_range_view = rate_range_view;
	}
	
	
}
