/*
 * Shows the logged-in merchant's billing information, but only after it has been verified. If no
 * record exists or the record is unverified, the user is redirected to the billing verification
 * page. Otherwise the record and a readable name for its billing type are put in the model for the
 * view.
 */
package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.merchantprofile.util.MerchantProfileUtil;

public class BillingInfoController extends AbstractProtectedController{
	private BillingInformationDAO billingInformationDAO;
	
	@Override
	    protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response,ModelMap model) throws Exception {
		try {
			Account account = (Account) request.getSession().getAttribute("account_logined");
			// This requires a logged-in account in the session; the record is looked up by its
			// username.
			BillingInformation billingInformation = billingInformationDAO.findByMerchant(account.getUsername());
			if (billingInformation == null) {
				return (new ModelAndView(new RedirectView(request.getContextPath()+"/protected/billing_info_verify.html")));
            }else{
            	if (!billingInformation.getVerify()){
            		return (new ModelAndView(new RedirectView(request.getContextPath()+"/protected/billing_info_verify.html")));
            	}else{
            		model.put("billingInformation", billingInformation);
                	// The stored billing type code is turned into a display name for the view.
                	model.put("billing_type", MerchantProfileUtil.getBillingTypeNameByCode(billingInformation.getBilling_type()));
            	}
            }
		} catch (Exception e) {
			throw e;
		}
			return new ModelAndView(getWebView(), "model", model);
		}

	/**
	 * The DAO is injected through this setter and must be set before any request is handled.
	 */
	public void setBillingInformationDAO(BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}
	
	
}
