/*
 * Gives console page controllers two DAOs, filled through their setters, and one helper that
 * passes charging-status styling on to a static method of AccountDeveloperController.
 */
package vn.bravotra.merchant.product.controllers;

import org.springframework.ui.ModelMap;

import vn.bravotra.merchant.product.dao.MerchantProductDAO;
import vn.bravotra.merchant.product.dao.SmsCommandCodeDAO;
import vn.bravotra.web.secure.controllers.AbstractProtectedController;
import vn.bravotra.web.secure.controllers.AccountDeveloperController;

/**
 * Base of the developer console's pages: signed-in users, with the merchant products at hand.
 */
public abstract class AbstractConsoleManagerController extends AbstractProtectedController {

	/**
	 * Stays null until setMerchantProductDAO is called; ConsoleManagerController reads products
	 * through it in handleRequest.
	 */
	protected MerchantProductDAO merchantProductDAO;
	protected SmsCommandCodeDAO smsCommandCodeDAO;

	/**
	 * Passes all three arguments through unchanged and returns the class name it gets back, so
	 * subclasses need not name AccountDeveloperController.
	 */
	protected String getProductChargingStatusClass(String status, ModelMap model, String chargingType) {
		return AccountDeveloperController.getProductChargingStatusClass(status, model, chargingType);
	}

	public void setMerchantProductDAO(MerchantProductDAO merchantProductDAO) {
		this.merchantProductDAO = merchantProductDAO;
	}

	public void setSmsCommandCodeDAO(SmsCommandCodeDAO smsCommandCodeDAO) {
		this.smsCommandCodeDAO = smsCommandCodeDAO;
	}
}
