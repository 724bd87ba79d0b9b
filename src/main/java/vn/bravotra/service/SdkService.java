/*
 * Returns SDK items and a charging configuration as JSON, both looked up by access key.
 */
package vn.bravotra.service;

import org.json.JSONArray;
import org.json.JSONObject;

public interface SdkService {

	JSONArray getItems(String accessKey);

	JSONObject getChargingConfig(String accessKey, String chargingMethod);

}
