/*
 * Builds a staff-only revenue dashboard. It reads filter parameters and a reservation day or
 * range, queries merchant and provider statistics through DashBoardDAO and accountDAO, and fills a
 * ModelMap for the view named by getWebView. A single day is read from hourly statistics and a
 * range from daily statistics. Each is compared with an earlier period: the day before, or an
 * equally long range ending the day before fromDate. Summary totals, department and
 * merchant-manager sums and a summary chart are built first, then one breakdown chosen by the tab
 * parameter, all sharing local state in one handleRequest call. Failures are printed and
 * swallowed, so the view still renders whatever the model holds.
 */
package vn.bravotra.dashboard.controller;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.MapUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.dashboard.bean.MerchantStatistic;
import vn.bravotra.dashboard.dao.DashBoardDAO;
import vn.bravotra.pojos.MerchantContentStatisticDay;
import vn.bravotra.pojos.MerchantContentStatisticHour;
import vn.bravotra.pojos.MerchantPriceStatisticDay;
import vn.bravotra.pojos.MerchantPriceStatisticHour;
import vn.bravotra.pojos.MerchantProviderStatisticDay;
import vn.bravotra.pojos.MerchantProviderStatisticHour;
import vn.bravotra.pojos.MerchantTelcoStatisticDay;
import vn.bravotra.pojos.MerchantTelcoStatisticHour;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.secure.controllers.AbstractProtectedController;

/**
 * handleRequest overrides the base-class hook, and both getWebView and the accountDAO field used
 * for merchant accounts below are inherited from AbstractProtectedController.
 */
public class RevenueDashBoardController extends AbstractProtectedController {
	/**
	 * Source of every statistic, department, manager and staff lookup in handleRequest. If it is
	 * not set, the first DAO call throws and the outer catch returns the view with only the
	 * entries put before that call.
	 */
	private DashBoardDAO dashBoardDAO;
	/**
	 * Setter injection is the only way dashBoardDAO gets a value, so wiring must call this before
	 * the first request reaches handleRequest.
	 */
	public void setDashBoardDAO(DashBoardDAO dashBoardDAO) {
		this.dashBoardDAO = dashBoardDAO;
	}
	/**
	 * Runs in a fixed order: role check, date resolution, filter lists, summary and department
	 * totals, the tab breakdown, and finally the totals into the model. The tab sections reuse
	 * merchants, isInDate and fromDate2/endDate2 from earlier steps. The final puts read totals
	 * filled by the summary block, so these steps cannot be reordered freely.
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		// Every filter is the raw parameter, null when absent, and is passed unchanged into each
		// DAO query below. Only merchant is rewritten later, by the ownership check.
		String chargingService = request.getParameter("chargingService");
		String department = request.getParameter("department");
		String merchant = request.getParameter("merchant");
		String merchantContract = request.getParameter("merchantContract");
		String merchantPolicy = request.getParameter("merchantPolicy");
		String paymentProvider = request.getParameter("paymentProvider");
		String providerContract = request.getParameter("providerContract");
		String providerPolicy = request.getParameter("providerPolicy");
		String contentService = request.getParameter("contentService");
		String telco = request.getParameter("telco");
		try {
			// The logged-in account is read from the session attribute account_logined. If it is
			// missing, the checkRole call below throws a NullPointerException. The outer catch
			// prints it and returns the normal view rather than the redirect, with isStaff never
			// put.
			Account account = (Account) request.getSession().getAttribute(
					"account_logined");
			// Access needs the staff role and must also pass checkRoles with the five listed
			// roles. isStaff is put before the redirect test, and because of the redirect every
			// later step runs with isStaff true.
			boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[] { "admin", "operation_manager", "share_holder", "merchant_manager", "billing" });
			model.put("isStaff", isStaff);
			
			if(!isStaff){
				return new ModelAndView("redirect:/");
			}
			
			
			// ivs joins the itemView values with commas and then adds one in front. For values A
			// and B the loop builds A,B, and the prefix gives ,A,B, so each item sits between two
			// commas. It is put as itemsView only when at least one value was sent. The tab
			// sections replace it with their top three items only when none was sent.
			String ivs = "";
			//check views
			try {
				// getParameterValues gives every itemView value in request order, or null when
				// none was sent. Anything thrown here is swallowed and ivs stays empty.
				String[] itemsView = request.getParameterValues("itemView");
				
				if(itemsView != null && itemsView.length > 0){
					for(String view : itemsView){
						ivs += view + ",";
					}
					
					ivs = "," + ivs;
					model.put("itemsView", ivs);
				}
			} catch (Exception e) {
				
			}
			
			//check price
			int price = 0;
			// price stays 0 when the parameter is absent or not an integer, because parseInt
			// throws on null and on bad text. The value is used only as the filter of the price
			// tab queries.
			try {
				price = Integer.parseInt(request.getParameter("price"));
			} catch (Exception e) {
				
			}
			
			// sdf parses reservation and formats every dd/MM/yyyy chart key and header. inDate is
			// set for a single day and fromDate/endDate for a range. fromDate2/endDate2 are the
			// comparison range and are filled only in range mode.
			DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			Date inDate = null;
			Date fromDate = null;
			Date endDate = null;
			Date fromDate2 = null;
			Date endDate2 = null;
			boolean isInDate = false; 
			try {
				// reservation is expected as two dd/MM/yyyy dates joined by a dash, and equal
				// halves mean a single day. Several inputs throw into the catch, which falls back
				// to today: a missing parameter (split on null), a value without a dash (dates[1]
				// out of bounds), or an unparseable half.
				String[] dates = request.getParameter("reservation").split("-");
				if(dates[0].trim().equals(dates[1].trim())){
					inDate = sdf.parse(dates[0].trim());
					isInDate = true;
				}else{
					fromDate = sdf.parse(dates[0].trim());
					endDate = sdf.parse(dates[1].trim());
				} 
			} catch (Exception e) {
				// Today is formatted to a day string and reparsed with a midnight time, so inDate
				// is the start of today.
				Date today = new Date();
				DateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
				inDate = sdf2.parse(sdf.format(today) + " 00:00:00");
				isInDate = true;
				
				// The today entry holds that day in the same two-part form as reservation, day -
				// day, and is set only when the fallback was used.
				String todaySt = sdf.format(today);
				model.put("today", todaySt + " - " + todaySt);
			}
			
			// The clock is read here to get the start of today and the first and last day of this
			// month. These values decide below whether the range is the current month and whether
			// it reaches past today's start.
			Date startOfCurrentDay = Utils.getStartOfDay(new Date()); 
			Date startOfCurrentMonth = Utils.getStartOfMonth(new Date());
			Date endOfCurrentMonth = Utils.getEndOfMonth(new Date());
			boolean isMonthRange = false;
			// Range mode builds a comparison range of the same length ending the day before
			// fromDate. Example, if daysBetween gives 4 for a five-day range: endDate2 is fromDate
			// minus one day and fromDate2 is endDate2 minus four days, five days again. Both
			// branches below recompute these values, so this first result is always replaced.
			if(!isInDate){
				int size = Utils.daysBetween(fromDate, endDate);
				endDate2 = Utils.dateAdd(fromDate, -1);
				fromDate2 = Utils.dateAdd(endDate2, -size);
				
				// A range covering exactly the current month, from its first to its last day, is
				// compared with the previous month rather than with the days just before it.
				// fromDate2 becomes the first day of the previous month whichever inner branch
				// runs.
				if(Utils.isSameDay(fromDate, startOfCurrentMonth) && Utils.isSameDay(endDate, endOfCurrentMonth)){
					//from start month to end month, compare to previous month
					isMonthRange = true;
					Calendar cal = Calendar.getInstance();
					cal.setTime(fromDate);
					cal.add(Calendar.MONTH, -1);
					
					fromDate2 = Utils.getStartOfMonth(cal.getTime());
					
					// The month range usually ends after today's start, so the previous month is
					// cut to the same elapsed length. On the last day of the month endDate equals
					// today's start and is not after it, so the whole previous month is used.
					if(endDate != null && endDate.after(startOfCurrentDay)){
						//end date is after today's start, take the same range of the previous month up to the current date
						size = Utils.daysBetween(fromDate, startOfCurrentDay);
						// Example, assuming daysBetween is the day difference: on day 10 of the
						// month, size is 9, so endDate2 is day 10 of the previous month and both
						// sides cover ten days.
						endDate2 = Utils.dateAdd(fromDate2, size);
					}else{
						//not today, get the full month
						endDate2 = Utils.getEndOfMonth(fromDate2); 
					}
					
				}else{
					// For any range other than the current month, an end past the start of today
					// is pulled back to today's start. The comparison range is then computed from
					// the clipped range so both sides keep the same length.
					if(endDate != null && endDate.after(startOfCurrentDay)){
						//end date is after today's start, set endDate to current date
						endDate = startOfCurrentDay;
					}
					
					// Example: day 5 to day 20 of a month requested on day 12 is clipped to end on
					// day 12. With daysBetween as the day difference, size is 7, endDate2 is day 4
					// and fromDate2 is seven days before that.
					size = Utils.daysBetween(fromDate, endDate);
					endDate2 = Utils.dateAdd(fromDate, -1);
					fromDate2 = Utils.dateAdd(endDate2, -size);
				}
				
				
				// Both ranges are printed to standard output on every range-mode request.
				System.out.println(sdf.format(fromDate)+" - "+sdf.format(endDate));
				System.out.println(sdf.format(fromDate2)+" - "+sdf.format(endDate2));
			}
			
			// isInDate tells the view, and every section below, whether hourly or daily data is
			// being shown.
			model.put("isInDate", isInDate);

			// The department list is offered only to accounts passing checkRoles with these four
			// roles. It is the same SharedConstants.DEPARTMENTS array that seeds the department
			// maps below.
			if(account.checkRoles(new String[] { "admin", "operation_manager", "reporter", "share_holder" })){
				model.put("departments", Arrays.asList(SharedConstants.DEPARTMENTS));
			}


			// Providers available to this account for the chosen charging service. The entry is
			// left unset when the DAO returns null or an empty list.
			List<String> providers = dashBoardDAO.findMyOwnProviders(account, chargingService);
			if (providers != null && providers.size() > 0) {
				model.put("providers", providers);
			}

			// The account's merchants are reordered by total revenue in the chosen day or range,
			// taken from MerchantStatistic rows grouped by merchant. The same list object is
			// cleared and refilled, so the merchant check and the default tab below see the
			// reordered list.
			List<String> merchants = dashBoardDAO.findMyOwnMerchants(account);
			if (merchants != null && merchants.size() > 0) {
				//arrange by revenues
				List<MerchantStatistic> merchantStatistics = dashBoardDAO
						.getMerchantStatistic(account, chargingService,
								department,
								Utils.getStartOfDay(isInDate ? inDate : fromDate),
								Utils.getEndOfDay(isInDate ? inDate : endDate), "merchant");
				Map<String, Double> unSortMap = new LinkedHashMap<String, Double>();
				for (String key : merchants) {
					// A merchant with no matching statistic row keeps 0, so merchants without
					// revenue in the period stay in the list. The first row with an exactly equal
					// merchant name wins.
					double value = 0;
					for (MerchantStatistic stats : merchantStatistics) {
						if (key.equals(stats.getMerchant())) {
							value = stats.getTotalRevenue();
							break;
						}
					}

					unSortMap.put(key, value);
				}

				// The iteration order of the map returned by Utils.sortByComparator with false
				// becomes the list order. Because merchants become map keys, duplicate names in
				// the original list collapse into a single entry.
				Map<String, Double> sortMap = Utils.sortByComparator(
						unSortMap, false);
				merchants.clear();
				for (@SuppressWarnings("rawtypes") Map.Entry entry : sortMap.entrySet()) {
					merchants.add(entry.getKey().toString());
				}
				model.put("merchants", merchants);
			}

			// A requested merchant outside the account's list is replaced. It becomes null when a
			// department is chosen, otherwise the account's username when it has the merchant
			// role, otherwise null. A null merchants list also triggers the replacement.
			if (StringUtils.isNotEmpty(merchant)) {
				if (merchants == null || !merchants.contains(merchant)) {
					merchant = StringUtils.isNotEmpty(department) ? null
							: account.checkRole("merchant") ? account
									.getUsername() : null;
				}
			}

			// merchant policy and contract filters
			if (isStaff
					&& (!account.isAdmin() || !SharedConstants.MBIZ
							|| SharedConstants.MBIZ_MERCHANTS == null || SharedConstants.MBIZ_MERCHANTS.length <= 0)) {
				// The policy and contract filter lists go to every staff account, except an admin
				// when SharedConstants.MBIZ is true and MBIZ_MERCHANTS has entries. Their values
				// are fixed codes passed to the view as lists.
				String[] merchantPolicies = new String[] { "15_1_1", "15_1_2",
						"30_1", "30_15" };
				model.put("merchantPolicies", Arrays.asList(merchantPolicies));

				String[] merchantContracts = new String[] { "A_B2B", "A_B2C",
						"B1_B2B", "B1_B2C", "B2_CN", "C_CN" };
				model.put("merchantContracts", Arrays.asList(merchantContracts));
			}

			//get staff of the department if any and set to model
			Map<String, String> mapDeptAccountManager = new LinkedHashMap<String, String>();
			// mapDeptQuotaRevenue and the manager map above hold one value per department. The
			// maps below come in three sets of total, merchant, provider and total1Pay revenue:
			// current totals, the current side used for percentages (4Percent), and the earlier
			// period (Pass).
			Map<String, Double> mapDeptQuotaRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalMerchantRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalProviderRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotal1PayRevenue = new LinkedHashMap<String, Double>();
			
			Map<String, Double> mapDeptTotalRevenue4Percent = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalMerchantRevenue4Percent = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalProviderRevenue4Percent = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotal1PayRevenue4Percent = new LinkedHashMap<String, Double>();
			
			Map<String, Double> mapDeptTotalPassRevenue4Percent = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalPassMerchantRevenue4Percent = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalPassProviderRevenue4Percent = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalPass1PayRevenue4Percent = new LinkedHashMap<String, Double>();
			
			// Each configured department is seeded with 0.0 in all twelve revenue maps, so every
			// department in the array appears in array order even without revenue. A department
			// returned later by findDepartmentOfMerchant that is not in the array is appended
			// after them. Each department costs two DAO lookups per request.
			for(String dept : SharedConstants.DEPARTMENTS){
				//init for total revenues
				mapDeptTotalRevenue.put(dept, 0.0);
				mapDeptTotalMerchantRevenue.put(dept, 0.0);
				mapDeptTotalProviderRevenue.put(dept, 0.0);
				mapDeptTotal1PayRevenue.put(dept, 0.0);
				
				mapDeptTotalRevenue4Percent.put(dept, 0.0);
				mapDeptTotalMerchantRevenue4Percent.put(dept, 0.0);
				mapDeptTotalProviderRevenue4Percent.put(dept, 0.0);
				mapDeptTotal1PayRevenue4Percent.put(dept, 0.0);
				mapDeptTotalPassRevenue4Percent.put(dept, 0.0);
				mapDeptTotalPassMerchantRevenue4Percent.put(dept, 0.0);
				mapDeptTotalPassProviderRevenue4Percent.put(dept, 0.0);
				mapDeptTotalPass1PayRevenue4Percent.put(dept, 0.0);
				
				//chief manager of the department
				Account deptManager = dashBoardDAO.findChefManagerOfDepartment(dept);
				if(deptManager != null){
					mapDeptAccountManager.put(dept, deptManager.getUsername());
				}
				
				// The quota is 30.0 for each staff member returned: four staff give 120.0, and a
				// null list gives 0.0.
				List<Account> deptStaffs = dashBoardDAO.findStaffOfDepartment(dept);
				
				//revenue quota of 30 per staff member
				mapDeptQuotaRevenue.put(dept, deptStaffs != null ? 30.0 * deptStaffs.size() : 0.0);
				
			}
			
			//revenue of the merchants owned by each merchant manager (even not in the department)
			Map<String, Double> mapMerchantManagerTotalRevenue = new LinkedHashMap<String, Double>();
			// Merchant-manager sums are keyed by the trimmed owner of each merchant account. They
			// start empty, so only owners of merchants met in the summary rows appear, in the
			// order first met. They have no 4Percent or Pass counterparts.
			Map<String, Double> mapMerchantManagerTotalMerchantRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapMerchantManagerTotalProviderRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapMerchantManagerTotal1PayRevenue = new LinkedHashMap<String, Double>();
			
			// These overall sums cover the chosen period, the current side of the comparison
			// (4Percent) and the earlier period (Pass). All start at 0 and stay 0 if the summary
			// block fails before reaching them.
			double totalRevenueSummary = 0;
			double totalMerchantRevenueSummary = 0;
			double totalProviderRevenueSummary = 0;
			double total1PayRevenueSummary = 0;
			
			double totalRevenueSummary4Percent = 0;
			double totalMerchantRevenueSummary4Percent = 0;
			double totalProviderRevenueSummary4Percent = 0;
			double total1PayRevenueSummary4Percent = 0;

			double totalPassRevenueSummary4Percent = 0;
			double totalPassMerchantRevenueSummary4Percent = 0;
			double totalPassProviderRevenueSummary4Percent = 0;
			double totalPass1PayRevenueSummary4Percent = 0;
			
			// The summary block has its own try, so a failure here only prints a stack trace. The
			// tab breakdown and the final model puts still run with whatever was accumulated
			// before the failure.
			try{
			//create line chart
			ModelMap summaryLineChart = new ModelMap();
			// Single-day summary: keys 0h to 23h are inserted in order, so hours without data
			// still plot as 0.0, and the ModelMap keeps that order for the view.
			if(isInDate){
				//fill 24 hours
				for(int i=0; i<24; i++){
					String key = i + "h";
					summaryLineChart.put(key, 0.0);
				}
				
				// Hourly rows for inDate are grouped by hour and merchant, so several rows share
				// an hour. Each row's getTotal1PayRevenue is added into that hour's key. A row
				// with an hour outside 0 to 23 adds a new key after the seeded ones.
				List<MerchantProviderStatisticHour> contsLine = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`hour`, `merchant`");
				
				for(MerchantProviderStatisticHour statHour : contsLine){
					String key;

					double amount = 0;
					key = statHour.getHour() + "h";
					if(summaryLineChart.containsKey(key)){
						// The stored Double is unboxed. Seeding means every in-range hour already
						// has a key.
						amount = (double) summaryLineChart.get(key);
					}
					amount += statHour.getTotal1PayRevenue();
					summaryLineChart.put(key, amount);
					
					//accumulate the summary totals
					totalRevenueSummary += statHour.getTotalRevenue();
					totalMerchantRevenueSummary += statHour.getTotalMerchantRevenue();
					totalProviderRevenueSummary += statHour.getTotalProviderRevenue();
					// total1Pay is rederived after each row as total minus merchant minus
					// provider, not summed from the rows. Example: running totals of 1000, 700 and
					// 200 give 100, so the final value is the remainder over all rows.
					total1PayRevenueSummary = totalRevenueSummary - totalMerchantRevenueSummary - totalProviderRevenueSummary;
					
					//accumulate per department of the merchant
					String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statHour.getMerchant());
					if(StringUtils.isNotEmpty(merchantDepartment)){
						double value = mapDeptTotalRevenue.containsKey(merchantDepartment) ? mapDeptTotalRevenue.get(merchantDepartment) : 0;
						value += statHour.getTotalRevenue();
						
						mapDeptTotalRevenue.put(merchantDepartment, value);
						
						value = mapDeptTotalMerchantRevenue.containsKey(merchantDepartment) ? mapDeptTotalMerchantRevenue.get(merchantDepartment) : 0;
						value += statHour.getTotalMerchantRevenue();
						
						mapDeptTotalMerchantRevenue.put(merchantDepartment, value);
						
						value = mapDeptTotalProviderRevenue.containsKey(merchantDepartment) ? mapDeptTotalProviderRevenue.get(merchantDepartment) : 0;
						value += statHour.getTotalProviderRevenue();
						
						mapDeptTotalProviderRevenue.put(merchantDepartment, value);
						
						value = mapDeptTotal1PayRevenue.containsKey(merchantDepartment) ? mapDeptTotal1PayRevenue.get(merchantDepartment) : 0;
						value += statHour.getTotal1PayRevenue();
						
						mapDeptTotal1PayRevenue.put(merchantDepartment, value);
					}

					//accumulate per merchant manager (owner of the merchant)
					Account myMerchant = accountDAO.find(statHour.getMerchant());
					if(myMerchant != null && StringUtils.isNotEmpty(myMerchant.getOwner())){
						// Trimming the owner means owners that differ only by surrounding spaces
						// share one entry.
						String merchantManager = StringUtils.trimToEmpty(myMerchant.getOwner());
						double value = mapMerchantManagerTotalRevenue.containsKey(merchantManager) ? mapMerchantManagerTotalRevenue.get(merchantManager) : 0;
						value += statHour.getTotalRevenue();
						
						mapMerchantManagerTotalRevenue.put(merchantManager, value);
						
						value = mapMerchantManagerTotalMerchantRevenue.containsKey(merchantManager) ? mapMerchantManagerTotalMerchantRevenue.get(merchantManager) : 0;
						value += statHour.getTotalMerchantRevenue();
						
						mapMerchantManagerTotalMerchantRevenue.put(merchantManager, value);
						
						value = mapMerchantManagerTotalProviderRevenue.containsKey(merchantManager) ? mapMerchantManagerTotalProviderRevenue.get(merchantManager) : 0;
						value += statHour.getTotalProviderRevenue();
						
						mapMerchantManagerTotalProviderRevenue.put(merchantManager, value);
						
						value = mapMerchantManagerTotal1PayRevenue.containsKey(merchantManager) ? mapMerchantManagerTotal1PayRevenue.get(merchantManager) : 0;
						value += statHour.getTotal1PayRevenue();
						
						mapMerchantManagerTotal1PayRevenue.put(merchantManager, value);
					}					
				}

				//compute current revenues and revenues of the previous day up to the same hour for percents
				Calendar cal = Calendar.getInstance();
				// For a single day, the earlier period is the day before inDate. When inDate is
				// today, both sides are limited to hours fromHour to toHour, where toHour is the
				// current hour minus one: 14 at 15:40, and 0 just after midnight. For any other
				// day the window is 0 to 24 on both sides.
				Date beforeDate = Utils.dateAdd(inDate, -1);
				int fromHour = 0;
				int toHour = 24;
				if(Utils.isSameDay(inDate, cal.getTime())){
					toHour = cal.get(Calendar.HOUR_OF_DAY) > 0 ? (cal.get(Calendar.HOUR_OF_DAY) - 1) : 0;
					
					// For today, the current-side totals and 4Percent department maps come from a
					// second hourly query limited to that window. The rows are accumulated like
					// the summary, but nothing is added to the chart or the merchant-manager maps.
					List<MerchantProviderStatisticHour> merchantProviderLine4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, fromHour, toHour, "`hour`, `merchant`");
					for(MerchantProviderStatisticHour statHour : merchantProviderLine4Percent){
						totalRevenueSummary4Percent += statHour.getTotalRevenue();
						totalMerchantRevenueSummary4Percent += statHour.getTotalMerchantRevenue();
						totalProviderRevenueSummary4Percent += statHour.getTotalProviderRevenue();
						total1PayRevenueSummary4Percent = totalRevenueSummary4Percent - totalMerchantRevenueSummary4Percent - totalProviderRevenueSummary4Percent;
						
						//accumulate per department of the merchant
						String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statHour.getMerchant());
						if(StringUtils.isNotEmpty(merchantDepartment)){
							double value = mapDeptTotalRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalRevenue4Percent.get(merchantDepartment) : 0;
							value += statHour.getTotalRevenue();
							
							mapDeptTotalRevenue4Percent.put(merchantDepartment, value);
							
							value = mapDeptTotalMerchantRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalMerchantRevenue4Percent.get(merchantDepartment) : 0;
							value += statHour.getTotalMerchantRevenue();
							
							mapDeptTotalMerchantRevenue4Percent.put(merchantDepartment, value);
							
							value = mapDeptTotalProviderRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalProviderRevenue4Percent.get(merchantDepartment) : 0;
							value += statHour.getTotalProviderRevenue();
							
							mapDeptTotalProviderRevenue4Percent.put(merchantDepartment, value);
							
							value = mapDeptTotal1PayRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotal1PayRevenue4Percent.get(merchantDepartment) : 0;
							value += statHour.getTotal1PayRevenue();
							
							mapDeptTotal1PayRevenue4Percent.put(merchantDepartment, value);
						}
					}
					
				} else {
					// On any day other than today the current side is the whole day. The 4Percent
					// totals copy the summary totals, and the 4Percent map variables are pointed
					// at the current map objects. They become aliases, not copies, so both model
					// entries refer to one map.
					totalRevenueSummary4Percent = totalRevenueSummary;
					totalMerchantRevenueSummary4Percent = totalMerchantRevenueSummary;
					totalProviderRevenueSummary4Percent = totalProviderRevenueSummary;
					total1PayRevenueSummary4Percent = total1PayRevenueSummary;
					mapDeptTotalRevenue4Percent = mapDeptTotalRevenue;
					mapDeptTotalMerchantRevenue4Percent = mapDeptTotalMerchantRevenue;
					mapDeptTotalProviderRevenue4Percent = mapDeptTotalProviderRevenue;
					mapDeptTotal1PayRevenue4Percent = mapDeptTotal1PayRevenue;
				}
				
				//Get revenues before date range
				List<MerchantProviderStatisticHour> beforeDateRangeDatas = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, beforeDate, fromHour, toHour, "`hour`, `merchant`");
				
				// The Pass totals sum the previous day over the same fromHour to toHour window.
				// total1Pay is again rederived as total minus merchant minus provider, and the
				// department Pass maps are filled by merchant department.
				for(MerchantProviderStatisticHour statHour : beforeDateRangeDatas){
					totalPassRevenueSummary4Percent += statHour.getTotalRevenue();
					totalPassMerchantRevenueSummary4Percent += statHour.getTotalMerchantRevenue();
					totalPassProviderRevenueSummary4Percent += statHour.getTotalProviderRevenue();
					totalPass1PayRevenueSummary4Percent = totalPassRevenueSummary4Percent - totalPassMerchantRevenueSummary4Percent - totalPassProviderRevenueSummary4Percent;
					
					//accumulate per department of the merchant
					String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statHour.getMerchant());
					if(StringUtils.isNotEmpty(merchantDepartment)){
						double value = mapDeptTotalPassRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassRevenue4Percent.get(merchantDepartment) : 0;
						value += statHour.getTotalRevenue();
						
						mapDeptTotalPassRevenue4Percent.put(merchantDepartment, value);
						
						value = mapDeptTotalPassMerchantRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassMerchantRevenue4Percent.get(merchantDepartment) : 0;
						value += statHour.getTotalMerchantRevenue();
						
						mapDeptTotalPassMerchantRevenue4Percent.put(merchantDepartment, value);
						
						value = mapDeptTotalPassProviderRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassProviderRevenue4Percent.get(merchantDepartment) : 0;
						value += statHour.getTotalProviderRevenue();
						
						mapDeptTotalPassProviderRevenue4Percent.put(merchantDepartment, value);
						
						value = mapDeptTotalPass1PayRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPass1PayRevenue4Percent.get(merchantDepartment) : 0;
						value += statHour.getTotal1PayRevenue();
						
						mapDeptTotalPass1PayRevenue4Percent.put(merchantDepartment, value);
					}
				}
				
				//create compare 1pay revenues chart data for 2 date
				ModelMap summaryLineChart1 = new ModelMap();
				//prepare field
				for(int i=0; i<24; i++){
					String key = i + "h";
					summaryLineChart1.put(key, 0.0);
				}
				
				//full 24 hours of the previous day
				beforeDateRangeDatas = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, beforeDate, 0, 24, "`hour`, `merchant`");
				
				// The previous-day chart queries all 24 hours whatever the clock shows, adding
				// each row's getTotal1PayRevenue into the same 0h to 23h keys as summaryLineChart.
				// This lets the two days line up hour by hour.
				for(MerchantProviderStatisticHour statHour : beforeDateRangeDatas){
					String key;

					double amount = 0;
					key = statHour.getHour() + "h";
					if(summaryLineChart1.containsKey(key)){
						amount = (double) summaryLineChart1.get(key);
					}
					amount += statHour.getTotal1PayRevenue();
					summaryLineChart1.put(key, amount);
				}
				
				// The headers are the two days as dd/MM/yyyy, inDate first and the previous day
				// second, put together with the comparison chart.
				if(summaryLineChart1 != null && summaryLineChart1.size() > 0){
					//put header to view
					model.put("summaryLineChartHeader", sdf.format(inDate));
					model.put("summaryLineChartHeader1", sdf.format(beforeDate));
					//put line chart data need compare
					model.put("summaryLineChart1", summaryLineChart1);
				}
			} else {
				// Range-mode summary works on daily rows, and dt formats the same dd/MM/yyyy keys
				// as sdf.
				DateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
				// Daily keys are seeded from fromDate, the start of the selected range, up to
				// the day before endDate, in date order because ModelMap keeps insertion order. A
				// row dated endDate adds its key after the seeded ones. Values are added only from
				// the fromDate - endDate query below.
				for (Date date = fromDate; date.before(endDate); ) {
					String day = dt.format(date);
					summaryLineChart.put(day, 0.0);
					
					Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					cal.add(Calendar.DATE, 1);
					
					date = cal.getTime();
				}
				
				List<MerchantProviderStatisticDay> contsLine = dashBoardDAO.getMerchantProviderStatisticDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`date`, `merchant`");

				for(MerchantProviderStatisticDay statDay : contsLine){
					// Rows are grouped by date and merchant, so several merchants on one date add
					// into the same day key, just as merchants share an hour key in the hourly
					// branch.
					String day = dt.format(statDay.getDate());
					double amount = 0;
					if(summaryLineChart.containsKey(day)){
						amount = (double) summaryLineChart.get(day);
					}
					amount += statDay.getTotal1PayRevenue();
					summaryLineChart.put(day, amount);
					
					//accumulate the summary totals
					totalRevenueSummary += statDay.getTotalRevenue();
					totalMerchantRevenueSummary += statDay.getTotalMerchantRevenue();
					totalProviderRevenueSummary += statDay.getTotalProviderRevenue();
					total1PayRevenueSummary = totalRevenueSummary - totalMerchantRevenueSummary - totalProviderRevenueSummary;
					
					//accumulate per department of the merchant
					String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statDay.getMerchant());
					if(StringUtils.isNotEmpty(merchantDepartment)){
						double value = mapDeptTotalRevenue.containsKey(merchantDepartment) ? mapDeptTotalRevenue.get(merchantDepartment) : 0;
						value += statDay.getTotalRevenue();
						
						mapDeptTotalRevenue.put(merchantDepartment, value);
						
						value = mapDeptTotalMerchantRevenue.containsKey(merchantDepartment) ? mapDeptTotalMerchantRevenue.get(merchantDepartment) : 0;
						value += statDay.getTotalMerchantRevenue();
						
						mapDeptTotalMerchantRevenue.put(merchantDepartment, value);
						
						value = mapDeptTotalProviderRevenue.containsKey(merchantDepartment) ? mapDeptTotalProviderRevenue.get(merchantDepartment) : 0;
						value += statDay.getTotalProviderRevenue();
						
						mapDeptTotalProviderRevenue.put(merchantDepartment, value);
						
						value = mapDeptTotal1PayRevenue.containsKey(merchantDepartment) ? mapDeptTotal1PayRevenue.get(merchantDepartment) : 0;
						value += statDay.getTotal1PayRevenue();
						
						mapDeptTotal1PayRevenue.put(merchantDepartment, value);
					}
					
					//accumulate per merchant manager (owner of the merchant)
					Account myMerchant = accountDAO.find(statDay.getMerchant());
					if(myMerchant != null && StringUtils.isNotEmpty(myMerchant.getOwner())){
						String merchantManager = StringUtils.trimToEmpty(myMerchant.getOwner());
						double value = mapMerchantManagerTotalRevenue.containsKey(merchantManager) ? mapMerchantManagerTotalRevenue.get(merchantManager) : 0;
						value += statDay.getTotalRevenue();
						
						mapMerchantManagerTotalRevenue.put(merchantManager, value);
						
						value = mapMerchantManagerTotalMerchantRevenue.containsKey(merchantManager) ? mapMerchantManagerTotalMerchantRevenue.get(merchantManager) : 0;
						value += statDay.getTotalMerchantRevenue();
						
						mapMerchantManagerTotalMerchantRevenue.put(merchantManager, value);
						
						value = mapMerchantManagerTotalProviderRevenue.containsKey(merchantManager) ? mapMerchantManagerTotalProviderRevenue.get(merchantManager) : 0;
						value += statDay.getTotalProviderRevenue();
						
						mapMerchantManagerTotalProviderRevenue.put(merchantManager, value);
						
						value = mapMerchantManagerTotal1PayRevenue.containsKey(merchantManager) ? mapMerchantManagerTotal1PayRevenue.get(merchantManager) : 0;
						value += statDay.getTotal1PayRevenue();
						
						mapMerchantManagerTotal1PayRevenue.put(merchantManager, value);
					}
					
				}
				
				//current range totals are the same as the summary totals
				totalRevenueSummary4Percent = totalRevenueSummary;
				// In range mode the current side is always the full range. As in the not-today
				// single-day case, the 4Percent map variables become aliases of the current maps
				// rather than copies.
				totalMerchantRevenueSummary4Percent = totalMerchantRevenueSummary;
				totalProviderRevenueSummary4Percent = totalProviderRevenueSummary;
				total1PayRevenueSummary4Percent = total1PayRevenueSummary;
				mapDeptTotalRevenue4Percent = mapDeptTotalRevenue;
				mapDeptTotalMerchantRevenue4Percent = mapDeptTotalMerchantRevenue;
				mapDeptTotalProviderRevenue4Percent = mapDeptTotalProviderRevenue;
				mapDeptTotal1PayRevenue4Percent = mapDeptTotal1PayRevenue;
				
				//get revenues before date range
				List<MerchantProviderStatisticDay> beforeDateRangeDatas = dashBoardDAO.getMerchantProviderStatisticDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate2, endDate2, "`date`, `merchant`");

				// The Pass totals and department Pass maps come from daily rows of the comparison
				// range fromDate2 to endDate2, with total1Pay rederived after each row.
				for(MerchantProviderStatisticDay statDay : beforeDateRangeDatas){
					totalPassRevenueSummary4Percent += statDay.getTotalRevenue();
					totalPassMerchantRevenueSummary4Percent += statDay.getTotalMerchantRevenue();
					totalPassProviderRevenueSummary4Percent += statDay.getTotalProviderRevenue();
					totalPass1PayRevenueSummary4Percent = totalPassRevenueSummary4Percent - totalPassMerchantRevenueSummary4Percent - totalPassProviderRevenueSummary4Percent;
					
					//accumulate per department of the merchant
					String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statDay.getMerchant());
					if(StringUtils.isNotEmpty(merchantDepartment)){
						double value = mapDeptTotalPassRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassRevenue4Percent.get(merchantDepartment) : 0;
						value += statDay.getTotalRevenue();
						
						mapDeptTotalPassRevenue4Percent.put(merchantDepartment, value);
						
						value = mapDeptTotalPassMerchantRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassMerchantRevenue4Percent.get(merchantDepartment) : 0;
						value += statDay.getTotalMerchantRevenue();
						
						mapDeptTotalPassMerchantRevenue4Percent.put(merchantDepartment, value);
						
						value = mapDeptTotalPassProviderRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassProviderRevenue4Percent.get(merchantDepartment) : 0;
						value += statDay.getTotalProviderRevenue();
						
						mapDeptTotalPassProviderRevenue4Percent.put(merchantDepartment, value);
						
						value = mapDeptTotalPass1PayRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPass1PayRevenue4Percent.get(merchantDepartment) : 0;
						value += statDay.getTotal1PayRevenue();
						
						mapDeptTotalPass1PayRevenue4Percent.put(merchantDepartment, value);
					}
				}

				//if the range reaches today, leave out the hours of the previous range not yet reached today
				if(Utils.isSameDay(endDate, new Date()) || endDate.after(startOfCurrentDay)){
					// currentHour is the clock hour now, read through Utils.hourOfDay. It starts
					// the subtracted window, which always ends at 24.
					int currentHour = Utils.hourOfDay(new Date());
					//revenue to subtract from totalPassRevenueSummary4Percent
					double decreaseBeforeRangeRevenueSummary = 0;
					double decreaseBeforeRangeMerchantRevenueSummary = 0;
					double decreaseBeforeRangeProviderRevenueSummary = 0;
					double decreaseBeforeRange1PayRevenueSummary = 0;
					// Both branches run the same hourly query on endDate2. In month mode endDate2
					// was set to the matching day of the previous month, and in other ranges to
					// the day before fromDate.
					if(isMonthRange){
						//if range is from startOfMonth to endOfMonth, then compare to previous month
						List<MerchantProviderStatisticHour> decreaseBeforeRangeDatas = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, endDate2, currentHour, 24, "`merchant`");

						for(MerchantProviderStatisticHour statHour : decreaseBeforeRangeDatas){
							decreaseBeforeRangeRevenueSummary += statHour.getTotalRevenue();
							decreaseBeforeRangeMerchantRevenueSummary += statHour.getTotalMerchantRevenue();
							decreaseBeforeRangeProviderRevenueSummary += statHour.getTotalProviderRevenue();
							// The subtracted total1Pay follows the same rule as the sums: running
							// total minus merchant minus provider. Each row is also subtracted
							// from the Pass maps of its merchant's department.
							decreaseBeforeRange1PayRevenueSummary = decreaseBeforeRangeRevenueSummary - decreaseBeforeRangeMerchantRevenueSummary - decreaseBeforeRangeProviderRevenueSummary;
							
							//subtract per department of the merchant
							String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statHour.getMerchant());
							if(StringUtils.isNotEmpty(merchantDepartment)){
								double value = mapDeptTotalPassRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassRevenue4Percent.get(merchantDepartment) : 0;
								value -= statHour.getTotalRevenue();
								
								mapDeptTotalPassRevenue4Percent.put(merchantDepartment, value);
								
								value = mapDeptTotalPassMerchantRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassMerchantRevenue4Percent.get(merchantDepartment) : 0;
								value -= statHour.getTotalMerchantRevenue();
								
								mapDeptTotalPassMerchantRevenue4Percent.put(merchantDepartment, value);
								
								value = mapDeptTotalPassProviderRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassProviderRevenue4Percent.get(merchantDepartment) : 0;
								value -= statHour.getTotalProviderRevenue();
								
								mapDeptTotalPassProviderRevenue4Percent.put(merchantDepartment, value);
								
								value = mapDeptTotalPass1PayRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPass1PayRevenue4Percent.get(merchantDepartment) : 0;
								value -= statHour.getTotal1PayRevenue();
								
								mapDeptTotalPass1PayRevenue4Percent.put(merchantDepartment, value);
							}
						}
					} else {
						List<MerchantProviderStatisticHour> decreaseBeforeRangeDatas = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, endDate2, currentHour, 24, "`merchant`");

						for(MerchantProviderStatisticHour statHour : decreaseBeforeRangeDatas){
							decreaseBeforeRangeRevenueSummary += statHour.getTotalRevenue();
							decreaseBeforeRangeMerchantRevenueSummary += statHour.getTotalMerchantRevenue();
							decreaseBeforeRangeProviderRevenueSummary += statHour.getTotalProviderRevenue();
							decreaseBeforeRange1PayRevenueSummary = decreaseBeforeRangeRevenueSummary - decreaseBeforeRangeMerchantRevenueSummary - decreaseBeforeRangeProviderRevenueSummary;
							
							//subtract per department of the merchant
							String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statHour.getMerchant());
							if(StringUtils.isNotEmpty(merchantDepartment)){
								double value = mapDeptTotalPassRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassRevenue4Percent.get(merchantDepartment) : 0;
								value -= statHour.getTotalRevenue();
								
								mapDeptTotalPassRevenue4Percent.put(merchantDepartment, value);
								
								value = mapDeptTotalPassMerchantRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassMerchantRevenue4Percent.get(merchantDepartment) : 0;
								value -= statHour.getTotalMerchantRevenue();
								
								mapDeptTotalPassMerchantRevenue4Percent.put(merchantDepartment, value);
								
								value = mapDeptTotalPassProviderRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPassProviderRevenue4Percent.get(merchantDepartment) : 0;
								value -= statHour.getTotalProviderRevenue();
								
								mapDeptTotalPassProviderRevenue4Percent.put(merchantDepartment, value);
								
								value = mapDeptTotalPass1PayRevenue4Percent.containsKey(merchantDepartment) ? mapDeptTotalPass1PayRevenue4Percent.get(merchantDepartment) : 0;
								value -= statHour.getTotal1PayRevenue();
								
								mapDeptTotalPass1PayRevenue4Percent.put(merchantDepartment, value);
							}
						}
					}
					
					// The overall, merchant, provider and total1Pay pass summaries are reduced,
					// as the department pass maps above were reduced field by field.
					totalPassRevenueSummary4Percent -= decreaseBeforeRangeRevenueSummary;
					totalPassMerchantRevenueSummary4Percent -= decreaseBeforeRangeMerchantRevenueSummary;
					totalPassProviderRevenueSummary4Percent -= decreaseBeforeRangeProviderRevenueSummary;
					totalPass1PayRevenueSummary4Percent -= decreaseBeforeRange1PayRevenueSummary;
				}
			} 
			
			// The chart is put only when it has keys. A range in which fromDate is not before
			// endDate seeds none, and an exception before this line leaves the entry out.
			if(summaryLineChart != null && summaryLineChart.size() > 0){
				model.put("summaryLineChart", summaryLineChart);
			}
			} catch (Exception e) {
				// Summary failures end here. The totals and maps keep whatever was accumulated
				// before the failure.
				e.printStackTrace();
			}
			
			//create line dataModel
			String tab = request.getParameter("tab");
			// Without a tab parameter, an account with more than one merchant opens on service and
			// any other on cont. A tab value matching none of the branches builds no breakdown,
			// but the summary entries are still put.
			if (StringUtils.isBlank(tab)) {
				tab = ((merchants != null && merchants.size() > 1) ? "service"
						: "cont");
			}
			
			// The content tab charts content services over the hours or days of the selection,
			// ranked by getTotal1PayRevenue. Each service gets a change ratio against the earlier
			// period in piDatas2.
			if(StringUtils.isBlank(tab) || "cont".equals(tab)){
				// lineDatas holds one value per time and series key written time_series, plus the
				// size and times entries. piDatas2 holds each series' current revenue under its
				// name and its change ratio under name_per.
				ModelMap lineDatas = new ModelMap();
				ModelMap piDatas2 = new ModelMap();

				List<String> lineHeaders = new ArrayList<String>();

				List<String> times = new ArrayList<String>();
				//contents table
				if(isInDate){
					// Two hourly queries run for inDate: one grouped by hour and content service
					// for the line, and one grouped by content service alone for totals. Only the
					// totals list is ranked.
					List<MerchantContentStatisticHour> contsLine = dashBoardDAO.getMcContHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, contentService, inDate, "hour, content_service");
					List<MerchantContentStatisticHour> contsPi = dashBoardDAO.getMcContHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, contentService, inDate, "content_service");

					// Double.compare with o2 first gives descending order, so the top earner is
					// first. Collections.sort is stable, so equal revenues keep query order.
					if(contsPi != null && contsPi.size() > 0){
						//sort by 1Pay revenue, descending
						Collections.sort(contsPi, new Comparator<MerchantContentStatisticHour>() {
							public int compare(MerchantContentStatisticHour o1, MerchantContentStatisticHour o2)
							{

								return Double.compare(o2.getTotal1PayRevenue(), o1.getTotal1PayRevenue());

							}

						}); 
					}
					
					// The raw rows go to the model as well as the chart maps built from them.
					model.put("contsLine", contsLine);
					model.put("contsPi", contsPi);
					
					//check views, default view shows the top three items
					String ivs2 = "";
					// When no itemView was sent, the first three ranked services become itemsView,
					// for example ,a,b,c, replacing the empty or parameter-built value. Fewer
					// services give fewer items.
					int maxDefaultView = 3;
					boolean isDefaultView = false;
					try {
						String[] itemsView = request.getParameterValues("itemView");
						// isDefaultView is true only when no itemView value was sent at all.
						isDefaultView = (itemsView == null || itemsView.length == 0);
					} catch (Exception e) {
						
					}
					for(MerchantContentStatisticHour item : contsPi){
						if(isDefaultView && maxDefaultView > 0){
							ivs2 += item.getContentService() + ",";
							maxDefaultView--;
						}
					}
					
					if(ivs2.length() > 0){
						ivs2 = "," + ivs2;
						model.put("itemsView", ivs2);
					}

					
					//compare with the previous day up to the same hour
					Calendar cal = Calendar.getInstance();
					// The window is the same as in the summary. For today the current side is
					// re-queried for fromHour to toHour, and on other days the ranked contsPi
					// itself is reused.
					Date beforeDate = Utils.dateAdd(inDate, -1);
					int fromHour = 0;
					int toHour = 24;
					if(Utils.isSameDay(inDate, cal.getTime())){
						toHour = cal.get(Calendar.HOUR_OF_DAY) > 0 ? (cal.get(Calendar.HOUR_OF_DAY) - 1) : 0;
					}
					List<MerchantContentStatisticHour> contsPi4Percent = Utils.isSameDay(inDate, cal.getTime()) ? dashBoardDAO.getMcContHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, contentService, inDate, fromHour, toHour, "`content_service`") : contsPi;  
					
					// The previous day is queried with the same window either way: a partial day
					// when inDate is today, the whole day otherwise.
					List<MerchantContentStatisticHour> contsPiPass4Percent = dashBoardDAO.getMcContHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, contentService, beforeDate, fromHour, toHour, "content_service");
					
					// Hourly mode has 24 slots labelled 0 to 23 without an h suffix. Every ranked
					// service gets 0 at every slot, and lineHeaders receives the services in
					// ranked order on the first pass only.
					int size = 24;
					lineDatas.put("size", size);
					for (int i = 0; i < size; i++) {
						
						times.add(i + "");
						if (contsPi != null && contsPi.size() > 0) {
							for (MerchantContentStatisticHour item : contsPi) {
								if (i == 0) {
									lineHeaders.add(item.getContentService());
								}

								lineDatas.put(i + "_"
										+ item.getContentService(), 0);
							}
						}
						
						// piDatas2 is filled from the windowed current list: service to revenue,
						// and service_per to 1.0. That 1.0 stays when the previous day has no
						// usable row for the service. The i == 0 test makes this run once inside
						// the 24-slot loop.
						if (contsPi4Percent != null && contsPi4Percent.size() > 0) {
							for (MerchantContentStatisticHour item : contsPi4Percent) {
								if (i == 0) {
									piDatas2.put(item.getContentService(), item.getTotal1PayRevenue());
									piDatas2.put(item.getContentService() + "_per", (double)1);
								}
							}
						}
					}

					// Line rows overwrite the seeded zeros at hour_service, with the hour
					// truncated to int. A row at hour 7 therefore sets 7_service.
					if (contsLine != null && contsLine.size() > 0) {
						for (MerchantContentStatisticHour item : contsLine) {
							int i = (int) item.getHour();
							lineDatas
									.put(i + "_" + item.getContentService(),
											item.getTotal1PayRevenue());
						}
					}
					
					// The ratio is current over previous getTotal1PayRevenue minus one: 150
					// against 100 gives 0.5, and 50 against 100 gives -0.5. Previous rows with
					// total revenue at or below zero are skipped, and services missing from the
					// current side get no ratio.
					if(contsPiPass4Percent != null && contsPi.size() > 0) {
						for (MerchantContentStatisticHour item : contsPiPass4Percent) {
							if(item.getTotalRevenue() <= 0){
								continue;
							}
							if(piDatas2.containsKey(item.getContentService())){
								double per = (Double) piDatas2.get(item.getContentService())/item.getTotal1PayRevenue() - 1;
								piDatas2.put(item.getContentService() + "_per", per);
							}
						}
					}
				}
				else {
					// Range mode reads daily rows for fromDate to endDate, grouped by date and
					// content service for the line and by content service for totals. The totals
					// are ranked the same way.
					List<MerchantContentStatisticDay> contsLine = dashBoardDAO.getMcContDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, contentService, fromDate, endDate, "date, content_service");
					List<MerchantContentStatisticDay> contsPi = dashBoardDAO.getMcContDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, contentService, fromDate, endDate, "content_service");

					if(contsPi != null && contsPi.size() > 0){
						//sort by 1Pay revenue, descending
						Collections.sort(contsPi, new Comparator<MerchantContentStatisticDay>() {
							public int compare(MerchantContentStatisticDay o1, MerchantContentStatisticDay o2)
							{

								return Double.compare(o2.getTotal1PayRevenue(), o1.getTotal1PayRevenue());

							}

						}); 
					}
					
					//check views, default view shows the top three items
					String ivs2 = "";
					int maxDefaultView = 3;
					boolean isDefaultView = false;
					try {
						String[] itemsView = request.getParameterValues("itemView");
						isDefaultView = (itemsView == null || itemsView.length == 0);
					} catch (Exception e) {
						
					}
					
					// The default top three in range mode is taken from the full-range ranking,
					// and only when no itemView was sent.
					if(contsPi != null && contsPi.size() > 0){
						for(MerchantContentStatisticDay item : contsPi){
							if(isDefaultView && maxDefaultView > 0){
								ivs2 += item.getContentService() + ",";
								maxDefaultView--;
							}
						}
					}
					
					if(ivs2.length() > 0){
						ivs2 = "," + ivs2;
						model.put("itemsView", ivs2);
					}
					
					
					model.put("contsLine", contsLine);
					model.put("contsPi", contsPi);

					// size from daysBetween drives an inclusive loop of size + 1 days starting at
					// fromDate, each labelled dd/MM/yyyy. If it is the day difference, five
					// calendar days give size 4 and five labels.
					int size = Utils.daysBetween(fromDate, endDate);
					lineDatas.put("size", size);

					// The comparison list covers fromDate2 to endDate2 by content service. The
					// current side of piDatas2 is the full-range contsPi, written once at i == 0.
					List<MerchantContentStatisticDay> contsPiPass4Percent = dashBoardDAO.getMcContDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, contentService, fromDate2, endDate2, "content_service");
					Date dd = fromDate;
					for (int i = 0; i <= size; i++) {
						String key = sdf.format(dd);
						times.add(key);

						// dd advances one day per slot after the label is taken, so the labels run
						// fromDate, fromDate plus one, and so on.
						dd = Utils.dateAdd(dd, 1);
						if (contsPi != null && contsPi.size() > 0) {
							for (MerchantContentStatisticDay item : contsPi) {
								if (i == 0) {
									lineHeaders.add(item.getContentService());
									piDatas2.put(item.getContentService(), item.getTotal1PayRevenue());
									piDatas2.put(item.getContentService() + "_per", (double)1);
								}

								lineDatas.put(key + "_"
										+ item.getContentService(), 0);
							}
						}
					}

					// Daily rows overwrite the seeded zeros at date_service. A row dated outside
					// the labelled days adds a key that no label points to.
					if (contsLine != null && contsLine.size() > 0) {
						for (MerchantContentStatisticDay item : contsLine) {
							String key = sdf.format(item.getDate());
							lineDatas
									.put(key + "_" + item.getContentService(),
											item.getTotal1PayRevenue());
						}
					}
					
					// The ratio rule is the same as in the hourly case, measured against the whole
					// comparison range.
					if(contsPiPass4Percent != null && contsPi.size() > 0) {
						for (MerchantContentStatisticDay item : contsPiPass4Percent) {
							if(item.getTotalRevenue() <= 0){
								continue;
							}
							if(piDatas2.containsKey(item.getContentService())){
								double per = (Double) piDatas2.get(item.getContentService())/item.getTotal1PayRevenue() - 1;
								piDatas2.put(item.getContentService() + "_per", per);
							}
						}
					}
				}

				// times is stored inside lineDatas next to size. The three chart objects go to the
				// model under the same names for every tab.
				lineDatas.put("times", times);

				model.put("lineDatas", lineDatas);
				model.put("lineHeaders", lineHeaders);
				model.put("piDatas2", piDatas2);
			}else if ("price".equals(tab)) {
				ModelMap lineDatas = new ModelMap();
				ModelMap piDatas2 = new ModelMap();

				List<String> lineHeaders = new ArrayList<String>();

				List<String> times = new ArrayList<String>();

				//price table
				if(isInDate){
					// Hourly price rows for inDate, grouped by hour and price for the line and by
					// price alone for totals.
					List<MerchantPriceStatisticHour> pricesLine = dashBoardDAO.getMcPriceHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, price, inDate, "hour, price");
					List<MerchantPriceStatisticHour> pricesPi = dashBoardDAO.getMcPriceHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, price, inDate, "price");

					// Prices are ranked descending by getTotal1PayRevenue, with ties kept in query
					// order.
					if(pricesPi != null && pricesPi.size() > 0){
						//sort by 1Pay revenue, descending
						Collections.sort(pricesPi, new Comparator<MerchantPriceStatisticHour>() {
							public int compare(MerchantPriceStatisticHour o1, MerchantPriceStatisticHour o2)
							{

								return Double.compare(o2.getTotal1PayRevenue(), o1.getTotal1PayRevenue());

							}

						}); 
					}
					
					model.put("pricesLine", pricesLine);
					model.put("pricesPi", pricesPi);
					
					//compare with the previous day up to the same hour
					Calendar cal = Calendar.getInstance();
					Date beforeDate = Utils.dateAdd(inDate, -1);
					int fromHour = 0;
					int toHour = 24;
					if(Utils.isSameDay(inDate, cal.getTime())){
						toHour = cal.get(Calendar.HOUR_OF_DAY) > 0 ? (cal.get(Calendar.HOUR_OF_DAY) - 1) : 0;
					}
					// For today the current side is re-queried for fromHour to toHour; otherwise
					// the ranked full-day list is reused.
					List<MerchantPriceStatisticHour> pricesPi4Percent = Utils.isSameDay(inDate, cal.getTime()) ? dashBoardDAO.getMcPriceHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, price, inDate, fromHour, toHour, "`price`") : pricesPi;  
					
					// The previous day uses the same window as the current side.
					List<MerchantPriceStatisticHour> pricesPiPass4Percent = dashBoardDAO.getMcPriceHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, price, beforeDate, fromHour, toHour, "price");
					
					//render chart
					int size = 24;
					lineDatas.put("size", size);
					
					// Here the default-view test runs inside the chart loop. At slot 0 the first
					// three ranked prices are appended to ivs2 when no itemView was sent.
					boolean isDefaultPriceView = false;

					try {
						String[] itemsView = request
								.getParameterValues("itemView");
						isDefaultPriceView = (itemsView == null || itemsView.length == 0);
					} catch (Exception e) {

					}

					String ivs2 = "";

					int maxDefaultPriceView = 3;
					
					for (int i = 0; i < size; i++) {
						
						times.add(i + "");

						if (pricesPi != null && pricesPi.size() > 0) {
							for (MerchantPriceStatisticHour item : pricesPi) {
								if (i == 0) {
									lineHeaders.add(item.getPrice() + "");

									if (isDefaultPriceView
											&& maxDefaultPriceView > 0) {
										// Each price is appended as text, so prices 10000 and
										// 20000 give ,10000,20000, after the wrap below.
										ivs2 += item.getPrice() + ",";
										maxDefaultPriceView--;
									}
								}

								lineDatas.put(i + "_" + item.getPrice(), 0);
							}
						}
						
						if (pricesPi4Percent != null && pricesPi4Percent.size() > 0) {
							for (MerchantPriceStatisticHour item : pricesPi4Percent) {
								if (i == 0) {
									// Keys use the price as text, so piDatas2, lineDatas and
									// lineHeaders share the same spelling. The _per entry starts
									// at 1.0.
									piDatas2.put(item.getPrice() + "", item.getTotal1PayRevenue());
									piDatas2.put(item.getPrice() + "_per", (double)1);
								}
							}
						}
					}

					if (ivs2.length() > 0) {
						ivs2 = "," + ivs2;

						model.put("itemsView", ivs2);
					}

					if (pricesLine != null && pricesLine.size() > 0) {
						for (MerchantPriceStatisticHour item : pricesLine) {
							// Line rows write the price revenue at hour_price, with the hour
							// truncated to int.
							int i = (int) item.getHour();
							lineDatas
									.put(i + "_" + item.getPrice(),
											item.getTotal1PayRevenue());
						}
					}

					// Previous-day rows with total revenue at or below zero are skipped. Otherwise
					// the ratio is current over previous getTotal1PayRevenue minus one, for a
					// price present on the current side.
					if (pricesPiPass4Percent != null
							&& pricesPiPass4Percent.size() > 0) {
						for (MerchantPriceStatisticHour item : pricesPiPass4Percent) {
							if (item.getTotalRevenue() <= 0) {
								continue;
							}
							if (piDatas2.containsKey(item.getPrice() + "")) {
								double per = (Double) piDatas2
										.get(item.getPrice()
												+ "")
										/ item.getTotal1PayRevenue() - 1;
								piDatas2.put(item.getPrice() + "_per", per);
							}
						}
					}
				}
				else {
					// Daily price rows for the range, grouped by date and price for the line and
					// by price for totals.
					List<MerchantPriceStatisticDay> pricesLine = dashBoardDAO.getMcPriceDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, price, fromDate, endDate, "date, price");
					//get total for all 
					List<MerchantPriceStatisticDay> pricesPi = dashBoardDAO.getMcPriceDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, price, fromDate, endDate, "price");

					if(pricesPi != null && pricesPi.size() > 0){
						//sort by 1Pay revenue, descending
						Collections.sort(pricesPi, new Comparator<MerchantPriceStatisticDay>() {
							public int compare(MerchantPriceStatisticDay o1, MerchantPriceStatisticDay o2)
							{

								return Double.compare(o2.getTotal1PayRevenue(), o1.getTotal1PayRevenue());

							}

						}); 
					}
					
					model.put("pricesLine", pricesLine);
					model.put("pricesPi", pricesPi);

					// Daily slots run from fromDate for size + 1 days. piDatas2, lineHeaders and
					// the default itemsView are all filled on the first day's pass.
					int size = Utils.daysBetween(fromDate, endDate);
					lineDatas.put("size", size);
					
					// The comparison totals cover fromDate2 to endDate2 by price.
					List<MerchantPriceStatisticDay> pricesPiPass4Percent = dashBoardDAO.getMcPriceDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, price, fromDate2, endDate2, "price");
					
					boolean isDefaultPriceView = false;
					try {
						String[] itemsView = request
								.getParameterValues("itemView");
						isDefaultPriceView = (itemsView == null || itemsView.length == 0);
					} catch (Exception e) {

					}

					String ivs2 = "";

					int maxDefaultPriceView = 3;
					Date dd = fromDate;
					// Every ranked price is seeded with 0 for every day, keyed date_price, before
					// the daily rows are written.
					for (int i = 0; i <= size; i++) {
						String key = sdf.format(dd);
						times.add(key);

						dd = Utils.dateAdd(dd, 1);

						if (pricesPi != null && pricesPi.size() > 0) {
							for (MerchantPriceStatisticDay item : pricesPi) {
								if (i == 0) {
									lineHeaders.add(item.getPrice() + "");
									piDatas2.put(item.getPrice() + "", item.getTotal1PayRevenue());
									piDatas2.put(item.getPrice() + "_per", (double)1);

									if (isDefaultPriceView
											&& maxDefaultPriceView > 0) {
										ivs2 += item.getPrice() + ",";
										maxDefaultPriceView--;
									}
								}

								lineDatas.put(key + "_" + item.getPrice(), 0);
							}
						}
						
					}

					if (ivs2.length() > 0) {
						ivs2 = "," + ivs2;

						model.put("itemsView", ivs2);
					}

					if (pricesLine != null && pricesLine.size() > 0) {
						for (MerchantPriceStatisticDay item : pricesLine) {
							// Daily rows overwrite their seeded slot at dd/MM/yyyy_price.
							String key = sdf.format(item.getDate());
							lineDatas.put(key + "_" + item.getPrice(),
									item.getTotal1PayRevenue());
						}
					}
					
					if (pricesPiPass4Percent != null
							&& pricesPiPass4Percent.size() > 0) {
						for (MerchantPriceStatisticDay item : pricesPiPass4Percent) {
							if (item.getTotalRevenue() <= 0) {
								continue;
							}
							if (piDatas2.containsKey(item.getPrice() + "")) {
								double per = (Double) piDatas2
										.get(item.getPrice()
												+ "")
										/ item.getTotal1PayRevenue() - 1;
								piDatas2.put(item.getPrice() + "_per", per);
							}
						}
					}
				}

				lineDatas.put("times", times);

				model.put("lineDatas", lineDatas);
				model.put("lineHeaders", lineHeaders);
				model.put("piDatas2", piDatas2);
			} else if ("telco".equals(tab)) {
				ModelMap lineDatas = new ModelMap();
				ModelMap piDatas2 = new ModelMap();

				List<String> lineHeaders = new ArrayList<String>();

				List<String> times = new ArrayList<String>();

				if(isInDate){
					//telco table
					List<MerchantTelcoStatisticHour> telcosLine = dashBoardDAO.getMcTelcoHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, telco, inDate, "hour, telco");
					// Telco totals for inDate are grouped by telco and ranked descending by
					// getTotal1PayRevenue.
					List<MerchantTelcoStatisticHour> telcosPi = dashBoardDAO.getMcTelcoHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, telco, inDate, "telco");

					if(telcosPi != null && telcosPi.size() > 0){
						//sort by 1Pay revenue, descending
						Collections.sort(telcosPi, new Comparator<MerchantTelcoStatisticHour>() {
							public int compare(MerchantTelcoStatisticHour o1, MerchantTelcoStatisticHour o2)
							{

								return Double.compare(o2.getTotal1PayRevenue(), o1.getTotal1PayRevenue());

							}

						}); 
					}
					
					//check views, default view shows the top three items
					String ivs2 = "";
					int maxDefaultView = 3;
					boolean isDefaultView = false;
					try {
						String[] itemsView = request.getParameterValues("itemView");
						isDefaultView = (itemsView == null || itemsView.length == 0);
					} catch (Exception e) {
						
					}
					// The default top three telcos are taken only when no itemView was sent.
					for(MerchantTelcoStatisticHour item : telcosPi){
						if(isDefaultView && maxDefaultView > 0){
							ivs2 += item.getTelco() + ",";
							maxDefaultView--;
						}
					}
					
					if(ivs2.length() > 0){
						ivs2 = "," + ivs2;
						model.put("itemsView", ivs2);
					}

					//compare with the previous day up to the same hour
					Calendar cal = Calendar.getInstance();
					Date beforeDate = Utils.dateAdd(inDate, -1);
					int fromHour = 0;
					int toHour = 24;
					if(Utils.isSameDay(inDate, cal.getTime())){
						toHour = cal.get(Calendar.HOUR_OF_DAY) > 0 ? (cal.get(Calendar.HOUR_OF_DAY) - 1) : 0;
					}
					// The current side is windowed for today and is the ranked full-day list
					// otherwise. The previous day uses the same window.
					List<MerchantTelcoStatisticHour> telcosPi4Percent = Utils.isSameDay(inDate, cal.getTime()) ? dashBoardDAO.getMcTelcoHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, telco, inDate, fromHour, toHour, "`telco`") : telcosPi;  
					
					List<MerchantTelcoStatisticHour> telcosPiPass4Percent = dashBoardDAO.getMcTelcoHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, telco, beforeDate, fromHour, toHour, "telco");
					
					model.put("telcosLine", telcosLine);
					model.put("telcosPi", telcosPi);
	
					int size = 24;
					lineDatas.put("size", size);
	
					// Hourly telco slots use plain hour numbers like the content and price tabs,
					// keyed hour_telco, and headers are added on the first pass.
					for (int i = 0; i < size; i++) {
						times.add(i + "");
	
						if (telcosPi != null && telcosPi.size() > 0) {
							for (MerchantTelcoStatisticHour item : telcosPi) {
								if (i == 0) {
									lineHeaders.add(item.getTelco() + "");
								}
	
								lineDatas
										.put(i + "_" + item.getTelco(), 0);
							}
						}
						
						if (telcosPi4Percent != null && telcosPi4Percent.size() > 0) {
							for (MerchantTelcoStatisticHour item : telcosPi4Percent) {
								if (i == 0) {
									// Each telco starts with its current revenue and a _per of
									// 1.0, which stays when the previous day has no usable row.
									piDatas2.put(item.getTelco() + "", item.getTotal1PayRevenue());
									piDatas2.put(item.getTelco() + "_per", (double)1);
								}
							}
						}
					}
	
					if (telcosLine != null && telcosLine.size() > 0) {
						for (MerchantTelcoStatisticHour item : telcosLine) {
							int i = (int) item.getHour();
							lineDatas.put(i + "_" + item.getTelco(),
											item.getTotal1PayRevenue());
						}
					}
					
					// The ratio is current over previous getTotal1PayRevenue minus one, skipping
					// previous rows with total revenue at or below zero.
					if (telcosPiPass4Percent != null && telcosPiPass4Percent.size() > 0) {
						for (MerchantTelcoStatisticHour item : telcosPiPass4Percent) {
							if (item.getTotalRevenue() <= 0) {
								continue;
							}
							if (piDatas2.containsKey(item.getTelco() + "")) {
								double per = (Double) piDatas2
										.get(item.getTelco()
												+ "")
										/ item.getTotal1PayRevenue() - 1;
								piDatas2.put(item.getTelco() + "_per", per);
							}
						}
					}
				}
				else {
					// Daily telco rows for the range, grouped by date and telco for the line and
					// by telco for totals.
					List<MerchantTelcoStatisticDay> telcosLine = dashBoardDAO.getMcTelcoDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, telco, fromDate, endDate, "date, telco");
					//get total for all 
					List<MerchantTelcoStatisticDay> telcosPi = dashBoardDAO.getMcTelcoDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, telco, fromDate, endDate, "telco");

					if(telcosPi != null && telcosPi.size() > 0){
						//sort by 1Pay revenue, descending
						Collections.sort(telcosPi, new Comparator<MerchantTelcoStatisticDay>() {
							public int compare(MerchantTelcoStatisticDay o1, MerchantTelcoStatisticDay o2)
							{

								return Double.compare(o2.getTotal1PayRevenue(), o1.getTotal1PayRevenue());

							}

						}); 
					}
					
					//check views, default view shows the top three items
					String ivs2 = "";
					int maxDefaultView = 3;
					boolean isDefaultView = false;
					try {
						String[] itemsView = request.getParameterValues("itemView");
						isDefaultView = (itemsView == null || itemsView.length == 0);
					} catch (Exception e) {
						
					}
					
					if(telcosPi != null && telcosPi.size() > 0){
						for(MerchantTelcoStatisticDay item : telcosPi){
							if(isDefaultView && maxDefaultView > 0){
								ivs2 += item.getTelco() + ",";
								maxDefaultView--;
							}
						}
					}
					
					if(ivs2.length() > 0){
						ivs2 = "," + ivs2;
						model.put("itemsView", ivs2);
					}
					
					
					model.put("telcosLine", telcosLine);
					model.put("telcosPi", telcosPi);

					// size sets the inclusive day loop below and is stored in lineDatas for the
					// view.
					int size = Utils.daysBetween(fromDate, endDate);
					lineDatas.put("size", size);

					// The comparison totals cover fromDate2 to endDate2 by telco.
					List<MerchantTelcoStatisticDay> telcosPiPass4Percent = dashBoardDAO.getMcTelcoDays(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, telco, fromDate2, endDate2, "telco");
					Date dd = fromDate;
					for (int i = 0; i <= size; i++) {
						String key = sdf.format(dd);
						times.add(key);

						dd = Utils.dateAdd(dd, 1);
						if (telcosPi != null && telcosPi.size() > 0) {
							for (MerchantTelcoStatisticDay item : telcosPi) {
								if (i == 0) {
									lineHeaders.add(item.getTelco() + "");
									piDatas2.put(item.getTelco() + "", item.getTotal1PayRevenue());
									piDatas2.put(item.getTelco() + "_per", (double)1);
								}

								lineDatas.put(key + "_"
										+ item.getTelco(), 0);
							}
						}
					}

					// Daily rows write the telco revenue at dd/MM/yyyy_telco.
					if (telcosLine != null && telcosLine.size() > 0) {
						for (MerchantTelcoStatisticDay item : telcosLine) {
							String key = sdf.format(item.getDate());
							lineDatas
									.put(key + "_" + item.getTelco(),
											item.getTotal1PayRevenue());
						}
					}
					
					// Same ratio rule as the hourly telco case, against the comparison range.
					if (telcosPiPass4Percent != null
							&& telcosPiPass4Percent.size() > 0) {
						for (MerchantTelcoStatisticDay item : telcosPiPass4Percent) {
							if (item.getTotalRevenue() <= 0) {
								continue;
							}
							if (piDatas2.containsKey(item.getTelco() + "")) {
								double per = (Double) piDatas2
										.get(item.getTelco()
												+ "")
										/ item.getTotal1PayRevenue() - 1;
								piDatas2.put(item.getTelco() + "_per", per);
							}
						}
					}
				}

				lineDatas.put("times", times);

				model.put("lineDatas", lineDatas);
				model.put("lineHeaders", lineHeaders);
				model.put("piDatas2", piDatas2);
			} else if ("merchant".equals(tab)
					|| "new_merchant".equals(tab)
					|| "provider".equals(tab)
					|| "merchant_policy".equals(tab)
					|| "merchant_contract".equals(tab)
					|| "service".equals(tab)) {
				// Six tabs share this path: merchant, new_merchant, provider, merchant_policy,
				// merchant_contract and service. Each reads MerchantProvider statistics grouped by
				// its own column, and the same if-chain picks that column's value from each row as
				// the series key.
				ModelMap lineDatas = new ModelMap();
				ModelMap piDatas2 = new ModelMap();

				// newMerchants lists merchants found by accountDAO.findMerchants between the start
				// and end of the selected day or range. It is computed for all six tabs but read
				// only by new_merchant.
				List<String> lineHeaders = new ArrayList<String>();
				
				//merchants created within the selected range
				List<String> newMerchants = accountDAO.findMerchants(isInDate ? Utils.getStartOfDay(inDate) : Utils.getStartOfDay(fromDate), isInDate ? Utils.getEndOfDay(inDate) : Utils.getEndOfDay(endDate), 0, 0);
				
				if(isInDate){
					// In single-day mode the line list groups hourly rows by date, hour and the
					// tab's column.
					List<MerchantProviderStatisticHour> merchantProviderLine = null;
					if ("merchant".equals(tab))
						merchantProviderLine = dashBoardDAO
								.getMerchantProviderStatisticHours(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`date`,`hour`, `merchant`");
					
					else if ("new_merchant".equals(tab)){
						if(newMerchants != null && newMerchants.size() > 0){
							merchantProviderLine = dashBoardDAO
									.getMerchantProviderStatisticHours(account, chargingService,
											department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`date`,`hour`, `merchant`");
							
							//filter only with new merchant
							List<MerchantProviderStatisticHour> temp = new ArrayList<MerchantProviderStatisticHour>();
							// Each row is compared with the new merchants, ignoring case, until
							// the first match, so row order is kept. With no new merchants the
							// list stays null.
							for(MerchantProviderStatisticHour stat : merchantProviderLine){
								for(String newMerchant : newMerchants){
									if(newMerchant.equalsIgnoreCase(stat.getMerchant())){
										temp.add(stat);
										break;
									}
								}
							}
							
							merchantProviderLine = temp;
						}
						
						
					} else if ("provider".equals(tab))
						merchantProviderLine = dashBoardDAO
								.getMerchantProviderStatisticHours(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`date`,`hour`, `payment_provider`");
					
					else if ("merchant_policy".equals(tab))
						merchantProviderLine = dashBoardDAO
								.getMerchantProviderStatisticHours(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`date`,`hour`, `merchant_policy`");
					else if ("merchant_contract".equals(tab))
						merchantProviderLine = dashBoardDAO
								.getMerchantProviderStatisticHours(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`date`,`hour`, `merchant_contract`");
					else if ("service".equals(tab))
						merchantProviderLine = dashBoardDAO
								.getMerchantProviderStatisticHours(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`date`,`hour`, `charging_service`");

					// The totals list groups the whole day by the tab's column alone, and for
					// new_merchant it is filtered the same way.
					List<MerchantProviderStatisticHour> merchantProviderPi = null;

					if ("merchant".equals(tab))
						merchantProviderPi = dashBoardDAO
								.getMerchantProviderStatisticHours(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`merchant`");
					
					else if ("new_merchant".equals(tab)){
						if(newMerchants != null && newMerchants.size() > 0){
							merchantProviderPi = dashBoardDAO
									.getMerchantProviderStatisticHours(account, chargingService,
											department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`merchant`");
						
							//filter only with new merchant
							List<MerchantProviderStatisticHour> temp = new ArrayList<MerchantProviderStatisticHour>();
							for(MerchantProviderStatisticHour stat : merchantProviderPi){
								for(String newMerchant : newMerchants){
									if(newMerchant.equalsIgnoreCase(stat.getMerchant())){
										temp.add(stat);
										break;
									}
								}
							}
							
							merchantProviderPi = temp;
						}
					} else if ("provider".equals(tab))
						merchantProviderPi = dashBoardDAO
								.getMerchantProviderStatisticHours(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`payment_provider`");
					
					else if ("merchant_policy".equals(tab))
						merchantProviderPi = dashBoardDAO
								.getMerchantProviderStatisticHours(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`merchant_policy`");
					else if ("merchant_contract".equals(tab))
						merchantProviderPi = dashBoardDAO
								.getMerchantProviderStatisticHours(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`merchant_contract`");
					else if ("service".equals(tab))
						merchantProviderPi = dashBoardDAO
								.getMerchantProviderStatisticHours(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, "`charging_service`");

					
					// The totals are ranked descending by getTotal1PayRevenue and put in the model
					// unchanged apart from the sort.
					if(merchantProviderPi != null && merchantProviderPi.size() > 0){
						//sort by 1Pay revenue, descending
						Collections.sort(merchantProviderPi, new Comparator<MerchantProviderStatisticHour>() {
							public int compare(MerchantProviderStatisticHour o1, MerchantProviderStatisticHour o2)
							{

								return Double.compare(o2.getTotal1PayRevenue(), o1.getTotal1PayRevenue());

							}

						}); 
					}
					
					// The raw totals and line rows go to the model next to the chart maps built
					// below.
					model.put("merchantProviderPi", merchantProviderPi);
					model.put("merchantProviderLine", merchantProviderLine);
					
					//compare with the previous day up to the same hour
					Calendar cal = Calendar.getInstance();
					// The comparison mirrors the other tabs: previous day, with hours fromHour to
					// toHour when inDate is today, and the whole day otherwise.
					Date beforeDate = Utils.dateAdd(inDate, -1);
					int fromHour = 0;
					int toHour = 24;
					if(Utils.isSameDay(inDate, cal.getTime())){
						toHour = cal.get(Calendar.HOUR_OF_DAY) > 0 ? (cal.get(Calendar.HOUR_OF_DAY) - 1) : 0;
					}
					
					// The current side starts as the same list object as merchantProviderPi. When
					// inDate is not today, the sort below reorders that shared list, in the same
					// order it already has.
					List<MerchantProviderStatisticHour> merchantProviderPi4Percent = merchantProviderPi;
					List<MerchantProviderStatisticHour> merchantProviderPiPass4Percent = null;
					if ("merchant".equals(tab)) {
						//get for past percents
						merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, beforeDate, fromHour, toHour, "`merchant`");
						
						//get for current percents
						if(Utils.isSameDay(inDate, cal.getTime())){
							merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, fromHour, toHour, "`merchant`");
						}
						
					} else if ("new_merchant".equals(tab)) {
						// For new_merchant both comparison sides are filtered to the new
						// merchants. With none, the pass list stays null and no ratio is computed.
						if(newMerchants != null && newMerchants.size() > 0){
							//get for past percents
							merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, beforeDate, fromHour, toHour, "`merchant`");
							//filter only with new merchant
							List<MerchantProviderStatisticHour> temp = new ArrayList<MerchantProviderStatisticHour>();
							for(MerchantProviderStatisticHour stat : merchantProviderPiPass4Percent){
								for(String newMerchant : newMerchants){
									if(newMerchant.equalsIgnoreCase(stat.getMerchant())){
										temp.add(stat);
										break;
									}
								}
							}
							
							merchantProviderPiPass4Percent = temp;
							
							//get for current percents
							if(Utils.isSameDay(inDate, cal.getTime())){
								merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, fromHour, toHour, "`merchant`");
								//filter only with new merchant
								temp = new ArrayList<MerchantProviderStatisticHour>();
								for(MerchantProviderStatisticHour stat : merchantProviderPi4Percent){
									for(String newMerchant : newMerchants){
										if(newMerchant.equalsIgnoreCase(stat.getMerchant())){
											temp.add(stat);
											break;
										}
									}
								}
								
								merchantProviderPi4Percent = temp;
							}
						}
					} else if ("provider".equals(tab)) {
						//get for past percents
						merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, beforeDate, fromHour, toHour, "`payment_provider`");
						
						//get for current percents
						if(Utils.isSameDay(inDate, cal.getTime())){
							merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, fromHour, toHour, "`payment_provider`");
						}
					} else if ("merchant_policy".equals(tab)) {
						//get for past percents
						merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, beforeDate, fromHour, toHour, "`merchant_policy`");
						
						//get for current percents
						if(Utils.isSameDay(inDate, cal.getTime())){
							merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, fromHour, toHour, "`merchant_policy`");
						}
					} else if ("merchant_contract".equals(tab)) {
						//get for past percents
						merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, beforeDate, fromHour, toHour, "`merchant_contract`");
						
						//get for current percents
						if(Utils.isSameDay(inDate, cal.getTime())){
							merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, fromHour, toHour, "`merchant_contract`");
						}
					} else if ("service".equals(tab)) {
						//get for past percents
						merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, beforeDate, fromHour, toHour, "`charging_service`");
						
						//get for current percents
						if(Utils.isSameDay(inDate, cal.getTime())){
							merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account, chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, inDate, fromHour, toHour, "`charging_service`");
						}
					}
					
					// Both comparison lists are ranked descending by getTotal1PayRevenue. The
					// current list's order fixes the header order and which three keys become the
					// default itemsView.
					if(merchantProviderPi4Percent != null && merchantProviderPi4Percent.size() > 0){
						//sort by 1Pay revenue, descending
						Collections.sort(merchantProviderPi4Percent, new Comparator<MerchantProviderStatisticHour>() {
							public int compare(MerchantProviderStatisticHour o1, MerchantProviderStatisticHour o2)
							{

								return Double.compare(o2.getTotal1PayRevenue(), o1.getTotal1PayRevenue());

							}

						}); 
					}
					
					if(merchantProviderPiPass4Percent != null && merchantProviderPiPass4Percent.size() > 0){
						//sort by 1Pay revenue, descending
						Collections.sort(merchantProviderPiPass4Percent, new Comparator<MerchantProviderStatisticHour>() {
							public int compare(MerchantProviderStatisticHour o1, MerchantProviderStatisticHour o2)
							{

								return Double.compare(o2.getTotal1PayRevenue(), o1.getTotal1PayRevenue());

							}

						});
					}
					
					//check views, default view shows the top three items
					String ivs2 = "";
					int maxDefaultView = 3;
					boolean isDefaultView = false;
					try {
						String[] itemsView = request.getParameterValues("itemView");
						isDefaultView = (itemsView == null || itemsView.length == 0);
					} catch (Exception e) {
						
					}
					// Hourly headers come from the windowed current list, not from
					// merchantProviderPi. tempMap records keys already seen, so each key enters
					// lineHeaders once, while piDatas2 keeps the last row's revenue for a repeated
					// key.
					String mapKey = "";
					Map<String, String> tempMap = new HashMap<String, String>();
					if (merchantProviderPi4Percent != null && merchantProviderPi4Percent.size() > 0) {
						for (MerchantProviderStatisticHour item : merchantProviderPi4Percent) {
							mapKey = "";
							if ("merchant".equals(tab))
								mapKey = item.getMerchant();
							else if ("new_merchant".equals(tab))
								mapKey = item.getMerchant();
							else if ("provider".equals(tab))
								mapKey = item.getPaymentProvider();
							else if ("merchant_policy".equals(tab))
								mapKey = item.getMerchantPolicy();
							else if ("merchant_contract".equals(tab))
								mapKey = item.getMerchantContract();
							else if ("service".equals(tab))
								mapKey = item.getChargingService();

							// A key's first appearance fixes its header position and, under the
							// default view, counts toward the three items.
							if(!tempMap.containsKey(mapKey)){
								lineHeaders.add(mapKey);
								tempMap.put(mapKey, "");
								if(isDefaultView && maxDefaultView > 0){
									ivs2 += mapKey + ",";
									maxDefaultView--;
								}
							}
							
							piDatas2.put(mapKey, item.getTotal1PayRevenue());
							piDatas2.put(mapKey + "_per", (double)1);
						}
					}
					
					if(ivs2.length() > 0){
						ivs2 = "," + ivs2;
						model.put("itemsView", ivs2);
					}
					
					// For each previous-day row with positive total revenue whose key is on the
					// current side, the ratio replaces the 1.0. Example: 90 against 60 gives 0.5.
					if(merchantProviderPiPass4Percent != null && merchantProviderPiPass4Percent.size() > 0) {
						for (MerchantProviderStatisticHour item : merchantProviderPiPass4Percent) {
							mapKey = "";
							if ("merchant".equals(tab))
								mapKey = item.getMerchant();
							else if ("new_merchant".equals(tab))
								mapKey = item.getMerchant();
							else if ("provider".equals(tab))
								mapKey = item.getPaymentProvider();
							else if ("merchant_policy".equals(tab))
								mapKey = item.getMerchantPolicy();
							else if ("merchant_contract".equals(tab))
								mapKey = item.getMerchantContract();
							else if ("service".equals(tab))
								mapKey = item.getChargingService();
							
							if(item.getTotalRevenue() <= 0){
								continue;
							}
							if(piDatas2.containsKey(mapKey)){
								double per = (Double) piDatas2.get(mapKey)/item.getTotal1PayRevenue() - 1;
								piDatas2.put(mapKey + "_per", per);
							}
						}
					}
	
					// Hourly labels here carry an h suffix, 0h to 23h, unlike the content, price
					// and telco tabs. Every header gets 0 at every hour.
					int size = 24;
					lineDatas.put("size", size);
					List<String> times = new ArrayList<String>();
					for (int i = 0; i < size; i++) {
						String key = i + "h";
						times.add(key);

						for(String header : lineHeaders){
							lineDatas.put(key + "_"
									+ header, 0);
						}
					}
	
					lineDatas.put("times", times);
	
					// A null line list, as for new_merchant with no new merchants, becomes an
					// empty list so the loop below simply does nothing.
					if (merchantProviderLine == null) merchantProviderLine = new ArrayList<MerchantProviderStatisticHour>();
					// Each row writes its getTotal1PayRevenue at hour_key, with the hour truncated
					// to int. A later row with the same hour and key replaces the earlier value
					// rather than adding to it.
					for (MerchantProviderStatisticHour item : merchantProviderLine) {
						String key = (int) item.getHour() + "h";
						
						if ("merchant".equals(tab))
							lineDatas.put(key + "_" + item.getMerchant(),
									item.getTotal1PayRevenue());
						else if ("new_merchant".equals(tab))
							lineDatas.put(key + "_" + item.getMerchant(),
									item.getTotal1PayRevenue());
						else if ("provider".equals(tab))
							lineDatas.put(key + "_" + item.getPaymentProvider(), item.getTotal1PayRevenue());
						else if ("merchant_policy".equals(tab))
							lineDatas.put(key + "_" + item.getMerchantPolicy(),
									item.getTotal1PayRevenue());
						else if ("merchant_contract".equals(tab))
							lineDatas.put(key + "_" + item.getMerchantContract(),
									item.getTotal1PayRevenue());
						else if ("service".equals(tab))
							lineDatas.put(key + "_" + item.getChargingService(),
									item.getTotal1PayRevenue());
	
					}
				}
				else {
					// Range mode groups daily rows by date and the tab's column for the line.
					// new_merchant applies the same case-insensitive filter.
					List<MerchantProviderStatisticDay> merchantProviderLine = null;
					if ("merchant".equals(tab))
						merchantProviderLine = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`date`, `merchant`");
					
					else if ("new_merchant".equals(tab)){
						if(newMerchants != null && newMerchants.size() > 0){
							merchantProviderLine = dashBoardDAO
									.getMerchantProviderStatisticDays(account, chargingService,
											department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`date`, `merchant`");
							
							//filter only with new merchant
							List<MerchantProviderStatisticDay> temp = new ArrayList<MerchantProviderStatisticDay>();
							for(MerchantProviderStatisticDay stat : merchantProviderLine){
								for(String newMerchant : newMerchants){
									if(newMerchant.equalsIgnoreCase(stat.getMerchant())){
										temp.add(stat);
										break;
									}
								}
							}
							
							merchantProviderLine = temp;
						}
					} else if ("provider".equals(tab))
						merchantProviderLine = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`date`, `payment_provider`");
					
					else if ("merchant_policy".equals(tab))
						merchantProviderLine = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`date`, `merchant_policy`");
					else if ("merchant_contract".equals(tab))
						merchantProviderLine = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`date`, `merchant_contract`");
					else if ("service".equals(tab))
						merchantProviderLine = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`date`, `charging_service`");

					// Range totals group fromDate to endDate by the tab's column alone, filtered
					// to new merchants for new_merchant.
					List<MerchantProviderStatisticDay> merchantProviderPi = null;

					if ("merchant".equals(tab))
						merchantProviderPi = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`merchant`");
					
					else if ("new_merchant".equals(tab)){
						if(newMerchants != null && newMerchants.size() > 0){
							merchantProviderPi = dashBoardDAO
									.getMerchantProviderStatisticDays(account, chargingService,
											department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`merchant`");
						
							//filter only with new merchant
							List<MerchantProviderStatisticDay> temp = new ArrayList<MerchantProviderStatisticDay>();
							for(MerchantProviderStatisticDay stat : merchantProviderPi){
								for(String newMerchant : newMerchants){
									if(newMerchant.equalsIgnoreCase(stat.getMerchant())){
										temp.add(stat);
										break;
									}
								}
							}
							
							merchantProviderPi = temp;
						}
					} else if ("provider".equals(tab))
						merchantProviderPi = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`payment_provider`");
					
					else if ("merchant_policy".equals(tab))
						merchantProviderPi = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`merchant_policy`");
					else if ("merchant_contract".equals(tab))
						merchantProviderPi = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`merchant_contract`");
					else if ("service".equals(tab))
						merchantProviderPi = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate, endDate, "`charging_service`");

					
					// The totals are ranked descending by getTotal1PayRevenue before they go to
					// the model.
					if(merchantProviderPi != null && merchantProviderPi.size() > 0){
						//sort by 1Pay revenue, descending
						Collections.sort(merchantProviderPi, new Comparator<MerchantProviderStatisticDay>() {
							public int compare(MerchantProviderStatisticDay o1, MerchantProviderStatisticDay o2)
							{

								return Double.compare(o2.getTotal1PayRevenue(), o1.getTotal1PayRevenue());

							}

						}); 
					}
					
					model.put("merchantProviderPi", merchantProviderPi);
					model.put("merchantProviderLine", merchantProviderLine);
	
					// size counts the days for the inclusive label loop below and is stored in
					// lineDatas.
					int size = Utils.daysBetween(fromDate, endDate);
					lineDatas.put("size", size);
					
					// The comparison totals cover fromDate2 to endDate2 grouped by the tab's
					// column, and are filtered to new merchants for new_merchant.
					List<MerchantProviderStatisticDay> merchantProviderPiPass4Percent = null;

					if ("merchant".equals(tab))
						merchantProviderPiPass4Percent = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate2, endDate2, "`merchant`");
					
					else if ("new_merchant".equals(tab)){
						if(newMerchants != null && newMerchants.size() > 0){
							merchantProviderPiPass4Percent = dashBoardDAO
									.getMerchantProviderStatisticDays(account, chargingService,
											department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate2, endDate2, "`merchant`");
						
							//filter only with new merchant
							List<MerchantProviderStatisticDay> temp = new ArrayList<MerchantProviderStatisticDay>();
							for(MerchantProviderStatisticDay stat : merchantProviderPiPass4Percent){
								for(String newMerchant : newMerchants){
									if(newMerchant.equalsIgnoreCase(stat.getMerchant())){
										temp.add(stat);
										break;
									}
								}
							}
							
							merchantProviderPiPass4Percent = temp;
						}
					} else if ("provider".equals(tab))
						merchantProviderPiPass4Percent = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate2, endDate2, "`payment_provider`");
					
					else if ("merchant_policy".equals(tab))
						merchantProviderPiPass4Percent = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate2, endDate2, "`merchant_policy`");
					else if ("merchant_contract".equals(tab))
						merchantProviderPiPass4Percent = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate2, endDate2, "`merchant_contract`");
					else if ("service".equals(tab))
						merchantProviderPiPass4Percent = dashBoardDAO
								.getMerchantProviderStatisticDays(account, chargingService,
										department, merchant, merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy, fromDate2, endDate2, "`charging_service`");
					
					// The ranking only sets the order in which ratios are written; a key repeated
					// in this list ends with the ratio of its last row.
					if(merchantProviderPiPass4Percent != null && merchantProviderPiPass4Percent.size() > 0){
						//sort by total revenue, descending
						Collections.sort(merchantProviderPiPass4Percent, new Comparator<MerchantProviderStatisticDay>() {
							public int compare(MerchantProviderStatisticDay o1, MerchantProviderStatisticDay o2)
							{

								return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());

							}

						});
					}
					
					//check views, default view shows the top three items
					String ivs2 = "";
					int maxDefaultView = 3;
					boolean isDefaultView = false;
					try {
						String[] itemsView = request.getParameterValues("itemView");
						isDefaultView = (itemsView == null || itemsView.length == 0);
					} catch (Exception e) {
						
					}
					// In range mode the headers, default itemsView and piDatas2 come from the
					// full-range totals list. A repeated key keeps its first header position and
					// the last row's revenue.
					String mapKey = "";
					Map<String, String> tempMap = new HashMap<String, String>();
					if (merchantProviderPi != null && merchantProviderPi.size() > 0) {
						for (MerchantProviderStatisticDay item : merchantProviderPi) {
							mapKey = "";
							if ("merchant".equals(tab))
								mapKey = item.getMerchant();
							else if ("new_merchant".equals(tab))
								mapKey = item.getMerchant();
							else if ("provider".equals(tab))
								mapKey = item.getPaymentProvider();
							else if ("merchant_policy".equals(tab))
								mapKey = item.getMerchantPolicy();
							else if ("merchant_contract".equals(tab))
								mapKey = item.getMerchantContract();
							else if ("service".equals(tab))
								mapKey = item.getChargingService();

							if(!tempMap.containsKey(mapKey)){
								lineHeaders.add(mapKey);
								tempMap.put(mapKey, "");
								if(isDefaultView && maxDefaultView > 0){
									ivs2 += mapKey + ",";
									maxDefaultView--;
								}
							}
							
							piDatas2.put(mapKey, item.getTotal1PayRevenue());
							piDatas2.put(mapKey + "_per", (double)1);
						}
					}
					
					if(ivs2.length() > 0){
						ivs2 = "," + ivs2;
						model.put("itemsView", ivs2);
					}
					
					// Each key on both sides gets current over previous getTotal1PayRevenue minus
					// one. Previous rows with total revenue at or below zero leave the 1.0 in
					// place.
					if(merchantProviderPiPass4Percent != null && merchantProviderPiPass4Percent.size() > 0) {
						for (MerchantProviderStatisticDay item : merchantProviderPiPass4Percent) {
							mapKey = "";
							if ("merchant".equals(tab))
								mapKey = item.getMerchant();
							else if ("new_merchant".equals(tab))
								mapKey = item.getMerchant();
							else if ("provider".equals(tab))
								mapKey = item.getPaymentProvider();
							else if ("merchant_policy".equals(tab))
								mapKey = item.getMerchantPolicy();
							else if ("merchant_contract".equals(tab))
								mapKey = item.getMerchantContract();
							else if ("service".equals(tab))
								mapKey = item.getChargingService();
							
							if(item.getTotalRevenue() <= 0){
								continue;
							}
							if(piDatas2.containsKey(mapKey)){
								double per = (Double) piDatas2.get(mapKey)/item.getTotal1PayRevenue() - 1;
								piDatas2.put(mapKey + "_per", per);
							}
						}
					}
					
					// Daily labels run from fromDate for size + 1 days as dd/MM/yyyy, and each
					// header is seeded with 0 at every label.
					List<String> times = new ArrayList<String>();
					Date dd = fromDate;
					for (int i = 0; i <= size; i++) {
						String key = sdf.format(dd);
						times.add(key);

						dd = Utils.dateAdd(dd, 1);

						for(String header : lineHeaders){
							lineDatas.put(key + "_"
									+ header, 0);
						}
					}
	
					lineDatas.put("times", times);
	
					// A null line list becomes empty. Each row then overwrites its date_key slot,
					// and a later duplicate replaces the earlier value.
					if (merchantProviderLine == null) merchantProviderLine = new ArrayList<MerchantProviderStatisticDay>();
					for (MerchantProviderStatisticDay item : merchantProviderLine) {
						String key = sdf.format(item.getDate());
						
						if ("merchant".equals(tab))
							lineDatas.put(key + "_" + item.getMerchant(),
									item.getTotal1PayRevenue());
						else if ("new_merchant".equals(tab))
							lineDatas.put(key + "_" + item.getMerchant(),
									item.getTotal1PayRevenue());
						else if ("provider".equals(tab))
							lineDatas.put(key + "_" + item.getPaymentProvider(), item.getTotal1PayRevenue());
						else if ("merchant_policy".equals(tab))
							lineDatas.put(key + "_" + item.getMerchantPolicy(),
									item.getTotal1PayRevenue());
						else if ("merchant_contract".equals(tab))
							lineDatas.put(key + "_" + item.getMerchantContract(),
									item.getTotal1PayRevenue());
						else if ("service".equals(tab))
							lineDatas.put(key + "_" + item.getChargingService(),
									item.getTotal1PayRevenue());
	
					}
				}
				
				// The six grouped tabs share one set of chart entries, since only one tab branch
				// runs per request.
				model.put("lineDatas", lineDatas);
				model.put("lineHeaders", lineHeaders);
				model.put("piDatas2", piDatas2);
			}
			
			// Totals go to the model for every tab, and stay 0 when the summary block failed
			// early.
			model.put("totalRevenueSummary", totalRevenueSummary);
			model.put("totalMerchantRevenueSummary", totalMerchantRevenueSummary);
			model.put("totalProviderRevenueSummary", totalProviderRevenueSummary);
			model.put("total1PayRevenueSummary", total1PayRevenueSummary);
			
			model.put("totalRevenueSummary4Percent", totalRevenueSummary4Percent);
			model.put("totalMerchantRevenueSummary4Percent", totalMerchantRevenueSummary4Percent);
			model.put("totalProviderRevenueSummary4Percent", totalProviderRevenueSummary4Percent);
			model.put("total1PayRevenueSummary4Percent", total1PayRevenueSummary4Percent);
			
			model.put("totalPassRevenueSummary4Percent", totalPassRevenueSummary4Percent);
			model.put("totalPassMerchantRevenueSummary4Percent", totalPassMerchantRevenueSummary4Percent);
			model.put("totalPassProviderRevenueSummary4Percent", totalPassProviderRevenueSummary4Percent);
			model.put("totalPass1PayRevenueSummary4Percent", totalPass1PayRevenueSummary4Percent);
			
			// Department maps list configured departments first in array order. The 4Percent
			// entries may be the very same map objects as these, as set in the summary block.
			model.put("mapDeptTotalRevenue", mapDeptTotalRevenue);
			model.put("mapDeptTotalMerchantRevenue", mapDeptTotalMerchantRevenue);
			model.put("mapDeptTotalProviderRevenue", mapDeptTotalProviderRevenue);
			model.put("mapDeptTotal1PayRevenue", mapDeptTotal1PayRevenue);
			
			model.put("mapDeptTotalRevenue4Percent", mapDeptTotalRevenue4Percent);
			model.put("mapDeptTotalMerchantRevenue4Percent", mapDeptTotalMerchantRevenue4Percent);
			model.put("mapDeptTotalProviderRevenue4Percent", mapDeptTotalProviderRevenue4Percent);
			model.put("mapDeptTotal1PayRevenue4Percent", mapDeptTotal1PayRevenue4Percent);
			
			model.put("mapDeptTotalPassRevenue4Percent", mapDeptTotalPassRevenue4Percent);
			model.put("mapDeptTotalPassMerchantRevenue4Percent", mapDeptTotalPassMerchantRevenue4Percent);
			model.put("mapDeptTotalPassProviderRevenue4Percent", mapDeptTotalPassProviderRevenue4Percent);
			model.put("mapDeptTotalPass1PayRevenue4Percent", mapDeptTotalPass1PayRevenue4Percent);
			
			// Only the merchant-manager total revenue map is reordered, through
			// MapUtil.sortMapByValues with true. The other three keep first-met order, so they
			// must be paired with it by manager name, not by position.
			model.put("mapMerchantManagerTotalRevenue", MapUtil.sortMapByValues(mapMerchantManagerTotalRevenue, true));
			model.put("mapMerchantManagerTotalMerchantRevenue", mapMerchantManagerTotalMerchantRevenue);
			model.put("mapMerchantManagerTotalProviderRevenue", mapMerchantManagerTotalProviderRevenue);
			model.put("mapMerchantManagerTotal1PayRevenue", mapMerchantManagerTotal1PayRevenue);
			
			model.put("mapDeptAccountManager", mapDeptAccountManager);
			model.put("mapDeptQuotaRevenue", mapDeptQuotaRevenue);
			
			
		} catch (Exception e) {
			// Any failure after the session read ends here. The stack trace is printed and the
			// view is returned with the model as filled so far, without any error entry.
			e.printStackTrace();
		}

		// The view name comes from getWebView, and the ModelMap is handed to it as one object
		// named model.
		return new ModelAndView(getWebView(), "model", model);
	}
}
