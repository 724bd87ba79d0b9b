/*
 * Builds the model for a paged list of provider comparisons. It turns the logged-in account's role
 * checks into view flags and parses the filter parameters: merchant, status, payment policy,
 * contract type, charging service, month, year and page. It then asks the comparison DAO for a
 * total count and for one page of rows with the same filters. The merchant list from the booking
 * DAO feeds both queries. For every returned row it fills several status-to-icon maps keyed by row
 * id. setLimit and setProviderComparisonDAO must be called before the first request.
 */
package vn.bravotra.web.secure.controllers;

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
import vn.bravotra.provider.comparison.dao.ProviderBookingDAO;
import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.model.ProviderComparison;
import vn.bravotra.provider.comparison.utils.CheckRolesAction;
import vn.bravotra.provider.comparison.utils.ProviderComparisonStatusIcon;
import vn.bravotra.service.ServiceFinder;

public class ProviderComparisonController extends AbstractProtectedController {
	/**
	 * Set through its setter and used for both the count query and the page query.
	 */
	private ProviderComparisonDAO providerComparisonDAO;
	/**
	 * Page size. It stays 0 until setLimit is called, and then every computed offset is 0.
	 */
	private int limit;

	/**
	 * All the work runs in one try block. Any exception is printed and rethrown, so a view is
	 * returned only when every lookup succeeds. The raw Hashtable maps need the suppressed
	 * warnings.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		try {
			// A logged-in account is expected under this session key. Accounts without the
			// comparison role have their username read a few lines below.
			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isEnabledComparisionProvider = CheckRolesAction.isRoleComparision(account);
			model.put("isStaff", isEnabledComparisionProvider);
			// Permissions for each comparison step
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
			// Status
			model.put("status", ProviderComparison.ALL_COMPARISON_STATUS);
			int total = 0;
			int offset = 0;
			List<ProviderComparison> comparisonInfos = null;
			String searchMerchant = request.getParameter("searchMerchant");
			// Accounts with the comparison role may filter on any submitted merchant values, or on
			// none (a null array). Every other account is limited to its own username as the
			// single merchant.
			String merchants[] = isEnabledComparisionProvider ? request.getParameterValues("merchant") : new String[] { account.getUsername() };
			List<Integer> status = null;
			// find for status
			try {
				// Only one status value is accepted. A non-numeric value such as "abc" throws
				// NumberFormatException, which is printed here and leaves status null.
				if (request.getParameter("status") != null && !"".equalsIgnoreCase(request.getParameter("status"))) {
					status = Arrays.asList(Integer.parseInt(request.getParameter("status")));
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// find for 15/1/2
			String paymentPolicy = request.getParameter("paymentPolicy");
			// billingCycle is 0 when paymentPolicy is null or empty, 2 for "15_1_2" in any letter
			// case, and 1 for any other non-empty value, e.g. "monthly" gives 1.
			int billingCycle = StringUtils.isNotEmpty(paymentPolicy) ? 1 : 0;
			if ("15_1_2".equalsIgnoreCase(paymentPolicy)) {
				billingCycle = 2;
			}
			// range contract type & charging service
			String chargingServices[] = request.getParameterValues("chargingService");
			String contractType[] = request.getParameterValues("contractType");
			int month = 0, year = 0;
			Calendar calendar = Calendar.getInstance();
			// Example: on 10 March the calendar moves back to February, so the default month is 2.
			// On 10 January it moves to December of the previous year, because Calendar.add
			// carries into the year. From the 15th onward the current month is kept.
			int today = calendar.get(Calendar.DAY_OF_MONTH);
			// Before the 15th, by default, we are still in the last cycle, so go one month
			// before
			if (today < 15) {
				calendar.add(Calendar.MONTH, -1);
			}
			// By default
			month = calendar.get(Calendar.MONTH) + 1;
			year = calendar.get(Calendar.YEAR);
			try {
				// A month parameter that is present but cannot be parsed, including an empty
				// string, sets month to 0 instead of keeping the default.
				if (request.getParameter("month") != null) {
					month = Integer.parseInt(request.getParameter("month"));
				}
			} catch (Exception ex) {
				month = 0;
			}
			try {
				// The same rule as for month: an unparsable year becomes 0, not the current year.
				if (request.getParameter("year") != null) {
					year = Integer.parseInt(request.getParameter("year"));
				}
			} catch (Exception ex) {
				year = 0;
			}
			model.put("month", month);
			model.put("year", year);
			// paging offset
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				offset = Integer.parseInt(request.getParameter("d-49520-p"));
				if (offset > 0) {
					offset = (offset - 1) * limit;
				}
			}

			// Range
			double amountRange = 500000;
			// Looked up from the application context on each request, unlike the setter-injected
			// comparison DAO.
			ProviderBookingDAO providerBookingDAO = ServiceFinder.getContext(request).getBean("providerBookingDAO", ProviderBookingDAO.class);
			List<String> myOwnMerchants = providerBookingDAO.findProvider4Comparison(amountRange, month, year);
			// The merchant choice list goes to the view only for comparison-role accounts, and
			// only when more than one merchant is found.
			if (isEnabledComparisionProvider && myOwnMerchants != null && myOwnMerchants.size() > 1) {
				model.put("merchants", myOwnMerchants);
			}

			// The count and the page query get identical filters, so the total matches the rows
			// being paged. Null parameter arrays are passed as null lists. The status set used
			// here is COMPARISON_STATUS, while the view's status choices come from
			// ALL_COMPARISON_STATUS.
			total = providerComparisonDAO.findTotalProviderComparisons(account, myOwnMerchants, searchMerchant, merchants != null ? Arrays.asList(merchants) : null, month, year, paymentPolicy, billingCycle, contractType != null ? Arrays.asList(contractType) : null,
					chargingServices != null ? Arrays.asList(chargingServices) : null, status, ProviderComparison.COMPARISON_STATUS);
			comparisonInfos = providerComparisonDAO.findProviderComparisons(account, myOwnMerchants, searchMerchant, merchants != null ? Arrays.asList(merchants) : null, month, year, paymentPolicy, billingCycle, contractType != null ? Arrays
					.asList(contractType) : null, chargingServices != null ? Arrays.asList(chargingServices) : null, status, ProviderComparison.COMPARISON_STATUS, offset, limit);
			// Page size, offset and total let the view render the paging links.
			model.put("pagesize", limit);
			model.put("offset", offset);
			model.put("total", total);
			// List of comparisons
			model.put("list", comparisonInfos);
			// create status icon for card information

			Hashtable chargingStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				String value = "";
				for (ProviderComparison pc : comparisonInfos) {
					value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusAccouting(pc.getStatus());
					chargingStatusIcon.put("card" + pc.getId(), value);
				}
				model.put("chargingStatusIcon", chargingStatusIcon);
			}

			// Require comparison
			Hashtable statusIconRequireComparison = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				String value = "";
				for (ProviderComparison pc : comparisonInfos) {
					value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusRequireComparison(pc.getStatus());
					statusIconRequireComparison.put("com" + pc.getId(), value);
				}
				model.put("statusIconRequireComparison", statusIconRequireComparison);
			}
			// Tittle for icon showing the status
			model.put("statusRequirePreliminaryIcon", ProviderComparisonStatusIcon.getIconTitleStatusRequireComparison());

			// Comparision primary
			Hashtable primaryStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				String value = "";
				for (ProviderComparison pc : comparisonInfos) {
					value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusComPrimary(pc.getStatus());
					primaryStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("primaryStatusIcon", primaryStatusIcon);
			}
			// Tittle for icon showing the status
			model.put("statusTitlePrimary", ProviderComparisonStatusIcon.getIconTitleStatusComPrimary());

			// Merchant confirm
			Hashtable merchantConfirmStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				String value = "";
				for (ProviderComparison pc : comparisonInfos) {
					value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusProviderConfirm(pc.getStatus());
					merchantConfirmStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("merchantConfirmStatusIcon", merchantConfirmStatusIcon);
			}
			// Tittle for icon showing the status
			model.put("statusTitleMerchantConfirm", ProviderComparisonStatusIcon.getIconTitleStatusProviderConfirm());

			// Offical approving
			Hashtable officalStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				String value = "";
				for (ProviderComparison pc : comparisonInfos) {
					value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusProviderConfirmPayment(pc.getStatus());
					officalStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("officalStatusIcon", officalStatusIcon);
			}
			// Tittle for icon showing the status
			model.put("statusTitleOffical", ProviderComparisonStatusIcon.getIconTitleStatusProviderConfirmPayment());

			// Billing approving
			Hashtable billingStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				String value = "";
				for (ProviderComparison pc : comparisonInfos) {
					value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusBilling(pc.getStatus());
					billingStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("billingStatusIcon", billingStatusIcon);
			}
			// Tittle for icon showing the status
			model.put("statusTitleBilling", ProviderComparisonStatusIcon.getIconTitleStatus1PayConfirmPayment());
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		// The whole model is wrapped under the single key "model" for the view returned by
		// getWebView.
		return new ModelAndView(getWebView(), "model", model);
	}

	/**
	 * Sets the page size used for both the offset and the page query.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Injects the DAO that serves both the count and the list queries.
	 */
	public void setProviderComparisonDAO(ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}
}
