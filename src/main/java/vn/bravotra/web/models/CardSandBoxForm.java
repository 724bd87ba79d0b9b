/*
 * Carries the card sandbox's inputs and outputs between the page and its controller as a plain
 * mutable bean. Each field has a matching getter and setter and stays null until it is bound or
 * set.
 */
package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * The card-charging sandbox: the card and keys typed in, and the signed request and answer shown back.
 */
public class CardSandBoxForm implements Serializable {
	private String accessKey;
	private String secretKey;
	private String serial;
	private String pin;
	private String type;
	/**
	 * data and signature are separate fields, and nothing here computes either one, so whoever
	 * changes data has to set a matching signature from outside.
	 */
	private String data;
	private String signature;
	/**
	 * apiRequest and apiResponse are plain text set by the code that makes the call. The bean does
	 * not check that they agree with data or signature.
	 */
	private String apiRequest;
	private String apiResponse;

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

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

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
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
