/*
 * Lists provider comparisons in the active statuses for one billing month, with paging and filters
 * taken from the request. Role flags from CheckRolesAction go into the model first, so the view
 * can show the right actions. Month, year, page offset and filters are then read from the
 * parameters, and the provider list for that period comes from ProviderBookingDAO. The count query
 * and the page query take the same filters, so the total matches the rows being paged. Status icon
 * maps keyed by comparison id are added last. Unlike the sibling controllers, errors are printed
 * and then rethrown.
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

public class ProviderComparisonActiveController extends AbstractProtectedController {
	
	private ProviderComparisonDAO providerComparisonDAO;
	/**
	 * Page size injected by the container; it sets both the rows fetched and the offset step.
	 */
	private int limit;

	
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setProviderComparisonDAO(ProviderComparisonDAO providerComparisonDAO) {
		this.providerComparisonDAO = providerComparisonDAO;
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		try {
			
			Account account = (Account) request.getSession().getAttribute("account_logined");
			boolean isEnabledComparisionProvider = CheckRolesAction.isRoleComparision(account);
				
			model.put("isStaff", isEnabledComparisionProvider);
			
			//role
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
				
			model.put("status", ProviderComparison.ALL_COMPARISON_ACTIVE_STATUS);
			int total = 0;
				
			int offset = 0;
						
			List<ProviderComparison> comparisonInfos = null;
				
			String searchMerchant = request.getParameter("searchMerchant");
			
			// Accounts without the comparison role are limited to their own username, whatever
			// merchant values the request sends; others use the request's values, which may be
			// null.
			String[] merchants = isEnabledComparisionProvider 
					? request.getParameterValues("merchant") : new String [] {account.getUsername()};
			
							
			List<Integer> status = null;
			try {
				// A status that will not parse is printed and leaves the filter null, so no status
				// filter is applied.
				if (request.getParameter("status") != null && !"".equalsIgnoreCase(request.getParameter("status"))) {
					status = Arrays.asList(new Integer[] {Integer.parseInt(request.getParameter("status"))});
				}
					
			}catch (Exception e) {
				e.printStackTrace();
			}
			String paymentPolicy = request.getParameter("paymentPolicy");
			// billingCycle is 0 with no payment policy, 2 for 15_1_2 and 1 for any other policy,
			// e.g. monthly gives 1.
			int billingCycle = StringUtils.isNotEmpty(paymentPolicy) ? 1 : 0;
			if ("15_1_2".equalsIgnoreCase(paymentPolicy)) {
				billingCycle = 2;
			}
				
			String[] chargingServices = request.getParameterValues("chargingService"); 
			String[] contractType = request.getParameterValues("contractType"); 
				
				
			Calendar calendar = Calendar.getInstance();
			int day = calendar.get(Calendar.DATE);
			// Before the 15th the default period is the previous month, e.g. on 10 March it is
			// month 2; on 10 January the roll-back also moves the year back.
			if (day < 15) {
				calendar.add(Calendar.MONTH, -1);
			}
				
				
				
			// Calendar.MONTH counts from 0, hence the +1.
			int month = (calendar.get(Calendar.MONTH) + 1);
			int year = calendar.get(Calendar.YEAR);
			try {
				if (request.getParameter("month") != null) {
					month = Integer.parseInt(request.getParameter("month"));
				}
			} catch (Exception e) {
				// A month or year that will not parse becomes 0, not the default, and that 0 is
				// passed on to the queries.
				month = 0;
			}
			try {
				if (request.getParameter("year") != null) {
					year = Integer.parseInt(request.getParameter("year"));
				
				}
			} catch (Exception e) {
				year = 0;
			}
			
			model.put("month", month);
			model.put("year", year);
						
			// The display-tag page parameter is 1-based and isNumeric rejects signs, so page 3
			// with limit 20 gives offset 40, while 0 and 1 both give 0; a number too large for an
			// int makes parseInt throw, and the error is rethrown below.
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				offset = Integer.parseInt(request.getParameter("d-49520-p"));
				if (offset > 0) {
					offset = (offset - 1) * limit;
				}
			}
			
			// Amount threshold passed to findProvider4Comparison together with the month and year.
			double amountRange = 500000;
			ProviderBookingDAO providerBookingDAO = 
							ServiceFinder.getContext(request).getBean("providerBookingDAO", ProviderBookingDAO.class);
			
			List<String> myOwnMerchants = providerBookingDAO.findProvider4Comparison(amountRange, month, year);
			
			// The merchant picker is shown only to comparison staff, and only when there is more
			// than one provider to choose from.
			if (isEnabledComparisionProvider && myOwnMerchants != null && myOwnMerchants.size() > 1) {
				model.put("merchants", myOwnMerchants);
			}
			
			
			
			// Takes the same arguments as the page query below except offset and limit, so total
			// counts exactly the rows being paged.
			total = providerComparisonDAO.findTotalProviderComparisons(
											account, myOwnMerchants, searchMerchant, 
											(merchants != null ? Arrays.asList(merchants) : null),
											month, year, paymentPolicy, billingCycle,
											(contractType != null ? Arrays.asList(contractType) : null), 
											(chargingServices != null ? Arrays.asList(chargingServices) : null), 
											status, ProviderComparison.ALL_COMPARISON_ACTIVE_STATUS);
			
			comparisonInfos = providerComparisonDAO.findProviderComparisons(
											account, myOwnMerchants, searchMerchant, (merchants != null ? Arrays.asList(merchants) : null),
											month, year, paymentPolicy, billingCycle,
											(contractType != null ? Arrays.asList(contractType) : null), 
											(chargingServices != null ? Arrays.asList(chargingServices) : null), 
											status, ProviderComparison.ALL_COMPARISON_ACTIVE_STATUS, offset, limit);
			model.put("pagesize", limit);
			model.put("offset", offset);
			model.put("total", total);
			model.put("list", comparisonInfos);
				
			//program status accounting
			Hashtable chargingStatusIcon = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ProviderComparison pc : comparisonInfos) {
					String value = "invi";
					// The icon comes from the comparison's status alone, so comparisons in the
					// same status share one icon.
					value = ProviderComparisonStatusIcon.getIconStatusAccouting(pc.getStatus());
					chargingStatusIcon.put("card" + pc.getId(), value);
				}
				// Each icon map is put into the model only when the page has rows, while the title
				// maps are always put, so the view must allow for missing icon maps.
				model.put("chargingStatusIcon", chargingStatusIcon);
			}
			//program status require
			Hashtable statusIconRequireComparison = new Hashtable();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ProviderComparison pc : comparisonInfos) {
					String value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusRequireComparison(pc.getStatus());
					statusIconRequireComparison.put("com" + pc.getId(), value);
				}
					model.put("statusIconRequireComparison", statusIconRequireComparison);
			}
			// Titles for the icons, independent of the rows on this page.
			model.put("statusRequirePreliminaryIcon", ProviderComparisonStatusIcon.getIconTitleStatusRequireComparison());
				//program status primary
			Hashtable primaryStatusIcon = new Hashtable ();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ProviderComparison pc : comparisonInfos) {
					String value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusComPrimary(pc.getStatus());
					primaryStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("primaryStatusIcon", primaryStatusIcon);
			}
			model.put("statusTitlePrimary", ProviderComparisonStatusIcon.getIconTitleStatusComPrimary());
			Hashtable merchantConfirmStatusIcon = new Hashtable();
				//program status merchant
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ProviderComparison pc : comparisonInfos) {
					String value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusProviderConfirm(pc.getStatus());
					merchantConfirmStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("merchantConfirmStatusIcon", merchantConfirmStatusIcon);
			}
			model.put("statusTitleMerchantConfirm", ProviderComparisonStatusIcon.getIconTitleStatusProviderConfirm());
				//program status offical
			Hashtable officalStatusIcon = new Hashtable ();
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ProviderComparison pc : comparisonInfos) {
					String value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusProviderConfirmPayment(pc.getStatus());
					officalStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("officalStatusIcon", officalStatusIcon);
			}
			model.put("statusTitleOffical", ProviderComparisonStatusIcon.getIconTitleStatusProviderConfirmPayment());
			Hashtable billingStatusIcon = new Hashtable();
				//program status billing
			if (comparisonInfos != null && comparisonInfos.size() > 0) {
				for (ProviderComparison pc : comparisonInfos) {
					String value = "invi";
					value = ProviderComparisonStatusIcon.getIconStatusBilling(pc.getStatus());
					billingStatusIcon.put("com" + pc.getId(), value);
				}
				model.put("billingStatusIcon", billingStatusIcon);
			}
			model.put("statusTitleBilling", ProviderComparisonStatusIcon.getIconTitleStatus1PayConfirmPayment());
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing, so the failure reaches the framework's error handling
			// instead of rendering a partial page.
			throw e;
		}
			return new ModelAndView(getWebView(), "model", model);
	} 
}
