/*
 * Mutable bean that carries one card's serial, pin, type and vendor to the card connector test,
 * and holds the request and reply text shown back. Unlike the card sandbox form, it has no keys
 * and no signature. Its fields start null.
 */
package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * One card sent to the internal card connector, with the request and the connector's reply.
 */
public class TestCardConnectorForm implements Serializable {
	private String serial;
	private String pin;
	private String type;
	/**
	 * vendor is free text, so choosing or checking a valid vendor happens outside this bean.
	 */
	private String vendor;
	private String data;
	private String apiRequest;
	private String apiResponse;

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVendor() {
		return vendor;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getApiRequest() {
		return apiRequest;
	}

	public void setApiRequest(String apiRequest) {
		this.apiRequest = apiRequest;
	}

	public String getApiResponse() {
		return apiResponse;
	}

	public void setApiResponse(String apiResponse) {
		this.apiResponse = apiResponse;
	}
}
