package vn.bravotra.web.models;

import java.io.Serializable;

import org.springframework.web.multipart.MultipartFile;

/**
 * The campaign form of EmailMarketingController: the typed recipients (to), a file of addresses
 * (bytes), the attachments, subject, content, an optional HTML template of the upload folder that
 * wraps the content, and the send time (dd/MM/yyyy HH:mm).
 */
public class EmailMarketingForm implements Serializable {

	private String to;
	private byte[] bytes;
	private MultipartFile[] attach_files;
	private String subject;
	private String content;
	private String template;
	private String send_time;

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	public MultipartFile[] getAttach_files() {
		return attach_files;
	}

	public void setAttach_files(MultipartFile[] attach_files) {
		this.attach_files = attach_files;
	}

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

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getSend_time() {
		return send_time;
	}

	public void setSend_time(String send_time) {
		this.send_time = send_time;
	}
}
