/*
 * Holds a merchant's card charging settings as a serializable bean: a key pair, status fields, a
 * comment and two timestamps. Unlike the bank settings, it has no payment types and no return URL.
 */
package vn.bravotra.merchant.product.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

/**
 * Card charging settings stored as plain bean properties. There is no validation, and each setter
 * stores its argument as given.
 */
public class CardChargingConfig implements Serializable {
	private String access_key;
	private String secret_key;
	private String status;
	private String update_status_by_account;
	private String comment;
	/**
	 * Spring converts ISO date-time text to a Date when binding. Both times start as the moment of
	 * construction, so an unset one is never null.
	 */
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time = new Date();
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date actived_time = new Date();
	
	public String getAccess_key() {
		return access_key;
	}
	public void setAccess_key(String access_key) {
		this.access_key = access_key;
	}
	public String getSecret_key() {
		return secret_key;
	}
	public void setSecret_key(String secret_key) {
		this.secret_key = secret_key;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getUpdate_status_by_account() {
		return update_status_by_account;
	}
	public void setUpdate_status_by_account(String update_status_by_account) {
		this.update_status_by_account = update_status_by_account;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	public Date getCreated_time() {
		return created_time;
	}
	/**
	 * A null argument is stored as given, replacing that default.
	 */
	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}
	public Date getActived_time() {
		return actived_time;
	}
	public void setActived_time(Date actived_time) {
		this.actived_time = actived_time;
	}
	
}
