/*
 * Models a merchant product stored in the MerchantProducts MongoDB collection, with its identity,
 * access keys, approval state, optional per-channel charging configurations, an audit log and
 * timestamps. Spring Data maps the fields directly, while dbObjectToPojo offers a second path that
 * turns a raw DBObject into an instance through its JSON text and the setters. The overall status
 * is never taken as given: it is rederived from merchant_action and staff_action whenever either
 * action is set, the status is set or the status is read. The icon bytes and the formatted dates
 * are transient and are filled lazily by their getters, and toString renders the object as JSON
 * through those same getters.
 */
package vn.bravotra.merchant.product.model;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Transient;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

import vn.bravotra.common.SharedConstants;

@Document(collection = "MerchantProducts")
@TypeAlias("product")
public class MerchantProduct implements Serializable {

	/**
	 * Initial value of both action fields and of the status; a product counts as init only while
	 * both actions still hold it.
	 */
	public static final String INIT_STATUS = "init";
	
	/**
	 * getStatus and setStatus only ever produce approved, init, reject or pending, so
	 * approved_pending and not_avaiable can be held in an action field but never become the
	 * derived status.
	 */
	public static final String PENDING_STATUS = "pending";
	public static final String APPROVED_STATUS = "approved";
	public static final String APPROVED_PENDING_STATUS = "approved_pending";
	public static final String REJECT_STATUS = "reject";
	public static final String NOT_AVAIABLE_STATUS = "not_avaiable";
	
	@Id
	private String id;
	/**
	 * Transient, so the icon bytes are never persisted; getIcon loads them on demand from
	 * icon_path.
	 */
	@Transient
	private byte[] icon;
	private String icon_path;
	private String category;
	@Indexed
	private String title;
	private String description;
	/**
	 * Unique index on access_key; with dropDups, building the index over a collection that already
	 * holds duplicates keeps only one document per key.
	 */
	@Indexed(unique = true, dropDups = true)
	private String access_key;
	private String app_code;
	private Long app_id;
	@Indexed
	private String merchant = "unknown";
	private String secret = "";
	/**
	 * Both actions start as init, which keeps the derived status at init until either side records
	 * a different action.
	 */
	private String merchant_action = INIT_STATUS;
	private String staff_action = INIT_STATUS;
	private String status = INIT_STATUS;
	private boolean is_default = false;

	/**
	 * Each charging config is optional and stays null unless set; toString leaves null ones out of
	 * its output.
	 */
	private SmsChargingConfig sms_charging;
	private CardChargingConfig card_charging;
	private WapChargingConfig wap_charging;
	private IacChargingConfig iac_charging;
	private BankChargingConfig bank_charging;
	
	private String referers;
	private String actived_by_account;
	private String business_info;
	private String log;
	
	@Indexed
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time = new Date();

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date updated_time = new Date();

	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date actived_time = new Date();
	
	@Transient
	private String created_time_fmt;
	@Transient
	private String updated_time_fmt;
	@Transient
	private String actived_time_fmt;

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getCategory() {
		return this.category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Loads the icon lazily: when no bytes are held and icon_path is not blank, it reads the file
	 * under PRODUCT_ICON_FOLDER. A slash is inserted only when icon_path lacks a leading one, so
	 * "logo/a.png" and "/logo/a.png" both resolve to the folder followed by "/logo/a.png". Any
	 * read failure is swallowed and the field is left as it was, so a missing file yields null (or
	 * the empty array) and is tried again on the next call.
	 */
	public byte[] getIcon() {
		if ((this.icon == null || this.icon.length == 0) && !StringUtils.isBlank(this.icon_path)) {
			try {
				try (InputStream in = new FileInputStream(SharedConstants.PRODUCT_ICON_FOLDER + (this.icon_path.startsWith("/") ? "" : "/") + this.icon_path)) {
					// After a read that returns a non-empty file, later calls hit the cached bytes
					// and never touch the disk again.
					this.icon = IOUtils.toByteArray(in);
				}
				
			} catch (Exception ignored) {
			}
		}
		
		return this.icon;
	}

	public void setIcon(byte[] icon) {
		this.icon = icon;
	}
	
	public String getIcon_path() {
		return this.icon_path;
	}

	public void setIcon_path(String icon_path) {
		this.icon_path = icon_path;
	}
	
	public String getAccess_key() {
		return this.access_key;
	}

	public void setAccess_key(String access_key) {
		this.access_key = access_key;
	}
	
	public String getApp_code() {
		return this.app_code;
	}

	public void setApp_code(String app_code) {
		this.app_code = app_code;
	}
	
	public Long getApp_id() {
		return this.app_id;
	}

	public void setApp_id(Long app_id) {
		this.app_id = app_id;
	}
	
	public String getMerchant() {
		return this.merchant;
	}

	public void setMerchant(String merchant) {
		this.merchant = merchant;
	}
	
	public String getSecret() {
		return this.secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}
	
	public String getMerchant_action() {
		return this.merchant_action;
	}

	/**
	 * Setting the merchant's action immediately rederives status, so the stored field agrees with
	 * both actions without a separate call.
	 */
	public void setMerchant_action(String merchant_action) {
		this.merchant_action = merchant_action;
		this.setStatus(merchant_action);
	}
	
	public String getStaff_action() {
		return this.staff_action;
	}

	/**
	 * Same as setMerchant_action for the staff side; only a staff reject, never a merchant one,
	 * can turn the status into reject.
	 */
	public void setStaff_action(String staff_action) {
		this.staff_action = staff_action;
		this.setStatus(staff_action);
	}
	
	/**
	 * Recomputes status from the two actions on every call and stores it, with the same precedence
	 * as setStatus: both approved gives approved, both init gives init, a staff reject gives
	 * reject, anything else gives pending. For example merchant "approved" with staff "init"
	 * yields pending, and merchant "init" with staff "reject" yields reject. Comparisons ignore
	 * case, and a null action matches none of the first three tests.
	 */
	public String getStatus() {
		if (APPROVED_STATUS.equalsIgnoreCase(this.merchant_action) && APPROVED_STATUS.equalsIgnoreCase(this.staff_action)) {
			this.status = APPROVED_STATUS;
			
		} else if (INIT_STATUS.equalsIgnoreCase(this.merchant_action) && INIT_STATUS.equalsIgnoreCase(this.staff_action)) {
			this.status = INIT_STATUS;
			
		} else if (REJECT_STATUS.equalsIgnoreCase(this.staff_action)) {
			this.status = REJECT_STATUS;
			
		} else {
			this.status = PENDING_STATUS;
		}
		
		return this.status;
	}

	// The status is derived from merchant_action and staff_action; the argument is ignored.
	public void setStatus(String status) {
		// The checks run in priority order and each returns early, so both-approved wins first; a
		// merchant reject with any staff action other than reject falls through to pending, since
		// only staff_action is tested for reject.
		if (APPROVED_STATUS.equalsIgnoreCase(this.merchant_action) && APPROVED_STATUS.equalsIgnoreCase(this.staff_action)) {
			this.status = APPROVED_STATUS;
			return;
		}
		
		if (INIT_STATUS.equalsIgnoreCase(this.merchant_action) && INIT_STATUS.equalsIgnoreCase(this.staff_action)) {
			this.status = INIT_STATUS;
			return;
		}
		
		if (REJECT_STATUS.equalsIgnoreCase(this.staff_action)) {
			this.status = REJECT_STATUS;
			return;
		}
		
		this.status = PENDING_STATUS;
	}

	public boolean getIs_default() {
		return is_default;
	}

	public void setIs_default(boolean is_default) {
		this.is_default = is_default;
	}

	public SmsChargingConfig getSms_charging() {
		return this.sms_charging;
	}

	public void setSms_charging(SmsChargingConfig sms_charging) {
		this.sms_charging = sms_charging;
	}
	
	public CardChargingConfig getCard_charging() {
		return this.card_charging;
	}

	public void setCard_charging(CardChargingConfig card_charging) {
		this.card_charging = card_charging;
	}
	
	public WapChargingConfig getWap_charging() {
		return this.wap_charging;
	}

	public void setWap_charging(WapChargingConfig wap_charging) {
		this.wap_charging = wap_charging;
	}
	
	public IacChargingConfig getIac_charging() {
		return this.iac_charging;
	}

	public void setIac_charging(IacChargingConfig iac_charging) {
		this.iac_charging = iac_charging;
	}
	
	public BankChargingConfig getBank_charging() {
		return this.bank_charging;
	}

	public void setBank_charging(BankChargingConfig bank_charging) {
		this.bank_charging = bank_charging;
	}
	
	public String getReferers() {
		return this.referers;
	}

	public void setReferers(String referers) {
		this.referers = referers;
	}
	
	public String getActived_by_account() {
		return this.actived_by_account;
	}

	public void setActived_by_account(String actived_by_account) {
		this.actived_by_account = actived_by_account;
	}

	public String getBusiness_info() {
		return this.business_info;
	}

	public void setBusiness_info(String business_info) {
		this.business_info = business_info;
	}
	
	public String getLog() {
		return log;
	}
	
	/**
	 * Log entries are separated by a CRLF, a line holding '#', and another CRLF; this returns the
	 * text after the last separator, so "created\r\n#\r\nupdated" gives "updated" and a log
	 * without any separator is returned whole. A null log makes split throw, which is caught, so
	 * the result is then the empty string.
	 */
	public String getLastLog() {
		String lastLog = "";
		
		try {
			String[] logs = log.split("\r\n#\r\n");
			lastLog = logs[logs.length - 1];
		} catch (Exception e) {
			
		}
		
		return lastLog;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public Date getCreated_time() {
		return this.created_time;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}

	public void setUpdated_time(Date updated_time) {
		this.updated_time = updated_time;
	}

	public Date getUpdated_time() {
		return updated_time;
	}

	public Date getActived_time() {
		return actived_time;
	}

	public void setActived_time(Date actived_time) {
		this.actived_time = actived_time;
	}
	
	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe, so each use of the shared
	 * dtFormat is synchronized on the formatter itself; the result always reflects created_time at
	 * the moment of the call.
	 */
	public String getCreated_time_fmt() {
		synchronized (dtFormat) {
			created_time_fmt = dtFormat.format(created_time);
		}
		return created_time_fmt;
	}
	
	/**
	 * Same locking as getCreated_time_fmt, applied to updated_time.
	 */
	public String getUpdated_time_fmt() {
		synchronized (dtFormat) {
			updated_time_fmt = dtFormat.format(updated_time);
		}
		return updated_time_fmt;
	}
	
	/**
	 * Same locking as getCreated_time_fmt, applied to actived_time.
	 */
	public String getActived_time_fmt() {
		synchronized (dtFormat) {
			actived_time_fmt = dtFormat.format(actived_time);
		}
		return actived_time_fmt;
	}
	
	/**
	 * Shared by the three formatted-date getters, which lock on it before use; output is
	 * day/month/year with a 24-hour clock in the JVM's default time zone.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Used only inside dbObjectToPojo, whose static synchronized modifier serializes every use of
	 * it. The quotes make the trailing Z a literal that is matched but not read as an offset, so
	 * the parsed text is taken in the JVM's default time zone.
	 */
	private static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * Builds a product from a raw MongoDB object by serializing it to JSON text and reading each
	 * known key through the setters, so the derived status and the field defaults apply just as
	 * they do for new objects. Each top-level field sits in its own try block, so a missing or
	 * badly typed value leaves that field at its default without stopping the rest. If the JSON
	 * object cannot be built the result is null.
	 */
	public static synchronized MerchantProduct dbObjectToPojo(DBObject obj) {
		MerchantProduct product = null;
		try {
			JSONObject jsonObject = new JSONObject(JSON.serialize(obj));
			product = new MerchantProduct();
			// The id comes from the $oid member of the _id object; if that fails, the outer catch
			// prints the trace and the instance already created is returned with defaults only and
			// no id.
			product.setId(((JSONObject)jsonObject.get("_id")).get("$oid").toString());
			
			try {
				if  (jsonObject.has("merchant")) {
					product.setMerchant(jsonObject.getString("merchant"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("app_id")) {
					product.setApp_id(jsonObject.getLong("app_id"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("app_code")) {
					product.setApp_code(jsonObject.getString("app_code"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("title")) {
					product.setTitle(jsonObject.getString("title"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("category")) {
					product.setCategory(jsonObject.getString("category"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("description")) {
					product.setDescription(jsonObject.getString("description"));
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("icon_path")) {
					product.setIcon_path(jsonObject.getString("icon_path"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("access_key")) {
					product.setAccess_key(jsonObject.getString("access_key"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("secret")) {
					product.setSecret(jsonObject.getString("secret"));
				}
			} catch (Exception ignored) {
			}
			
			// Read in this order, merchant_action and then staff_action, each setter rederives
			// status, so once both are read the status reflects the stored pair.
			try {
				if (jsonObject.has("merchant_action")) {
					product.setMerchant_action(jsonObject.getString("merchant_action"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("staff_action")) {
					product.setStaff_action(jsonObject.getString("staff_action"));
				}
			} catch (Exception ignored) {
			}
			
			// The stored status value plays no part in the result: setStatus rederives it from the
			// two actions read above, so a document whose status disagrees with its actions comes
			// back with the derived value.
			try {
				if (jsonObject.has("status")) {
					product.setStatus(jsonObject.getString("status"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("is_default")) {
					product.setIs_default(jsonObject.getBoolean("is_default"));
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("referers")) {
					product.setReferers(jsonObject.getString("referers"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("actived_by_account")) {
					product.setActived_by_account(jsonObject.getString("actived_by_account"));
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("business_info")) {
					product.setBusiness_info(jsonObject.getString("business_info"));
				}
			} catch (Exception ignored) {
			}
			
			try {
				if (jsonObject.has("log")) {
					product.setLog(jsonObject.getString("log"));
				}
			} catch (Exception ignored) {
			}

			// A charging config is built only when its key is present, not JSON null, and a
			// non-empty object; otherwise the product's config stays null. Unlike the top-level
			// fields, all sub-fields share one try block, so one unreadable sub-field, such as a
			// malformed date, discards the whole config.
			try {
				if (jsonObject.has("sms_charging") && !jsonObject.isNull("sms_charging")) {
					JSONObject jsonSmsChargingConfig = jsonObject.getJSONObject("sms_charging");
					if (jsonSmsChargingConfig.length() > 0) {
						SmsChargingConfig smsChargingConfig = new SmsChargingConfig();
						
						if (jsonSmsChargingConfig.has("provider")) {
							smsChargingConfig.setProvider(jsonSmsChargingConfig.getString("provider"));
						}
						
						if (jsonSmsChargingConfig.has("provider_status")) {
							smsChargingConfig.setProvider_status(jsonSmsChargingConfig.getString("provider_status"));
						}
						
						if (jsonSmsChargingConfig.has("update_status_by_account")) {
							smsChargingConfig.setUpdate_status_by_account(jsonSmsChargingConfig.getString("update_status_by_account"));
						}
						
						if (jsonSmsChargingConfig.has("update_provider_status_by_account")) {
							smsChargingConfig.setUpdate_provider_status_by_account(jsonSmsChargingConfig.getString("update_provider_status_by_account"));
						}
						
						// JSON arrays are copied element by element into a new String array of the
						// same length; an empty array gives a zero-length array, not null.
						if (jsonSmsChargingConfig.has("shortcodes")) {
							JSONArray jArray = jsonSmsChargingConfig.getJSONArray("shortcodes");
							String[] shortcodes = new String[jArray.length()];
							for (int ii = 0; ii < jArray.length(); ii++) {
								shortcodes[ii] = jArray.getString(ii);
							}
							smsChargingConfig.setShortcodes(shortcodes);
						}
						
						if (jsonSmsChargingConfig.has("operators")) {
							JSONArray jArray = jsonSmsChargingConfig.getJSONArray("operators");
							String[] operators = new String[jArray.length()];
							for (int ii = 0; ii < jArray.length(); ii++) {
								operators[ii] = jArray.getString(ii);
							}
							smsChargingConfig.setOperators(operators);
						}
						
						if (jsonSmsChargingConfig.has("command")) {
							smsChargingConfig.setCommand(jsonSmsChargingConfig.getString("command"));
						}
						
						// When radio_cmd is absent it falls back to "txtCmd", so every SMS config
						// this method returns carries one.
						if (jsonSmsChargingConfig.has("radio_cmd")) {
							smsChargingConfig.setRadio_cmd(jsonSmsChargingConfig.getString("radio_cmd"));
						} else {
							smsChargingConfig.setRadio_cmd("txtCmd");
						}
						
						if (jsonSmsChargingConfig.has("endpoint")) {
							smsChargingConfig.setEndpoint(jsonSmsChargingConfig.getString("endpoint"));
						}
						
						if (jsonSmsChargingConfig.has("default_mo")) {
							smsChargingConfig.setDefault_mo(jsonSmsChargingConfig.getString("default_mo"));
						}
						
						if (jsonSmsChargingConfig.has("default_mt")) {
							smsChargingConfig.setDefault_mt(jsonSmsChargingConfig.getString("default_mt"));
						}
						
						if (jsonSmsChargingConfig.has("mt_type")) {
							smsChargingConfig.setMt_type(jsonSmsChargingConfig.getString("mt_type"));
						}
						
						if (jsonSmsChargingConfig.has("status")) {
							smsChargingConfig.setStatus(jsonSmsChargingConfig.getString("status"));
						}
						
						if (jsonSmsChargingConfig.has("amount")) {
							smsChargingConfig.setAmount(jsonSmsChargingConfig.getDouble("amount"));
						}
						
						if (jsonSmsChargingConfig.has("comment")) {
							smsChargingConfig.setComment(jsonSmsChargingConfig.getString("comment"));
						}
						
						if (jsonSmsChargingConfig.has("verify_status")) {
							smsChargingConfig.setVerify_status(jsonSmsChargingConfig.getInt("verify_status"));
						}
						
						// Each date is stored as an object whose $date member is read as a string
						// and parsed with isoDateTimeFormat; a date in any other shape throws and,
						// through the shared try block, drops the whole SMS config.
						if (jsonSmsChargingConfig.has("created_time")) {
							Date created_time = isoDateTimeFormat.parse(((JSONObject)jsonSmsChargingConfig.get("created_time")).getString("$date"));
							smsChargingConfig.setCreated_time(created_time);
						}
						
						if (jsonSmsChargingConfig.has("actived_time")) {
							Date actived_time = isoDateTimeFormat.parse(((JSONObject)jsonSmsChargingConfig.get("actived_time")).getString("$date"));
							smsChargingConfig.setActived_time(actived_time);
						}
						
						if (jsonSmsChargingConfig.has("update_time")) {
							Date update_time = isoDateTimeFormat.parse(((JSONObject)jsonSmsChargingConfig.get("update_time")).getString("$date"));
							smsChargingConfig.setUpdate_time(update_time);
						}
						
						if (jsonSmsChargingConfig.has("update_provider_status_time")) {
							Date update_provider_status_time = isoDateTimeFormat.parse(((JSONObject)jsonSmsChargingConfig.get("update_provider_status_time")).getString("$date"));
							smsChargingConfig.setUpdate_provider_status_time(update_provider_status_time);
						}
						
						product.setSms_charging(smsChargingConfig);
					}
				}
			} catch (Exception ignored) {
			}
			
			// Same rules as sms_charging: present, non-null and non-empty, with one try block
			// covering every sub-field, so a bad date here leaves card_charging null.
			try {
				if (jsonObject.has("card_charging") && !jsonObject.isNull("card_charging")) {
					JSONObject jsonCardChargingConfig = jsonObject.getJSONObject("card_charging");
					if (jsonCardChargingConfig.length() > 0) {
						CardChargingConfig cardChargingConfig = new CardChargingConfig();
						
						if (jsonCardChargingConfig.has("access_key")) {
							cardChargingConfig.setAccess_key(jsonCardChargingConfig.getString("access_key"));
						}
						
						if (jsonCardChargingConfig.has("secret_key")) {
							cardChargingConfig.setSecret_key(jsonCardChargingConfig.getString("secret_key"));
						}
						
						if (jsonCardChargingConfig.has("status")) {
							cardChargingConfig.setStatus(jsonCardChargingConfig.getString("status"));
						}
						
						if (jsonCardChargingConfig.has("created_time")) {
							Date created_time = isoDateTimeFormat.parse(((JSONObject)jsonCardChargingConfig.get("created_time")).getString("$date"));
							cardChargingConfig.setCreated_time(created_time);
						}
						
						if (jsonCardChargingConfig.has("actived_time")) {
							Date actived_time = isoDateTimeFormat.parse(((JSONObject)jsonCardChargingConfig.get("actived_time")).getString("$date"));
							cardChargingConfig.setActived_time(actived_time);
						}
						
						if (jsonCardChargingConfig.has("update_status_by_account")) {
							cardChargingConfig.setUpdate_status_by_account(jsonCardChargingConfig.getString("update_status_by_account"));
						}
						
						product.setCard_charging(cardChargingConfig);
					}
				}
			} catch (Exception ignored) {
			}
			
			// Same construction rules as the card config; back_url, error_url and comment are
			// copied only when present.
			try {
				if (jsonObject.has("wap_charging") && !jsonObject.isNull("wap_charging")) {
					JSONObject jsonWapChargingConfig = jsonObject.getJSONObject("wap_charging");
					if (jsonWapChargingConfig.length() > 0) {
						WapChargingConfig wapChargingConfig = new WapChargingConfig();
						
						if (jsonWapChargingConfig.has("access_key")) {
							wapChargingConfig.setAccess_key(jsonWapChargingConfig.getString("access_key"));
						}
						
						if (jsonWapChargingConfig.has("secret_key")) {
							wapChargingConfig.setSecret_key(jsonWapChargingConfig.getString("secret_key"));
						}
						
						if (jsonWapChargingConfig.has("status")) {
							wapChargingConfig.setStatus(jsonWapChargingConfig.getString("status"));
						}
						
						if (jsonWapChargingConfig.has("back_url")) {
							wapChargingConfig.setBack_url(jsonWapChargingConfig.getString("back_url"));
						}
						
						if (jsonWapChargingConfig.has("error_url")) {
							wapChargingConfig.setError_url(jsonWapChargingConfig.getString("error_url"));
						}
						
						if (jsonWapChargingConfig.has("comment")) {
							wapChargingConfig.setComment(jsonWapChargingConfig.getString("comment"));
						}
						
						if (jsonWapChargingConfig.has("created_time")) {
							Date created_time = isoDateTimeFormat.parse(((JSONObject)jsonWapChargingConfig.get("created_time")).getString("$date"));
							wapChargingConfig.setCreated_time(created_time);
						}
						
						if (jsonWapChargingConfig.has("actived_time")) {
							Date actived_time = isoDateTimeFormat.parse(((JSONObject)jsonWapChargingConfig.get("actived_time")).getString("$date"));
							wapChargingConfig.setActived_time(actived_time);
						}
						
						if (jsonWapChargingConfig.has("update_status_by_account")) {
							wapChargingConfig.setUpdate_status_by_account(jsonWapChargingConfig.getString("update_status_by_account"));
						}
						
						product.setWap_charging(wapChargingConfig);
					}
				}
			} catch (Exception ignored) {
			}
			
			// Same construction rules again; verify_status is read as an int, so a non-numeric
			// value discards the whole IAC config.
			try {
				if (jsonObject.has("iac_charging") && !jsonObject.isNull("iac_charging")) {
					JSONObject jsonIacChargingConfig = jsonObject.getJSONObject("iac_charging");
					if (jsonIacChargingConfig.length() > 0) {
						IacChargingConfig iacChargingConfig = new IacChargingConfig();
						
						if (jsonIacChargingConfig.has("access_key")) {
							iacChargingConfig.setAccess_key(jsonIacChargingConfig.getString("access_key"));
						}
						
						if (jsonIacChargingConfig.has("secret_key")) {
							iacChargingConfig.setSecret_key(jsonIacChargingConfig.getString("secret_key"));
						}
						
						if (jsonIacChargingConfig.has("provider")) {
							iacChargingConfig.setProvider(jsonIacChargingConfig.getString("provider"));
						}
						
						if (jsonIacChargingConfig.has("status")) {
							iacChargingConfig.setStatus(jsonIacChargingConfig.getString("status"));
						}
						
						if (jsonIacChargingConfig.has("notify_url")) {
							iacChargingConfig.setNotify_url(jsonIacChargingConfig.getString("notify_url"));
						}
						
						if (jsonIacChargingConfig.has("game_code")) {
							iacChargingConfig.setGame_code(jsonIacChargingConfig.getString("game_code"));
						}
						
						if (jsonIacChargingConfig.has("rep_code")) {
							iacChargingConfig.setRep_code(jsonIacChargingConfig.getString("rep_code"));
						}
						
						if (jsonIacChargingConfig.has("mo_vms")) {
							iacChargingConfig.setMo_vms(jsonIacChargingConfig.getString("mo_vms"));
						}
						
						if (jsonIacChargingConfig.has("mo_vtm")) {
							iacChargingConfig.setMo_vtm(jsonIacChargingConfig.getString("mo_vtm"));
						}
						
						if (jsonIacChargingConfig.has("mt")) {
							iacChargingConfig.setMt(jsonIacChargingConfig.getString("mt"));
						}
						
						if (jsonIacChargingConfig.has("comment")) {
							iacChargingConfig.setComment(jsonIacChargingConfig.getString("comment"));
						}
						
						if (jsonIacChargingConfig.has("update_status_by_account")) {
							iacChargingConfig.setUpdate_status_by_account(jsonIacChargingConfig.getString("update_status_by_account"));
						}
						
						if (jsonIacChargingConfig.has("verify_status")) {
							iacChargingConfig.setVerify_status(jsonIacChargingConfig.getInt("verify_status"));
						}
						
						if (jsonIacChargingConfig.has("created_time")) {
							Date created_time = isoDateTimeFormat.parse(((JSONObject)jsonIacChargingConfig.get("created_time")).getString("$date"));
							iacChargingConfig.setCreated_time(created_time);
						}
						
						if (jsonIacChargingConfig.has("actived_time")) {
							Date actived_time = isoDateTimeFormat.parse(((JSONObject)jsonIacChargingConfig.get("actived_time")).getString("$date"));
							iacChargingConfig.setActived_time(actived_time);
						}
						
						product.setIac_charging(iacChargingConfig);
					}
				}
			} catch (Exception ignored) {
			}
			
			// Same construction rules again; the types array is copied into a String array the
			// same way as the SMS shortcodes and operators.
			try {
				if (jsonObject.has("bank_charging") && !jsonObject.isNull("bank_charging")) {
					JSONObject jsonBankChargingConfig = jsonObject.getJSONObject("bank_charging");
					if (jsonBankChargingConfig.length() > 0) {
						BankChargingConfig bankChargingConfig = new BankChargingConfig();
						
						if (jsonBankChargingConfig.has("access_key")) {
							bankChargingConfig.setAccess_key(jsonBankChargingConfig.getString("access_key"));
						}
						
						if (jsonBankChargingConfig.has("secret_key")) {
							bankChargingConfig.setSecret_key(jsonBankChargingConfig.getString("secret_key"));
						}
						
						if (jsonBankChargingConfig.has("types")) {
							JSONArray jArray = jsonBankChargingConfig.getJSONArray("types");
							String[] types = new String[jArray.length()];
							for (int ii = 0; ii < jArray.length(); ii++) {
								types[ii] = jArray.getString(ii);
							}
							bankChargingConfig.setTypes(types);
						}
						
						if (jsonBankChargingConfig.has("return_url")) {
							bankChargingConfig.setReturn_url(jsonBankChargingConfig.getString("return_url"));
						}
						
						if (jsonBankChargingConfig.has("status")) {
							bankChargingConfig.setStatus(jsonBankChargingConfig.getString("status"));
						}
						
						if (jsonBankChargingConfig.has("comment")) {
							bankChargingConfig.setComment(jsonBankChargingConfig.getString("comment"));
						}
						
						if (jsonBankChargingConfig.has("created_time")) {
							Date created_time = isoDateTimeFormat.parse(((JSONObject)jsonBankChargingConfig.get("created_time")).getString("$date"));
							bankChargingConfig.setCreated_time(created_time);
						}
						
						if (jsonBankChargingConfig.has("actived_time")) {
							Date actived_time = isoDateTimeFormat.parse(((JSONObject)jsonBankChargingConfig.get("actived_time")).getString("$date"));
							bankChargingConfig.setActived_time(actived_time);
						}
						
						if (jsonBankChargingConfig.has("update_status_by_account")) {
							bankChargingConfig.setUpdate_status_by_account(jsonBankChargingConfig.getString("update_status_by_account"));
						}
						
						product.setBank_charging(bankChargingConfig);
					}
				}
			} catch (Exception ignored) {
			}
			
			// The top-level dates each have their own try block, so a missing or unparsable one
			// keeps the construction-time default set by the field initializer.
			try {
				if (jsonObject.has("created_time")) {
					Date created_time = isoDateTimeFormat.parse(((JSONObject)jsonObject.get("created_time")).getString("$date"));
					product.setCreated_time(created_time);
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("updated_time")) {
					Date updated_time = isoDateTimeFormat.parse(((JSONObject)jsonObject.get("updated_time")).getString("$date"));
					product.setUpdated_time(updated_time);
				}
			} catch (Exception ignored) {
			}

			try {
				if (jsonObject.has("actived_time")) {
					Date actived_time = isoDateTimeFormat.parse(((JSONObject)jsonObject.get("actived_time")).getString("$date"));
					product.setActived_time(actived_time);
				}
			} catch (Exception ignored) {
			}
			
		} catch (Exception e) {
			// Only failures outside the per-field blocks reach here: building the JSON object from
			// the serialized text or reading the id.
			e.printStackTrace();
		}
		
		return product;
	}
	
	/**
	 * Renders the product as JSON by letting Jackson serialize it through its public getters, so
	 * calling toString also runs getIcon (which may read the icon file; the bytes appear as a
	 * Base64 string), recomputes the status, and adds lastLog and the three formatted dates as
	 * properties. Any exception, including one thrown from a getter, falls back to Object's form.
	 */
	@Override
	public String toString() {
		try {
			ObjectMapper objMapper = new ObjectMapper();
			// The Jackson output is parsed again with org.json so that null charging sections can
			// be removed before rendering.
			JSONObject jsonProduct = new JSONObject(objMapper.writeValueAsString(this));

			// Only null charging configs are dropped; every other null field stays in the output
			// as null.
			if (jsonProduct.has("card_charging") && jsonProduct.isNull("card_charging")) {
				jsonProduct.remove("card_charging");
			}

			if (jsonProduct.has("sms_charging") && jsonProduct.isNull("sms_charging")) {
				jsonProduct.remove("sms_charging");
			}

			if (jsonProduct.has("wap_charging") && jsonProduct.isNull("wap_charging")) {
				jsonProduct.remove("wap_charging");
			}

			if (jsonProduct.has("iac_charging") && jsonProduct.isNull("iac_charging")) {
				jsonProduct.remove("iac_charging");
			}

			if (jsonProduct.has("bank_charging") && jsonProduct.isNull("bank_charging")) {
				jsonProduct.remove("bank_charging");
			}

			return jsonProduct.toString();

		} catch (JsonProcessingException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Reached only when serialization or parsing throws, and yields the class name with the
		// hash code in hex.
		return super.toString();
	}
}
