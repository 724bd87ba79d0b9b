/*
 * Declares storage operations for allocation records keyed by merchant and service number: save,
 * delete, fetch by id or by that pair, and a filtered count that takes the same filters as the
 * paged list.
 */
package vn.bravotra.merchant.product.dao;

import java.util.List;

import vn.bravotra.merchant.product.model.MerchantProviderAllocation;

public interface MerchantProviderAllocationDAO {
	public static final String BEAN_NAME = "merchantProviderAllocationDAO";

	public void save(MerchantProviderAllocation smsMerchant);

	public void delete(MerchantProviderAllocation smsMerchant);

	public MerchantProviderAllocation findMerchantProviderAllocationById(String id);

	public int findTotalMerchantProviderAllocations(List<String> merchant, List<String> service_number, String status,
			String type);

	public List<MerchantProviderAllocation> findMerchantProviderAllocations(List<String> merchant,
			List<String> service_number, String status, String type, int offset, int limit);

	public MerchantProviderAllocation findMerchantProviderAllocation(String merchant, String service_number);

}
