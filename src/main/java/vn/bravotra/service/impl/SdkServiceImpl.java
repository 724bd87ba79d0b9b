/*
 * Builds the JSON that SDK clients receive for a merchant product identified by an access key.
 * getItems turns approved SDK items that have at least one charging method into a numbered item
 * list. getChargingConfig starts from the product's own JSON, adds card types and SMS charging
 * templates for Viettel and Mobifone, attaches the item list for the full SDK version and strips
 * bulky keys. An error in getChargingConfig yields null, while a failing item is only skipped.
 */
package vn.bravotra.service.impl;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.model.MerchantProduct;
import vn.bravotra.sdk.item.dao.SdkItemDAO;
import vn.bravotra.sdk.item.model.SdkItem;
import vn.bravotra.service.SdkService;

@Service
public class SdkServiceImpl implements SdkService {

	@Autowired
	MerchantProductDAO merchantProductDAO;
	
	@Autowired
	SdkItemDAO sdkItemDAO;

	@Override
	public JSONArray getItems(String accessKey) {
		
		JSONArray items = new JSONArray();
		
		List<SdkItem> sdkItems = sdkItemDAO.findSdkItems(accessKey, null, null, null, Arrays.asList("approved"), -1, 0);
		
		if (sdkItems != null && sdkItems.size() != 0) {
			// Ids run from 1 over emitted items only. An item without charging methods, or one
			// whose JSON fails, is skipped without using an id.
			int id = 1;
			for (SdkItem sdkItem : sdkItems) {
				if (sdkItem.getCharging_methods() != null && sdkItem.getCharging_methods().length > 0) {
					
					try {
						JSONObject item = new JSONObject();
						item.put("id", id);
						item.put("name", sdkItem.getTitle());
						if (!StringUtils.isBlank(sdkItem.getIcon_path())) {
							// Keeps the text from the last slash on, slash included, so
							// img/a/b.png gives /b.png; without a slash the whole path is kept.
							item.put("icon", sdkItem.getIcon_path().substring(sdkItem.getIcon_path().lastIndexOf("/") >= 0 ? sdkItem.getIcon_path().lastIndexOf("/"): 0));
							item.put("icon_path", sdkItem.getIcon_path());
						}
						item.put("price", sdkItem.getPrice());
						item.put("description", sdkItem.getDescription());
						item.put("exchangeRate", new JSONArray());
						//lay cac kenh kha dung:
						JSONArray chargingMethods = new JSONArray();
						for (String cm : sdkItem.getCharging_methods()) {
							chargingMethods.put(cm.toLowerCase());
						}
						item.put("chargingMethods", chargingMethods);
						
						items.put(item);
						
						id++;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
			}
				
			return items;
		
		}
				
		return items;

	}

	/**
	 * The Mobifone prices are the Viettel prices divided by 1000, and they are sent with unit 1000
	 * instead of 1.
	 */
	final double[] viettelPrices = new double[] { 1000D, 2000D , 3000D, 4000D, 5000D, 10000D, 15000D, 20000D, 30000D, 40000D, 50000D, 100000D};
	final double[] mobiPrices = new double[] { 1D, 2D , 3D, 4D, 5D, 10D, 15D, 20D, 30D, 40D, 50D, 100D};

	
	public static final String VIETTEL = "viettel";
	public static final String MOBIFONE = "mobifone";
	public static final String VINAPHONE = "vinaphone";
	public static final String GATE = "gate";
	public static final String VCOIN = "vcoin";
	public static final String ZING = "zing";
	/**
	 * These are sent in this order as card_types whenever the product has card charging.
	 */
	final String[] cardTypes = new String[] {VIETTEL, MOBIFONE, VINAPHONE, GATE, VCOIN, ZING};

	@Override
	public JSONObject getChargingConfig(String accessKey, String sdkVersion) {
		
		try {
			MerchantProduct merchantProduct = merchantProductDAO.findMerchantProductByAccessKey(accessKey);
			// The product's toString output is parsed as JSON text, so a missing product or
			// non-JSON text throws and the method returns null.
			JSONObject jsonObject = new JSONObject(merchantProduct.toString());
			
			//add thong tin card_charging
			if (jsonObject.has("card_charging") && merchantProduct.getCard_charging() != null) {
				JSONObject cardJSON = jsonObject.getJSONObject("card_charging");
								
				JSONArray card_types = new JSONArray();
				for (String ct : cardTypes) {
					card_types.put(ct);
				}
				
				cardJSON.put("card_types", card_types);
			}
			
			//add thong tin iac_charging
			if (jsonObject.has("iac_charging") && merchantProduct.getIac_charging() != null) {
				JSONObject iacJSON = jsonObject.getJSONObject("iac_charging");
	
				JSONArray charging = new JSONArray();
				
				// The game code goes into the SMS text, with the rep code used instead when it is
				// blank.
				String code = merchantProduct.getIac_charging().getGame_code();
				if (StringUtils.isBlank(code)) {
					code = merchantProduct.getIac_charging().getRep_code();
				}
				
				//add viettel
				JSONObject viettel = new JSONObject();
				viettel.put("name", "Viettel");
				viettel.put("code", VIETTEL);
				//$PRICE and $THONGTINKHAC are placeholders filled in by the client
				viettel.put("sms", "MW $PRICE " + code + " NAP $THONGTINKHAC");
				viettel.put("prices", viettelPrices);
				viettel.put("unit", 1);
				
				charging.put(viettel);
	
				//add mobiphone
				JSONObject mobifone = new JSONObject();
				mobifone.put("name", "Mobifone");
				mobifone.put("code", MOBIFONE);
				// Unlike the Viettel template, Mobifone puts the code before NAP and joins the
				// price to NAP with no space.
				mobifone.put("sms", "MW " + code + " NAP$PRICE $THONGTINKHAC");
				mobifone.put("prices", mobiPrices);
				mobifone.put("unit", 1000);
		
				charging.put(mobifone);
				
				iacJSON.put("charging", charging);
				iacJSON.put("service_number", "9029");
			}

			
			//neu version = full thi add items vao
			if ("full".equalsIgnoreCase(sdkVersion)) {
				// Any other sdkVersion, including null, leaves the items out.
				jsonObject.put("items", getItems(accessKey));
			}
			
			//remove raw icon and business info to keep the JSON small
			String[] keysRemove = new String[] { "icon", "business_info" };
			
			for (String key : keysRemove) {
				jsonObject.remove(key);
			}
			
			return jsonObject;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

}
