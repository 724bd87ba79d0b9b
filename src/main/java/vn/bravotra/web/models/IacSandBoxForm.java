/*
 * Mutable bean for one IAC sandbox round trip. The MO fields come in from the page, while data,
 * signature, apiRequest, apiResponse and isSuccess are set by the code around the call. Each field
 * starts null or false until it is set.
 */
package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * The IAC MO sandbox: the MO sent to the merchant's URL, the signed request and the answer with its check.
 */
public class IacSandBoxForm implements Serializable {
	private String accessKey;
	private String secretKey;
	private String moUrl;
	private String msisdn;
	private String command_code;
	/**
	 * amount is text, not a number, so any parsing or range check happens outside this bean.
	 */
	private String amount;
	private String mo_message;
	/**
	 * requestId and requestTime are plain strings set by the caller. The bean neither generates
	 * nor checks them.
	 */
	private String requestId;
	private String requestTime;
	private String data;
	private String signature;
	private String apiRequest;
	private String apiResponse;
	/**
	 * Read through getIsSuccess, so both the JavaBeans property and the binding name are
	 * isSuccess, not success. Renaming either accessor changes the name that pages and bind calls
	 * must use. It defaults to false, so a form that was never checked reads as failed.
	 */
	private boolean isSuccess;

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

	public String getMoUrl() {
		return moUrl;
	}

	public void setMoUrl(String moUrl) {
		this.moUrl = moUrl;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}

	public String getCommand_code() {
		return command_code;
	}

	public void setCommand_code(String command_code) {
		this.command_code = command_code;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getMo_message() {
		return mo_message;
	}

	public void setMo_message(String mo_message) {
		this.mo_message = mo_message;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getRequestTime() {
		return requestTime;
	}

	public void setRequestTime(String requestTime) {
		this.requestTime = requestTime;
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

	public boolean getIsSuccess() {
		return isSuccess;
	}

	public void setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}
}
