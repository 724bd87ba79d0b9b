/*
 * Reads the signed-in account from the session and loads its products through the DAO. For every
 * product it builds one map entry per charging method, keyed "type_productId" and holding the
 * status class for that method. A method with no configuration counts as status "init". The
 * products, that map and the shared status titles all go into one model for the web view.
 */
package vn.bravotra.merchant.product.controllers;

import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.product.model.MerchantProduct;

/**
 * The console's product list (/console/manager.wss, where ConsoleManagerIndexController sends the users who
 * have products): the products of the merchants the user may see, newest first, each with the status class of
 * its charging methods under "type_productId".
 */
public class ConsoleManagerController extends AbstractConsoleManagerController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		// The same session account is passed to the query both as the viewer and to
		// findMyOwnMerchants.
		Account account = (Account) request.getSession().getAttribute("account_logined");
		// Only the account and its merchant list narrow the query; every other argument is passed
		// as null or 0.
		List<MerchantProduct> products = merchantProductDAO.findMerchantProducts(account, findMyOwnMerchants(account), null, null,
				null, null, null, null, null, null, null, null, 0, 0);
		Hashtable<String, String> chargingStatusIcon = new Hashtable<String, String>();
		// When the DAO returns null, the map stays empty and "products" is still put into the
		// model as null.
		if (products != null) {
			for (MerchantProduct prod : products) {
				// in the order of ALL_CHARGING_SERVICES
				String[] statuses = { prod.getCard_charging() != null ? prod.getCard_charging().getStatus() : "init",
						prod.getSms_charging() != null ? prod.getSms_charging().getStatus() : "init",
						prod.getIac_charging() != null ? prod.getIac_charging().getStatus() : "init",
						prod.getWap_charging() != null ? prod.getWap_charging().getStatus() : "init",
						prod.getBank_charging() != null ? prod.getBank_charging().getStatus() : "init" };
				// Index i of statuses must match entry i of ALL_CHARGING_SERVICES, which needs at
				// least five entries or the loop throws. If entry 1 is "SMS", a product with id p1
				// and no SMS configuration gets the key "sms_p1", built from status "init".
				for (int i = 0; i < statuses.length; i++) {
					String chargingType = SharedConstants.ALL_CHARGING_SERVICES[i].toLowerCase();
					// Hashtable accepts no null values, so put throws if the helper returns null.
					chargingStatusIcon.put(chargingType + "_" + prod.getId(), getProductChargingStatusClass(statuses[i], model, chargingType));
				}
			}
		}
		model.put("products", products);
		model.put("chargingStatusIcon", chargingStatusIcon);
		model.put("statusTitle", SharedConstants.PRODUCT_CHARGING_STATUS_TITLE);
		// The view gets the whole ModelMap under the single name "model".
		return new ModelAndView(getWebView(), "model", model);
	}
}
