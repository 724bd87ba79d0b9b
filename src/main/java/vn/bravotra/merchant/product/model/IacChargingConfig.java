/*
 * Holds one serializable set of charging settings: an access and secret key pair, game and rep
 * codes, a notify URL, the mo_vms, mo_vtm and mt strings, a provider, and review fields (status,
 * verify_status, the account that last changed the status, and a comment). Every field is reached
 * only through a plain getter and setter pair, with no checks or derived values, so any value,
 * null included, is stored exactly as given. The two time fields accept ISO date-time text through
 * Spring's formatting annotation when bound.
 */
package vn.bravotra.merchant.product.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;

public class IacChargingConfig implements Serializable {
	private String access_key;
	private String secret_key;
	private String game_code;
	private String rep_code;
	private String notify_url;
	private String mo_vms;
	private String mo_vtm;
	private String mt;
	/**
	 * Free-form string; nothing in this class limits it to a fixed set of values or ties it to
	 * verify_status.
	 */
	private String status;
	private String update_status_by_account;
	private String comment;
	private String provider;
	/**
	 * Starts at -1, so a fresh instance differs from any non-negative value a setter stores. As an
	 * int it can never be null, unlike the String fields.
	 */
	private int verify_status = -1;
	/**
	 * Both times default to the moment of construction rather than null. A bound ISO date-time
	 * value replaces that default.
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
	public String getGame_code() {
		return game_code;
	}
	public void setGame_code(String game_code) {
		this.game_code = game_code;
	}
	public String getRep_code() {
		return rep_code;
	}
	public void setRep_code(String rep_code) {
		this.rep_code = rep_code;
	}
	public String getNotify_url() {
		return notify_url;
	}
	public void setNotify_url(String notify_url) {
		this.notify_url = notify_url;
	}
	public String getMo_vms() {
		return mo_vms;
	}
	public void setMo_vms(String mo_vms) {
		this.mo_vms = mo_vms;
	}
	public String getMo_vtm() {
		return mo_vtm;
	}
	public void setMo_vtm(String mo_vtm) {
		this.mo_vtm = mo_vtm;
	}
	public String getMt() {
		return mt;
	}
	public void setMt(String mt) {
		this.mt = mt;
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
	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}
	public Date getActived_time() {
		return actived_time;
	}
	public void setActived_time(Date actived_time) {
		this.actived_time = actived_time;
	}
	public String getProvider() {
		return provider;
	}
	public void setProvider(String provider) {
		this.provider = provider;
	}
	public int getVerify_status() {
		return verify_status;
	}
	/**
	 * Accepts any int, including -1, so the starting value can be written back.
	 */
	public void setVerify_status(int verify_status) {
		this.verify_status = verify_status;
	}
	
	
}
