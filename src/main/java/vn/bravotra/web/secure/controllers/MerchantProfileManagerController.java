/*
 * Builds the merchant profile list page. It reads the logged-in account from the session and
 * redirects accounts that may not see the list. Otherwise it fills the model with role flags, the
 * current page of profiles matching the request filters, per-profile status icon maps, summary
 * counters and lookup lists. The total and the page are fetched with the same filter arguments,
 * while the summary counters ignore request filters. Any failure while the model is being built is
 * printed and rethrown.
 */
package vn.bravotra.web.secure.controllers;

import java.net.URLEncoder;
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
import vn.bravotra.account.service.BankManager;
import vn.bravotra.account.service.ProvinceManager;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.common.MerchantProfileConstant;
import vn.bravotra.merchant.model.MerchantProfile;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.merchantprofile.util.CheckRolesAction;
import vn.bravotra.web.util.MerchantProfileStatusIcon;
import vn.bravotra.web.util.URLUtil;

public class MerchantProfileManagerController extends AbstractProtectedController {
	private MerchantProfileService merchantProfileService;
	private ProvinceManager provinceManager;
	private BankManager bankManager;
	/**
	 * Page size. It is the row count passed to findMerchantProfiles and the multiplier that turns
	 * a page number into an offset, and it is shown to the view as pagesize.
	 */
	private int limit;
	private String path_identity_image;
	private String path_contract_uri;
	
	/**
	 * Parameter names dropped when the current query string is rebuilt for url_callback, so the
	 * callback carries no submit flag, no rand value and no earlier url_callback nested inside it.
	 */
	public static List<String> removeParameter = Arrays.asList("submit","rand","url_callback");
	
	@SuppressWarnings("unchecked")
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		
		Account account = (Account) request.getSession().getAttribute("account_logined");
		model.put("account", account);
		
		//Admin mbiz not view list merchant profile, redirect to home page.
		if(account.isAdmin() && SharedConstants.MBIZ) {
			// An admin account, while SharedConstants.MBIZ is set, goes back to the context root
			// before any role lookup or query runs.
			return new ModelAndView(new RedirectView(request.getContextPath() +
			"/"));
		}
		
		//Find total profile to display for merchant or staff and return the results.
		try {
			// A merchant account gets in even without the CheckRolesAction grant, but isStaff
			// holds only the grant, so the view can tell staff from merchants.
			boolean isEnabledMerchantProfile = CheckRolesAction.isEnabledMerchantProfile(account) || account.isMerchant();
			model.put("isStaff", CheckRolesAction.isEnabledMerchantProfile(account));
			if (!isEnabledMerchantProfile) {
				// An account that has neither the staff grant nor the merchant flag is sent to the
				// context root.
				return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
			}
			
			// Each role flag is computed once and copied into the model for the view; none of them
			// changes what is queried below.
			boolean isSupportProfile = CheckRolesAction.isSupportProfile(account);
			model.put("isSupportProfile", isSupportProfile);
			
			boolean isReviewProfileInfo = CheckRolesAction.isReviewProfileInfo(account);
			model.put("isReviewProfileInfo", isReviewProfileInfo);
			
			boolean isPromoteRate = CheckRolesAction.isPromoteRate(account);
			model.put("isPromoteRate", isPromoteRate);
			
			boolean isMerchantConfirm = CheckRolesAction.isMerchantConfirm(account);
			model.put("isMerchantConfirm", isMerchantConfirm);
			
			boolean isReviewProfileRate = CheckRolesAction.isReviewProfileRate(account);
			model.put("isReviewProfileRate", isReviewProfileRate);
			
			boolean isVerifyIdentity = CheckRolesAction.isVerifyIdentity(account);
			model.put("isVerifyIdentity", isVerifyIdentity);
			
			boolean isProposeProfile = CheckRolesAction.isProposeProfile(account);
			model.put("isProposeProfile", isProposeProfile);
			model.put("status", MerchantProfileConstant.PROFILE_STATUS);
		
			// Fixed options for the payment policy filter; the paymentPolicy request values are
			// passed to the queries as they arrive.
			model.put("paymentPolicies", Arrays.asList(new String[]{"15_1","30_1","30_15"}));
			
			int total=0;
			int offset = 0;
			List<MerchantProfile> merchantProfiles = null;
			
			String searchMerchant = request.getParameter("searchMerchant");
			
			//Domain for merchant.
			String [] merchants = isEnabledMerchantProfile? request.getParameterValues("merchant"):new String[]{account.getUsername()};
			
			//Status for merchant.
			List<Integer> status = null;
			// A non-integer value such as status=abc makes parseInt throw; the exception is
			// printed and status stays null, so the page still loads.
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
			String [] chargingServices = request.getParameterValues("chargings");
			
			//Contract Type Passed for merchant.
			String [] contractType = request.getParameterValues("contractType");
			
			//Find list of merchant for get object Merchant Profiles.
			List<String> myOwnMerchants = isEnabledMerchantProfile?null:Arrays.asList(new String[]{account.getUsername()});
			// findMyOwnMerchants is inherited from the parent controller. The merchants entry is
			// put in the model only when it holds at least two names, so a single-merchant scope
			// adds nothing.
			if (isEnabledMerchantProfile) {
				myOwnMerchants = findMyOwnMerchants(account);
				if (myOwnMerchants != null && myOwnMerchants.size() > 1)
					model.put("merchants", myOwnMerchants);
			}
			
			//Get offset paging passed for merchant.
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				// d-49520-p is a 1-based page number: with limit 20, page 3 gives (3-1)*20 = 40,
				// and page 0 or 1 gives 0. isNotEmpty is checked as well because commons-lang
				// isNumeric accepts an empty string. A value too large for int makes parseInt
				// throw, and the outer catch rethrows it.
				offset = Integer.parseInt(request.getParameter("d-49520-p"));
				if (offset>0)
					offset = (offset-1)*limit;
			}
			
			// Passed as null to both list queries, whereas the counters below pass activation
			// lists.
			List<String> activedStatus = null;
			
			List<String> orderByFields = Arrays.asList();
			
			//Find total merchant profile.
			total = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, searchMerchant, merchants != null ? Arrays.asList(merchants):null, paymentPolicy != null ? Arrays.asList(paymentPolicy):null, contractType != null ? Arrays.asList(contractType):null, chargingServices != null ? Arrays.asList(chargingServices):null,status,MerchantProfileConstant.PROFILE_STATUS,activedStatus);
			
			//Find list merchant profile.
			merchantProfiles = merchantProfileService.findMerchantProfiles(account, myOwnMerchants , searchMerchant, merchants != null ? Arrays.asList(merchants):null, paymentPolicy != null ? Arrays.asList(paymentPolicy):null, contractType != null ? Arrays.asList(contractType):null, chargingServices != null ? Arrays.asList(chargingServices):null,status,MerchantProfileConstant.PROFILE_STATUS,activedStatus, orderByFields, offset, limit);
			
			//Add parameters to merchant for view.
			model.put("pagesize", limit);
			// offset, total and pagesize let the view build page links; total and list come from
			// calls with identical filter arguments, so change both together.
			model.put("offset", offset);
			model.put("total", total);
			// Next, a merchant account whose query returned no rows is redirected to the detail
			// page for its own username instead of seeing an empty list.
			model.put("list", merchantProfiles);
			
			//Direct merchant situation don't have merchant profile.
			if (account.isMerchant() && merchantProfiles.size() == 0)
				return new ModelAndView(new RedirectView(request.getContextPath() + "/protected/merchant_profile_detail.html?merchant=" + account.getUsername()));
			
			// Each icon map is keyed "com" plus the profile id (id 42 gives "com42") and holds the
			// icon chosen from the profile status. The map goes into the model only for a
			// non-empty page; its title entry is always put.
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
			
			Hashtable merchantConfirmContractStatusIcon = new Hashtable();
			if (merchantProfiles != null && merchantProfiles.size()>0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value="invi";
					value = MerchantProfileStatusIcon.getIconStatusMerchantConfirmContract(pc.getStatus());
					merchantConfirmContractStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("merchantConfirmContractStatusIcon", merchantConfirmContractStatusIcon);
			}
			model.put("statusTitleMerchantConfirmContract", MerchantProfileStatusIcon.getIconTitleStatusMerchantConfirmContract());
			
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
					// This map is chosen from the activation value rather than the status.
					value = MerchantProfileStatusIcon.getIconStatusActivate(pc.getActivate());
					activateStatusIcon.put("com"+pc.getId(), value);
				}
				model.put("activateStatusIcon", activateStatusIcon);
			}
			model.put("statusTitleActivate", MerchantProfileStatusIcon.getIconTitleStatusActivate());
			
			// The counters pass null for the search text and every request filter, so they stay
			// the same while the user filters; only the status set and activation list arguments
			// differ.
			int total_all = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null, null, null,null,MerchantProfileConstant.PROFILE_STATUS,null);
			model.put("total_all",total_all);
			
			int total_active = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null, null, null,null,MerchantProfileConstant.PROFILE_STATUS_PROCESSING,MerchantProfileConstant.PROFILE_ACTIVATE);
			model.put("total_active",total_active);
			
			int total_reject = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null, null, null, null,MerchantProfileConstant.PROFILE_STATUS_REJECT,MerchantProfileConstant.PROFILE_REJECT);
			model.put("total_reject",total_reject);
			
			int total_approved = merchantProfileService.findTotalMerchantProfiles(account, myOwnMerchants, null, null, null, null, null, null,MerchantProfileConstant.PROFILE_STATUS_ACTIVE,MerchantProfileConstant.PROFILE_ACTIVATE_APPROVED);
			model.put("total_approved",total_approved);
			
			model.put("path_identity_image", path_identity_image);
			model.put("path_contract_uri", path_contract_uri);
			
			// The query string, minus the removeParameter names, is URL-encoded in UTF-8 so it
			// travels as one parameter value. For example, status=1 becomes status%3D1;
			// url_callback_full adds the request URI and "?" in front, encoded the same way.
			model.put("url_callback", URLEncoder.encode(URLUtil.getQueryString(request, null, this.removeParameter),"UTF-8"));
			model.put("url_callback_full", URLEncoder.encode(request.getRequestURI() + "?" + URLUtil.getQueryString(request, null, this.removeParameter),"UTF-8"));
			model.put("provinces", provinceManager.findAllProvince());
			model.put("banks", bankManager.findAllBank());
			
		} catch (Exception e) {
			// The exception is rethrown after printing, so the caller sees the failure instead of
			// a view built on a partial model.
			e.printStackTrace();
			throw e;
		}
		// The view is returned only when the model was built without an exception.
		return new ModelAndView(this.getWebView(),"model",model);
	}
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
	/**
	 * @param path_identity_image the path_identity_image to set
	 */
	public void setPath_identity_image(String path_identity_image) {
		this.path_identity_image = path_identity_image;
	}
	public void setProvinceManager(ProvinceManager provinceManager) {
		this.provinceManager = provinceManager;
	}
	public void setBankManager(BankManager bankManager) {
		this.bankManager = bankManager;
	}
	
	/**
	 * @param path_contract_uri the path_contract_uri to set
	 */
	public void setPath_contract_uri(String path_contract_uri) {
		this.path_contract_uri = path_contract_uri;
	}
	
}
