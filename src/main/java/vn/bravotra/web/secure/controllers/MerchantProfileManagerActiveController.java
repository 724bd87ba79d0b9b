/*
 * Builds the merchant-profile list page for the active stage for a logged-in staff account. It
 * reads the session account and redirects to the context root unless the account may use merchant
 * profiles. It then puts role flags into the model and turns request parameters into filters and a
 * page offset. The service is queried twice with the same filters, once for a count and once for a
 * page of profiles. Per-profile icon maps, stage totals, callback URLs and lookup lists are added,
 * and the configured web view is rendered. Services and settings arrive through setters and must
 * be set before the first request.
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

public class MerchantProfileManagerActiveController extends AbstractProtectedController {
	private MerchantProfileService merchantProfileService;

	private ProvinceManager provinceManager;

	private BankManager bankManager;

	/**
	 * Page size, used both as the query limit and to turn a pager page number into an offset; a
	 * zero value gives offset 0 and asks the service for zero rows.
	 */
	private int limit;
	private String path_identity_image;
	private String path_contract_uri;

	public void setPath_identity_image(String path_identity_image) {
		this.path_identity_image = path_identity_image;
	}

	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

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

	/**
	 * Everything after the first two checks runs inside one try block, so a failure partway leaves
	 * the model holding only what was put so far, and the view is still rendered.
	 */
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		// roles
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		model.put("account", account);
		// Admin accounts are sent to the context root whenever the MBIZ flag is on, before any
		// role check.
		if (account.isAdmin() && SharedConstants.MBIZ)
			return new ModelAndView(new RedirectView(request.getContextPath()
					+ "/"));
		try {
			boolean isEnabledMerchantProfile = CheckRolesAction
					.isEnabledMerchantProfile(account);

			model.put("isStaff", isEnabledMerchantProfile);
			// Past this redirect isEnabledMerchantProfile is true, so the conditionals below that
			// test it always take their first branch.
			if (!isEnabledMerchantProfile)
				return new ModelAndView(new RedirectView(request
						.getContextPath() + "/"));
			// Check roles
			boolean isSupportProfile = CheckRolesAction
					.isSupportProfile(account);

			model.put("isSupportProfile", isSupportProfile);
			boolean isReviewProfileInfo = CheckRolesAction
					.isReviewProfileInfo(account);
			model.put("isReviewProfileInfo", isReviewProfileInfo);
			boolean isPromoteRate = CheckRolesAction.isPromoteRate(account);
			model.put("isPromoteRate", isPromoteRate);
			// xac nhan
			boolean isMerchantConfirm = CheckRolesAction
					.isMerchantConfirm(account);
			model.put("isMerchantConfirm", isMerchantConfirm);
			// rada duyet
			boolean isReviewProfileRate = CheckRolesAction
					.isReviewProfileRate(account);
			model.put("isReviewProfileRate", isReviewProfileRate);
			boolean isVerifyIdentity = CheckRolesAction
					.isVerifyIdentity(account);
			model.put("isVerifyIdentity", isVerifyIdentity);
			boolean isProposeProfile = CheckRolesAction
					.isProposeProfile(account);
			model.put("isProposeProfile", isProposeProfile);
			// end roles

			model.put("status", MerchantProfileConstant.PROFILE_STATUS_ACTIVE);
			// Fixed payment-policy choices offered to the view's filter.
			model.put("paymentPolicies", Arrays.asList("15_1", "30_1", "30_15"));
			int total = 0;
			int offset = 0;
			int current_pos = 0;

			List<MerchantProfile> merchantProfiles = null;
			// search parameters
			final String searchMerchant = request
					.getParameter("searchMerchant");
			// Values of the repeated merchant parameter, or null when none are sent, which is
			// later passed to the service as a null filter.
			final String[] merchants = isEnabledMerchantProfile ? request
					.getParameterValues("merchant") : new String[] { account
					.getUsername() };
			List<Integer> status = null;
			// Only a single integer status is accepted. A non-numeric value prints the stack trace
			// and leaves status null instead of failing the page.
			try {
				if (request.getParameter("status") != null
						&& !"".equalsIgnoreCase(request.getParameter("status")))
					status = Arrays.asList(Integer.parseInt(request
							.getParameter("status")));
			} catch (Exception e) {
				e.printStackTrace();
			}

			final String[] paymentPolicies = request
					.getParameterValues("paymentPolicy");
			final String[] chargingServices = request
					.getParameterValues("chargings");
			final String[] contractType = request
					.getParameterValues("contractType");

			List<String> myOwnMerchants = isEnabledMerchantProfile ? null
					: Arrays.asList(account.getUsername());
			// get list of merchant for admin and filter
			if (isEnabledMerchantProfile) {
				myOwnMerchants = findMyOwnMerchants(account);
				// The merchant choice list is exposed only when the account owns more than one
				// merchant.
				if (myOwnMerchants != null && myOwnMerchants.size() > 1)
					model.put("merchants", myOwnMerchants);
			}
			// page number from the display tag pager
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p"))
					&& StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				current_pos = Integer
						.parseInt(request.getParameter("d-49520-p"));
				if (current_pos > 0)
					offset = (current_pos - 1) * limit;
			}

			// search by activate status
			List<String> activedStatus = MerchantProfileConstant.PROFILE_ACTIVATE;
			// order parameters
			String order_by_status = "desc"
					.equalsIgnoreCase(StringUtils.trimToEmpty(request
							.getParameter("order_by_status"))) ? "desc"
					: "asc";
			// Only a trimmed, case-insensitive "desc" sorts status descending; anything else gives
			// "asc". Ties then fall to newest created time, merchant name and highest version. The
			// count and page queries below take the same filter arguments in the same order, so
			// total matches the rows the pager walks through.
			List<String> orderByFields = Arrays
					.asList("status:" + order_by_status, "created_time:desc",
							"merchant:asc", "version:desc");

			// find total merchant profiles
			total = merchantProfileService.findTotalMerchantProfiles(account,
					myOwnMerchants, searchMerchant,
					merchants != null ? Arrays.asList(merchants) : null,
					paymentPolicies != null ? Arrays.asList(paymentPolicies)
							: null, contractType != null ? Arrays
							.asList(contractType) : null,
					chargingServices != null ? Arrays.asList(chargingServices)
							: null, status,
					MerchantProfileConstant.PROFILE_STATUS_PROCESSING,
					activedStatus);
			// find merchant profiles
			merchantProfiles = merchantProfileService.findMerchantProfiles(
					account,
					myOwnMerchants,
					searchMerchant,
					merchants != null ? Arrays.asList(merchants) : null,
					paymentPolicies != null ? Arrays.asList(paymentPolicies)
							: null, contractType != null ? Arrays
							.asList(contractType) : null,
					chargingServices != null ? Arrays.asList(chargingServices)
							: null, status,
					MerchantProfileConstant.PROFILE_STATUS_PROCESSING,
					activedStatus, orderByFields, offset, limit);

			// Page size, offset and total feed the view's pager, and they must agree with the
			// arguments used for the page query.
			model.put("pagesize", limit);
			model.put("offset", offset);
			model.put("total", total);

			model.put("list", merchantProfiles);

			// Each icon map is keyed by "com" plus the profile id and maps to an icon chosen from
			// the profile status. A map is put only when the page has rows, so on an empty page
			// the key is absent while its title is still put.
			Hashtable primaryStatusIcon = new Hashtable();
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

			// Same keying as the primary map, with the icon taken from the provider-confirm
			// mapping of the status.
			Hashtable merchantConfirmStatusIcon = new Hashtable();
			if (merchantProfiles != null && merchantProfiles.size() > 0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value = "invi";
					value = MerchantProfileStatusIcon
							.getIconStatusProviderConfirm(pc.getStatus());
					merchantConfirmStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("merchantConfirmStatusIcon",
						merchantConfirmStatusIcon);
			}
			model.put("statusTitleMerchantConfirm",
					MerchantProfileStatusIcon
							.getIconTitleStatusProviderConfirm());

			// Same keying, with the icon taken from the provider payment-confirm mapping of the
			// status.
			Hashtable officalStatusIcon = new Hashtable();
			if (merchantProfiles != null && merchantProfiles.size() > 0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value = "invi";
					value = MerchantProfileStatusIcon
							.getIconStatusProviderConfirmPayment(pc.getStatus());
					officalStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("officalStatusIcon", officalStatusIcon);
			}
			model.put("statusTitleOffical", MerchantProfileStatusIcon
					.getIconTitleStatusProviderConfirmPayment());

			// Same keying, with the icon taken from the merchant contract-confirm mapping of the
			// status.
			Hashtable merchantConfirmContractStatusIcon = new Hashtable();
			if (merchantProfiles != null && merchantProfiles.size() > 0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value = "invi";
					value = MerchantProfileStatusIcon
							.getIconStatusMerchantConfirmContract(pc.getStatus());
					merchantConfirmContractStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("merchantConfirmContractStatusIcon",
						merchantConfirmContractStatusIcon);
			}
			model.put("statusTitleMerchantConfirmContract",
					MerchantProfileStatusIcon
							.getIconTitleStatusMerchantConfirmContract());
			
			// Same keying, with the icon taken from the billing mapping of the status.
			Hashtable billingStatusIcon = new Hashtable();
			if (merchantProfiles != null && merchantProfiles.size() > 0) {
				for (MerchantProfile pc : merchantProfiles) {
					String value = "invi";
					value = MerchantProfileStatusIcon
							.getIconStatusBilling(pc.getStatus());
					billingStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("billingStatusIcon", billingStatusIcon);
			}
			model.put("statusTitleBilling", MerchantProfileStatusIcon
					.getIconTitleStatus1PayConfirmPayment());

			// activate column
			Hashtable activateStatusIcon = new Hashtable();
			// Unlike the other columns, this icon is derived from the profile's activate value,
			// not its status.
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

			// get total all status
			int total_all = merchantProfileService.findTotalMerchantProfiles(
					account, myOwnMerchants, null, null, null, null, null,
					null, MerchantProfileConstant.PROFILE_STATUS, null);
			// These totals ignore the search, merchant, policy, contract, charging and status
			// filters. They keep only the owner scope, so they stay the same while the user
			// filters or pages. The next three calls each pair a status constant with an activate
			// list to count one stage.
			model.put("total_all", total_all);
			// get total active status
			int total_active = merchantProfileService
					.findTotalMerchantProfiles(account, myOwnMerchants, null,
							null, null, null, null, null,
							MerchantProfileConstant.PROFILE_STATUS_PROCESSING,
							MerchantProfileConstant.PROFILE_ACTIVATE);
			model.put("total_active", total_active);
			// get total reject status
			int total_reject = merchantProfileService
					.findTotalMerchantProfiles(account, myOwnMerchants, null,
							null, null, null, null, null,
							MerchantProfileConstant.PROFILE_STATUS_REJECT,
							MerchantProfileConstant.PROFILE_REJECT);
			model.put("total_reject", total_reject);
			// get total approved status
			int total_approved = merchantProfileService
					.findTotalMerchantProfiles(account, myOwnMerchants, null,
							null, null, null, null, null,
							MerchantProfileConstant.PROFILE_STATUS_ACTIVE,
							MerchantProfileConstant.PROFILE_ACTIVATE_APPROVED);
			model.put("total_approved", total_approved);

			model.put("path_identity_image", path_identity_image);
			model.put("path_contract_uri", path_contract_uri);
			// Builds the current query string minus the parameters named in
			// MerchantProfileManagerController.removeParameter, then URL-encodes it as UTF-8 so it
			// can travel as one parameter value.
			model.put(
					"url_callback",
					URLEncoder.encode(
							URLUtil.getQueryString(request,
									null,
									MerchantProfileManagerController.removeParameter),
							"UTF-8"));
			// Same stripped query string, prefixed with the request URI and a "?", then encoded,
			// giving a full return address.
			model.put("url_callback_full", URLEncoder
					.encode(request.getRequestURI()
							+ "?"
							+ URLUtil
									.getQueryString(
											request,
											null,
											MerchantProfileManagerController.removeParameter),
							"UTF-8"));

			// Province and bank lists for the view's dropdowns. They are fetched last, so any
			// earlier exception leaves them out of the model.
			model.put("provinces", provinceManager.findAllProvince());
			model.put("banks", bankManager.findAllBank());

		} catch (Exception e) {
			// Errors are only printed, and the page renders with whatever the model holds at that
			// point.
			e.printStackTrace();
		}

		// The whole map is exposed to the view under the single key "model".
		return new ModelAndView(getWebView(), "model", model);
	}
}
