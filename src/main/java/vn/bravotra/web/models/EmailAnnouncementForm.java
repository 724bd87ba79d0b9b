package vn.bravotra.web.models;

import java.io.Serializable;
import java.util.List;

/**
 * The announcement form of EmailAnnouncementController: subject and HTML content of the mail, and
 * the merchants (user names) it goes to.
 */
public class EmailAnnouncementForm implements Serializable {

	private String subject;
	private String content;
	private List<String> merchants;

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<String> getMerchants() {
		return merchants;
	}

	public void setMerchants(List<String> merchants) {
		this.merchants = merchants;
	}
}
