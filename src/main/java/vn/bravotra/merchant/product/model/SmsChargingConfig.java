/*
 * Holds the SMS charging setup for one provider: short codes and operators as arrays, a command
 * word, an endpoint, default MO and MT texts, an amount and two review tracks. The tracks are
 * status and provider_status, each with its own account field. Most members are plain accessors.
 * The two short-code summary getters instead recompute their result from the shortcodes array on
 * every call and overwrite their backing fields, so those fields hold only what the last call
 * produced. The command is lower-cased both when stored and when read.
 */
package vn.bravotra.merchant.product.model;

import java.io.Serializable;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.springframework.format.annotation.DateTimeFormat;

public class SmsChargingConfig implements Serializable {
	private String provider;
	/**
	 * Source for getShort_codes and getShort_codes_length. Both loop over it without a null check,
	 * so it must be set before either getter is called or they throw NullPointerException.
	 */
	private String[] shortcodes;
	private String[] operators;
	/**
	 * No setter exists for this field or short_codes. Each is written only by its own getter, as a
	 * cache of the value derived from shortcodes.
	 */
	private String short_codes_length;
	private String short_codes;
	private String command;
	private String endpoint;
	private String default_mo;
	private String default_mt;
	/**
	 * Defaults to "text" until a setter stores another value.
	 */
	private String mt_type = "text";
	private String status;
	private String radio_cmd;
	private String provider_status;
	private String update_status_by_account;
	private String update_provider_status_by_account;
	/**
	 * Defaults to 0.0 when never set.
	 */
	private double amount;
	private String comment;
	/**
	 * Starts at -1, so a fresh instance differs from any non-negative value a setter stores.
	 */
	private int verify_status = -1;
	
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time = new Date();
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date actived_time = new Date();
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date update_time = new Date();
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date update_provider_status_time = new Date();

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getProvider_status() {
		return provider_status;
	}

	public void setProvider_status(String provider_status) {
		this.provider_status = provider_status;
	}

	public String[] getShortcodes() {
		return shortcodes;
	}

	public void setShortcodes(String[] shortcodes) {
		this.shortcodes = shortcodes;
	}

	public String[] getOperators() {
		return operators;
	}

	public void setOperators(String[] operators) {
		this.operators = operators;
	}
	
	public String getShort_codes() {
		// Rebuilt from "" on each call, so repeated calls do not keep appending. Every entry,
		// including the last, is followed by ", ", and a null entry is written as "null". {"8085",
		// "8185"} gives "8085, 8185, ", and an empty array gives "".
		short_codes = "";
		for (String shortcode: shortcodes) {
			short_codes = short_codes + shortcode + ", ";
		}
		return short_codes;
	}

	public String getShort_codes_length() {
		// Counts only entries that StringUtils.isNotEmpty accepts, so null and "" are skipped.
		// {"8085", "", null} gives "1", returned as a String.
		int count = 0;
		for (String shortcode: shortcodes) {
			if (StringUtils.isNotEmpty(shortcode)) {
				count++;
			}
		}
		short_codes_length = Integer.toString(count);
		return short_codes_length;
	}

	public String getCommand() {
		// Lower-cases on read as well, so the result is lower-case even if the field holds mixed
		// case. Null passes through unchanged.
		return command!=null?command.toLowerCase():command;
	}

	public void setCommand(String command) {
		// Stored lower-case, so "ABC" and "abc" end up as the same command. Null stays null.
		this.command = command!=null?command.toLowerCase():command;
	}

	public String getEndpoint() {
		return endpoint;
	}

	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public String getDefault_mo() {
		return default_mo;
	}

	public void setDefault_mo(String default_mo) {
		this.default_mo = default_mo;
	}

	public String getDefault_mt() {
		return default_mt;
	}

	public void setDefault_mt(String default_mt) {
		this.default_mt = default_mt;
	}

	public String getMt_type() {
		return mt_type;
	}

	public void setMt_type(String mt_type) {
		this.mt_type = mt_type;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	public String getRadio_cmd() {
		return radio_cmd;
	}

	public void setRadio_cmd(String radio_cmd) {
		this.radio_cmd = radio_cmd;
	}

	public String getUpdate_status_by_account() {
		return update_status_by_account;
	}

	public void setUpdate_status_by_account(String update_status_by_account) {
		this.update_status_by_account = update_status_by_account;
	}

	public String getUpdate_provider_status_by_account() {
		return update_provider_status_by_account;
	}

	public void setUpdate_provider_status_by_account(String update_provider_status_by_account) {
		this.update_provider_status_by_account = update_provider_status_by_account;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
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

	public Date getUpdate_time() {
		return update_time;
	}

	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}

	public Date getUpdate_provider_status_time() {
		return update_provider_status_time;
	}

	public void setUpdate_provider_status_time(Date update_provider_status_time) {
		this.update_provider_status_time = update_provider_status_time;
	}

	public int getVerify_status() {
		return verify_status;
	}

	public void setVerify_status(int verify_status) {
		this.verify_status = verify_status;
	}

}
