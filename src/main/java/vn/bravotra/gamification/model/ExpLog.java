package vn.bravotra.gamification.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * One grant of experience points to a user, with the reason it was given. A reward meant to be
 * given once (first activation, first visit of the services page, ...) is looked up by user and
 * reason before it is granted.
 */
@Document(collection = "Gamification.ExpLogs")
public class ExpLog implements Serializable {

	public static final String DEFAULT_REASON = "default";
	public static final String FIRST_ACTIVED_ACCOUNT_REASON = "first_actived_account";
	public static final String ACTIVED_ACCOUNT_PHONE_REASON = "actived_account_phone";
	public static final String FIRST_VISITED_CHARGING_SERVICE_REASON = "first_visited_charging_service";
	public static final String FIRST_CREATED_PRODUCT_REASON = "first_created_product";

	@Id
	private String id;
	private String userName;
	private int exp;
	private String reason;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date createdTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getExp() {
		return exp;
	}

	public void setExp(int exp) {
		this.exp = exp;
	}

	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}
}
