/*
 * A serializable bean of six strings with no logic. The snake_case getter and setter names give
 * bean properties such as billing_type and bank_name, which match the names the forms submit, so
 * binding fills each field directly.
 */
package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * The merchant's bank payout details as the billing-information forms bind them; bank_name and
 * bank_city carry the chosen bank and province.
 */
public class BillingInfoForm implements Serializable {

	/**
	 * Free text as bound; this class neither checks it nor limits it to a set of values.
	 */
	private String billing_type;
	private String bank_account_holder;
	/**
	 * Kept as a String, so leading zeros and any separators survive as entered.
	 */
	private String bank_account_number;
	private String bank_name;
	private String bank_city;
	private String bank_branch;

	public String getBilling_type() {
		return billing_type;
	}

	public void setBilling_type(String billing_type) {
		this.billing_type = billing_type;
	}

	public String getBank_account_holder() {
		return bank_account_holder;
	}

	public void setBank_account_holder(String bank_account_holder) {
		this.bank_account_holder = bank_account_holder;
	}

	public String getBank_account_number() {
		return bank_account_number;
	}

	public void setBank_account_number(String bank_account_number) {
		this.bank_account_number = bank_account_number;
	}

	public String getBank_name() {
		return bank_name;
	}

	public void setBank_name(String bank_name) {
		this.bank_name = bank_name;
	}

	public String getBank_city() {
		return bank_city;
	}

	public void setBank_city(String bank_city) {
		this.bank_city = bank_city;
	}

	public String getBank_branch() {
		return bank_branch;
	}

	public void setBank_branch(String bank_branch) {
		this.bank_branch = bank_branch;
	}
}
