/*
 * Serializable holder for an otp string and a backUrl string, each with a plain getter and setter.
 */
package vn.bravotra.web.models;

import java.io.Serializable;

public class OTPAuthenticationForm implements Serializable {

	private String otp;
	private String backUrl;
	public void setOtp(String otp) {
		this.otp = otp;
	}

	public String getOtp() {
		return otp;
	}

	public String getBackUrl() {
		return backUrl;
	}

	public void setBackUrl(String backUrl) {
		this.backUrl = backUrl;
	}
	

}
