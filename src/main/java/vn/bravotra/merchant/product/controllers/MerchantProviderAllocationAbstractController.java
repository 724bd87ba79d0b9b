/*
 * Base class for the allocation controllers, which need the injected
 * MerchantProviderAllocationDAO; subclasses read it through the protected field.
 */
package vn.bravotra.merchant.product.controllers;

import vn.bravotra.merchant.product.dao.MerchantProviderAllocationDAO;

public abstract class MerchantProviderAllocationAbstractController extends AbstractConsoleManagerController {
	protected MerchantProviderAllocationDAO merchantProviderAllocationDAO;

	public void setMerchantProviderAllocationDAO(
			MerchantProviderAllocationDAO merchantProviderAllocationDAO) {
		this.merchantProviderAllocationDAO = merchantProviderAllocationDAO;
	}
}
