/*
 * Models a merchant's fee schedule kept in the MerchantChargingRates collection, and rebuilds one
 * from a raw driver object. dbObjectToPojo serializes the DBObject to extended JSON text, parses
 * that text again with org.json, and copies each known key into a fresh instance. Timestamps go
 * through one shared UTC formatter. Each optional key is read in its own try block, so a malformed
 * key leaves only that field at its default.
 */
package vn.bravotra.merchant.model;

import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.TypeAlias;
import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/***
 * Charging rate bo gia
 * Quan ly muc phi
 *
 */

@Document(collection = "MerchantChargingRates")
@TypeAlias("merchantChargingRate")
public class MerchantChargingRate implements Serializable {

    @Id
    private String id;

    @Indexed
    private String merchant;

    /**
     * Null rather than empty when the source has no usable rates, because dbObjectToPojo calls the
     * setter only for a non-empty map. Callers must null-check before iterating.
     */
    private Map<String, Map<String, Map<Long, Double>>> chargingRates;
    //chargingRates- map 3 tang <chuong trinh, <telco, <muc phi, ty le >>>

    // Khai bao thoi gian
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date created_time = new Date();
    /**
     * Like created_time, this defaults to the moment of construction. dbObjectToPojo keeps that
     * value when the stored key is missing or fails to parse.
     */
    @DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
    private Date modified_time = new Date();

    @Indexed
    boolean is_default = false;


    // Getters / Setters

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

    public Map<String, Map<String, Map<Long, Double>>> getChargingRates() {
        return chargingRates;
    }

    public void setChargingRates(Map<String, Map<String, Map<Long, Double>>> chargingRates) {
        this.chargingRates = chargingRates;
    }

    public Date getCreated_time() {
        return created_time;
    }

    public void setCreated_time(Date created_time) {
        this.created_time = created_time;
    }

    public Date getModified_time() {
        return modified_time;
    }

    public void setModified_time(Date modified_time) {
        this.modified_time = modified_time;
    }

    public boolean getIs_default() {
        return is_default;
    }

    public void setIs_default(boolean is_default) {
        this.is_default = is_default;
    }

    // Utilities

    private static DateFormat isoDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    static {
        // The pattern has a literal 'Z', so the zone must be set here explicitly. Without it,
        // timestamps would be read in the JVM's local zone and shifted by its offset.
        isoDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * SimpleDateFormat keeps mutable parse state, so the shared static instance is only used under
     * this class-level lock. The text must match the pattern exactly, milliseconds included.
     */
    private static synchronized Date parseIsoDateTime(String text) throws ParseException {
        return isoDateTimeFormat.parse(text);
    }

    /***
     *
     * Convert a BSON object to MerchantChargingRate object
     */
    public static MerchantChargingRate dbObjectToPojo(DBObject obj)
    {
        MerchantChargingRate merchantChargingRate = null;
        try {
            JSONObject jsonObject = new JSONObject(JSON.serialize(obj));
            merchantChargingRate = new MerchantChargingRate();
            // Unguarded: a missing _id, or one without an "$oid" member, throws to the outer
            // catch, which returns this instance with no fields read. The result is null only when
            // serialization or parsing fails before the instance exists.
            merchantChargingRate.setId(((JSONObject)jsonObject.get("_id")).get("$oid").toString());
            try {
                if (jsonObject.has("merchant")) merchantChargingRate.setMerchant(jsonObject.getString("merchant"));
            } catch (Exception ex) {

            }

            try {
                if (jsonObject.has("created_time")) {
                    // Extended JSON renders dates as an object with a "$date" member. A non-string
                    // or differently shaped value throws here, and the construction-time default
                    // is kept.
                    Date createdTime = parseIsoDateTime(((JSONObject)jsonObject.get("created_time")).getString("$date"));
                    merchantChargingRate.setCreated_time(createdTime);
                }
            } catch (Exception ex) {

            }

            try {
                if (jsonObject.has("modified_time")) {
                    Date modifiedTime = parseIsoDateTime(((JSONObject)jsonObject.get("modified_time")).getString("$date"));
                    merchantChargingRate.setModified_time(modifiedTime);
                }
            } catch (Exception ex) {

            }

            try {
                if (jsonObject.has("is_default")) {
                    merchantChargingRate.setIs_default(jsonObject.getBoolean("is_default"));
                }
            } catch (Exception ex) {

            }

            try {
                // Walks three levels of nested objects into hash maps. Inner maps are created only
                // when their object has at least one key, so an empty telco object, or a program
                // whose telcos are all empty, is dropped rather than stored as an empty map.
                if (jsonObject.has("chargingRates")){
                    Map<String, Map<String, Map<Long, Double>>> chargingRates = new HashMap<>();
                    JSONObject jsonObject_ = (JSONObject) jsonObject.get("chargingRates");
                    Iterator<?> keys_ = jsonObject_.keys();
                    while (keys_.hasNext()) {
                        Map<String, Map<Long, Double>> chargingRateType = null;
                        String key_ = (String) keys_.next();
                        JSONObject jsonObject_telco = (JSONObject) jsonObject_.get(key_);
                        Iterator<?> keys_telcos = jsonObject_telco.keys(); //telco iter
                        while (keys_telcos.hasNext()) {
                            if (chargingRateType == null) {
                                chargingRateType = new HashMap<>();
                            }
                            String keys_telco = (String) keys_telcos.next();
                            JSONObject jsonObject_range = (JSONObject) jsonObject_telco.get(keys_telco);
                            Map<Long, Double> range = null;
                            Iterator<?> keys_ranges = jsonObject_range.keys(); // range iter
                            while (keys_ranges.hasNext()) {
                                if (range == null) {
                                    range = new HashMap<>();
                                }
                                String keys_range = (String) keys_ranges.next();
                                double jsonObject_range_element = jsonObject_range.getDouble(keys_range);
                                // JSON keys are always strings, so the fee level is parsed back to
                                // Long. For example, {"A":{"B":{"10000":0.8}}} becomes A -> B ->
                                // 10000L -> 0.8. A key such as "10k" throws NumberFormatException
                                // instead.
                                range.put(Long.parseLong(keys_range), jsonObject_range_element);
                            }
                            if (range != null) {
                                chargingRateType.put(keys_telco, range);
                            }
                        }
                        if (chargingRateType != null) {
                            chargingRates.put(key_, chargingRateType);
                        }
                    }
                    // Neu so luong profile charging khac =0 thi set lai gia tri
                    if (chargingRates != null && chargingRates.size() > 0)
                        merchantChargingRate.setChargingRates(chargingRates);
                    return merchantChargingRate;
                }

            }catch (Exception ex){
                // Any failure in the rates block, including a scalar where a nested object is
                // expected, lands here before the setter runs. Either all parsed rates are stored
                // or none are.
                ex.printStackTrace();
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return merchantChargingRate;
    }
}
