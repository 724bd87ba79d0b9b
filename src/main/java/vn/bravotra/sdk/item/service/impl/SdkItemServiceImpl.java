/*
 * Service layer that forwards each call unchanged to the autowired SdkItemDAO. It adds no checks,
 * caching or transactions, so the DAO's null results, silent no-ops on blank arguments and
 * RuntimeExceptions reach callers exactly as the DAO produces them.
 */
package vn.bravotra.sdk.item.service.impl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import vn.bravotra.sdk.item.dao.SdkItemDAO;
import vn.bravotra.sdk.item.model.SdkItem;
import vn.bravotra.sdk.item.service.SdkItemService;

@Service
public class SdkItemServiceImpl implements SdkItemService {

	/**
	 * Injected by type, so the Spring context must hold exactly one SdkItemDAO bean or startup
	 * fails.
	 */
	@Autowired
	SdkItemDAO sdkItemDAO;
	
	@Override
	public void save(SdkItem sdkItem) {
		sdkItemDAO.save(sdkItem);
	}
	
	@Override
	public SdkItem findById(String id) {
		return sdkItemDAO.findById(id);
	}

	@Override
	public int findTotalSdkItems(String accessKey, String title, String category, List<String> chargingMethods, 
			List<String> statuses) {
		return sdkItemDAO.findTotalSdkItems(accessKey, title, category, chargingMethods, statuses);
	}

	@Override
	public List<SdkItem> findSdkItems(String accessKey, String title, String category, List<String> chargingMethods, 
			List<String> statuses, int limit, int offset) {
		return sdkItemDAO.findSdkItems(accessKey, title, category, chargingMethods, statuses, limit, offset);
	}

	@Override
	public List<String> findSdkItemCategories(String accessKey) {
		return sdkItemDAO.findSdkItemCategories(accessKey);
	}

	@Override
	public void renameCategory(String accessKey, String oldName, String newName) {
		sdkItemDAO.renameCategory(accessKey, oldName, newName);
	}

	@Override
	public void updateStatusByCategory(String accessKey, String category, String status) {
		sdkItemDAO.updateStatusByCategory(accessKey, category, status);
	}



}
