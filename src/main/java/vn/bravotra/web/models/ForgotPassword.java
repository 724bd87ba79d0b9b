package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * Serves both steps of password recovery: ForgotPasswordController binds account (user name or
 * e-mail) and verifyCode (the captcha), ForgotPasswordConfirmController binds the new password
 * and its repetition rpassword.
 */
public class ForgotPassword implements Serializable {

	private String account;
	private String verifyCode;
	private String password;
	private String rpassword;

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public String getVerifyCode() {
		return verifyCode;
	}

	public void setVerifyCode(String verifyCode) {
		this.verifyCode = verifyCode;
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
}
