/*
 * Contract for writing, querying and field-level updating of provider comparison log records,
 * keyed by a comparison code; BEAN_NAME names the implementing bean.
 */
package vn.bravotra.provider.comparison.dao;

import java.util.List;

import vn.bravotra.provider.comparison.model.ProviderComparisonLog;

public interface ProviderComparisonLogDAO {
	
	String BEAN_NAME = "providerComparisonLogDAO";
	
	boolean insert(ProviderComparisonLog providerComparisonLog);
	
	List<ProviderComparisonLog> findLogOfProviderComparison(String compareCode);
	
	List<ProviderComparisonLog> findProviderComparisonLog4Alert();
	
	void update(String code, String fieldName, Object fieldValue);
	
}
