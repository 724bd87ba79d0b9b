/*
 * Carries one IAC transaction between callers and Spring Data MongoDB, which stores it in IacCdrs
 * with one key per field, named as the field. A renamed field would stop matching the key already
 * stored in existing documents. The class has no logic; values only pass in and out through
 * getters and setters.
 */
package vn.bravotra.charging.iac.model;

import java.util.Date;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One IAC (in-app charging) transaction, as stored by IacCdrDAOMongo.
 * Times are kept in Mongo time form in the store; the DAO converts them to display time on read.
 * status and billingStatus are "1" on success; extractStatus marks records booked into wallets.
 */
@Document(collection = "IacCdrs")
public class IacCdr {

	@Id
	private String id;
	private String requestId;
	private String merchant;
	private String app_code;
	private String provider;
	private String telco;
	private String msisdn;
	private String command;
	private String moMessage;
	private String mtMessage;
	/**
	 * status and billingStatus are two separate text codes; nothing here keeps them in step, so
	 * each must be set by whoever builds the record.
	 */
	private String status;
	private String billingStatus;
	/**
	 * Primitive int: a missing key loads as 0, so a zero amount cannot be told apart from an
	 * absent one.
	 */
	private int amount;
	/**
	 * requestTime and responseTime are separate Dates; the getters expose the stored objects, so
	 * changing a returned Date changes the record.
	 */
	private Date requestTime;
	private Date responseTime;
	/**
	 * Boolean wrapper: documents stored without the key give null here, and unboxing that null
	 * into a boolean throws NullPointerException.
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

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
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

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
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
