package vn.bravotra.gamification.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A lucky-draw ticket of a campaign (such as "MOMO2407") given to a user: a six-character code
 * from GameUtils.generateGifCode, unique over all campaigns. status: 0 new, 1 visited, 2 drawn as
 * a winner. The draw takes the tickets of status 0 and 1 created within the campaign's time.
 */
@Document(collection = "Gamification.GiftCodes")
public class GiftCode implements Serializable {

	@Id
	private String id;
	private String giftCode;
	private String campaign;
	private String userName;
	private int status;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date createdTime;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updatedTime;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getGiftCode() {
		return giftCode;
	}

	public void setGiftCode(String giftCode) {
		this.giftCode = giftCode;
	}

	public String getCampaign() {
		return campaign;
	}

	public void setCampaign(String campaign) {
		this.campaign = campaign;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public Date getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(Date updatedTime) {
		this.updatedTime = updatedTime;
	}
}
