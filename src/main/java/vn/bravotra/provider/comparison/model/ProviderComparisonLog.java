/*
 * Models one audit entry for a provider comparison: who took which action, the status before and
 * after, an alert flag and timestamps. Spring Data annotations map it to a MongoDB collection.
 * dbObjectToPojo rebuilds an entry from a raw driver DBObject by way of its JSON form, reading
 * each field on its own so one bad field does not sink the rest. getActionLog turns a stored
 * action code into a Vietnamese display label by comparing it against the ACTION_ constants.
 */
package vn.bravotra.provider.comparison.model;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * Spring Data stores instances in the ProviderComparisonLogs collection and tags them with the
 * alias providerComparisonLog instead of the class name.
 */
@Document(collection = "ProviderComparisonLogs")
@TypeAlias("providerComparisonLog")
public class ProviderComparisonLog implements Serializable {
	
	/**
	 * Status levels are held as strings here, whereas status_before and status_after hold ints.
	 */
	public static String STATUS_LEVEL_1 = "1";
	public static String STATUS_LEVEL_2 = "2";
	public static String STATUS_LEVEL_3 = "3";
	
	/**
	 * These are the action codes that getActionLog matches without regard to case. None of them is
	 * final, so reassigning one changes which input string maps to its label.
	 */
	public static String ACTION_REQUIRE_COMPARISON_SUBMIT = "bookkeeper_submit";
	public static String ACTION_REQUIRE_COMPARISON_REJECT = "bookkeeper_reject";
	public static String ACTION_COMPARISON_SUBMIT = "operator_submit";
	public static String ACTION_COMPARISON_REJECT = "operator_reject";
	public static String ACTION_PROVIDER_SUBMIT = "merchant_submit";
	public static String ACTION_PROVIDER_REJECT = "merchant_reject";
	public static String ACTION_PROVIDER_PAYMENT_SUBMIT = "offical_submit";
	public static String ACTION_PROVIDER_PAYMENT_REJECT = "offical_reject";
	public static String ACTION_1PAY_PAYMENT_SUBMIT = "billing_submit";
	public static String ACTION_1PAY_PAYMENT_REJECT = "billing_reject";
	
	/**
	 * Stored field names. dbObjectToPojo reads comparison_id and is_alert through these constants
	 * and the other fields through literal names.
	 */
	public static final String FIELD_ID = "_id";
	public static final String FIELD_COMPARISON_ID = "comparison_id";
	public static final String FIELD_PROVIDER = "merchant";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_IS_ALERT = "is_alert";
	
	@Id
	private String id;
	private String comparison_id;
	private String subject;
	private String description;
	private String username;
	private String action;
	private String reason;
	
	private int status_before;
	private int status_after;
	/**
	 * Stays false when a document lacks is_alert or holds a non-boolean value there.
	 */
	private boolean is_alert = false;
	
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date update_time;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getComparison_id() {
		return comparison_id;
	}
	public void setComparison_id(String comparison_id) {
		this.comparison_id = comparison_id;
	}
	public String getSubject() {
		return subject;
	}
	public void setSubject(String subject) {
		this.subject = subject;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getAction() {
		return action;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
	public int getStatus_before() {
		return status_before;
	}
	public void setStatus_before(int status_before) {
		this.status_before = status_before;
	}
	public int getStatus_after() {
		return status_after;
	}
	public void setStatus_after(int status_after) {
		this.status_after = status_after;
	}
	public Date getCreated_time() {
		return created_time;
	}
	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}
	public boolean getIs_alert() {
		return is_alert;
	}
	public void setIs_alert(boolean is_alert) {
		this.is_alert = is_alert;
	}
	public Date getUpdate_time() {
		return update_time;
	}
	public void setUpdate_time(Date update_time) {
		this.update_time = update_time;
	}
	
	/**
	 * One formatter is shared by all instances. SimpleDateFormat keeps mutable parse state, so
	 * each use below locks on it. UTC is set once so that the literal Z suffix is read as UTC.
	 */
	private static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	/**
	 * Returns null only when the DBObject cannot be turned into a JSONObject. Once the instance
	 * exists, a failure on _id is caught by the outer handler, which prints the stack trace and
	 * returns the instance with no fields set. Each later field has its own try, so a missing or
	 * mistyped value just leaves that field at its default.
	 */
	public static ProviderComparisonLog dbObjectToPojo(DBObject obj) {
		ProviderComparisonLog scenario = null;
		try {
			JSONObject jsonObject = new JSONObject(JSON.serialize(obj));
			scenario = new ProviderComparisonLog();
			// Expects _id in the driver's extended JSON form, an object holding a $oid member. A
			// plain string _id fails the cast here and ends the parse.
			scenario.setId(((JSONObject) jsonObject.get("_id")).get("$oid").toString());
			try {
				if (jsonObject.has(FIELD_COMPARISON_ID)) {
					scenario.setComparison_id(jsonObject.getString(FIELD_COMPARISON_ID));
				}
			} catch (Exception e) {}
			try {
				if (jsonObject.has("username")) {
					scenario.setUsername(jsonObject.getString("username"));
				}
			} catch (Exception e) {}
			try {
				if (jsonObject.has("subject")) {
					scenario.setSubject(jsonObject.getString("subject"));
				}
			} catch (Exception e) {}
			try {
				if (jsonObject.has("description")) {
					scenario.setDescription(jsonObject.getString("description"));
				}
			} catch (Exception e) {}
			try {
				if (jsonObject.has("action")) {
					scenario.setAction(jsonObject.getString("action"));
				}
			} catch (Exception e) {}
			try {
				if (jsonObject.has("reason")) {
					scenario.setReason(jsonObject.getString("reason"));
				}
			} catch (Exception e) {}
			try {
				if (jsonObject.has("status_before")) {
					scenario.setStatus_before(jsonObject.getInt("status_before"));
				}
			} catch (Exception e) {}
			try {
				if (jsonObject.has("status_after")) {
					scenario.setStatus_after(jsonObject.getInt("status_after"));
				}
			} catch (Exception e) {}
			try {
				if (jsonObject.has(FIELD_IS_ALERT)) {
					scenario.setIs_alert(jsonObject.getBoolean(FIELD_IS_ALERT));
				}
			} catch (Exception e) {}
			try {
				if (jsonObject.has("created_time")) {
					Date createdTime;
					synchronized (isoDateTimeFormat) {
						// The date must be an object holding a $date string in exactly the
						// formatter's pattern, milliseconds included. Any other shape throws, the
						// exception is swallowed, and created_time stays null.
						createdTime = isoDateTimeFormat.parse(((JSONObject) jsonObject.get("created_time"))
								.getString("$date"));
					}
					scenario.setCreated_time(createdTime);
				}
			} catch (Exception e) {}
			try {
				if (jsonObject.has("update_time")) {
					Date updateTime;
					synchronized (isoDateTimeFormat) {
						// Same shape and rule as created_time; on failure update_time stays null.
						updateTime = isoDateTimeFormat.parse(((JSONObject) jsonObject.get("update_time"))
								.getString("$date"));
					}
					scenario.setUpdate_time(updateTime);
				}
			} catch (Exception e) {}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return scenario;
	}

	/**
	 * Compares case-insensitively, so operator_submit and OPERATOR_SUBMIT both return the
	 * ACTION_COMPARISON_SUBMIT label. A null or unknown code returns an empty string, since
	 * equalsIgnoreCase is false for null.
	 */
	public static String getActionLog(String action) {
		String result = "";
		if (ACTION_REQUIRE_COMPARISON_SUBMIT.equalsIgnoreCase(action)) {
			result = "Đề nghị duyệt đối soát";
		} else if (ACTION_REQUIRE_COMPARISON_REJECT.equalsIgnoreCase(action)) {
			result = "Hủy đề nghị duyệt đối soát";
		} else if (ACTION_COMPARISON_SUBMIT.equalsIgnoreCase(action)) {
			result = "Duyệt đối soát";
		} else if (ACTION_COMPARISON_REJECT.equalsIgnoreCase(action)) {
			result = "Hủy duyệt đối soát";
		} else if (ACTION_PROVIDER_SUBMIT.equalsIgnoreCase(action)) {
			result = "xác nhận đối soát Provider";
		} else if (ACTION_PROVIDER_REJECT.equalsIgnoreCase(action)) {
			result = "hủy xác nhận đối soát Provider";
		} else if (ACTION_PROVIDER_PAYMENT_SUBMIT.equalsIgnoreCase(action)) {
			result = "xác nhận hoàn thành thanh toán Provider";
		} else if (ACTION_PROVIDER_PAYMENT_REJECT.equalsIgnoreCase(action)) {
			result = "hủy xác nhận hoàn thành thanh toán Provider";
		} else if (ACTION_1PAY_PAYMENT_SUBMIT.equalsIgnoreCase(action)) {
			result = "1PAY xác nhận đã được thanh toán";
		} else if (ACTION_1PAY_PAYMENT_REJECT.equalsIgnoreCase(action)) {
			result = "1PAY hủy xác nhận đã được thanh toán";
		}
		return result;
	}
}
