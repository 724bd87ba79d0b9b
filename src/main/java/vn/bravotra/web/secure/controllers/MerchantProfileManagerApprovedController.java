/*
 * Serves the page that lists approved merchant profiles to staff accounts. handleRequest reads the
 * logged-in Account from the session and sends admins (when MBIZ is set) and accounts without
 * merchant-profile access back to the site root. For other accounts it fills the model with role
 * flags, filter values, one page of profiles, per-profile status icon maps and summary counts,
 * then renders the web view. The list and its total use the same request filters, and the page
 * offset is derived from a 1-based page number and the injected limit.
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

/**
 * Fields are set once through the setters and then only read while handling requests.
 */
public class MerchantProfileManagerApprovedController extends AbstractProtectedController {

	private MerchantProfileService merchantProfileService;
	private ProvinceManager provinceManager;
	private BankManager bankManager;
	/**
	 * Page size, used both to turn the page number into an offset and as the query limit; left at
	 * 0 if never set.
	 */
	private int limit;
	private String path_identity_image;
	private String path_contract_uri;

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		// The session must hold an Account under "account_logined"; otherwise the next line throws
		// outside the try block.
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		model.put("account", account);
		if (account.isAdmin() && SharedConstants.MBIZ) {
			return new ModelAndView(new RedirectView(request.getContextPath()
					+ "/"));
		}
		// Role flags are stored in the model so the view can show or hide actions; only
		// isEnabledMerchantProfile decides access.
		try {
			boolean isEnabledMerchantProfile = CheckRolesAction
					.isEnabledMerchantProfile(account);

			model.put("isStaff", isEnabledMerchantProfile);
			if (!isEnabledMerchantProfile) {
				return new ModelAndView(new RedirectView(
						request.getContextPath() + "/"));
			}

			boolean isSupportProfile = CheckRolesAction
					.isSupportProfile(account);
			model.put("isSupportProfile", isSupportProfile);
			boolean isReviewProfileInfo = CheckRolesAction
					.isReviewProfileInfo(account);
			model.put("isReviewProfileInfo", isReviewProfileInfo);
			boolean isPromoteRate = CheckRolesAction.isPromoteRate(account);
			model.put("isPromoteRate", isPromoteRate);
			boolean isMerchantConfirm = CheckRolesAction
					.isMerchantConfirm(account);
			model.put("isMerchantConfirm", isMerchantConfirm);
			boolean isReviewProfileRate = CheckRolesAction
					.isReviewProfileRate(account);
			model.put("isReviewProfileRate", isReviewProfileRate);
			boolean isVerifyIdentity = CheckRolesAction
					.isVerifyIdentity(account);
			model.put("isVerifyIdentity", isVerifyIdentity);
			boolean isProposeProfile = CheckRolesAction
					.isProposeProfile(account);
			model.put("isProposeProfile", isProposeProfile);
			model.put("status", Arrays.asList(10));
			// Fixed payment-policy choices offered to the view as filter options.
			model.put("paymentPolicies", Arrays.asList("15_1", "30_1", "30_15")); // chinh
																					// sach
																					// thanh
																					// toan
			int total = 0;
			int offset = 0;
			List<MerchantProfile> merchantProfiles = null;

			String searchMerchant = request.getParameter("searchMerchant");
			// Multi-valued "merchant" filter; null when the parameter is absent, which later
			// passes null to the queries.
			String[] merchants = isEnabledMerchantProfile ? request
					.getParameterValues("merchant") : new String[] { account
					.getUsername() };
			List<Integer> status = null;

			try {
				// A non-numeric status is caught and printed here, so it does not abort the rest
				// of the request.
				if (request.getParameter("status") != null
						&& !("").equalsIgnoreCase(request
								.getParameter("status"))) {
					status = Arrays.asList(Integer.parseInt(request
							.getParameter("status")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			String[] paymentPolicies = request
					.getParameterValues("paymentPolicy");
			String[] chargingServices = request.getParameterValues("chargings");
			String[] contractType = request.getParameterValues("contractType");
			// Starts as null for staff and is replaced by findMyOwnMerchants below; this list
			// scopes every query in the method.
			List<String> myOwnMerchants = (isEnabledMerchantProfile) ? null
					: Arrays.asList(account.getUsername());
			if (isEnabledMerchantProfile) {
				myOwnMerchants = findMyOwnMerchants(account);
				// The merchant selector is exposed only when the account owns more than one
				// merchant.
				if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
					model.put("merchants", myOwnMerchants);
				}
			}

			// isNumeric rejects signs, so negative pages never reach parseInt; a 1-based page
			// becomes a row offset, e.g. page 3 with limit 20 gives (3-1)*20 = 40, while pages 0
			// and 1 both give 0. A number too large for int throws and is caught by the outer
			// catch.
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p"))
					&& StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				offset = Integer.parseInt(request.getParameter("d-49520-p"));
				if (offset > 0) {
					offset = (offset - 1) * limit;
				}
			}
			// The query always uses the ready-or-approved status set with the approved activation
			// set, so only these profiles appear on this page.
			status = MerchantProfileConstant.PROFILE_STATUS_READY_OR_APPROVED;
			List<String> activedStatus = MerchantProfileConstant.PROFILE_ACTIVATE_APPROVED;
			// Newest modification first; merchant, version and status break ties so paging stays
			// stable.
			List<String> orderByFields = Arrays.asList("modified_time:desc",
					"merchant:asc", "version:desc", "status:asc");
			// The count takes the same filters as the list query below, so the view's page count
			// matches the rows it pages through.
			total = merchantProfileService
					.findTotalMerchantProfiles(
							account,
							myOwnMerchants,
							searchMerchant,
							merchants != null ? Arrays.asList(merchants)
									: null,
							paymentPolicies != null ? Arrays
									.asList(paymentPolicies) : null,
							contractType != null ? Arrays.asList(contractType)
									: null,
							chargingServices != null ? Arrays
									.asList(chargingServices) : null,
							status, MerchantProfileConstant.PROFILE_STATUS_ACTIVE,
							activedStatus);

			merchantProfiles = merchantProfileService
					.findMerchantProfiles(
							account,
							myOwnMerchants,
							searchMerchant,
							merchants != null ? Arrays.asList(merchants)
									: null,
							paymentPolicies != null ? Arrays
									.asList(paymentPolicies) : null,
							contractType != null ? Arrays.asList(contractType)
									: null,
							chargingServices != null ? Arrays
									.asList(chargingServices) : null,
							status, MerchantProfileConstant.PROFILE_STATUS_ACTIVE,
							activedStatus, orderByFields, offset, limit);

			// The view uses pagesize, offset and total to build its pager.
			model.put("pagesize", limit);
			model.put("offset", offset);
			model.put("total", total);
			model.put("list", merchantProfiles);
			// Each icon map is keyed "com" plus the profile id; the map is put in the model only
			// when the page has rows, so an empty page leaves the attribute absent while its title
			// is still set.
			Hashtable primaryStatusIcon = new Hashtable<String, String>();
			if (merchantProfiles != null && merchantProfiles.size() > 0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value = "invi";
					value = MerchantProfileStatusIcon
							.getIconStatusComPrimary(pc.getStatus());
					primaryStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("primaryStatusIcon", primaryStatusIcon);
			}

			model.put("statusTitlePrimary",
					MerchantProfileStatusIcon.getIconTitleStatusComPrimary());

			// Same keying as above, built from the provider-confirm icon for each status.
			Hashtable merchantConfirmStatusIcon = new Hashtable<String, String>();
			if (merchantProfiles != null && merchantProfiles.size() > 0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value = "invi";
					value = MerchantProfileStatusIcon
							.getIconStatusProviderConfirm(pc.getStatus());
					merchantConfirmStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("merchantConfirmStatusIcon", merchantConfirmStatusIcon);
			}

			model.put("statusTitleMerchantConfirm",
					MerchantProfileStatusIcon.getIconTitleStatusProviderConfirm());

			// Icons for the provider payment-confirmation step, stored under the "offical"
			// spelling that the view reads.
			Hashtable officalStatusIcon = new Hashtable<String, String>();
			if (merchantProfiles != null && merchantProfiles.size() > 0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value = "invi";
					value = MerchantProfileStatusIcon
							.getIconStatusProviderConfirmPayment(pc.getStatus());
					officalStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("officalStatusIcon", officalStatusIcon);
			}

			model.put("statusTitleOffical",
					MerchantProfileStatusIcon
							.getIconTitleStatusProviderConfirmPayment());

			// Icons for the merchant contract-confirmation step, keyed the same way.
			Hashtable merchantConfirmContractStatusIcon = new Hashtable<String, String>();
			if (merchantProfiles != null && merchantProfiles.size() > 0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value = "invi";
					value = MerchantProfileStatusIcon
							.getIconStatusMerchantConfirmContract(pc.getStatus());
					merchantConfirmContractStatusIcon
							.put("com" + pc.getId(), value);
				}
				model.put("merchantConfirmContractStatusIcon",
						merchantConfirmContractStatusIcon);
			}

			model.put("statusTitleMerchantConfirmContract",
					MerchantProfileStatusIcon
							.getIconTitleStatusMerchantConfirmContract());

			// Billing icons from status, while the title comes from
			// getIconTitleStatus1PayConfirmPayment.
			Hashtable billingStatusIcon = new Hashtable<String, String>();
			if (merchantProfiles != null && merchantProfiles.size() > 0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value = "invi";
					value = MerchantProfileStatusIcon
							.getIconStatusBilling(pc.getStatus());
					billingStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("billingStatusIcon", billingStatusIcon);
			}

			model.put("statusTitleBilling",
					MerchantProfileStatusIcon
							.getIconTitleStatus1PayConfirmPayment());

			// Unlike the other maps, this one is derived from the profile's activate value rather
			// than its status.
			Hashtable activateStatusIcon = new Hashtable<String, String>();
			if (merchantProfiles != null && merchantProfiles.size() > 0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value = "invi";
					value = MerchantProfileStatusIcon
							.getIconStatusActivate(pc.getActivate());
					activateStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("activateStatusIcon", activateStatusIcon);
			}

			model.put("statusTitleActivate",
					MerchantProfileStatusIcon.getIconTitleStatusActivate());

			// Thong ke tat ca
			int total_all = merchantProfileService.findTotalMerchantProfiles(
					account, myOwnMerchants, null, null, null, null, null, null,
					MerchantProfileConstant.PROFILE_STATUS, null);
			model.put("total_all", total_all);
			// The summary counts ignore search and filter parameters and are scoped only by
			// account and owned merchants, so they stay the same while the user filters; each
			// pairs a status set with an activation set.
			int total_active = merchantProfileService.findTotalMerchantProfiles(
					account, myOwnMerchants, null, null, null, null, null,
					null, MerchantProfileConstant.PROFILE_STATUS_PROCESSING,
					MerchantProfileConstant.PROFILE_ACTIVATE);
			model.put("total_active", total_active);
			// Count of rejected profiles, using the reject status and reject activation sets.
			int total_reject = merchantProfileService.findTotalMerchantProfiles(
					account, myOwnMerchants, null, null, null, null, null,
					null, MerchantProfileConstant.PROFILE_STATUS_REJECT,
					MerchantProfileConstant.PROFILE_REJECT);
			model.put("total_reject", total_reject);
			// Uses the same status and activation sets as the listing but without filters, so it
			// is at least the filtered total.
			int total_approved = merchantProfileService
					.findTotalMerchantProfiles(
							account,
							myOwnMerchants,
							null,
							null,
							null,
							null,
							null,
							null,
							MerchantProfileConstant.PROFILE_STATUS_ACTIVE,
							MerchantProfileConstant.PROFILE_ACTIVATE_APPROVED);
			model.put("total_approved", total_approved);
			// Both paths are passed to the view unchanged from configuration.
			model.put("path_identity_image", path_identity_image);
			model.put("path_contract_uri", path_contract_uri);
			// The current query string, minus the parameters listed in
			// MerchantProfileManagerController.removeParameter, is URL-encoded so it can be
			// embedded as a parameter value for returning to this page.
			model.put("url_callback", URLEncoder.encode(URLUtil.getQueryString(request, null,
							MerchantProfileManagerController.removeParameter),"UTF-8"));
			// Same query string prefixed with the request URI, encoded as one value.
			model.put("url_callback_full", URLEncoder.encode(request.getRequestURI() + "?"
							+ URLUtil.getQueryString(request, null,MerchantProfileManagerController.removeParameter),"UTF-8"));

		} catch (Exception e) {
			// Any failure is printed and swallowed, and the view still renders with whatever
			// entries were added before it.
			e.printStackTrace();
		}
		// The view reads every value from the single "model" attribute.
		return new ModelAndView(getWebView(), "model", model);
	}

	public void setPath_identity_image(String path_identity_image) {
		this.path_identity_image = path_identity_image;
	}

	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	/**
	 * Must be positive for paging to work; with 0, every page gets offset 0 and a query limit of
	 * 0.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setProvinceManager(ProvinceManager provinceManager) {
		this.provinceManager = provinceManager;
	}

	public void setBankManager(BankManager bankManager) {
		this.bankManager = bankManager;
	}

	public void setPath_contract_uri(String path_contract_uri) {
		this.path_contract_uri = path_contract_uri;
	}

}
