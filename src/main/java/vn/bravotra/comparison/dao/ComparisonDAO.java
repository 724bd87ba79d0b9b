package vn.bravotra.comparison.dao;

import java.util.List;

import vn.bravotra.account.model.Account;
import vn.bravotra.comparison.model.ComparisonInfo;

/**
 * Persistence for ComparisonInfo records.
 */
public interface ComparisonDAO {
	
	public static final String BEAN_NAME = "comparisonDAO";
	
	public boolean save (ComparisonInfo comparisonInfo);
	
	public boolean insert (ComparisonInfo comparisonInfo);
	
	public boolean update (ComparisonInfo comparisonInfo);
	
	public void delete (ComparisonInfo comparisonInfo);
	
	public ComparisonInfo findById (String id);
	
	public ComparisonInfo findByCode (String code);
	
	public ComparisonInfo findComparisonInfo (String merchant, String chargingService, int cmonth, int cyear, int status);
	
	/**
	 * Sets a single field, named by key, on the record with this id.
	 */
	public void update (String id, String key, Object val);
	
	/**
	 * Takes the same filters as findBillingComparisons, so the count matches the pages it returns.
	 */
	public int findTotalBillingComparisons (Account loginUser, List<String> merchants, String merchant, List<String> chargingServices, 
			int cmonth, int cyear, List<String> status, List<String> telco, List<String> dataStatus, List<Integer> difference, List<Integer> differenceConfirm);
	
	/**
	 * Returns pageSize records starting at startIndex under those filters.
	 */
	public List<ComparisonInfo> findBillingComparisons (Account loginUser, List<String> merchants, String merchant, List<String> chargingServices, 
			int cmonth, int cyear, List<String> status, List<String> telco, List<String> dataStatus, List<Integer> difference, List<Integer> differenceConfirm, 
			int startIndex, int pageSize);
	
	public List<String> findMerchantOfExistedComparisons (int month, int year);
}
