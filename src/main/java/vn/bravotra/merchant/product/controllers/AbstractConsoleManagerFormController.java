package vn.bravotra.merchant.product.controllers;

import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.web.secure.controllers.AbstractProtectedFormController;

/**
 * Base of the developer console's forms: signed-in users, with the merchant products at hand.
 */
public abstract class AbstractConsoleManagerFormController extends AbstractProtectedFormController {

	protected MerchantProductDAO merchantProductDAO;

	public void setMerchantProductDAO(MerchantProductDAO merchantProductDAO) {
		this.merchantProductDAO = merchantProductDAO;
	}
}
