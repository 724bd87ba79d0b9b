/*
 * Records one action taken on a refund: the refund's id, the acting account, an action code and a
 * note. The full constructor fills every field except id, which it leaves null. MerchantRefund
 * keeps its steps as a list of these objects.
 */
package vn.bravotra.merchant.refund.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * One step in the life of a MerchantRefund (its id in merchantRefund): who did it (account), which
 * action and a short note.
 */
@Document(collection = "MerchantRefundLogs")
public class MerchantRefundLog implements Serializable {

	/**
	 * Action codes run 0 to 4 and do not match the refund status codes: approve is action 3 but
	 * status 4, and reject is action 4 but status 1.
	 */
	public static final int INIT_ACTION = 0;
	public static final int EDIT_ACTION = 1;
	public static final int SUBMIT_ACTION = 2;
	public static final int APPROVE_ACTION = 3;
	public static final int REJECT_ACTION = 4;

	@Id
	private String id;
	private String merchantRefund;
	private String account;
	private int action;
	private String content;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time;

	/**
	 * Leaves every field empty; the action is then 0, the same value as INIT_ACTION.
	 */
	public MerchantRefundLog() {
	}

	/**
	 * The time is taken from the caller as given; this constructor does not set the current time.
	 */
	public MerchantRefundLog(String merchantRefund, String account, int action, String content, Date created_time) {
		this.merchantRefund = merchantRefund;
		this.account = account;
		this.action = action;
		this.content = content;
		this.created_time = created_time;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getMerchantRefund() {
		return merchantRefund;
	}

	public void setMerchantRefund(String merchantRefund) {
		this.merchantRefund = merchantRefund;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreated_time() {
		return created_time;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}
}
