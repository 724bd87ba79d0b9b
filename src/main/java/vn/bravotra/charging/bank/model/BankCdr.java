/*
 * Carries one bank order between callers and Spring Data MongoDB, which stores it in BankCdrs with
 * one key per field, named exactly as the field. Because each key follows its field name, renaming
 * a field such as order_id or merchant_trans_ref would leave values already stored under the old
 * key unread. The class holds no logic; it only exposes each value through a getter and setter
 * pair.
 */
package vn.bravotra.charging.bank.model;

import java.util.Date;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

/**
 * One bank (internet banking / card gateway) order, as stored by BankCdrDAOMongo.
 * Times are kept in Mongo time form in the store; the DAO converts them to display time on read.
 * response_code is "00" on success; order_type "ND" marks domestic orders; extractStatus marks records booked into wallets.
 */
@Document(collection = "BankCdrs")
public class BankCdr {

	@Id
	private String id;
	private String merchant;
	private String app_code;
	private String provider;
	private String access_key;
	private String card_type;
	private String order_id;
	private String order_info;
	private String order_type;
	private String merchant_trans_ref;
	/**
	 * response_code and status are two separate text fields; neither is derived from the other
	 * here, so each must be set on its own.
	 */
	private String response_code;
	private String response_message;
	private String status;
	/**
	 * A primitive int: a document lacking the key loads as 0, and amounts above 2147483647 do not
	 * fit.
	 */
	private int amount;
	/**
	 * request_time and response_time are independent Dates; their getters return the stored
	 * objects themselves, so mutating one alters this record.
	 */
	private Date request_time;
	private Date response_time;
	/**
	 * Boolean rather than boolean, so an order stored without this key reads back as null; code
	 * that unboxes getExtractStatus() must handle that case or it throws NullPointerException.
	 */
	private Boolean extractStatus;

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

	public String getApp_code() {
		return app_code;
	}

	public void setApp_code(String app_code) {
		this.app_code = app_code;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getAccess_key() {
		return access_key;
	}

	public void setAccess_key(String access_key) {
		this.access_key = access_key;
	}

	public String getCard_type() {
		return card_type;
	}

	public void setCard_type(String card_type) {
		this.card_type = card_type;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public String getOrder_info() {
		return order_info;
	}

	public void setOrder_info(String order_info) {
		this.order_info = order_info;
	}

	public String getOrder_type() {
		return order_type;
	}

	public void setOrder_type(String order_type) {
		this.order_type = order_type;
	}

	public String getMerchant_trans_ref() {
		return merchant_trans_ref;
	}

	public void setMerchant_trans_ref(String merchant_trans_ref) {
		this.merchant_trans_ref = merchant_trans_ref;
	}

	public String getResponse_code() {
		return response_code;
	}

	public void setResponse_code(String response_code) {
		this.response_code = response_code;
	}

	public String getResponse_message() {
		return response_message;
	}

	public void setResponse_message(String response_message) {
		this.response_message = response_message;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	public Date getRequest_time() {
		return request_time;
	}

	public void setRequest_time(Date request_time) {
		this.request_time = request_time;
	}

	public Date getResponse_time() {
		return response_time;
	}

	public void setResponse_time(Date response_time) {
		this.response_time = response_time;
	}

	public Boolean getExtractStatus() {
		return extractStatus;
	}

	public void setExtractStatus(Boolean extractStatus) {
		this.extractStatus = extractStatus;
	}

}
