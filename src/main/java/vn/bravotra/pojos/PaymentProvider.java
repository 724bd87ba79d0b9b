/*
 * Plain serializable bean for one provider row, with one private field per column and a getter and
 * setter for each. No setter checks or defaults its value, so until set the id is 0, the strings
 * and dates are null and status is 0.
 */
package vn.bravotra.pojos;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the payment_provider table: a provider serving a charging service, status 1 when in use.
 */
public class PaymentProvider implements Serializable {

	private int id;
	private String paymentProvider;
	private String chargingService;
	/**
	 * Status is held as a byte, so a caller passing an int must cast it, and only values from -128
	 * to 127 fit.
	 */
	private byte status;
	private Date createdTime;
	private Date modifiedTime;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPaymentProvider() {
		return paymentProvider;
	}

	public void setPaymentProvider(String paymentProvider) {
		this.paymentProvider = paymentProvider;
	}

	public String getChargingService() {
		return chargingService;
	}

	public void setChargingService(String chargingService) {
		this.chargingService = chargingService;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public Date getModifiedTime() {
		return modifiedTime;
	}

	public void setModifiedTime(Date modifiedTime) {
		this.modifiedTime = modifiedTime;
	}

}
