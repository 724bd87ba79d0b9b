/*
 * Records one action taken on a comparison as a document in the ComparisonLog MongoDB collection,
 * mapped by Spring Data through its annotations. Besides the bean accessors, it offers
 * dbObjectToPojo, which serializes a raw DBObject to JSON and copies each known key into a new
 * instance. It also offers getActionLog, which turns an action code from the ACTION_ constants
 * into a Vietnamese label. Action codes written by callers must match these constants for the
 * label lookup to find them.
 */
package vn.bravotra.comparison.model;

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
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

@Document(collection = "ComparisonLog")
@TypeAlias("comparisonLog")
public class ComparisonLog implements Serializable {
	/**
	 * Status levels are kept as strings, while status_before and status_after are ints; nothing in
	 * this class links the two.
	 */
	public static String STATUS_LEVEL_1="1";
	public static String STATUS_LEVEL_2="2";
	public static String STATUS_LEVEL_3="3";
	
	/**
	 * Action codes stored in the action field and recognized by getActionLog. They are not final,
	 * so code that reassigns one changes what getActionLog matches.
	 */
	public static String ACTION_BIZ_SUPPORTER_EDIT= "biz_supporter_edit";
	public static String ACTION_BIZ_SUPPORTER_APPROVE= "biz_supporter_approve";
	public static String ACTION_BOOKKEEPER_INI= "bookkeeper_ini";
	public static String ACTION_BOOKKEEPER_SUBMIT= "bookkeeper_submit";
	public static String ACTION_BOOKKEEPER_REJECT= "bookkeeper_reject";
	public static String ACTION_OPERATOR_SUBMIT= "operator_submit";
	public static String ACTION_OPERATOR_REJECT= "operator_reject";
	public static String ACTION_MERCHANT_SUBMIT= "merchant_submit";
	public static String ACTION_MERCHANT_REJECT= "merchant_reject";
	public static String ACTION_OPARATOR_OFFICAL_SUBMIT= "offical_submit";
	public static String ACTION_OPARATOR_OFFICAL_REJECT= "offical_reject";
	public static String ACTION_BILLING_SUBMIT= "billing_submit";
	public static String ACTION_BILLING_REJECT= "billing_reject";
	public static String ACTION_MERCHANT_SUBMIT_BILL= "merchant_submit_bill";
	public static String ACTION_MERCHANT_REJECT_BILL= "merchant_reject_bill";	
	
	
	/**
	 * Document key names for queries; they equal the Java field names because no mapping
	 * annotation renames them.
	 */
	public static final String FIELD_ID = "_id";
	public static final String FIELD_COMPARISON_ID = "comparison_id";
	public static final String FIELD_MERCHANT = "merchant";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_IS_ALERT = "is_alert";

	@Id
    private String id;
	
    private String comparison_id;
    
    @Indexed
    private String merchant;
    
	private String subject;
    private String description;
    
	private String username;
	private String action;

	private String reason;
	/**
	 * Before and after status as ints. dbObjectToPojo reads them with getInt, so stored values
	 * that are not numbers are skipped and the field stays 0.
	 */
	private int status_before;
	private int status_after;		
	/**
	 * Defaults to false, which is also what remains when the stored key is absent or not a
	 * boolean.
	 */
	@Indexed
	private boolean is_alert = false;

	@Indexed
	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
    private Date  created_time;
	
	@DateTimeFormat(iso=DateTimeFormat.ISO.DATE_TIME)
    private Date  update_time;
	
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

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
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
	//=====================Method for mapping between DBOBJECT and Pojo===============
	private static DateFormat isoDateTimeFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	static {
		// Z is a quoted literal in the pattern, not a zone field, so the zone must be fixed to UTC
		// here; without this, stored times would be read in the JVM default zone.
		isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	 /**
	  * The Mongo driver serializes obj to a JSON string, which org.json reads back, so ObjectId
	  * and Date values appear as $oid and $date wrappers. If that step fails, null is returned. If
	  * the unguarded _id read fails, the outer catch prints the trace and the instance is returned
	  * with no fields set.
	  */
	 public static ComparisonLog dbObjectToPojo(DBObject obj) {
			ComparisonLog scenario = null;
			try {
				JSONObject jsonObject = new JSONObject(JSON.serialize(obj));
				scenario = new ComparisonLog();
				// _id
				scenario.setId(((JSONObject) jsonObject.get("_id")).get("$oid").toString());
				// Each optional key has its own try, so one missing or wrongly typed value leaves
				// only that field at its default while the rest are still read.
				try {
					if (jsonObject.has("comparison_id"))
						scenario.setComparison_id(jsonObject.getString("comparison_id"));
				} catch (Exception error) {
				}
				try {
					if (jsonObject.has("username"))
						scenario.setUsername(jsonObject.getString("username"));
				} catch (Exception error) {
				}
				try {
					if (jsonObject.has("subject"))
						scenario.setSubject(jsonObject.getString("subject"));
				} catch (Exception error) {
				}
				try {
					if (jsonObject.has("description"))
						scenario.setDescription(jsonObject.getString("description"));
				} catch (Exception error) {
				}
				try {
					if (jsonObject.has("action"))
						scenario.setAction(jsonObject.getString("action"));
				} catch (Exception error) {
				}
				try {
					if (jsonObject.has("reason"))
						scenario.setReason(jsonObject.getString("reason"));
				} catch (Exception error) {
				}
				try {
					if (jsonObject.has("status_before"))
						scenario.setStatus_before(jsonObject.getInt("status_before"));
				} catch (Exception error) {
				}
				try {
					if (jsonObject.has("status_after"))
						scenario.setStatus_after(jsonObject.getInt("status_after"));
				} catch (Exception error) {
				}
				try {
					if (jsonObject.has("is_alert"))
						scenario.setIs_alert(jsonObject.getBoolean("is_alert"));
				} catch (Exception error) {
				}
				try {
					if (jsonObject.has("created_time"))
					{	
						// The shared formatter is cloned before parsing because SimpleDateFormat
						// holds mutable state and this static method may run on several threads at
						// once.
						Date createdTime = ((DateFormat) isoDateTimeFormat.clone()).parse(((JSONObject)jsonObject.get("created_time")).getString("$date"));
						scenario.setCreated_time(createdTime);
					}	
				} catch (Exception error) {
				}
				
				try {
					if (jsonObject.has("update_time"))
					{	
						// Same $date handling as created_time; a value in another shape, such as a
						// plain number, fails to parse and leaves update_time null.
						Date updateTime = ((DateFormat) isoDateTimeFormat.clone()).parse(((JSONObject)jsonObject.get("update_time")).getString("$date"));
						scenario.setUpdate_time(updateTime);
					}	
				} catch (Exception error) {
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return scenario;
		}
	 
	/**
	 * Maps an action code, compared case-insensitively, to its Vietnamese label through a chain of
	 * checks against the ACTION_ constants. For example, BOOKKEEPER_SUBMIT matches
	 * bookkeeper_submit and gets that branch's label, while null or an unknown code returns an
	 * empty string.
	 */
	public static String getActionLog(String action) {
		String result= "";
		
		if (ACTION_BIZ_SUPPORTER_EDIT.equalsIgnoreCase(action)){
			result = "sửa đối soát";
		}else if (ACTION_BIZ_SUPPORTER_APPROVE.equalsIgnoreCase(action)) {
			result = "đề nghị đối soát";
			
		}else if (ACTION_BOOKKEEPER_INI.equalsIgnoreCase(action)){
			result = "tạo đối soát";
		}else if (ACTION_BOOKKEEPER_SUBMIT.equalsIgnoreCase(action)){
			result = "yêu cầu duyệt sơ bộ";
		}else if (ACTION_BOOKKEEPER_REJECT.equalsIgnoreCase(action)){
			result = "hủy đối soát";
		}else if (ACTION_OPERATOR_SUBMIT.equalsIgnoreCase(action)){
			result = "duyệt sơ bộ";
		}else if (ACTION_OPERATOR_REJECT.equalsIgnoreCase(action)){
			result = "hủy duyệt sơ bộ";
		}else if (ACTION_MERCHANT_SUBMIT.equalsIgnoreCase(action)){
			result = "xác nhận đối soát";
		}else if (ACTION_MERCHANT_REJECT.equalsIgnoreCase(action)){
			result = "hủy xác nhận đối soát";
		}else if (ACTION_OPARATOR_OFFICAL_SUBMIT.equalsIgnoreCase(action)){
			result = "duyệt chính thức";
		}else if (ACTION_OPARATOR_OFFICAL_REJECT.equalsIgnoreCase(action)){
			result = "hủy duyệt chính thức";
		}else if (ACTION_BILLING_SUBMIT.equalsIgnoreCase(action)){
			result = "thanh toán";
		}else if (ACTION_BILLING_REJECT.equalsIgnoreCase(action)){
			result = "hủy thanh toán";
		}else if (ACTION_MERCHANT_SUBMIT_BILL.equalsIgnoreCase(action)){
			result = "xác nhận được Acme thanh toán";
		}else if (ACTION_MERCHANT_REJECT_BILL.equalsIgnoreCase(action)){
			result = "hủy xác nhận được Acme thanh toán";
		}
		return result;
	}
}
