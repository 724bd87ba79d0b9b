/*
 * Builds the pending-activation variant of the merchant profile list. It uses the same page layout
 * and status icon maps as the main list, but reads role flags straight from the account and pins
 * the profile query to fixed status and activation lists. Staff accounts may filter by merchant;
 * other accounts are scoped to their own username and are not redirected. A failure while the
 * model is being built is printed and swallowed, and the view is still rendered with whatever the
 * model holds at that point.
 */
package vn.bravotra.web.secure.controllers;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.common.MerchantProfileConstant;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.web.util.MerchantProfileStatusIcon;

public class MerchantProfileManagerPendingController extends AbstractProtectedController {
	private MerchantProfileService merchantProfileService;
	private int limit;
	/**
	 * @param merchantProfileService the merchantProfileService to set
	 */
	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}
	/**
	 * @param limit the limit to set
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {

		// Unlike the main list controller, this one does not put the account in the model.
		Account account = (Account) request.getSession().getAttribute("account_logined");
		
		//Admin mbiz not view list merchant profile, redirect to home page.
		if(account.isAdmin() && SharedConstants.MBIZ) {
			return new ModelAndView(new RedirectView(request.getContextPath() +
			"/"));
		}
		
		try {
			// Each flag comes from account.checkRole and checkRoles; isReviewProfileInfo is the
			// only one that does not also require the staff role.
			boolean isStaff = account.checkRole("staff") && (account.checkRoles(new String[]{"operation_manager", "biz_supporter", "merchant_manager"}));
			model.put("isStaff", isStaff);
			
			boolean isSupportProfile = account.checkRole("staff") && (account.checkRoles(new String[]{"biz_supporter"}));
			model.put("isSupportProfile", isSupportProfile);
			
			boolean isReviewProfileInfo = account.checkRoles(new String[]{"operation_manager"});
			model.put("isReviewProfileInfo", isReviewProfileInfo);
			
			boolean isPromoteRate = account.checkRole("staff") && (account.checkRoles(new String[]{"merchant_manager","operation_manager"}));
			model.put("isPromoteRate", isPromoteRate);
			
			boolean isReviewProfileRate = account.checkRole("staff") && (account.checkRoles(new String[]{"operation_manager"}));
			model.put("isReviewProfileRate", isReviewProfileRate);
			
		
			// The status options offered to the view are a fixed one-element list here, not
			// MerchantProfileConstant.PROFILE_STATUS.
			model.put("status", Arrays.asList(new Integer[]{10}));
		
			model.put("paymentPolicies", Arrays.asList(new String[]{"15_1","30_1","30_15"}));
			
			int total=0;
			int offset = 0;
			List<MerchantProfile> merchantProfiles = null;
			
			String searchMerchant = request.getParameter("searchMerchant");
			
			//Domain for merchant.
			String [] merchants = isStaff ? request.getParameterValues("merchant"):new String[]{account.getUsername()};
			
			//Status Passed for merchant.
			List<Integer> status = null;
			try {
				//Status Passed for merchant.
				if (request.getParameter("status") !=null && !"".equalsIgnoreCase(request.getParameter("status")))
					status = Arrays.asList(Integer.parseInt(request.getParameter("status")));
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			//Payment Policy Passed for merchant.
			String [] paymentPolicy = request.getParameterValues("paymentPolicy");
			
			//Charging Service Passed for merchant.
			String [] chargingServices = request.getParameterValues("chargingService");
			
			//Contract Type Passed for merchant.
			String [] contractType = request.getParameterValues("contractType");
			
			//Find list of merchant for get object Merchant Profiles.
			List<String> myOwnMerchants = isStaff?null:Arrays.asList(new String[]{account.getUsername()});
			// A non-staff account keeps its own username as the only merchant scope. Staff get the
			// parent controller's findMyOwnMerchants result, which the view receives only when it
			// holds at least two entries.
			if (isStaff) {
				myOwnMerchants = findMyOwnMerchants(account);
				if (myOwnMerchants != null && myOwnMerchants.size() > 1)
					model.put("merchants", myOwnMerchants);
			}
			
			//Get offset paging passed for merchant.
			if (StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				try {
					offset = Integer.parseInt(request.getParameter("d-49520-p"));
				} catch (NumberFormatException e) {
					offset = 0;
				}
				if (offset>0)
					offset = (offset-1)*limit;
			}
			
			// Both calls below filter on the PROFILE_STATUS_READY_OR_APPROVED status list and the
			// PROFILE_ACTIVATE_PENDING activation list, with PROFILE_STATUS_ACTIVE as the status
			// set.
			status = MerchantProfileConstant.PROFILE_STATUS_READY_OR_APPROVED;
			List<String> activedStatus = MerchantProfileConstant.PROFILE_ACTIVATE_PENDING;
			
			
			List<String> orderByFields = Arrays.asList();
			
			//Find total merchant profile.
			total = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, searchMerchant, merchants != null ? Arrays.asList(merchants):null, paymentPolicy != null ? Arrays.asList(paymentPolicy):null, contractType != null ? Arrays.asList(contractType):null, chargingServices != null ? Arrays.asList(chargingServices):null, status,MerchantProfileConstant.PROFILE_STATUS_ACTIVE,activedStatus);
			merchantProfiles = merchantProfileService.findMerchantProfiles(account, myOwnMerchants , searchMerchant, merchants != null ? Arrays.asList(merchants):null, paymentPolicy != null ? Arrays.asList(paymentPolicy):null, contractType != null ? Arrays.asList(contractType):null, chargingServices != null ? Arrays.asList(chargingServices):null, status,MerchantProfileConstant.PROFILE_STATUS_ACTIVE,activedStatus, orderByFields, offset, limit);
			
			//Add parameters to merchant for view.
			model.put("pagesize", limit);
			// total and list share every filter argument, so they describe the same rows. total
			// differs from total_pendding below only by the request filters: search text,
			// merchant, payment policy, contract type and charging service.
			model.put("offset", offset);
			model.put("total", total);
			// There is no redirect on an empty page here; an empty list is rendered as it is.
			model.put("list", merchantProfiles);
			
			// These are the same icon maps as the main list, keyed "com" plus the profile id and
			// put only for a non-empty page; this controller has no merchant-contract map.
			Hashtable primaryStatusIcon = new Hashtable();
			if (merchantProfiles != null && merchantProfiles.size()>0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value="invi";
					value = MerchantProfileStatusIcon.getIconStatusComPrimary(pc.getStatus());
					primaryStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("primaryStatusIcon", primaryStatusIcon);
			}
			model.put("statusTitlePrimary", MerchantProfileStatusIcon.getIconTitleStatusComPrimary());
			
			Hashtable merchantConfirmStatusIcon = new Hashtable();
			if (merchantProfiles != null && merchantProfiles.size()>0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value="invi";
					value = MerchantProfileStatusIcon.getIconStatusProviderConfirm(pc.getStatus());
					merchantConfirmStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("merchantConfirmStatusIcon", merchantConfirmStatusIcon);
			}
			model.put("statusTitleMerchantConfirm", MerchantProfileStatusIcon.getIconTitleStatusProviderConfirm());
			
			Hashtable officalStatusIcon = new Hashtable();
			if (merchantProfiles != null && merchantProfiles.size()>0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value="invi";
					value = MerchantProfileStatusIcon.getIconStatusProviderConfirmPayment(pc.getStatus());
					officalStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("officalStatusIcon", officalStatusIcon);
			}
			model.put("statusTitleOffical", MerchantProfileStatusIcon.getIconTitleStatusProviderConfirmPayment());
			
			Hashtable billingStatusIcon = new Hashtable();
			if (merchantProfiles != null && merchantProfiles.size()>0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value="invi";
					value = MerchantProfileStatusIcon.getIconStatusBilling(pc.getStatus());
					billingStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("billingStatusIcon", billingStatusIcon);
			}
			model.put("statusTitleBilling", MerchantProfileStatusIcon.getIconTitleStatus1PayConfirmPayment());
			
			Hashtable activateStatusIcon = new Hashtable();
			if (merchantProfiles != null && merchantProfiles.size()>0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value="invi";
					// This map is chosen from the activation value, not the status.
					value = MerchantProfileStatusIcon.getIconStatusActivate(pc.getActivate());
					activateStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("activateStatusIcon", activateStatusIcon);
			}
			model.put("statusTitleActivate", MerchantProfileStatusIcon.getIconTitleStatusActivate());
			
			// The counters ignore request filters. total_all, total_active and total_reject pass
			// no activation list; total_ready, total_pendding and total_approved narrow by an
			// activation list, and the first two of those also by the READY_OR_APPROVED status
			// list.
			int total_all = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null, null, null,null,MerchantProfileConstant.PROFILE_STATUS,null);
			model.put("total_all",total_all);
			
			int total_active = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null, null, null,null,MerchantProfileConstant.PROFILE_STATUS_ACTIVE,null);
			model.put("total_active",total_active);
			
			int total_reject = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null, null, null, null,MerchantProfileConstant.PROFILE_STATUS_REJECT,null);
			model.put("total_reject",total_reject);
			
			int total_ready = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null, null, null,MerchantProfileConstant.PROFILE_STATUS_READY_OR_APPROVED,MerchantProfileConstant.PROFILE_STATUS_ACTIVE,MerchantProfileConstant.PROFILE_ACTIVATE_READY);
			model.put("total_ready",total_ready);
			
			int total_pendding = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null, null, null,MerchantProfileConstant.PROFILE_STATUS_READY_OR_APPROVED,MerchantProfileConstant.PROFILE_STATUS_ACTIVE,MerchantProfileConstant.PROFILE_ACTIVATE_PENDING);
			model.put("total_pendding",total_pendding);
			
			int total_approved = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null, null, null, null,MerchantProfileConstant.PROFILE_STATUS_ACTIVE,MerchantProfileConstant.PROFILE_ACTIVATE_APPROVED);
			model.put("total_approved",total_approved);
		
		} catch (Exception e) {
			// The exception is printed and not rethrown, so the view below still renders with only
			// the entries put before the failing step, for example role flags but no list if a
			// query failed.
			e.printStackTrace();
		}
		// The whole model reaches the view under the single name "model".
		return new ModelAndView(this.getWebView(),"model",model);
	}
}
