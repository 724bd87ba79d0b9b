/*
 * Maps one refund or compensation record to MongoDB, with the logs embedded as a list. Status and
 * type are plain ints, and the lists here name the codes they may take. Each setter stores its
 * value with no check, so callers must keep status and type within those codes.
 */
package vn.bravotra.merchant.refund.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A customer-care request for one merchant: a refund or a compensation of an amount charged through
 * a service, telco and provider. MerchantRefundAjax records, edits and moves it through its statuses
 * (created, submitted, then approved or rejected), keeping its logs inside it;
 * MerchantRefundController lists and exports it. The status codes are the tabs' codes.
 */
@Document(collection = "MerchantRefunds")
public class MerchantRefund implements Serializable {

	/**
	 * Status codes are 0, 1, 2 and 4, the same numbering MerchantContract uses for its contract
	 * status.
	 */
	public static final int INIT_STATUS = 0;
	public static final int REJECT_STATUS = 1;
	public static final int SUBMIT_STATUS = 2;
	/**
	 * Approved is 4, not 3, so code that walks or compares statuses must not assume the values are
	 * consecutive.
	 */
	public static final int APRROVE_STATUS = 4;
	/**
	 * Holds the four codes in tab order; contains(3) is false.
	 */
	public static final List<Integer> ALL_MERCHANT_REFUND_STATUS = Arrays.asList(INIT_STATUS, REJECT_STATUS, SUBMIT_STATUS,
			APRROVE_STATUS);

	/**
	 * A compensation adds to the merchant's revenue; a refund takes it away.
	 */
	public static final int ADD_TYPE = 1;
	/**
	 * The type of a new object is 0 until set, which is in neither type list.
	 */
	public static final int SUBTRACT_TYPE = 2;
	public static final List<Integer> ALL_MERCHANT_REFUND_TYPES = Arrays.asList(ADD_TYPE, SUBTRACT_TYPE);

	@Id
	private String id;
	private String merchant;
	private String chargingService;
	private String telco;
	private String provider;
	/**
	 * A float holds whole numbers exactly only up to 16,777,216, so amounts above that are rounded
	 * when stored.
	 */
	private float amount;
	private float revenueA;
	private float revenue;
	private int type;
	/**
	 * An unset status is 0, which equals INIT_STATUS, so a freshly built object already reads as
	 * created.
	 */
	private int status;
	private String title;
	private String description;
	private String reject_reason;
	/**
	 * Null until setLogs is called; the getter returns the stored list itself.
	 */
	private List<MerchantRefundLog> logs;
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

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public String getChargingService() {
		return chargingService;
	}

	public void setChargingService(String chargingService) {
		this.chargingService = chargingService;
	}

	public String getTelco() {
		return telco;
	}

	public void setTelco(String telco) {
		this.telco = telco;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public float getAmount() {
		return amount;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getRevenueA() {
		return revenueA;
	}

	public void setRevenueA(float revenueA) {
		this.revenueA = revenueA;
	}

	public float getRevenue() {
		return revenue;
	}

	public void setRevenue(float revenue) {
		this.revenue = revenue;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getReject_reason() {
		return reject_reason;
	}

	public void setReject_reason(String reject_reason) {
		this.reject_reason = reject_reason;
	}

	public List<MerchantRefundLog> getLogs() {
		return logs;
	}

	public void setLogs(List<MerchantRefundLog> logs) {
		this.logs = logs;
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

	public void setUpdated_time(Date updated_time) {
		this.updated_time = updated_time;
	}
}
