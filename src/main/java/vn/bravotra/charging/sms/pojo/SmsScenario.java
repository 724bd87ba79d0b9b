/*
 * Holds one SMS scenario of a merchant: title, default reply, description, on/off status, creation
 * and update times, and a list of criteria with reply messages, mapped by Spring Data to a MongoDB
 * collection. dbObjectToPojo rebuilds an instance by hand from a raw DBObject by serializing it to
 * MongoDB extended JSON and reading each field with org.json, and its date fields pass through
 * parseIsoDate, which shares one UTC formatter under a lock.
 */
package vn.bravotra.charging.sms.pojo;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

@Document(collection = "SmsCharging.MerchantUrl")
@TypeAlias("SmsScenario")
public class SmsScenario implements Serializable {
	/**
	 * Values held by status; they are plain ints, so any other number read from the database is
	 * kept as is.
	 */
	public static int STATUS_OFF = 0;
	public static int STATUS_ON = 1;
	public static final String ID_FIELD_NAME = "_id";

	@Id
	private String id;

	@Indexed
	private String merchant;

	private String title;

	private String defaultResp;
	
	private String description;

	@Indexed
	private int status;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date createdTime;

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updatedTime;

	List<SmsScenarioCriteria> criterions;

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

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDefaultResp() {
		return defaultResp;
	}

	public void setDefaultResp(String defaultResp) {
		this.defaultResp = defaultResp;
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

	public List<SmsScenarioCriteria> getCriterions() {
		return criterions;
	}

	public void setCriterions(List<SmsScenarioCriteria> criterions) {
		this.criterions = criterions;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * SimpleDateFormat keeps mutable parse state, so this single shared instance is only used
	 * inside parseIsoDate's lock.
	 */
	private static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	static {
		// The 'Z' in the pattern is a quoted literal, not a zone field, so the zone must be set
		// here for the text to be read as UTC; without it the same string would be taken in the
		// JVM's default zone.
		isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	private static Date parseIsoDate(String value) throws java.text.ParseException {
		synchronized (isoDateTimeFormat) {
			return isoDateTimeFormat.parse(value);
		}
	}
	
	/**
	 * Returns null when the _id is missing or not an {$oid: ...} object, since that lookup sits
	 * outside the per-field tries and falls to the outer catch. Every other field has its own try,
	 * so a missing or mistyped field leaves only that property at its default (null, or 0 for
	 * status) while the rest are still filled.
	 */
	public static SmsScenario dbObjectToPojo(DBObject obj) {
		SmsScenario scenario = null;
		try {
			JSONObject jsonObject = new JSONObject(JSON.serialize(obj));
			scenario = new SmsScenario();
			scenario.setId(((JSONObject) jsonObject.get("_id")).get("$oid").toString());
			
			try {
				if (jsonObject.has("merchant")) {
					scenario.setMerchant(jsonObject.getString("merchant"));
				}
			}
			catch (Exception e) {}
			
			try {
				if (jsonObject.has("title")) {
					scenario.setTitle(jsonObject.getString("title"));
				}
			}
			catch (Exception e) {}
			
			try {
				if (jsonObject.has("defaultResp")) {
					scenario.setDefaultResp(jsonObject.getString("defaultResp"));
				}
			}
			catch (Exception e) {}
			
			try {
				if (jsonObject.has("description")) {
					scenario.setDescription(jsonObject.getString("description"));
				}
			}
			catch (Exception e) {}
			
			try {
				if (jsonObject.has("status")) {
					scenario.setStatus(jsonObject.getInt("status"));
				}
			}
			catch (Exception e) {}
			
			try {
				if (jsonObject.has("createdTime")) {
					// Extended JSON writes a date as {$date: text}; the text is parsed with the
					// pattern above, and text it cannot parse leaves the field null.
					Date createdTime = parseIsoDate(((JSONObject) jsonObject.get("createdTime")).getString("$date"));
					scenario.setCreatedTime(createdTime);
				}
			}
			catch (Exception e) {}
			
			try {
				if (jsonObject.has("updatedTime")) {
					Date updatedTime = parseIsoDate(((JSONObject) jsonObject.get("updatedTime")).getString("$date"));
					scenario.setUpdatedTime(updatedTime);
				}
			}
			catch (Exception e) {}
			
			try {
				if (jsonObject.has("criterions")) {
					JSONArray jsonCriterions = jsonObject.getJSONArray("criterions");
					List<SmsScenarioCriteria> criterions = new ArrayList<SmsScenarioCriteria>();
					for (int i = 0; i < jsonCriterions.length(); i++) {
						JSONObject criterion = jsonCriterions.getJSONObject(i);
						// optString with a null default turns an absent key into null rather than
						// an empty string. If any element is not an object, getJSONObject throws
						// and the whole list is left unset, not just that entry.
						criterions.add(new SmsScenarioCriteria(criterion.optString("criteria", null), criterion.optString("respMessage", null)));
					}
					scenario.setCriterions(criterions);
				}
			}
			catch (Exception e) {}
		} catch (Exception e) {
			e.printStackTrace();
			scenario = null;
		}
		
		return scenario;
	}
}
