/*
 * Carries one WAP charge between callers and Spring Data MongoDB, which stores it in WapCdrs with
 * one key per field, named exactly as the field. Renaming a field would leave values in existing
 * documents under the old key. The class has no logic; it only carries values through its getters
 * and setters.
 */
package vn.bravotra.charging.wap.model;

import java.util.Date;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One WAP charging transaction, as notified to WapCdrNotificationServlet and stored by WapCdrDAOMongo.
 * Times are kept in Mongo time form in the store; the DAO converts them to display time on read.
 * status is the debit status, "1" on success; extractStatus marks records booked into wallets.
 */
@Document(collection = "WapCdrs")
public class WapCdr {

	@Id
	private String id;
	private String transid;
	private String merchant;
	private String app_code;
	private String paymentProvider;
	private String cid;
	private String cinfo;
	private String msisdn;
	private String telco;
	/**
	 * A primitive int: a document with no amount key loads as 0.
	 */
	private int amount;
	/**
	 * Text, so status codes are matched with equals, not ==, and keep any leading zeros.
	 */
	private String status;
	private String message;
	/**
	 * getTimestamp returns this same mutable Date, so editing the returned object edits the
	 * record.
	 */
	private Date timestamp;
	/**
	 * A Boolean wrapper: a missing key gives null, and unboxing that into a boolean throws
	 * NullPointerException.
	 */
	private Boolean extractStatus;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTransid() {
		return transid;
	}

	public void setTransid(String transid) {
		this.transid = transid;
	}

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public String getApp_code() {
		return app_code;
	}

	public void setApp_code(String app_code) {
		this.app_code = app_code;
	}

	public String getPaymentProvider() {
		return paymentProvider;
	}

	public void setPaymentProvider(String paymentProvider) {
		this.paymentProvider = paymentProvider;
	}

	public String getCid() {
		return cid;
	}

	public void setCid(String cid) {
		this.cid = cid;
	}

	public String getCinfo() {
		return cinfo;
	}

	public void setCinfo(String cinfo) {
		this.cinfo = cinfo;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getTelco() {
		return telco;
	}

	public void setTelco(String telco) {
		this.telco = telco;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Boolean getExtractStatus() {
		return extractStatus;
	}

	public void setExtractStatus(Boolean extractStatus) {
		this.extractStatus = extractStatus;
	}

}
