/*
 * Sends the console index request to one of two places by forwarding. Staff with one of the listed
 * roles always go to the manager console. Any other account goes there only if its own merchants
 * have at least one product; otherwise it goes to the product-alert page.
 */
package vn.bravotra.merchant.product.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;

public class ConsoleManagerIndexController extends AbstractConsoleManagerController {
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
	    Account account = (Account) request.getSession().getAttribute("account_logined");
		boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"admin","operation_manager","biz_supporter", "merchant_manager"});
		boolean haveProd = true;
		// For non-staff, every filter argument is null, so the count covers all products of the
		// account's own merchants.
		if(!isStaff)
			haveProd = merchantProductDAO.findTotalMerchantProducts(account,
					findMyOwnMerchants(account), null, null, null, null, null,
					null, null, null, null, null) > 0;
		if(haveProd)
			return new ModelAndView("forward:/console/manager.wss");
		return new ModelAndView("forward:/protected/product-alert.html");
	}
}
