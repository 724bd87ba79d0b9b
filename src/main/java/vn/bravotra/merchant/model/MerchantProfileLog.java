/*
 * Holds one logged action on a merchant profile (who acted, which action, the reason, the status
 * before and after, an alert flag and two timestamps) and is mapped by Spring Data to the MongoDB
 * collection "MerchantProfileLogs". dbObjectToPojo rebuilds an entry from a raw DBObject by
 * serializing it to JSON text and reading each key on its own, unwrapping the "$oid" and "$date"
 * forms. getActionLog turns a stored action code into a display label, covering both the codes
 * declared here and those in MerchantProfileConstant. The only shared state is one static date
 * formatter, which every parse locks before use.
 */
package vn.bravotra.merchant.model;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

import vn.bravotra.merchant.common.MerchantProfileConstant;

@Document(collection = "MerchantProfileLogs")
@TypeAlias("merchantProfileLog")
public class MerchantProfileLog implements Serializable {

    /**
     * Status levels are kept as text here, while status_before and status_after hold int values,
     * so comparing the two needs a conversion.
     */
    public static String STATUS_LEVEL_1 = "1";
    public static String STATUS_LEVEL_2 = "2";
    public static String STATUS_LEVEL_3 = "3";

    /**
     * Action codes are stored in the action field, and getActionLog maps each of them to a label.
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
     * These are key names as they appear in the stored document; FIELD_ID and FIELD_COMPARISON_ID
     * are also the keys dbObjectToPojo reads.
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_COMPARISON_ID = "comparison_id";
    public static final String FIELD_PROVIDER = "merchant";
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_IS_ALERT = "is_alert";

    /**
     * The id maps to "_id", and dbObjectToPojo expects it in ObjectId form, serialized as {"$oid":
     * ...}.
     */
    @Id
    private String id;
    private String comparison_id;
    private String subject;
    private String description;
    private String username;
    private String action;
    private String reason;
    /**
     * Both status fields stay 0 when the stored document lacks them or holds a value getInt cannot
     * convert.
     */
    private int status_before;
    private int status_after;
    /**
     * This is false unless a stored "is_alert" value is read as a boolean.
     */
    private boolean is_alert = false;
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date created_time;
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date update_time;

    public MerchantProfileLog() {
    }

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
     * SimpleDateFormat keeps mutable parse state, so this single shared instance is only used
     * inside the synchronized block of parseIsoDateTime.
     */
    private static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        // Fixing the zone to UTC makes parsed times independent of the server's default zone, so
        // an input hour of 10 means 10:00 UTC on every host.
        isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * This throws ParseException when the text does not fit the pattern; both callers catch it and
     * leave the date null.
     */
    private static Date parseIsoDateTime(String text) throws ParseException {
        synchronized (isoDateTimeFormat) {
            return isoDateTimeFormat.parse(text);
        }
    }


    /**
     * The result is null only when serializing or parsing the DBObject fails; otherwise it returns
     * an entry filled with whichever keys could be read.
     */
    public static MerchantProfileLog dbObjectToPojo(DBObject obj) {
        MerchantProfileLog scenario = null;
        try {
            // The Mongo JSON serializer writes ObjectId and Date values as nested objects such as
            // {"$oid": ...} and {"$date": ...}, which is why later steps unwrap those keys.
            JSONObject jsonObject = new JSONObject(JSON.serialize(obj));
            // The entry is created before the id is read, so if "_id" is missing or not in "$oid"
            // form, the outer catch returns this object with every field still at its default.
            scenario = new MerchantProfileLog();
            scenario.setId(((JSONObject) jsonObject.get(FIELD_ID)).get("$oid").toString());
            // Each key sits in its own try so that a missing or mistyped value leaves only that
            // field at its default and the remaining keys are still read.
            try {
                if (jsonObject.has(FIELD_COMPARISON_ID)) {
                    scenario.setComparison_id(jsonObject.getString(FIELD_COMPARISON_ID));
                }
            } catch (Exception e) {
            }

            try {
                // Like the other string keys, username is copied as a string, and a failed read is
                // ignored.
                if (jsonObject.has("username")) {
                    scenario.setUsername(jsonObject.getString("username"));
                }
            } catch (Exception e) {
            }

            try {
                if (jsonObject.has("subject")) {
                    scenario.setSubject(jsonObject.getString("subject"));
                }
            } catch (Exception e) {
            }


            try {
                if (jsonObject.has("description")) {
                    scenario.setDescription(jsonObject.getString("description"));
                }
            } catch (Exception e) {
            }

            try {
                if (jsonObject.has("action")) {
                    scenario.setAction(jsonObject.getString("action"));
                }
            } catch (Exception e) {
            }

            try {
                if (jsonObject.has("reason")) {
                    scenario.setReason(jsonObject.getString("reason"));
                }
            } catch (Exception e) {
            }

            try {
                // getInt is used because the field is an int; a value that cannot be converted
                // leaves 0 in place.
                if (jsonObject.has("status_before")) {
                    scenario.setStatus_before(jsonObject.getInt("status_before"));
                }
            } catch (Exception e) {
            }

            try {
                if (jsonObject.has("status_after")) {
                    scenario.setStatus_after(jsonObject.getInt("status_after"));
                }
            } catch (Exception e) {
            }

            try {
                // A value getBoolean cannot read leaves is_alert at its initial false.
                if (jsonObject.has("is_alert")) {
                    scenario.setIs_alert(jsonObject.getBoolean("is_alert"));
                }
            } catch (Exception e) {
            }

            try {
                if (jsonObject.has("created_time")) {
                    // Works only when $date is a string in the pattern above; a numeric $date
                    // makes getString throw and the field stays null. The trailing Z is matched as
                    // a literal, and the text is read as UTC.
                    Date createdTime = parseIsoDateTime(((JSONObject) jsonObject.get("created_time")).getString("$date"));
                    scenario.setCreated_time(createdTime);
                }
            } catch (Exception e) {
            }

            try {
                if (jsonObject.has("update_time")) {
                    // update_time follows the same "$date" string pattern and UTC rule as
                    // created_time; any other form leaves it null.
                    Date updateTime = parseIsoDateTime(((JSONObject) jsonObject.get("update_time")).getString("$date"));
                    scenario.setUpdate_time(updateTime);
                }
            } catch (Exception e) {
            }
        } catch (Exception e) {
            // A failure is only printed, and the partly built or null entry is still returned.
            e.printStackTrace();
        }
        return scenario;
    }

    /**
     * The action is compared without regard to case and the first matching branch wins, so
     * "OPERATOR_SUBMIT" gives the same label as "operator_submit". An action that matches no
     * branch returns the empty string.
     */
    public static String getActionLog(String action) {
        String result = "";
        // Calling equalsIgnoreCase on the constant means a null action does not throw at these
        // comparisons and simply matches nothing.
        if (ACTION_REQUIRE_COMPARISON_SUBMIT.equalsIgnoreCase(action)) {
            result = "Đề nghị hỗ trợ";
        } else if (ACTION_REQUIRE_COMPARISON_REJECT.equalsIgnoreCase(action)) {
            result = "Hủy đề nghị hỗ trợ";
        } else if (ACTION_COMPARISON_SUBMIT.equalsIgnoreCase(action)) {
            result = "Hỗ trợ profile";
        } else if (ACTION_COMPARISON_REJECT.equalsIgnoreCase(action)) {
            result = "Hủy hỗ trợ profile";
        } else if (ACTION_PROVIDER_SUBMIT.equalsIgnoreCase(action)) {
            result = "Duyệt profile";
        } else if (ACTION_PROVIDER_REJECT.equalsIgnoreCase(action)) {
            result = "hủy duyệt profile";
        } else if (ACTION_PROVIDER_PAYMENT_SUBMIT.equalsIgnoreCase(action)) {
            result = "Duyệt chính thức profile";
        } else if (ACTION_PROVIDER_PAYMENT_REJECT.equalsIgnoreCase(action)) {
            result = "hủy duyệt chính thức profile";
        } else if (ACTION_1PAY_PAYMENT_SUBMIT.equalsIgnoreCase(action)) {
            result = "Kích hoạt profile";
        } else if (ACTION_1PAY_PAYMENT_REJECT.equalsIgnoreCase(action)) {
            result = "Hủy kích hoạt profile";
        } else if (MerchantProfileConstant.ACTION_REQUIRE_PROFILE_SUBMIT.equalsIgnoreCase(action)) {
            result = "Đề nghị profile";
        } else if (MerchantProfileConstant.ACTION_REQUIRE_PROFILE_REJECT.equalsIgnoreCase(action)) {
            result = "Hủy xác nhận đề nghị profile";
        } else if (MerchantProfileConstant.ACTION_REQUIRE_SUPPORT_SUBMIT.equalsIgnoreCase(action)) {
            result = "Cập nhật thông tin hợp đồng";
        } else if (MerchantProfileConstant.ACTION_REQUIRE_SUPPORT_REJECT.equalsIgnoreCase(action)) {
            result = "Hủy cập nhật thông tin hợp đồng";
        } else if (MerchantProfileConstant.ACTION_OPERATOR_PROFILE_INFO_SUBMIT.equalsIgnoreCase(action)) {
            result = "Xác nhận thông tin hợp đồng";
        } else if (MerchantProfileConstant.ACTION_OPERATOR_PROFILE_INFO_REJECT.equalsIgnoreCase(action)) {
            result = "Hủy xác nhận thông tin hợp đồng";
        } else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_RATE_SUBMIT.equalsIgnoreCase(action)) {
            result = "Đề xuất tỷ lệ";
        } else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_RATE_REJECT.equalsIgnoreCase(action)) {
            result = "Hủy xác nhận đề xuất tỷ lệ";
        } else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_MERCHANT_CONFIRM_SUBMIT.equalsIgnoreCase(action)) {
            result = "Xác nhận profile";
        } else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_MERCHANT_CONFIRM_REJECT.equalsIgnoreCase(action)) {
            result = "Hủy xác nhận profile";
        } else if (MerchantProfileConstant.ACTION_OPERATOR_PROFILE_RATE_SUBMIT.equalsIgnoreCase(action)) {
            result = "Xác nhận tỷ lệ";
        } else if (MerchantProfileConstant.ACTION_OPERATOR_PROFILE_RATE_REJECT.equalsIgnoreCase(action)) {
            result = "Hủy xác nhận tỷ lệ";
        } else if (MerchantProfileConstant.ACTION_OPERATOR_ACTIVE_PROFLIE.equalsIgnoreCase(action)) {
            result = "Kích hoạt profile";
        } else if (MerchantProfileConstant.ACTION_OPERATOR_STOP_PROFLIE.equalsIgnoreCase(action)) {
            result = "Hủy kích hoạt profile";
        } else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_CLONE_PROFILE.equalsIgnoreCase(action)) {
            result = "Clone profile";
        } else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_EFFECTIVE_DATE.equalsIgnoreCase(action)) {
            // For this code and the next two, the label returned is the constant's own value, not
            // a separate text.
            result = MerchantProfileConstant.ACTION_MANAGER_PROFILE_EFFECTIVE_DATE;
        } else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_BILLING_INFOMATION.equalsIgnoreCase(action)) {
            result = MerchantProfileConstant.ACTION_MANAGER_PROFILE_BILLING_INFOMATION;
        } else if (MerchantProfileConstant.ACTION_MANAGER_PROFILE_CONDITION_CLONE.equalsIgnoreCase(action)) {
            result = MerchantProfileConstant.ACTION_MANAGER_PROFILE_CONDITION_CLONE;
        } else if (MerchantProfileConstant.ACTION_MANAGER_CONTRACT_CHANGE_STATUS.equalsIgnoreCase(action)) {
            // Adding a new action means adding a branch here; otherwise its label will be the
            // empty string.
            result = "Thay đổi trạng thái hợp đồng";
        } else if (MerchantProfileConstant.ACTION_MANAGER_GET_REJECTED_PROFILE.equalsIgnoreCase(action)) {
            result = "Lấy profile bị từ chối";
        }
        return result;
    }
}
