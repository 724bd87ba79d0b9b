package vn.bravotra.gamification.model;

import java.io.Serializable;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * A prepaid phone card put aside as a lucky-draw prize: telco code (VTM, VMS, VNP, ...), serial,
 * PIN and face value in VND. It is INIT_STATUS until a winner is given it, then USED_STATUS.
 */
@Document(collection = "Gamification.CardItems")
public class CardItem implements Serializable {

	public static final int INIT_STATUS = 0;
	public static final int USED_STATUS = 1;

	@Id
	private String id;
	private String telco;
	private String serial;
	private String pin;
	private int price;
	private int status;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTelco() {
		return telco;
	}

	public void setTelco(String telco) {
		this.telco = telco;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public int getPrice() {
		return price;
	}

	public void setPrice(int price) {
		this.price = price;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
