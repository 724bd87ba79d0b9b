package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * The merchant's contact details as the profile and the contract step-two forms bind them: full name,
 * identity card number (cmnd), address, e-mail, phone and, on the profile, the language.
 */
public class ContractAccountInfo implements Serializable {

	private String fullName;
	private String cmnd;
	private String address;
	private String email;
	private String phone;
	private String language;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getCmnd() {
		return cmnd;
	}

	public void setCmnd(String cmnd) {
		this.cmnd = cmnd;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
