/*
 * Operations on SdkItem records offered to the rest of the program: save and id lookup, a count
 * and a paged list that take the same filters, a category listing, and bulk category rename or
 * status change, all scoped by access key.
 */
package vn.bravotra.sdk.item.service;

import java.util.List;

import vn.bravotra.sdk.item.model.SdkItem;

public interface SdkItemService {
	
	void save(SdkItem sdkItem);
	
	SdkItem findById(String id);
	
	int findTotalSdkItems(String accessKey, String title, String category, List<String> chargingMethods, 
			List<String> statuses);
	
	List<SdkItem> findSdkItems(String accessKey, String title, String category, List<String> chargingMethods, 
			List<String> statuses, int limit, int offset);
	
	List<String> findSdkItemCategories(String accessKey);
	
	void renameCategory(String accessKey, String oldName, String newName);
	
	void updateStatusByCategory(String accessKey, String category, String status);
	
}
