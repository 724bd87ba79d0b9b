package vn.bravotra.sdk.item.model;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * An item a merchant sells through the SDK, stored in the SdkItems collection under the type alias
 * "sdkItem". The underscored field names are the stored keys that SdkItemDAOMongo queries
 * (access_key, title, category, charging_methods, status, created_time, updated_time), so a rename
 * must change both. charging_methods stays null until set, so an item saved without it (such as
 * the "_default" placeholder of a new category) has no such key and is left out of item lists.
 */
@Document(collection = "SdkItems")
@TypeAlias("sdkItem")
public class SdkItem implements Serializable {

	@Id
	private String id;
	private String access_key;
	private String title;
	private String category;
	private String description;
	private String[] charging_methods;
	private double price;
	/**
	 * "approved", "init", "pending", "reject" or "delete"; a deleted item is only marked so.
	 */
	private String status;
	/**
	 * File name under SDK_ITEM_ICON_FOLDER.
	 */
	private String icon_path;
	/**
	 * Both times default to the moment the object is built.
	 */
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time = new Date();
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updated_time = new Date();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAccess_key() {
		return access_key;
	}

	public void setAccess_key(String access_key) {
		this.access_key = access_key;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getCharging_methods() {
		return charging_methods;
	}

	public void setCharging_methods(String[] charging_methods) {
		this.charging_methods = charging_methods;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getIcon_path() {
		return icon_path;
	}

	public void setIcon_path(String icon_path) {
		this.icon_path = icon_path;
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

	private static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * Builds an item from a raw document by round-tripping it through MongoDB's JSON form, so ids
	 * and dates arrive as {"$oid": ...} and {"$date": ...} wrappers. Returns null only if that
	 * serialisation fails. Each field is read in its own try, so one bad value leaves only that
	 * field at its default.
	 */
	public static SdkItem dbObjectToPojo(DBObject obj) {
		SdkItem sdkItem = null;
		try {
			JSONObject jsonObject = new JSONObject(JSON.serialize(obj));
			sdkItem = new SdkItem();
			sdkItem.setId(((JSONObject) jsonObject.get("_id")).get("$oid").toString());

			try {
				if (jsonObject.has("access_key")) {
					sdkItem.setAccess_key(jsonObject.getString("access_key"));
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("title")) {
					sdkItem.setTitle(jsonObject.getString("title"));
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("category")) {
					sdkItem.setCategory(jsonObject.getString("category"));
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("description")) {
					sdkItem.setDescription(jsonObject.getString("description"));
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("charging_methods")) {
					JSONArray jArray = jsonObject.getJSONArray("charging_methods");
					String[] chargingMethods = new String[jArray.length()];
					for (int ii = 0; ii < jArray.length(); ii++) {
						chargingMethods[ii] = jArray.getString(ii);
					}
					sdkItem.setCharging_methods(chargingMethods);
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("price")) {
					sdkItem.setPrice(jsonObject.getDouble("price"));
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("status")) {
					sdkItem.setStatus(jsonObject.getString("status"));
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("icon_path")) {
					sdkItem.setIcon_path(jsonObject.getString("icon_path"));
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("created_time")) {
					// The trailing Z is matched as a literal, so the text is read in the JVM's
					// default time zone, as in the other models.
					Date created_time;
					synchronized (isoDateTimeFormat) {
						created_time = isoDateTimeFormat.parse(((JSONObject) jsonObject.get("created_time")).getString("$date"));
					}
					sdkItem.setCreated_time(created_time);
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("updated_time")) {
					Date updated_time;
					synchronized (isoDateTimeFormat) {
						updated_time = isoDateTimeFormat.parse(((JSONObject) jsonObject.get("updated_time")).getString("$date"));
					}
					sdkItem.setUpdated_time(updated_time);
				}
			} catch (Exception ignored) {
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return sdkItem;
	}
}
