/*
 * Carries one SMS charge between callers and Spring Data MongoDB, which stores it in the
 * collection named SmsCharging.CDR; the dot is part of that collection's name. Each field is kept
 * under a key of its own name, so renaming one would leave older documents with values under the
 * old key. The class holds no logic; it is read and filled only through its getter and setter
 * pairs.
 */
package vn.bravotra.charging.sms.model;

import java.util.Date;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One SMS charging transaction (MO/MT through a short code), as stored by SmsCdrDAOMongo.
 * Times are kept in Mongo time form in the store; the DAO converts them to display time on read.
 * status and billingStatus are "1" on success; extractStatus marks records booked into wallets.
 */
@Document(collection = "SmsCharging.CDR")
public class SmsCdr {

	@Id
	private String id;
	private String requestId;
	private String merchant;
	private String app_code;
	private String paymentProvider;
	private String telco;
	private String msisdn;
	private String shortCode;
	private String commandCode;
	private String moMessage;
	private String mtMessage;
	/**
	 * status and billingStatus are kept as separate text codes, compared with equals; neither is
	 * computed from the other here.
	 */
	private String status;
	private String billingStatus;
	/**
	 * A primitive int, so a document without an amount loads as 0 and sums above 2147483647
	 * overflow.
	 */
	private int amount;
	/**
	 * Both times are java.util.Date instants; each getter returns the stored object itself rather
	 * than a copy, so mutating it edits this record.
	 */
	private Date requestTime;
	private Date responseTime;
	/**
	 * A Boolean that may be null for records stored without the key; unboxing a null
	 * getExtractStatus() into a boolean throws NullPointerException.
	 */
	private Boolean extractStatus;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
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

	public String getTelco() {
		return telco;
	}

	public void setTelco(String telco) {
		this.telco = telco;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getShortCode() {
		return shortCode;
	}

	public void setShortCode(String shortCode) {
		this.shortCode = shortCode;
	}

	public String getCommandCode() {
		return commandCode;
	}

	public void setCommandCode(String commandCode) {
		this.commandCode = commandCode;
	}

	public String getMoMessage() {
		return moMessage;
	}

	public void setMoMessage(String moMessage) {
		this.moMessage = moMessage;
	}

	public String getMtMessage() {
		return mtMessage;
	}

	public void setMtMessage(String mtMessage) {
		this.mtMessage = mtMessage;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getBillingStatus() {
		return billingStatus;
	}

	public void setBillingStatus(String billingStatus) {
		this.billingStatus = billingStatus;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public Date getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(Date requestTime) {
		this.requestTime = requestTime;
	}

	public Date getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(Date responseTime) {
		this.responseTime = responseTime;
	}

	public Boolean getExtractStatus() {
		return extractStatus;
	}

	public void setExtractStatus(Boolean extractStatus) {
		this.extractStatus = extractStatus;
	}

}
