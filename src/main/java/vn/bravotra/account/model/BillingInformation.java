package vn.bravotra.account.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Where a merchant is paid, stored in BillingInformations, one per username. billing_type is
 * "wire_transfer" (bank fields filled) or "money_order". The *_code fields keep the codes picked
 * from the bank and province lists, the plain fields their names. Accounts and merchant profiles
 * link to it by DBRef, so it must be saved before it is linked.
 */
@Document(collection = "BillingInformations")
@TypeAlias("billingInformation")
public class BillingInformation implements Serializable {

	@Id
	private String id;

	@Indexed
	private String username;

	private String billing_type;
	private String bank_account_holder;
	private String bank_account_number;
	private String bank_name;
	private String bank_name_code;
	private String bank_city;
	private String bank_city_code;
	private String bank_branch;

	// a verified billing information is no longer edited by the merchant
	private boolean verify;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updated_time;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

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

	public String getBank_name_code() {
		return bank_name_code;
	}

	public void setBank_name_code(String bank_name_code) {
		this.bank_name_code = bank_name_code;
	}

	public String getBank_city() {
		return bank_city;
	}

	public void setBank_city(String bank_city) {
		this.bank_city = bank_city;
	}

	public String getBank_city_code() {
		return bank_city_code;
	}

	public void setBank_city_code(String bank_city_code) {
		this.bank_city_code = bank_city_code;
	}

	public String getBank_branch() {
		return bank_branch;
	}

	public void setBank_branch(String bank_branch) {
		this.bank_branch = bank_branch;
	}

	public boolean getVerify() {
		return verify;
	}

	public void setVerify(boolean verify) {
		this.verify = verify;
	}

	public Date getCreated_time() {
		return created_time;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}

	public Date getUpdated_time() {
		return updated_time;
	}

	public void setUpdated_time(Date updated_time) {
		this.updated_time = updated_time;
	}
}
