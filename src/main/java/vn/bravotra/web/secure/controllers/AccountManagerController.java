/*
 * Serves the staff account list together with a merchant dashboard summary. Only staff with one of
 * the listed roles get through, and admins are redirected to the root when SharedConstants.MBIZ is
 * set. Request filters and a date range from the "reservation" parameter drive a paged DAO query.
 * Month-to-date figures for merchants, billable merchants, growth rate and revenue per billable
 * merchant are then compared with the same span of the previous month. Exceptions in the main
 * block are printed and swallowed, so the view renders with whatever reached the model before the
 * failure.
 */
package vn.bravotra.web.secure.controllers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.dashboard.dao.DashBoardDAO;
import vn.bravotra.utils.Utils;

public class AccountManagerController extends AbstractProtectedController {

	private DashBoardDAO dashBoardDAO;

	public void setDashBoardDAO(DashBoardDAO dashBoardDAO) {
		this.dashBoardDAO = dashBoardDAO;
	}

	/**
	 * Page size for the account list; also the multiplier that turns a page number into an offset.
	 */
	private int limit;

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * LinkedHashMap keeps insertion order, so the statuses reach the view in the order they are
	 * put below.
	 */
	private static Map<String, String> status = new LinkedHashMap<String, String>();

	/**
	 * Shared by all requests; getDate locks on it because SimpleDateFormat is not thread-safe.
	 */
	private static DateFormat dtFormat;

	static {
		status.put("verified", "Đang hoạt động");
		status.put("suspended", "Khoá do vi phạm luật biz");
		status.put("blocked", "Khoá do vi phạm 1 số luật như đăng nhập sai nhiều lần");

		dtFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
			throws Exception {

		Account account = (Account) request.getSession().getAttribute("account_logined");
		
		// Runs before the try block and the staff check, so this redirect applies even to admins
		// without the staff role.
		if (account.isAdmin() && SharedConstants.MBIZ) { // redirect to the root page
			return new ModelAndView(new RedirectView(request.getContextPath() + "/"));
		}
		
		try {

			
			// Requires the "staff" role and also the result of checkRoles over the four listed
			// roles.
			boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[] {"admin", "operation_manager", "share_holder", "customer_care"});
			
			if (!isStaff) {
				return new ModelAndView("redirect:/");
			}
			
			model.put("isStaff", isStaff);
			
		
			model.put("status", status);
			
			// Missing parameters become empty strings, and all three filters are lowercased.
			String userName = StringUtils.trimToEmpty(request.getParameter("userName")).toLowerCase();
			String fullName = StringUtils.trimToEmpty(request.getParameter("fullName")).toLowerCase();
			String referer = StringUtils.trimToEmpty(request.getParameter("referer")).toLowerCase();

			Date reportFromDay  = getDate(request, "startDate");
			Date reportToDay = getDate(request, "endDate");

			// Date range from the "reservation" input, defaulting to the current month
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			try {
				// Expects two dd/MM/yyyy dates joined by a dash. A missing parameter or a value
				// without a dash throws, and the catch falls back to the start of the current
				// month through the start of today.
				String[] dates = request.getParameter("reservation").split("-");
				reportFromDay = sdf.parse(dates[0].trim());
				reportToDay = sdf.parse(dates[1].trim());

			} catch (Exception ex) {

				Date today = new Date();
				reportFromDay = Utils.getStartOfMonth(today);
				reportToDay = Utils.getStartOfDay(today);

				// Only the fallback publishes "today", the range string for the default period.
				model.put("today", sdf.format(reportFromDay) + " - " + sdf.format(reportToDay));
			}
			// Widens the range to whole days, from midnight of the first day to the end of the
			// last.
			Date fromTime = Utils.getStartOfDay(reportFromDay);
			Date toTime = Utils.getEndOfDay(reportToDay);

			int offset = 0;
			// The parameter is a 1-based page number: page 3 with limit 20 gives offset 40, and
			// page 0 or 1 gives 0. isNumeric rejects a minus sign, so offset is never negative. A
			// number too large for int makes parseInt throw, and the outer catch swallows it.
			if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
				offset = Integer.parseInt(request.getParameter("d-49520-p"));

				if (offset > 0) {
					offset = (offset - 1) * this.limit;
				}

			}

			// Total and page use the same filters, so the pager's count matches the listed rows.
			int total = this.accountDAO.findTotalAccounts(userName, fullName, referer, null, null, null, fromTime,
					toTime);
			List<Account> results = this.accountDAO.findAccounts(userName, fullName, referer, null, null, null,
					fromTime, toTime, offset, this.limit);

			model.put("pagesize", this.limit);
			model.put("offset", offset);
			model.put("total", total);
			model.put("list", results);
			
			
			Calendar cal = Calendar.getInstance();
			
			Date currentDate =  cal.getTime();
			Date startOfMonth = Utils.getStartOfMonth(currentDate);

			// Previous month of currentDate
			cal.add(Calendar.MONTH, -1);
			// The same moment one month back. The previous-month figures below run from
			// startOfPastMonth to this point, matching the elapsed part of this month.
			Date pastDate = cal.getTime();
			Date startOfPastMonth = Utils.getStartOfMonth(pastDate);
			Date endOfPastMonth = Utils.getEndOfMonth(pastDate);
			
			
			double totalMerchantSummary = 0;
			double totalBillableMerchantSummary = 0;
			double totalGrowthRateSummary = 0;
			double totalAverageRevenueSummary = 0;
			
			// Get total of ALL merchants
			totalMerchantSummary = this.accountDAO.findTotalMerchants(null, null);
			model.put("totalMerchantSummary", totalMerchantSummary);
			
			// Get total billable merchants from all merchants
			totalBillableMerchantSummary =  this.dashBoardDAO.findTotalBillableMerchants(null, startOfMonth, currentDate);
			model.put("totalBillableMerchantSummary", totalBillableMerchantSummary);

			// Total growth rate in this month, (A/B)  
			totalGrowthRateSummary = 0;
			if (totalMerchantSummary > 0) {
				// Share of merchants billable this month, in percent: 50 billable out of 200 gives
				// 25.
				totalGrowthRateSummary = (totalBillableMerchantSummary / totalMerchantSummary) * 100;
			}
			
			model.put("totalGrowthRateSummary", totalGrowthRateSummary);
			
			// Get total revenue
			double totalRevenue = this.dashBoardDAO.findTotalRevenue(null, startOfMonth, currentDate);
			if (totalBillableMerchantSummary > 0) {
				// Revenue so far this month per billable merchant; it stays 0 when no merchant is
				// billable.
				totalAverageRevenueSummary = totalRevenue / totalBillableMerchantSummary;
			}
			model.put("totalAverageRevenueSummary", totalAverageRevenueSummary);
			
			
			///--------------------------------------------------------------
			// Get percent of merchants increased or decreased compared with the previous month
			// - Total merchant of current month ~ A1
			// - Total merchant of previous month ~ A2
			double thisMonthTotalMerchant = accountDAO.findTotalMerchants(startOfMonth, currentDate);
			double pastMonthTotalMerchant = accountDAO.findTotalMerchants(startOfPastMonth, pastDate);
			double totalMerchantPercent = 100;
			if (pastMonthTotalMerchant > 0) {
				// Percent change: 120 this month against 100 last month gives 20, and 80 gives
				// -20. With no merchants last month the value stays at 100.
				totalMerchantPercent = (thisMonthTotalMerchant/ pastMonthTotalMerchant - 1) * 100;
			}
			model.put("totalMerchantPercent", totalMerchantPercent);
			
			// Percent of billable merchants increased or decreased in this month compared with the previous month
			// - Total billable merchant of current month ~ B1
			// - Total billable merchant of previous month ~ B2
			double thisMonthTotalBillableMerchant = totalBillableMerchantSummary;
			double pastMonthTotalBillableMerchant = dashBoardDAO.findTotalBillableMerchants(null, startOfPastMonth, pastDate);
			double totalBillableMerchantPercent = 100;
			if (pastMonthTotalBillableMerchant > 0) {
				totalBillableMerchantPercent = (thisMonthTotalBillableMerchant / pastMonthTotalBillableMerchant - 1) * 100;
			}
			model.put("totalBillableMerchantPercent", totalBillableMerchantPercent);
			
			
			// Percent of growth rate
			// - Growth rate of current month ~ Total percent of past month
			
			double totalPasthMonthGrowthRate = 0;
			// Uses the whole previous month and the merchant count up to its end, unlike the
			// month-to-date spans above.
			double pastMonthBillableMerchants = dashBoardDAO.findTotalBillableMerchants(null, startOfPastMonth, endOfPastMonth);
			double merchantsEndOfPastMonth = accountDAO.findTotalMerchants(null, endOfPastMonth);
			totalPasthMonthGrowthRate = (pastMonthBillableMerchants / merchantsEndOfPastMonth) * 100;
			double totalGrowthRatePercent = 0;
			// With a rate of 25 now and 20 last month this gives 25; a last-month rate of 0 leaves
			// the change at 0.
			if (totalPasthMonthGrowthRate > 0) {
				totalGrowthRatePercent = (totalGrowthRateSummary / totalPasthMonthGrowthRate - 1) * 100;
			}
			model.put("totalGrowthRatePercent", totalGrowthRatePercent);
			
			// Percent of increased/decreased revenue per billable merchant
			// - Revenue per merchant of current month ~ C1
			// - Revenue per merchant of previous month ~ C2
			double thisMonthTotalAverageRevenueSummary = totalAverageRevenueSummary;
			
			// totalRevenue is reused here for the previous month's revenue up to pastDate. The
			// current month's value was already used for the average above.
			totalRevenue = dashBoardDAO.findTotalRevenue(null, startOfPastMonth, pastDate);
			pastMonthTotalBillableMerchant = dashBoardDAO.findTotalBillableMerchants(null, startOfPastMonth, pastDate);
			
			double pastMonthTotalAverageRevenueSummary = 0;
			// Both values must be positive, so a month without revenue or without billable
			// merchants yields 0, and the change then stays 0.
			if (totalRevenue > 0 && pastMonthTotalBillableMerchant > 0) {
				pastMonthTotalAverageRevenueSummary = totalRevenue / pastMonthTotalBillableMerchant;
			}
			
			double totalAverageRevenuePercent = 0;
			if (pastMonthTotalAverageRevenueSummary > 0) {
				totalAverageRevenuePercent = (thisMonthTotalAverageRevenueSummary / pastMonthTotalAverageRevenueSummary - 1) * 100;
			}
			
			
			model.put("totalAverageRevenuePercent", totalAverageRevenuePercent);

			
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return new ModelAndView(this.getWebView(), "model", model);
	}

	/**
	 * Parses the parameter as dd/MM/yyyy at midnight. A missing or malformed value yields the
	 * current date and time instead of failing.
	 */
	private Date getDate(HttpServletRequest request, String name) {
		try {
			synchronized (dtFormat) {
				return dtFormat.parse(request.getParameter(name) + " 00:00:00");
			}
		} catch (Exception ex) {
			return new Date();
		}

	}
}
