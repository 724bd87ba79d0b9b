package vn.bravotra.account.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A message to an account, stored in UserMessages (AccountMessageDAOMongo counts that collection
 * by name). username, type and created_time are the keys AccountMessageDAOMongo filters on.
 */
@Document(collection = "UserMessages")
@TypeAlias("accountMessage")
public class AccountMessage implements Serializable {

	@Id
	private String id;

	@Indexed
	private String username;
	@Indexed
	private String type;
	private String title;
	private String content;
	private boolean read;

	@Indexed
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time;

	public String getUsername() {
		return username;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public Date getCreated_time() {
		return created_time;
	}
}
