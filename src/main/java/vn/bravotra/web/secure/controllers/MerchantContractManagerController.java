/*
 * Serves the merchant contract list page. It reads the logged-in account from the session, derives
 * role flags from it, and turns request parameters into filters for merchant, payment policy,
 * charging service, contract type, status and hard-copy status. The same filters and a page offset
 * go to MerchantProfileService twice: once for the total count and once for the current page. The
 * page is put in the model and also stored in the session, and a status icon per contract is added
 * before the configured web view is returned. The setters must supply merchantProfileService,
 * limit and path_identity_image before any request is handled.
 */
package vn.bravotra.web.secure.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.web.util.MerchantProfileStatusIcon;

public class MerchantContractManagerController extends
		AbstractProtectedController {

	/**
	 * Session key for the contract list of the most recent search; each request replaces the
	 * stored list with its own page.
	 */
	public static final String MERCHANT_CONTRACT_SEARCH_SESSION = "merchant_contract_search_session";

	private MerchantProfileService merchantProfileService;

	/**
	 * Page size: it turns the page number into an offset and is also the row count asked of the
	 * service.
	 */
	private int limit;

	private String path_identity_image;

	/* (non-Javadoc)
	 * @see vn.bravotra.web.secure.controllers.AbstractProtectedController#handleRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse, org.springframework.ui.ModelMap)
	 */
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account) request.getSession().getAttribute(
				"account_logined");
		// When SharedConstants.MBIZ is on, admin accounts are redirected to the context root and
		// never reach the contract list.
		if (account.isAdmin() && SharedConstants.MBIZ) {
			return new ModelAndView(new RedirectView(
					request.getContextPath() + "/"));
		}
		try {
			boolean isStaff = account.checkRole("staff")
					&& account.checkRoles(new String[] { "operation_manager",
							"biz_supporter", "merchant_manager" });
			model.put("isStaff", isStaff);
			boolean isSupportProfile = account.checkRole("staff")
					&& account.checkRoles(new String[] { "biz_supporter" });
			model.put("isSupportProfile", isSupportProfile);
			boolean isReviewProfileInfo = account
					.checkRoles(new String[] { "operation_manager" });
			model.put("isReviewProfileInfo", isReviewProfileInfo);
			model.put("paymentPolicies", MerchantContract.ALL_MERCHANT_PROFILE_PAYMENT_POLICY);
			model.put("status", MerchantContract.ALL_MERCHANT_CONTRACT_STATUS);

			List<String> myOwnMerchants = findMyOwnMerchants(account);
			// The merchant picker is only offered when the account owns at least two merchants;
			// with one or none the model has no "merchants" entry.
			if (myOwnMerchants != null && myOwnMerchants.size() > 1) {
				model.put("merchants", myOwnMerchants);
			}

			int total = 0, offset = 0;

			List<MerchantContract> merchantContracts = null;

			String searchMerchant = request.getParameter("searchMerchant");
			List<String> merchants = null;
			// Staff and merchant managers may choose merchants through the request; any other
			// account is limited to its own username.
			if (isStaff || (!isStaff && account.isMerchantManager())) {
				merchants = getValues(request, "merchant");
				// With no merchant parameter, a merchant manager falls back to all owned
				// merchants, while staff keep null.
				if (merchants == null) {
					if (account.isMerchantManager()) {
						merchants = myOwnMerchants;
					}
				} else if (myOwnMerchants != null && myOwnMerchants.size() > 0) {
					// The list from Arrays.asList is fixed-size, so it is copied before retainAll
					// removes entries. Requested [a, b] with owned [b, c] gives [b]; requested [x]
					// gives an empty result and falls back to [b, c].
					merchants = new ArrayList<String>(merchants);
					merchants.retainAll(myOwnMerchants);
					if (merchants.isEmpty()) {
						merchants = myOwnMerchants;
					}
				}
			} else {
				merchants = Arrays.asList(new String[] { account.getUsername() });
			}

			List<String> paymentPolicies = getValues(request, "paymentPolicy");
			List<String> chargingServices = getValues(request, "chargingService");
			List<String> contractTypes = getValues(request, "contractType");
			
			List<Integer> status = null;
			try {
				// Only one status value is read; a non-numeric value is logged and leaves status
				// null.
				if (request.getParameter("status") != null && !"".equalsIgnoreCase(request.getParameter("status"))) {
					status = Arrays.asList(Integer.parseInt(request.getParameter("status")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Starts empty rather than null. Boolean.parseBoolean yields true only for "true" in
			// any case, so any other value becomes false.
			List<Boolean> hardCopyStatus = new ArrayList<Boolean>();
			try {
				String[] lshardCopyStatus = request.getParameterValues("hardCopyStatus");
				
				if (lshardCopyStatus != null) {
					for (String string : lshardCopyStatus) {
						hardCopyStatus.add(Boolean.parseBoolean(string));
					}				
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
						
			// The parameter is a 1-based page number. With limit 20, page 3 gives offset 40, and
			// pages 0 and 1 both give 0.
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				offset = Integer.parseInt(request.getParameter("d-49520-p"));
				if (offset > 0) {
					offset = ((offset - 1) * limit);
				}
			}
			total = merchantProfileService.findTotalMerchantContracts(account,
					myOwnMerchants, searchMerchant, merchants, paymentPolicies,
					contractTypes, chargingServices, status, hardCopyStatus);

			merchantContracts = merchantProfileService.findMerchantContracts(
					account, myOwnMerchants, searchMerchant, merchants,
					paymentPolicies, contractTypes, chargingServices, status, hardCopyStatus, offset, limit);

			HttpSession theSession = request.getSession();
			if (theSession
					.getAttribute(MERCHANT_CONTRACT_SEARCH_SESSION) != null)
				theSession.removeAttribute(MERCHANT_CONTRACT_SEARCH_SESSION);
			theSession.setAttribute(MERCHANT_CONTRACT_SEARCH_SESSION,
					merchantContracts);

			model.put("pagesize", limit);
			model.put("offset", offset);
			model.put("total", total);
			model.put("list", merchantContracts);

			Hashtable<String, String> primaryStatusIcon = new Hashtable<String, String>();
			if (merchantContracts != null && merchantContracts.size() > 0) {
				for (MerchantContract pc : merchantContracts) {
					String value = "invi";
					// contract status
					value = MerchantProfileStatusIcon
							.getIconStatusContract(pc.getStatus());

					// Icons are keyed by "com" plus the contract id, so id 15 becomes "com15"; the
					// map reaches the model only when the page has contracts.
					primaryStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("primaryStatusIcon", primaryStatusIcon);
			}
			model.put("statusTitlePrimary",
					MerchantProfileStatusIcon.getIconTitleStatusContract());

			model.put("path_identity_image", path_identity_image);

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return new ModelAndView(getWebView(), "model", model);
	}

	public void setMerchantProfileService(
			MerchantProfileService merchantProfileService) {
		this.merchantProfileService = merchantProfileService;
	}

	/**
	 * @param limit
	 *            the limit to set
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * @param path_identity_image
	 *            the path_identity_image to set
	 */
	public void setPath_identity_image(String path_identity_image) {
		this.path_identity_image = path_identity_image;
	}

	/**
	 * Returns null, never an empty list, when the parameter is absent or has no values, so callers
	 * can tell "no filter" apart from a chosen value.
	 */
	private List<String> getValues(HttpServletRequest request, String name) {
		try {
			String[] arr = request.getParameterValues(name);
			if (arr != null && arr.length > 0) {
				return Arrays.asList(arr);
			}
		} catch (Exception e) {
		}
		return null;
	}
}
