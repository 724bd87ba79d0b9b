/*
 * Declares storage operations for billing comparison records. These cover saving, inserting,
 * updating and deleting a record, lookups by id, code or merchant and billing period, and a
 * single-field update by id. It also offers a filtered count with a matching paged search, and a
 * list of merchants that already have comparisons in a month.
 */
package vn.bravotra.comparison.dao;

import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.comparison.model.ComparisonInfo;

public interface ComparisonDAO {
	
	public static final String BEAN_NAME = "comparisonDAO";
	
	public boolean save (ComparisonInfo comparisonInfo);
	
	public boolean insert (ComparisonInfo comparisonInfo);
	
	public boolean update (ComparisonInfo comparisonInfo);
	
	public void delete (ComparisonInfo comparisonInfo);
	
	public ComparisonInfo findById (String id);
	
	public ComparisonInfo findByCode (String code);
	
	public ComparisonInfo findComparisonInfo (String merchant, String paymentPolicy, int billingCycle, int cmonth, int cyear);
	
	/**
	 * Field-level update on the record with this id, where key names the field and val is its new
	 * value.
	 */
	public void update (String id, String key, Object val);
	
	/**
	 * Takes the same filters as findBillingComparisons but not startIndex and pageSize, so it
	 * counts the rows that the paged search slices.
	 */
	public int findTotalBillingComparisons (Account loginUser, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, 
			int month, int year, List<String> paymentPolicies, List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Integer> restrictedStatus);
	
	public List<ComparisonInfo> findBillingComparisons (Account loginUser, List<String> restrictedMerchants, String searchMerchant, List<String> merchants, 
			int month, int year, List<String> paymentPolicies, List<String> contractTypes, List<String> chargingServices, List<Integer> status, List<Integer> restrictedStatus, 
			int startIndex, int pageSize);
	
	public List<String> findMerchantOfExistedComparisons (int month, int year);
}
