package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * Kept in the session while a phone is being activated: the user, the one-time code sent by SMS and
 * the phone number it was sent to.
 */
public class ActivedPhoneForm implements Serializable {

	private String userName;
	private String otp;
	private String phone;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getOtp() {
		return otp;
	}

	public void setOtp(String otp) {
		this.otp = otp;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
