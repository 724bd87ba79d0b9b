/*
 * Builds the monthly comparison listing page for the logged-in account. It reads the account from
 * the session and puts its role flags into the model, then parses the filter, month/year and
 * paging parameters and works out which merchants the account may see. It asks the DAO first for
 * the matching row count and then for one page of rows. For each row it fills several id-keyed
 * maps of status icons, alongside title maps from StatusIcon, for the view to render. The DAO and
 * page size arrive through setters and must both be set before a request is handled.
 */
package vn.bravotra.web.secure.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.comparison.utils.CheckRolesAction;
import vn.bravotra.comparison.utils.StatusIcon;
import vn.bravotra.utils.Utils;

public class ComparisonController extends AbstractProtectedController {
	/**
	 * Serves three queries per request: the merchants with comparisons in the chosen month, the
	 * total count, and the current page of rows.
	 */
	private ComparisonDAO comparisonDAO;
	
	/**
	 * 
	 * Limit number of item per page
	 */
	private int limit;

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		try {
			// The session account drives both the role flags below and the merchant scoping, so
			// every later step depends on this lookup.
			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isStaff = CheckRolesAction.isRoleComparision(account);
			model.put("isStaff", isStaff);
			boolean isRequirePreliminary = CheckRolesAction.isRoleRequirePreliminary(account);
			model.put("isRequirePreliminary", isRequirePreliminary);
			boolean isPreliminary = CheckRolesAction.isRolePreliminaryApprove(account);
			model.put("isPreliminary", isPreliminary);
			boolean isMerchant = CheckRolesAction.isRoleMerchantConfirm(account);
			model.put("isMerchant", isMerchant);
			boolean isOffical = CheckRolesAction.isRoleOfficialApprove(account);
			model.put("isOffical", isOffical);
			boolean isBilling = CheckRolesAction.isRoleBilling(account);
			model.put("isBilling", isBilling);
			model.put("status", ComparisonInfo.COMPARISON_STATUS);
			int total = 0;
			int offset = 0;
			List<ComparisonInfo> comparisonInfos = null;
			// parameters for searching

			String searchMerchant = request.getParameter("searchMerchant");

			// Staff choose merchants through repeated "merchant" parameters, which may be absent
			// and so null; any other account is pinned to its own username whatever the request
			// sends.
			String[] merchants = isStaff ? request.getParameterValues("merchant") : new String[] { account.getUsername() };

			List<Integer> status = null;
			// Only one status value is accepted, wrapped in a list; a non-numeric value is printed
			// and ignored, leaving status null.
			try {
				if (request.getParameter("status") != null && !"".equalsIgnoreCase(request.getParameter("status"))) {
					status = Arrays.asList(Integer.parseInt(request.getParameter("status")));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Stays null rather than an empty list when no "paymentPolicy" parameter is sent.
			List<String> paymentPolicies = request.getParameterValues("paymentPolicy") != null ? Arrays
					.asList(request.getParameterValues("paymentPolicy"))
					: null;
			String[] chargingServices = request.getParameterValues("chargingService_");
			String[] contractType = request.getParameterValues("contractType");
			
			// set values format month and year for report
			Calendar calendar = Calendar.getInstance();
			// set default values
			int month = Utils.monthOfDay(calendar.getTime());
			// Month and year default to the current date; a missing or non-numeric parameter falls
			// back to that default instead of failing, and parsed values are used without a range
			// check.
			int year = Utils.yearOfDay(calendar.getTime());
			// get values month and year from request
			try {
				if (request.getParameter("month") != null) {
					month = Integer.parseInt(request.getParameter("month"));
				}
			} catch (Exception e) {
				month = Utils.monthOfDay(calendar.getTime());
			}
			try {
				if (request.getParameter("year") != null) {
					year = Integer.parseInt(request.getParameter("year"));
				}
			} catch (Exception e) {
				year = Utils.yearOfDay(calendar.getTime());
			}

			model.put("month", month);
			model.put("year", year);

			// "d-49520-p" carries a 1-based page number, turned into a row offset: with limit 20,
			// page 3 gives (3 - 1) * 20 = 40, while page 1 or 0 gives offset 0. isNumeric rejects
			// a minus sign, so the offset is never negative.
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p"))
					&& StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				offset = Integer.parseInt(request.getParameter("d-49520-p"));
				if (offset > 0) {
					offset = (offset - 1) * limit;
				}
			}

			// For staff this becomes the intersection of their own merchants with those that have
			// comparisons in the chosen month and year, kept in the order of their own list; if
			// either side is null or empty, it stays empty.
			List<String> restrictedMerchants = new ArrayList<String>();
			if (isStaff) {
				List<String> comparisonMerchants = comparisonDAO
						.findMerchantOfExistedComparisons(month, year);

				List<String> myOwnMerchants = findMyOwnMerchants(account);

				if (myOwnMerchants != null && myOwnMerchants.size() > 0) {
					for (String myMerchant : myOwnMerchants) {
						if (comparisonMerchants != null
								&& comparisonMerchants.contains(myMerchant)) {
							restrictedMerchants.add(myMerchant);
						}
					}
				}

			} else {
				// if user haven't admin role, get only merchant information
				// which associated to user have logined
				restrictedMerchants = Arrays.asList(account.getUsername());
			}

			// The "merchants" entry is left out of the model entirely when the list is empty, so
			// the view sees no key rather than an empty list.
			if (restrictedMerchants != null && restrictedMerchants.size() > 0) {
				model.put("merchants", restrictedMerchants);
			}

			// begin find total billing comparisons
			total = comparisonDAO.findTotalBillingComparisons(account, restrictedMerchants, searchMerchant,
					merchants != null ? Arrays.asList(merchants) : null, month, year, paymentPolicies,
					contractType != null ? Arrays.asList(contractType) : null,
					chargingServices != null ? Arrays.asList(chargingServices) : null,
					status, ComparisonInfo.COMPARISON_STATUS);
			// end find total billing comparisons

			// begin find comparisons info
			comparisonInfos = comparisonDAO.findBillingComparisons(account, restrictedMerchants, searchMerchant,
					merchants != null ? Arrays.asList(merchants) : null, month, year, paymentPolicies,
					contractType != null ? Arrays.asList(contractType) : null,
					chargingServices != null ? Arrays.asList(chargingServices) : null,
					status, ComparisonInfo.COMPARISON_STATUS, offset, limit);
			// end find comparisons info

			// begin set data for statistic
			model.put("pagesize", limit);
			// The count and the page query receive the same filter arguments, which keeps the
			// pager total consistent with the rows shown; a filter changed in one call must be
			// changed in the other.
			model.put("offset", offset);
			model.put("total", total);
			model.put("list", comparisonInfos);
			// end set data for statistic

			Hashtable chargingStatusIcon = new Hashtable();
			// The charging-icon keys use the prefix "card" plus the id, while every other icon map
			// below uses "com" plus the id; the view must look each map up with the matching
			// prefix. Each per-row map is put into the model only when rows exist.
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusAccouting(pc.getStatus());
					chargingStatusIcon
							.put("card" + pc.getId(), value);
				}
				model.put("chargingStatusIcon", chargingStatusIcon);
			}

			Hashtable requirePreliminaryStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusRequirePreliminary(pc.getStatus());
					requirePreliminaryStatusIcon.put("com" + pc.getId(),
							value);
				}
				model.put("requirePreliminaryStatusIcon", requirePreliminaryStatusIcon);
			}
			// Title maps are added on every request, even when there are no rows to show.
			model.put("statusRequirePreliminaryIcon",
					StatusIcon.getIconTitleStatusRequirePrelimanary());

			Hashtable primaryStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusComPrimary(pc.getStatus());
					primaryStatusIcon
							.put("com" + pc.getId(), value);
				}
				model.put("primaryStatusIcon", primaryStatusIcon);
			}
			model.put("statusTitlePrimary", StatusIcon
					.getIconTitleStatusComPrimary());

			Hashtable merchantConfirmStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusMerchantConfirm(pc.getStatus());
					merchantConfirmStatusIcon.put("com"
							+ pc.getId(), value);
				}
				model.put("merchantConfirmStatusIcon", merchantConfirmStatusIcon);
			}
			model.put("statusTitleMerchantConfirm",
					StatusIcon.getIconTitleStatusMerchantConfirm());

			Hashtable officalStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusOffical(pc.getStatus());
					officalStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("officalStatusIcon", officalStatusIcon);
			}
			model.put("statusTitleOffical",
					StatusIcon.getIconTitleStatusOffical());

			Hashtable billingStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon.getIconStatusBilling(pc.getStatus());
					billingStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("billingStatusIcon", billingStatusIcon);
			}
			model.put("statusTitleBilling", StatusIcon
					.getIconTitleStatusBilling());

			Hashtable merchantConfirmBillStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					String value = "invi";
					value = StatusIcon
							.getIconStatusMerchantConfirmBill(pc.getStatus());
					merchantConfirmBillStatusIcon.put("com"+pc.getId(),
							value);
				}
				model.put("merchantConfirmBillStatusIcon", merchantConfirmBillStatusIcon);
			}
			model.put("statusTitleMerchantConfirmBill", StatusIcon
					.getIconTitleStatusMerchantConfirmBill());

			// begin check preliminary approval size
			request.setAttribute("monthComparison", "11");

			// Holds true for a row whose status equals 2 and false otherwise, keyed like the other
			// maps by "com" plus the id.
			Hashtable checkPreliminaryApproval = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ComparisonInfo pc : comparisonInfos) {
					boolean value = false;
					if (pc.getStatus() == 2) {
						value = true;
					}
					checkPreliminaryApproval.put("com" + pc.getId(),
							value);
				}
				model.put("checkPreliminaryApproval",
						checkPreliminaryApproval);
			}
			// end check preliminary approval size
		} catch (Exception e) {
			// The stack trace is printed and the same exception is rethrown, so the caller still
			// sees the failure and no view is returned.
			e.printStackTrace();
			throw e;
		}
		// The whole model is exposed to the view under the single name "model".
		return new ModelAndView(getWebView(), "model", model);
	}

	/**
	 * Used both as the page multiplier in the offset and as the row limit of the page query; with
	 * a limit of 0, every page number gives offset 0.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setComparisonDAO(ComparisonDAO comparisonDAO) {
		this.comparisonDAO = comparisonDAO;
	}

}
