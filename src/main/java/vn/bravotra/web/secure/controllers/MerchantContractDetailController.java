/*
 * Shows one merchant contract with the merchant's billing and identity details, after checking
 * that the caller may see it. The id parameter selects the contract, and a missing id or unknown
 * contract redirects to the site root. Staff are limited by role and by their own merchant list,
 * while non-staff may only open a contract whose merchant matches their username. The model then
 * receives the contract, the image path, the billing information, the identity data with a
 * formatted issue date, and a rate-view flag for the three staff roles.
 */
package vn.bravotra.web.secure.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.dao.BillingInformationDAO;
import vn.bravotra.account.dao.IdentityDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.account.model.BillingInformation;
import vn.bravotra.account.model.Identity;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.web.util.ConvertDateUtil;

public class MerchantContractDetailController extends AbstractProtectedController{
	
	/**
	 * Injected; finds the contract for the id parameter.
	 */
	private MerchantProfileService merchantProfileService;
	
	private BillingInformationDAO billingInformationDAO;
	
	private IdentityDAO identityDAO;
	
	public static final String LIST_CARD_TELCO = "ls_card_telco";
	public static final String LIST_BANK_TELCO = "ls_bank_telco";
	public static final String LIST_SMS_TELCO = "ls_sms_telco";
	public static final String LIST_IAC_TELCO = "ls_iac_telco";
	public static final String LIST_WAP_TELCO = "ls_wap_telco";
	public static final String LIST_CARD_ELEMENT = "ls_card_element";
	public static final String LIST_BANK_ELEMENT = "ls_bank_element";
	public static final String LIST_SMS_ELEMENT = "ls_sms_element";
	public static final String LIST_IAC_ELEMENT = "ls_iac_element";
	public static final String LIST_WAP_ELEMENT = "ls_wap_element";
	/**
	 * Injected path passed unchanged to the view as path_identity_image.
	 */
	private String path_identity_image;
	
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account)request.getSession().getAttribute("account_logined");
		// When SharedConstants.MBIZ is set, admins are sent to the context root before any
		// contract lookup.
		if (account.isAdmin() && SharedConstants.MBIZ)
			return new ModelAndView(new RedirectView(new StringBuilder().append(request.getContextPath()).append("/").toString()));
		try {
			
			// co phai la staff khong
			boolean isStaff = account.checkRole("staff") && account.checkRoles("biz_supporter","merchant_manager","operation_manager");
			boolean isSupportProfile = account.checkRole("staff") && account.checkRoles("biz_supporter"); 
			boolean isOperator = account.checkRole("staff") && account.checkRoles("operation_manager");
			boolean isMerchantManager = account.checkRole("staff") && account.checkRoles("merchant_manager");
			
			// Non-staff start with a mutable list holding only their username, so it can grow
			// below; staff start with null, and the list is filled from findMyOwnMerchants.
			List<String> myOwnMerchants = (isStaff) ? null : new ArrayList<String>(Arrays.asList(new String[]{account.getUsername()}));
			MerchantContract merchantContract = null;
			String profileId = StringUtils.trimToEmpty(request.getParameter("id"));
			if(StringUtils.isNotEmpty(profileId)){
				merchantContract = merchantProfileService.findMerchantContractById(profileId);
				if(merchantContract == null){
					return new ModelAndView("redirect:/");
				}
			} else {
				return new ModelAndView("redirect:/");
			}
			
			if(isStaff){
				myOwnMerchants = findMyOwnMerchants(account);
				if(myOwnMerchants != null && myOwnMerchants.size() > 0){
					model.put("merchants", myOwnMerchants);
				}else{
					// A staff user with no own merchants keeps isStaff only when checkRoles passes
					// for admin or operation_manager.
					if(!account.checkRoles("admin","operation_manager")){
						isStaff = false;
					}
				}
			}else{
				// Ownership is compared case-insensitively, so username shopA may open a contract
				// whose merchant is ShopA.
				if(!account.getUsername().equalsIgnoreCase(merchantContract.getMerchant())){
					return new ModelAndView("redirect:/");
				}else{
					// That case-insensitive match can differ from the stored spelling; for shopA
					// and ShopA the list becomes [shopA, ShopA], so the exact merchant value is
					// present for the manager check below.
					if(!myOwnMerchants.contains(merchantContract.getMerchant())){
						myOwnMerchants.add(merchantContract.getMerchant());
					}
				}
			}
			
			// Biz supporters and operation managers see any contract; a merchant manager without
			// either role must have the contract's merchant in their own list, or is redirected to
			// the root.
			if(!isSupportProfile && !isOperator){
				if(isMerchantManager && (myOwnMerchants == null || !myOwnMerchants.contains(merchantContract.getMerchant()))){
					return new ModelAndView("redirect:/");
				}
			}
			
			model.put("merchantContract", merchantContract);
			model.put("path_identity_image", path_identity_image);
			BillingInformation billingInformation = billingInformationDAO.findByMerchant(merchantContract.getMerchant());
			if(null != billingInformation){
				model.put("billingInformation",billingInformation);
			}
			Identity identity = identityDAO.findByMerchant(merchantContract.getMerchant());
			if(null != identity){
				model.put("identity",identity);
				// The issue date is formatted by ConvertDateUtil.toDateVN; without an identity
				// record a fixed placeholder text is shown instead.
				model.put("dateOfIssue", ConvertDateUtil.toDateVN(identity.getDateOfIssue()));
			}else{
				model.put("dateOfIssue", "chưa có");
			}
			
			// Only the three staff roles receive isViewRate; for other users the key is left out
			// of the model.
			if(isMerchantManager || isOperator || isSupportProfile){
				model.put("isViewRate", true);
			}
			
		} catch (Exception lastMCRerror) {
			lastMCRerror.printStackTrace();
		}
		
		return new ModelAndView(getWebView(), "model", model);
	}
	
	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}
	
	public void setPath_identity_image(String path_identity_image) {
		this.path_identity_image = path_identity_image;
	}
	
	public void setBillingInformationDAO(BillingInformationDAO billingInformationDAO) {
		this.billingInformationDAO = billingInformationDAO;
	}
	
	public void setIdentityDAO(IdentityDAO identityDAO) {
		this.identityDAO = identityDAO;
	}
}
