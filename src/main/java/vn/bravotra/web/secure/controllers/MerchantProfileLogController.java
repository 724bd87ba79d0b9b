/*
 * Shows the change log of one merchant profile, only to accounts that
 * CheckRolesAction.isEnabledMerchantProfile accepts; unlike the detail page, merchant accounts are
 * not treated as staff here. The profile must be given by the "id" parameter and must exist,
 * otherwise the request is redirected to the profile manager page. The log is then loaded by that
 * id and put into the model with its size used as both total and page size.
 */
package vn.bravotra.web.secure.controllers;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.dao.MerchantProfileLogDAO;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.model.MerchantProfileLog;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.merchantprofile.util.CheckRolesAction;

public class MerchantProfileLogController extends AbstractProtectedController {

	private MerchantProfileService merchantProfileService;

	private MerchantProfileLogDAO merchantProfileLogDAO;
    
    protected ModelAndView handleRequest(HttpServletRequest request,
            HttpServletResponse response, ModelMap model) throws Exception {
    	
    	Account account = (Account) request.getSession().getAttribute("account_logined");
    	
    	// Runs outside the try block, so an error here is not swallowed.
    	if (account.isAdmin() && SharedConstants.MBIZ) {
			return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
		}
    	
    	try {    		
    		boolean isStaff = CheckRolesAction.isEnabledMerchantProfile(account);
    		
    		if(!isStaff){
    			return new ModelAndView("redirect:/protected/merchant_profile_manager.html");
    		}
    		
    		MerchantProfile merchantProfile = null;
    		String profileId = StringUtils.trimToEmpty(request.getParameter("id"));
    		
    		
    		if (StringUtils.isNotEmpty(profileId)) {
    			// Puts the id into the model before the lookup, so the view can show it even if
    			// later steps fail.
    			model.put("profileId", profileId);
    			merchantProfile = merchantProfileService.findMerchantProfileById(profileId);
			} else {
				return new ModelAndView("redirect:/protected/merchant_profile_manager.html");
			}
    		
    		if(merchantProfile == null){
    			return new ModelAndView("redirect:/protected/merchant_profile_manager.html");
    		}
    		
    		// Looks up the log by the requested id, which equals the loaded profile's id here.
    		List<MerchantProfileLog> merchantProfileLogs = merchantProfileLogDAO.findLogOfMerchantProfile(profileId);
			
			if (merchantProfileLogs != null) {
				model.put("merchantProfileLogs", merchantProfileLogs);
	            model.put("total", merchantProfileLogs.size());
	            // Page size equals the total, so the whole log appears as one page.
	            model.put("pagesize", merchantProfileLogs.size());
			}
		} catch (Exception e) {
			// Errors are printed and the view still renders with whatever model entries were
			// already set.
			e.printStackTrace();
		}
    	return new ModelAndView(getWebView(), "model", model);
    }

	public void setMerchantProfileService(MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	public void setMerchantProfileLogDAO(MerchantProfileLogDAO merchantProfileLogDAO) {
		this.merchantProfileLogDAO = merchantProfileLogDAO;
	}
}
