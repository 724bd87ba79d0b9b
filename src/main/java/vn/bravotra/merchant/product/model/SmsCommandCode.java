/*
 * Maps one document of the SmsCommandCodes Mongo collection, indexed on provider, merchant and
 * created_time. It tracks approval in three string fields (staff_action, provider_action, status),
 * all starting at "init". Besides plain accessors, dbObjectToPojo rebuilds an instance from a raw
 * DBObject by serializing it to JSON and reading each known field on its own. Display getters
 * render the short codes and the six timestamps as strings. The two static date formats are shared
 * by every caller, so each use locks on the format object first.
 */
package vn.bravotra.merchant.product.model;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

@Document(collection = "SmsCommandCodes")
@TypeAlias("smsCommandCode")
public class SmsCommandCode {
	/**
	 * The three tracking fields start at INIT_STATUS. Their setters accept any string, and nothing
	 * in this class checks a value against these constants.
	 */
	public static final String INIT_STATUS = "init";
	public static final String PENDING_STATUS = "pending";
	public static final String APPROVED_STATUS = "approved";
	public static final String REJECT_STATUS = "reject";

	/**
	 * Mongo _id, filled by dbObjectToPojo from the $oid string.
	 */
	@Id
	private String id;
	private String command_code;
	@Indexed
	private String provider;
	private String group;
	private String description;
	/**
	 * Has a fixed non-null default, which dbObjectToPojo replaces only when the document carries a
	 * publisher field.
	 */
	private String publisher = "1pay";
	@Indexed
	private String merchant;
	private String staff_action = INIT_STATUS;
	private String provider_action = INIT_STATUS;
	private String status = INIT_STATUS;
	private String created_account;
	private String update_account;
	private double amount;
	/**
	 * May be null. getShort_codes_length and getShort_codes_string check for null and empty before
	 * use.
	 */
	private String[] short_codes;
	
	/**
	 * All six timestamps start at construction time. A record read by dbObjectToPojo that lacks a
	 * time field therefore reports the moment it was read, not null.
	 */
	@Indexed
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time = new Date();

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updated_time = new Date();
	
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date merchant_registered_time = new Date();
	
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date staff_registered_time = new Date();
	
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date staff_actived_time = new Date();
	
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date provider_actived_time = new Date();
	
	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCommand_code() {
		return command_code;
	}

	public void setCommand_code(String command_code) {
		this.command_code = command_code;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getMerchant() {
		return merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}

	public String getStaff_action() {
		return staff_action;
	}

	public void setStaff_action(String staff_action) {
		this.staff_action = staff_action;
	}

	public String getProvider_action() {
		return provider_action;
	}

	public void setProvider_action(String provider_action) {
		this.provider_action = provider_action;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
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

	public Date getStaff_registered_time() {
		return staff_registered_time;
	}

	public void setStaff_registered_time(Date staff_registered_time) {
		this.staff_registered_time = staff_registered_time;
	}

	public Date getStaff_actived_time() {
		return staff_actived_time;
	}

	public void setStaff_actived_time(Date staff_actived_time) {
		this.staff_actived_time = staff_actived_time;
	}

	public Date getProvider_actived_time() {
		return provider_actived_time;
	}

	public void setProvider_actived_time(Date provider_actived_time) {
		this.provider_actived_time = provider_actived_time;
	}

	public Date getMerchant_registered_time() {
		return merchant_registered_time;
	}

	public void setMerchant_registered_time(Date merchant_registered_time) {
		this.merchant_registered_time = merchant_registered_time;
	}

	public String getCreated_account() {
		return created_account;
	}

	public void setCreated_account(String created_account) {
		this.created_account = created_account;
	}

	public String getUpdate_account() {
		return update_account;
	}

	public void setUpdate_account(String update_account) {
		this.update_account = update_account;
	}
	
	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}
	
	public String[] getShort_codes() {
		return short_codes;
	}

	public void setShort_codes(String[] short_codes) {
		this.short_codes = short_codes;
	}
	
	/**
	 * Parses the $date text of serialized dates. The 'Z' is matched as a literal character, not
	 * read as a zone. Being static and mutable, it is only used inside a lock on itself.
	 */
	private static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * Builds a record from a raw Mongo object. It returns null when the object cannot be turned
	 * into JSON or its _id is not in {"$oid": ...} form. Any field that is absent or fails to read
	 * keeps its constructor default.
	 */
	public static SmsCommandCode dbObjectToPojo(DBObject obj) {
		SmsCommandCode smsCmdCode = null;
		try {
			// JSON.serialize writes ObjectId and Date values in the {"$oid": ...} and {"$date":
			// ...} shapes that the reads below rely on.
			JSONObject jsonObject = new JSONObject(JSON.serialize(obj));
			// _id must serialize as {"$oid": ...}. Otherwise the outer catch prints the trace and
			// null is returned.
			String id = ((JSONObject) jsonObject.get("_id")).get("$oid").toString();
			// Created only after _id has been read, so a bad _id yields null rather than a
			// half-filled record.
			smsCmdCode = new SmsCommandCode();
			smsCmdCode.setId(id);
				// each plain field has its own try, so one bad field does not stop the others
				try {
					if (jsonObject.has("command_code"))
						smsCmdCode.setCommand_code(jsonObject.getString("command_code"));
				} catch (Exception e) { }
				try {
					if (jsonObject.has("provider"))
						smsCmdCode.setProvider(jsonObject.getString("provider"));
				} catch (Exception e) { }
				try {
					if (jsonObject.has("group"))
						smsCmdCode.setGroup(jsonObject.getString("group"));
				} catch (Exception e) { }
				try {
					if (jsonObject.has("description"))
						smsCmdCode.setDescription(jsonObject.getString("description"));
				} catch (Exception e) { }
				try {
					if (jsonObject.has("staff_action"))
						smsCmdCode.setStaff_action(jsonObject.getString("staff_action"));
				} catch (Exception e) { }
				try {
					if (jsonObject.has("provider_action"))
						smsCmdCode.setProvider_action(jsonObject.getString("provider_action"));
				} catch (Exception e) { }
				try {
					if (jsonObject.has("status"))
						smsCmdCode.setStatus(jsonObject.getString("status"));
				} catch (Exception e) { }
				try {
					if (jsonObject.has("created_account"))
						smsCmdCode.setCreated_account(jsonObject.getString("created_account"));
				} catch (Exception e) { }
				try {
					if (jsonObject.has("update_account"))
						smsCmdCode.setUpdate_account(jsonObject.getString("update_account"));
				} catch (Exception e) { }
				try {
					if (jsonObject.has("publisher"))
						smsCmdCode.setPublisher(jsonObject.getString("publisher"));
				} catch (Exception e) { }
				try {
					if (jsonObject.has("merchant"))
						smsCmdCode.setMerchant(jsonObject.getString("merchant"));
				} catch (Exception e) { }
				try {
					// getDouble accepts any JSON number, so an integer amount such as 5000 becomes
					// 5000.0.
					if (jsonObject.has("amount"))
						smsCmdCode.setAmount(jsonObject.getDouble("amount"));
				} catch (Exception e) { }
				try {
					// Elements are copied one by one. If any read throws, setShort_codes is never
					// reached and short_codes stays null.
					if (jsonObject.has("short_codes")){
						JSONArray jArray = jsonObject.getJSONArray("short_codes");
						String[] short_codes = new String[jArray.length()];
						
						for(int ii = 0; ii < jArray.length(); ++ii)
						{
							short_codes[ii] = jArray.getString(ii); 
						}
						smsCmdCode.setShort_codes(short_codes);
					}
				} catch (Exception e) { }
				// One lock covers all six date parses, so the shared format is used by only one
				// thread at a time.
				synchronized (isoDateTimeFormat) {
				try {
					if (jsonObject.has("created_time")){
						// Expects the field to be an object with a "$date" string. Any other shape
						// throws, and the empty catch leaves the construction-time default in
						// place.
						Date created_time = isoDateTimeFormat.parse(((JSONObject)jsonObject.get("created_time")).getString("$date"));
						smsCmdCode.setCreated_time(created_time);
					}	
				} catch (Exception e) { }
				try {
					if (jsonObject.has("updated_time")){					
						Date updated_time = isoDateTimeFormat.parse(((JSONObject)jsonObject.get("updated_time")).getString("$date"));
						smsCmdCode.setUpdated_time(updated_time);
					}	
				} catch (Exception e) { }
				try {
					if (jsonObject.has("staff_registered_time")){
						Date staff_registered_time = isoDateTimeFormat.parse(((JSONObject)jsonObject.get("staff_registered_time")).getString("$date"));
						smsCmdCode.setStaff_registered_time(staff_registered_time);
					}
				} catch (Exception e) { }
				try {
					if (jsonObject.has("staff_actived_time")){
						Date staff_actived_time = isoDateTimeFormat.parse(((JSONObject)jsonObject.get("staff_actived_time")).getString("$date"));
						smsCmdCode.setStaff_actived_time(staff_actived_time);
					}	
				} catch (Exception e) { }
				try {
					if (jsonObject.has("provider_actived_time")){
						Date provider_actived_time = isoDateTimeFormat.parse(((JSONObject)jsonObject.get("provider_actived_time")).getString("$date"));
						smsCmdCode.setProvider_actived_time(provider_actived_time);
					}	
				} catch (Exception e) { }
				try {
					if (jsonObject.has("merchant_registered_time")){
						Date merchant_registered_time = isoDateTimeFormat.parse(((JSONObject)jsonObject.get("merchant_registered_time")).getString("$date"));
						smsCmdCode.setMerchant_registered_time(merchant_registered_time);
					}	
				} catch (Exception e) { }
				}
				
		} catch (Exception e) { e.printStackTrace(); }
		// Null when the outer try failed before the instance was created. Otherwise it is the
		// record with every readable field set.
		return smsCmdCode;
	}
	/**
	 * Returns 0 for both null and an empty array, so callers need no null check.
	 */
	public int getShort_codes_length() {
		if(short_codes == null || short_codes.length ==0){
            return 0;
        }
		return short_codes.length;
	}
	public String getShort_codes_string() {
		// Returns null, not "", when there are no codes.
		if(short_codes == null || short_codes.length ==0){
            return null;
        }
		
		// Arrays.toString gives "[8085, 8185]", and stripping the brackets leaves "8085, 8185".
		// Every bracket character is removed, including any inside a code.
		return Arrays.toString(short_codes).replace("[", "").replace("]", "").trim();		
	}
	/**
	 * Day/month/year with 24-hour time, used only for display.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private static String formatDt(Date d) {
		// Locks because SimpleDateFormat is not thread-safe and this instance is static and
		// shared.
		synchronized (dtFormat) {
			return dtFormat.format(d);
		}
	}
	/**
	 * Each *_string getter returns null for a null date and the dtFormat text otherwise. The
	 * fields default to construction time, so null appears only after a setter stores it.
	 */
	public String getCreated_time_string() {
		if(created_time==null) return null;
		return formatDt(created_time);
	}
	public String getUpdated_time_string() {
		if(updated_time==null) return null;
		return formatDt(updated_time);
	}
	public String getMerchant_registered_time_string() {
		if(merchant_registered_time==null) return null;
		return formatDt(merchant_registered_time);
	}
	public String getProvider_actived_time_string() {
		if(provider_actived_time==null) return null;
		return formatDt(provider_actived_time);
	}
	public String getStaff_registered_time_string() {
		if(staff_registered_time==null) return null;
		return formatDt(staff_registered_time);
	}
	public String getStaff_actived_time_string() {
		if(staff_actived_time==null) return null;
		return formatDt(staff_actived_time);
	}
}
