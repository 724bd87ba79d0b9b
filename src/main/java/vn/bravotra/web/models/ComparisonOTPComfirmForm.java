package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * The OTP that confirms a comparison, and the id of that comparison, as submitted.
 */
public class ComparisonOTPComfirmForm implements Serializable {

	private String otp;
	private String comparisonId;

	public String getOtp() {
		return otp;
	}
	public void setOtp(String otp) {
		this.otp = otp;
	}
	public String getComparisonId() {
		return comparisonId;
	}
	public void setComparisonId(String comparisonId) {
		this.comparisonId = comparisonId;
	}
}
