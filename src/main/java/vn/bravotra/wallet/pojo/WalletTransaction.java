/*
 * Holds one row of the wallet "transactions" table: the constants name the table and its columns,
 * and the fields carry the same values under Java names. It has a no-argument constructor and a
 * full constructor that sets every field except id, plus a getter and setter per field. It
 * implements Serializable, so an instance can be written out as a whole.
 */
package vn.bravotra.wallet.pojo;

import java.io.Serializable;
import java.util.Date;

public class WalletTransaction implements Serializable {
	/**
	 * Table name that the column constants below belong to.
	 */
	public static final String WALLET_TRANSACTION_TABLE_NAME = "transactions";
	/**
	 * Primary key column, held in the id field; distinct from transaction_id below.
	 */
	public static final String WALLET_TRANSACTION_PK_FIELD = "id";
	public static final String WALLET_TRANSACTION_ACCOUNT_FIELD = "account";
	public static final String WALLET_TRANSACTION_BALANCE_FIELD = "balance";
	public static final String WALLET_TRANSACTION_AMOUNT_FIELD = "transaction_amount";
	public static final String WALLET_TRANSACTION_CONTENT_FIELD = "transaction_content";
	public static final String WALLET_TRANSACTION_TYPE_FIELD = "transaction_type";
	public static final String WALLET_TRANSACTION_REF_FIELD = "transaction_ref";
	/**
	 * Column for the transactionId string, separate from the numeric primary key id.
	 */
	public static final String WALLET_TRANSACTION_ID_FIELD = "transaction_id";
	public static final String WALLET_TRANSACTION_SERVICE_FIELD = "transaction_service";
	public static final String WALLET_TRANSACTION_STATUS_FIELD = "transaction_status";
	/**
	 * Unlike most columns, this and the billing and time columns carry no transaction_ prefix, so
	 * the Java field name does not map to the column by a single rule.
	 */
	public static final String WALLET_TRANSACTION_CHARGING_TYPE_FIELD = "charging_type";
	public static final String WALLET_TRANSACTION_SOURCE_REF_FIELD = "transaction_source_ref";
	public static final String WALLET_TRANSACTION_COMMENT_FIELD = "transaction_comment";
	public static final String WALLET_TRANSACTION_BILLING_STATUS_FIELD = "billing_status";
	public static final String WALLET_TRANSACTION_BILLING_TIME_FIELD = "billing_time";
	public static final String WALLET_TRANSACTION_CTIME_FIELD = "ctime";
	public static final String WALLET_TRANSACTION_UTIME_FIELD = "utime";

	/**
	 * Integer rather than int, so an object not yet given a key reads as null instead of 0.
	 */
	private Integer id;
	private String account;
	/**
	 * Primitive doubles default to 0 when unset, so a missing value and a zero balance look alike.
	 */
	private double balance;
	private double transactionAmount;
	private String transactionContent;
	private String transactionType;
	private String transactionRef;
	private String transactionId;
	private String transactionService;
	private String transactionStatus;
	/**
	 * Paired with the ctime and utime column constants; both are plain Dates set by the caller.
	 */
	private Date ctime;
	private Date utime;
	private String chargingType;
	private String transactionSourceRef;
	private String transactionComment;
	private String billingStatus;
	private Date billingTime;

	/**
	 * Leaves every reference field null and both amounts at 0.
	 */
	public WalletTransaction() {
	}

	/**
	 * Arguments follow the field declaration order; id is left null, so it must be set separately
	 * once the key is known.
	 */
	public WalletTransaction(String account, double balance, double transactionAmount, String transactionContent,
			String transactionType, String transactionRef, String transactionId, String transactionService,
			String transactionStatus, Date ctime, Date utime, String chargingType, String transactionSourceRef,
			String transactionComment, String billingStatus, Date billingTime) {
		this.account = account;
		this.balance = balance;
		this.transactionAmount = transactionAmount;
		this.transactionContent = transactionContent;
		this.transactionType = transactionType;
		this.transactionRef = transactionRef;
		this.transactionId = transactionId;
		this.transactionService = transactionService;
		this.transactionStatus = transactionStatus;
		// Date arguments are stored by reference, so a caller changing the passed Date afterwards
		// also changes this object's value.
		this.ctime = ctime;
		this.utime = utime;
		this.chargingType = chargingType;
		this.transactionSourceRef = transactionSourceRef;
		this.transactionComment = transactionComment;
		this.billingStatus = billingStatus;
		this.billingTime = billingTime;
	}

	/**
	 * Null until setId is called.
	 */
	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getAccount() {
		return account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public double getTransactionAmount() {
		return transactionAmount;
	}

	public void setTransactionAmount(double transactionAmount) {
		this.transactionAmount = transactionAmount;
	}

	public String getTransactionContent() {
		return transactionContent;
	}

	public void setTransactionContent(String transactionContent) {
		this.transactionContent = transactionContent;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getTransactionRef() {
		return transactionRef;
	}

	public void setTransactionRef(String transactionRef) {
		this.transactionRef = transactionRef;
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	public String getTransactionService() {
		return transactionService;
	}

	public void setTransactionService(String transactionService) {
		this.transactionService = transactionService;
	}

	public String getTransactionStatus() {
		return transactionStatus;
	}

	public void setTransactionStatus(String transactionStatus) {
		this.transactionStatus = transactionStatus;
	}

	/**
	 * Returns the held Date itself, so changing the returned object changes this transaction's
	 * ctime.
	 */
	public Date getCtime() {
		return ctime;
	}

	public void setCtime(Date ctime) {
		this.ctime = ctime;
	}

	public Date getUtime() {
		return utime;
	}

	public void setUtime(Date utime) {
		this.utime = utime;
	}

	public String getChargingType() {
		return chargingType;
	}

	public void setChargingType(String chargingType) {
		this.chargingType = chargingType;
	}

	public String getTransactionSourceRef() {
		return transactionSourceRef;
	}

	public void setTransactionSourceRef(String transactionSourceRef) {
		this.transactionSourceRef = transactionSourceRef;
	}

	public String getTransactionComment() {
		return transactionComment;
	}

	public void setTransactionComment(String transactionComment) {
		this.transactionComment = transactionComment;
	}

	public String getBillingStatus() {
		return billingStatus;
	}

	public void setBillingStatus(String billingStatus) {
		this.billingStatus = billingStatus;
	}

	public Date getBillingTime() {
		return billingTime;
	}

	/**
	 * Stored as given; no check that billingTime agrees with billingStatus.
	 */
	public void setBillingTime(Date billingTime) {
		this.billingTime = billingTime;
	}

}
