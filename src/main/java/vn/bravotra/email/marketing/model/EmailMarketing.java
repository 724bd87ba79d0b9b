/*
 * Holds one e-mail campaign as a mutable bean that Spring Data maps to the EmailMarketing
 * collection. It has no logic of its own, so each field reads back exactly what was last set or
 * loaded.
 */
package vn.bravotra.email.marketing.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * An e-mail campaign: its recipients, subject, HTML body and attachments (names under the upload
 * folder's email-marketing/), who composed it (owner) and who approved or rejected it (sender), a
 * running log, and its status: 0 waiting for approval, 1 rejected, 2 approved (EmailMarketingScheduler
 * sends it at send_time), 3 sent.
 */
@Document(collection = "EmailMarketing")
public class EmailMarketing implements Serializable {

	/**
	 * While id is null, Spring Data treats a save as an insert and assigns the id then.
	 */
	@Id
	private String id;
	private String type;
	private String from;
	private String replyTo;
	/**
	 * getTo and setTo hand over this same array rather than a copy, so changing the returned array
	 * changes the campaign; attachments behaves the same way.
	 */
	private String[] to;
	private String subject;
	private String body;
	private String[] attachments;
	private String owner;
	private String sender;
	private String log;
	/**
	 * An int starts at 0, so a campaign whose status is never set counts as waiting for approval.
	 */
	private int status;
	/**
	 * This format only governs how Spring turns request text into these dates and back; Mongo
	 * stores them as dates.
	 */
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date send_time;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updated_time;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getReplyTo() {
		return replyTo;
	}

	public void setReplyTo(String replyTo) {
		this.replyTo = replyTo;
	}

	public String[] getTo() {
		return to;
	}

	public void setTo(String[] to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String[] getAttachments() {
		return attachments;
	}

	public void setAttachments(String[] attachments) {
		this.attachments = attachments;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getSend_time() {
		return send_time;
	}

	public void setSend_time(Date send_time) {
		this.send_time = send_time;
	}

	public Date getCreated_time() {
		return created_time;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}

	public Date getUpdated_time() {
		return updated_time;
	}

	/**
	 * Nothing in this class sets updated_time or created_time, so callers must set them on each
	 * change.
	 */
	public void setUpdated_time(Date updated_time) {
		this.updated_time = updated_time;
	}
}
