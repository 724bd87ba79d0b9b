/*
 * Carries one card charge between callers and Spring Data MongoDB, which stores it in CardCdrs
 * with one key per field, named exactly as the field; the class holds no logic of its own.
 */
package vn.bravotra.card.model;

import java.util.Date;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One scratch-card charging transaction.
 * Times are kept in Mongo time form in the store; the DAO converts them to display time on read.
 * status is a ChargeStatus code, "00" on success; type is the card type (mobifone, viettel, gate ...); extractStatus marks records booked into wallets.
 */
@Document(collection = "CardCdrs")
public class CardCdr {

	@Id
	private String id;
	private String transid;
	private String merchant;
	private String app_code;
	private String paymentProvider;
	private String type;
	private String pin;
	private String serial;
	/**
	 * A primitive int: a stored document without this key loads as 0, and no null amount can be
	 * kept.
	 */
	private int amount;
	/**
	 * Kept as text, so a code with leading zeros survives and must be compared with equals, not
	 * ==.
	 */
	private String status;
	private String message;
	/**
	 * getTimestamp hands back this same mutable Date, so changing the returned object changes the
	 * record.
	 */
	private Date timestamp;
	/**
	 * A Boolean wrapper, so a document without this key loads as null, which is neither true nor
	 * false; unboxing getExtractStatus() into a boolean then throws NullPointerException.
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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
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
