/*
 * Mutable sign-up bean. Every field is text that starts null, and all checks, including the
 * password match and the allowed referer and language values, happen outside it.
 */
package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * The sign-up form of RegisterController, checked by RegisterValidator. password and rpassword
 * must match; referer is one of the REF_ keys and language "vi" or "en".
 */
public class RegistrationAccount implements Serializable {

	private String fullName;
	private String userName;
	private String email;
	private String phone;
	private String password;
	/**
	 * Binds from the rpassword parameter; comparing it with password is left to the caller.
	 */
	private String rpassword;
	private String referer;
	/**
	 * The bean itself accepts any string here, so the rule limiting language to "vi" or "en" holds
	 * only through the validation outside it.
	 */
	private String language;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRpassword() {
		return rpassword;
	}

	public void setRpassword(String rpassword) {
		this.rpassword = rpassword;
	}

	public String getReferer() {
		return referer;
	}

	public void setReferer(String referer) {
		this.referer = referer;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}
}
