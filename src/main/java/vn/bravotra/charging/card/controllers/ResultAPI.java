/*
 * A plain bean with three properties, status, amount and description, each read and set through
 * its getter and setter.
 */
package vn.bravotra.charging.card.controllers;

import java.io.Serializable;

/**
 * Answer of the card top-up API, as MerchantAPIDepositController reads it from JSON.
 */
public class ResultAPI implements Serializable {
	private String status;
	/**
	 * A long, wider than the int amounts of the charge records, so copying it into one of them
	 * needs a cast.
	 */
	private long amount;
	private String description;

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public long getAmount() {
		return amount;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
