package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * The password change form: the old password, the new one and its repetition, with the encrypted user
 * name (encryptUser) and time token of the mailed confirmation link.
 */
public class ChangePassword implements Serializable {

	private String oldPassword;
	private String newPassword;
	private String rnewPassword;
	private String encryptUser;
	private String token;

	public String getOldPassword() {
		return oldPassword;
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public String getNewPassword() {
		return newPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public String getRnewPassword() {
		return rnewPassword;
	}

	public void setRnewPassword(String rnewPassword) {
		this.rnewPassword = rnewPassword;
	}

	public String getEncryptUser() {
		return encryptUser;
	}

	public void setEncryptUser(String encryptUser) {
		this.encryptUser = encryptUser;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}
}
