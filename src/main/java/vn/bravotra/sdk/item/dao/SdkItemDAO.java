/*
 * Persistence contract for SdkItem records: saving, lookup by id, and queries and bulk updates
 * scoped by an access key. findTotalSdkItems and findSdkItems take the same filter arguments, so a
 * caller can pair a total count with one limit/offset page.
 */
package vn.bravotra.sdk.item.dao;

import java.util.List;

import vn.bravotra.sdk.item.model.SdkItem;

public interface SdkItemDAO {
	
	public static final String BEAN_NAME = "sdkItemDAO";
	
	void save(SdkItem sdkItem);
	
	SdkItem findById(String id);
	
	int findTotalSdkItems(String accessKey, String title, String category, List<String> chargingMethods, List<String> statuses);
	
	List<SdkItem> findSdkItems(String accessKey, String title, String category, List<String> chargingMethods, 
			List<String> statuses, int limit, int offset);
	
	List<String> findSdkItemCategories(String accessKey);
	
	void renameCategory(String accessKey, String oldName, String newName);
	
	void updateStatusByCategory(String accessKey, String category, String status);
	
}
