/*
 * Declares storage for comparison log entries: inserting one, listing those of one comparison,
 * listing those used for alerts, and updating one field by code.
 */
package vn.bravotra.comparison.dao;

import java.util.List;

import vn.bravotra.comparison.model.ComparisonLog;

public interface ComparisonLogDAO {
	
	public static final String BEAN_NAME = "comparisonDAO";
	
	public boolean insert(ComparisonLog comparisonLog);
	
	public List<ComparisonLog> findLogOfComparisonInfo (String id);
	
	public List<ComparisonLog> findComparisonLog4Alert ();
	
	public void update (String code, String key, Object val);

}
