/*
 * Persistence contract for provider comparison records: saving, inserting, updating and deleting
 * whole records, looking them up by id, code or period, and updating one named field by code.
 */
package vn.bravotra.provider.comparison.dao;

import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.provider.comparison.model.ProviderComparison;

public interface ProviderComparisonDAO {
	
	String BEAN_NAME = "providerComparisonDAO";
	
	boolean save(ProviderComparison providerComparison);
	
	boolean insert(ProviderComparison providerComparison);
	
	boolean update(ProviderComparison providerComparison);
	
	void delete(ProviderComparison providerComparison);
	
	ProviderComparison findById(String id);
	
	ProviderComparison findByCode(String code);
		
	ProviderComparison findComparisonInfo(String providerCode, String chargingService, int month, int year, int type);
	
	void update(String code, String fieldName, Object fieldValue);
	
	/**
	 * Takes the same filter parameters as the paged query below, so the two can be paired to
	 * report a total alongside one page of results.
	 */
	int findTotalProviderComparisons(Account account, List<String> companyCodes, 
			String providerCode, List<String> types, int month, int year, 
			String status, int fieldAlert, List<String> fieldAlertNames, List<String> statuses, 
			List<Integer> months, List<Integer> years);
	
	/**
	 * Adds start and range to the filters of the count query to select one page of the matching
	 * comparisons.
	 */
	List<ProviderComparison> findProviderComparisons(Account account, List<String> companyCodes, 
			String providerCode, List<String> types, int month, int year, String status, 
			int fieldAlert, List<String> fieldAlertNames, List<String> statuses, List<Integer> months, 
			List<Integer> years, int start, int range);
	
}
