package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * The contact form of ContactController: the sender's name, e-mail and phone, the message title
 * (the mail subject) and its content.
 */
public class ContactForm implements Serializable {

	private String fullName;
	private String email;
	private String phone;
	private String title;
	private String content;

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
