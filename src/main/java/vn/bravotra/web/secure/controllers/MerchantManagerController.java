/*
 * Serves the merchant account list page and a set of summary figures. handleRequest works out
 * whether the caller is a manager, operator or customer care, which departments and merchants they
 * may see, and which manager accounts count as owners, keeping those managers in the session for
 * reuse. It then turns search, department, date-range and page parameters into accountDAO calls
 * for one page of accounts and their total. billBoard adds month-to-date merchant counts, rates
 * and averages from accountDAO and dashBoardDAO, each compared with the same span of the previous
 * month. accountDAO is inherited, merchantService and dashBoardDAO are autowired, and limit is set
 * by setter.
 */
package vn.bravotra.web.secure.controllers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.dashboard.dao.DashBoardDAO;
import vn.bravotra.service.MerchantService;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.util.MerchantManagerUtils;

public class MerchantManagerController extends AbstractProtectedController {

	protected static final String ACCOUNT_MANAGER_SESSION = "ACCOUNT_MANAGER_SESSION";
	private int limit;
	@Autowired
	MerchantService merchantService;

	public void setLimit(int limit) {
		this.limit = limit;
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account) (request.getSession()
				.getAttribute("account_logined"));
		// Managers see the merchants found for them by merchantService; everyone else is
		// restricted to their own username.
		boolean isManager = MerchantManagerUtils.isManager(account);
		boolean isOperator = MerchantManagerUtils.isOperator(account);
		boolean isCustomerCare = account.isCustomerCare()
				|| account.isCustomerCareManager();
		List<String> restrictedMerchants = isManager ? merchantService
				.findMyOwnMerchants(account) : Arrays.asList(new String[] { account.getUsername() });
		if (isManager && restrictedMerchants != null
				&& restrictedMerchants.size() > 0) {
			model.put("merchants", restrictedMerchants);
		}
		List<String> allSues = new ArrayList<String>();
		// Operators and customer care get every department; other accounts only get departments
		// listed in their own tags.
		for (String su : SharedConstants.DEPARTMENTS) {
			if (isOperator || isCustomerCare
					|| (account.getTags() != null && Arrays.asList(
							account.getTags()).contains(su))) {
				allSues.add(su);
			}
		}
		model.put("allSues", allSues);
		String userName = StringUtils.trimToEmpty(request
				.getParameter("searchMerchant"));
		String fullName = null;
		String referer = null;
		List<String> owners = null;
		List<String> roles = MerchantManagerUtils.getPermisisonRequest(request,
				response);
		List<String> tags = null;
		Date fromTime = null;
		Date toTime = null;

		ModelMap mapDeptAccountManager = new ModelMap();
		@SuppressWarnings("unchecked")
		List<Account> managers = (List<Account>) request.getSession()
				.getAttribute(ACCOUNT_MANAGER_SESSION);
		// The manager list is built once per session and reused until it is empty. Operators and
		// customer care load managers with no owner filter, everyone else loads those owned by
		// their username, and the caller is always appended.
		if (managers == null || managers.size() == 0) {
			managers = new ArrayList<Account>();
			accountDAO.findByOwner(managers, !isOperator && !isCustomerCare ? account
					.getUsername() : null, Arrays
					.asList(new String[] { "merchant_manager" }), true, Arrays
					.asList(new String[] { "merchant_manager" }));
			managers.add(account);
			request.getSession().setAttribute(ACCOUNT_MANAGER_SESSION, managers);
		}
		if (managers != null) {
			for (Account acc : managers) {
				mapDeptAccountManager.put(acc.getUsername(), acc.getTags());
			}
		}

		// For non-operators the search is limited to accounts owned by the cached managers; for
		// operators owners stays null.
		if (!isOperator) {
			owners = new ArrayList<String>();
			for (Account owner : managers) {
				owners.add(owner.getUsername());
			}
		}
		try {
			String[] arrSues = request.getParameterValues("su");
			if (arrSues != null && arrSues.length > 0)
				tags = Arrays.asList(arrSues);
		} catch (Exception e) {
		}
		Date reportFromDay = getDate(request, "startDate");
		Date reportToDay = getDate(request, "endDate");
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		// Expects "reservation" as two dd/MM/yyyy dates separated by "-". If the parameter is
		// missing or either part fails to parse, fromTime and toTime stay null and the getDate
		// defaults are not used for the search.
		try{
			String[] dates = request.getParameter("reservation").split("-");		
			reportFromDay = sdf.parse(dates[0].trim());
			reportToDay = sdf.parse(dates[1].trim());	
			fromTime = Utils.getStartOfDay(reportFromDay); 
			toTime = Utils.getEndOfDay(reportToDay);
		}catch (Exception e) {}
		
		int offset = 0;

		// The parameter is a 1-based page number: with limit 20, page 3 gives offset 40, and page
		// 0 or 1 gives 0.
		if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
			offset = Integer.parseInt(request.getParameter("d-49520-p"));
			if (offset > 0) {
				offset = ((offset - 1) * limit);
			}
		}
		model.put("offset", offset);
		model.put("pageSize", limit);

		List<Account> returnList = accountDAO.findAccounts(userName, fullName,
				referer, owners, roles, tags, fromTime, toTime, offset, limit);
		int total = accountDAO.findTotalAccounts(userName, fullName, referer,
				owners, roles, tags, fromTime, toTime);
		model.put("size", total);

		// Sorting happens after paging, so only the accounts on this page are ordered, newest
		// created_time first.
		Collections.sort(returnList, new Comparator<Account>() {
			@Override
			public int compare(Account o1, Account o2) {
				return o2.getCreated_time().compareTo(o1.getCreated_time());
			}
		});

		// Operators get every merchant_manager account; others get only those owned by their
		// username.
		List<Account> ownerList = isOperator ? accountDAO.findByOwner(null,
				Arrays.asList(new String[] { "merchant_manager" }))
				: accountDAO.findByOwner(account.getUsername(), Arrays
						.asList(new String[] { "merchant_manager" }));
		model.put("mapDeptAccountManager", mapDeptAccountManager);
		model.put("listAccount", returnList);
		model.put("ownerList", ownerList);
		model.put("roleMap", MerchantManagerUtils.rolesMap(account));
		model.put("allPermissions", roles);
		model.put("requestURL", request.getRequestURL().toString());
		billBoard(model);
		return new ModelAndView(getWebView(), "model", model);
	}
	
	/**
	 * SimpleDateFormat is not thread-safe, and this single static instance is shared by all
	 * requests, hence the lock in getDate.
	 */
	private static DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Appends midnight to the parameter value; a missing or malformed value yields the current
	 * time instead of failing.
	 */
	private Date getDate(HttpServletRequest request, String name){
		try{
			synchronized (dtFormat) {
				return dtFormat.parse(request.getParameter(name) + " 00:00:00");
			}
		}catch (Exception e) {
			return new Date();
		}
	}
	
	@Autowired 
	DashBoardDAO dashBoardDAO;
	
	/**
	 * Each "Percent" figure is the month-over-month change, (this / past - 1) * 100, where the
	 * past window runs from the start of last month to the same day-of-month as today. For
	 * example, 30 now against 20 then gives 50.
	 */
	private void billBoard(ModelMap model){
		Calendar cal = Calendar.getInstance();
		Date currentDate = cal.getTime();
		Date startOfMonth = Utils.getStartOfMonth(currentDate);
		// subtract 1 month
		cal.add(Calendar.MONTH, -1);
		Date pastDate = cal.getTime();
		Date startOfPastMonth = Utils.getStartOfMonth(pastDate);
		Date endOfPastMonth = Utils.getEndOfMonth(pastDate);
		
		
		double totalMerchantSummary = 0.0;
		double totalBillableMerchantSummary = 0.0;
		double totalGrowthRateSummary = 0.0;
		double totalAverageRevenueSummary = 0.0;		
		
		totalMerchantSummary = accountDAO.findTotalMerchants(null, null);
		model.put("totalMerchantSummary", totalMerchantSummary);
		totalBillableMerchantSummary = dashBoardDAO.findTotalBillableMerchants(null, startOfMonth, currentDate);
		model.put("totalBillableMerchantSummary", totalBillableMerchantSummary);
		
		totalGrowthRateSummary = 0.0;
		// Share of all merchants that were billable this month. For example, 50 billable out of
		// 200 gives 25.
		if(totalMerchantSummary > 0)
			totalGrowthRateSummary = (totalBillableMerchantSummary/totalMerchantSummary)*100;
		model.put("totalGrowthRateSummary", totalGrowthRateSummary);
		
		//Lay tong doanh thu/so luong merchant tu dau thang den ngay hien tai
		double totalRevenue = dashBoardDAO.findTotalRevenue(null, startOfMonth, currentDate);		
		
		// Average revenue per billable merchant; it stays 0 when there are no billable merchants.
		if(totalBillableMerchantSummary > 0)
			totalAverageRevenueSummary = totalRevenue/totalBillableMerchantSummary;
		model.put("totalAverageRevenueSummary", totalAverageRevenueSummary);
		
		//Lay so luong merchant thang hien tai so voi thang truoc
		double thisMonthTotalMerchant = accountDAO.findTotalMerchants(startOfMonth, currentDate);
		double pastMonthTotalMerchant = accountDAO.findTotalMerchants(startOfPastMonth, pastDate);
		double totalMerchantPercent = 100.0;
		// With no merchants in last month's window the change is reported as 100 rather than
		// computed.
		if(pastMonthTotalMerchant > 0)
			totalMerchantPercent = (thisMonthTotalMerchant/pastMonthTotalMerchant - 1)*100;
		model.put("totalMerchantPercent", totalMerchantPercent);
		
		double thisMonthTotalBillableMerchant = totalBillableMerchantSummary;
		double pastMonthTotalBillableMerchant = dashBoardDAO.findTotalBillableMerchants(null, startOfPastMonth, pastDate);
		double totalBillableMerchantPercent = 100.0;
		if(pastMonthTotalBillableMerchant > 0)
			totalBillableMerchantPercent = (thisMonthTotalBillableMerchant/pastMonthTotalBillableMerchant - 1)*100;
		model.put("totalBillableMerchantPercent", totalBillableMerchantPercent);
		
		double totalPasthMonthGrowthRate = 0.0;
		// Last month's rate uses the whole past month: billable merchants in that month over all
		// merchants counted up to its end, times 100.
		double a = dashBoardDAO.findTotalBillableMerchants(null, startOfPastMonth, endOfPastMonth);
		double b = accountDAO.findTotalMerchants(null, endOfPastMonth);
		totalPasthMonthGrowthRate = (a/b)*100;
		double totalGrowthRatePercent = 0.0;
		// Compares this month's billable share with last full month's share; it stays 0 unless
		// last month's rate is positive.
		if(totalPasthMonthGrowthRate > 0) 
			totalGrowthRatePercent = (totalGrowthRateSummary/totalPasthMonthGrowthRate - 1)*100;
		model.put("totalGrowthRatePercent", totalGrowthRatePercent);
		
		double thisMonthTotalAverageRevenueSummary = totalAverageRevenueSummary;
		totalRevenue = dashBoardDAO.findTotalRevenue(null, startOfPastMonth, pastDate);
		pastMonthTotalBillableMerchant = dashBoardDAO.findTotalBillableMerchants(null, startOfPastMonth, pastDate);
		
		double pastMonthTotalAverageRevenueSummary = 0.0;
		// Last month's average needs both positive revenue and positive billable count in the
		// matching window; otherwise it stays 0 and so does the percent below.
		if((totalRevenue > 0) && (pastMonthTotalBillableMerchant > 0)){
			pastMonthTotalAverageRevenueSummary = totalRevenue/pastMonthTotalBillableMerchant;
		}
		
		double totalAverageRevenuePercent = 0.0;
		if(pastMonthTotalAverageRevenueSummary > 0)
			totalAverageRevenuePercent = (thisMonthTotalAverageRevenueSummary/pastMonthTotalAverageRevenueSummary - 1)*100;
		model.put("totalAverageRevenuePercent", totalAverageRevenuePercent);
	}
}
