package vn.bravotra.card.model;

import java.util.Date;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A card charge whose outcome is unsure, kept for review and refund, as stored by FuzzyCdrDAOMongo.
 * Times are kept in Mongo time form in the store; the DAO converts them to display time on read.
 * resolved_status and resolved_ref are set when a merchant refund settles it.
 */
@Document(collection = "FuzzyCdrs")
public class FuzzyCdr {

	@Id
	private String id;
	private String merchant;
	private String provider;
	private String type;
	private String pin;
	private String serial;
	private int amount;
	private String status;
	private String message;
	private Date created_time;
	private Date modified_time;
	private boolean resolved_status;
	private String resolved_ref;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Date getCreated_time() {
		return created_time;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}

	public Date getModified_time() {
		return modified_time;
	}

	public void setModified_time(Date modified_time) {
		this.modified_time = modified_time;
	}

	public boolean getResolved_status() {
		return resolved_status;
	}

	public void setResolved_status(boolean resolved_status) {
		this.resolved_status = resolved_status;
	}

	public String getResolved_ref() {
		return resolved_ref;
	}

	public void setResolved_ref(String resolved_ref) {
		this.resolved_ref = resolved_ref;
	}

}
