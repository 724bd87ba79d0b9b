/*
 * Builds a dashboard model for staff only. It compares the sales figures of a chosen date range
 * with two references: a quarter's daily averages, and fixed quarterly targets for each
 * department. handleRequest reads the range and the filters, then queries daily merchant-provider
 * statistics through dashBoardDAO. It totals billing, revenue, merchant revenue, provider revenue
 * and the remaining revenue for the whole system, for each department and for each merchant owner.
 * The quarter figures come from calulateQuarterAverageMap, whose result is kept per quarter in a
 * static cache shared by all requests, and are multiplied by the number of days in the range.
 * Target figures come from the static mapDepartmentKPIPerQuarter table; the getKPI helpers spread
 * each target evenly over its quarter's days and add it up day by day.
 */
package vn.bravotra.web.secure.controllers;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.cache.dynacache.PassiveDynaCache;
import vn.bravotra.cache.dynacache.PassiveDynaHashTableCache;
import vn.bravotra.common.MapUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.dashboard.dao.DashBoardDAO;
import vn.bravotra.pojos.MerchantProviderStatisticDay;
import vn.bravotra.utils.Utils;

public class KpiDashboardController extends AbstractProtectedController {

	/**
	 * Source of all statistics, department, head and staff lookups. Every aggregation in this
	 * class calls it, so the setter must run before any request is handled.
	 */
	private DashBoardDAO dashBoardDAO;

	public void setDashBoardDAO(DashBoardDAO dashBoardDAO) {
		this.dashBoardDAO = dashBoardDAO;
	}

	@SuppressWarnings("unused")
	private void printStringMap(Map<String, String> unsortMap) {
		// Convert Map to TreeMap
		Map<String, String> treeMap = new TreeMap<String, String>(unsortMap);

		for (Map.Entry<String, String> entry : treeMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
		}
	}

	@SuppressWarnings("unused")
	private void printMap(Map<String, Double> unsortMap) {
		// Convert Map to TreeMap
		Map<String, Double> treeMap = new TreeMap<String, Double>(unsortMap);

		for (Map.Entry<String, Double> entry : treeMap.entrySet()) {
			String key = entry.getKey();
			Double value = entry.getValue();
		}
	}

	/**
	 * Minimum merchant revenue for a merchant row to count as billable. The comparison is >=, so a
	 * row with exactly 500000 counts.
	 */
	private static double BILLABLE_MERCHANT_REVNUE_RANGE = 500000D;
	/**
	 * Static, so one cache serves every instance and request. It holds one average map per quarter
	 * under the key quarter_<n>_average_map.
	 */
	private static PassiveDynaCache passiveDynaCache = new PassiveDynaHashTableCache();

	/**
	 * Computes, for one quarter number, totals and per-day averages that handleRequest later
	 * scales by the range length. System keys take the form quarter_<q>_<metric> and department
	 * keys quarter_<q>_<dept>_<metric>. A cached map is returned as is, so its figures can be up
	 * to one cache lifetime old. The unchecked cast is needed because the cache hands back an
	 * untyped item.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Double> calulateQuarterAverageMap(int quarter) {

		Map<String, Double> mapAverage = null;
		String cacheKey = new StringBuilder().append("quarter_")
				.append(quarter).append("_average_map").toString();

		mapAverage = (Map<String, Double>) passiveDynaCache
				.getCachedItem(cacheKey);

		// On a cache hit, all three statistics queries below are skipped.
		if (mapAverage != null) {
			return mapAverage;
		}
		mapAverage = new HashMap<String, Double>();

		// Tinh trung binh moi ngay trong quy
		String chargingService = null;
		// These filters, like chargingService above, stay null. The cached map therefore does not
		// depend on any request's filter parameters and is the same for every user who reads it.
		String department = null;
		String merchant = null;
		String merchantContract = null;
		String merchantPolicy = null;
		String paymentProvider = null;
		String providerContract = null;
		String providerPolicy = null;

		// The statistics queries need an account. The first account with role operation_manager is
		// used, so the result is not tied to the logged-in user.
		Account account = accountDAO.findByRole("operation_manager")
				.get(0);
		// Only the quarter number is passed, so Utils alone decides which year the bounds fall in.
		Date firstDayOfQuarter = Utils.getFirstDayOfQuarter(quarter);
		Date lastDayOfQuarter = Utils.getEndDayOfQuarter(quarter);

		// The system totals start at zero. The remainder total is overwritten rather than added
		// to, see the second pass.
		double totalQuarterBillableMerchant = 0d;
		double totalQuarterBilling = 0d;
		double totalQuarterRevenue = 0d;
		double totalQuarterMerchantRevenue = 0d;
		double totalQuarterProviderRevenue = 0d;
		double totalQuarter1PayRevenue = 0d;

		// Accumulators per department. Each one is seeded below with zero for every department in
		// SharedConstants.DEPARTMENTS.
		Map<String, Double> mapDeptQuarterBillableMerchants = new HashMap<String, Double>();
		Map<String, Double> mapDeptQuarterBilling = new HashMap<String, Double>();
		Map<String, Double> mapDeptQuarterRevenue = new HashMap<String, Double>();
		Map<String, Double> mapDeptQuarterMerchantRevenue = new HashMap<String, Double>();
		Map<String, Double> mapDeptQuarterProviderRevenue = new HashMap<String, Double>();
		Map<String, Double> mapDeptQuarter1PayRevenue = new HashMap<String, Double>();

		// The seeding gives every listed department an entry even with no sales. The
		// lookup-or-zero reads and the output loop then always find the key for these departments.
		for (String dept : SharedConstants.DEPARTMENTS) {
			mapDeptQuarterBillableMerchants.put(dept, 0D);
			mapDeptQuarterBilling.put(dept, 0D);
			mapDeptQuarterRevenue.put(dept, 0D);
			mapDeptQuarterMerchantRevenue.put(dept, 0D);
			mapDeptQuarterProviderRevenue.put(dept, 0D);
			mapDeptQuarter1PayRevenue.put(dept, 0D);
		}

		// Lay danh sach nhung merchant da duoc setup account
		List<Account> quarterAccounts = accountDAO.findAccounts(null, null,
				null, null, null, null, null, lastDayOfQuarter, 0, 0);
		// Usernames of the merchant accounts returned for the quarter end. Only merchants in this
		// set can count as billable.
		Set<String> quarterMerchants = new HashSet<String>();
		Set<String> quarterBillableMerchants = new HashSet<String>();
		// A null or empty account list leaves the set empty, and then no row counts as billable.
		if (quarterAccounts != null && quarterAccounts.size() > 0) {
			for (Account acc : quarterAccounts) {
				if (acc.isMerchant()) {
					quarterMerchants.add(acc.getUsername());
				}
			}
		}

		// tong hop doanh thu theo merchant
		List<MerchantProviderStatisticDay> quarterMerchantProviderStatisticDays = dashBoardDAO
				.getMerchantProviderStatisticDays(account, chargingService,
						department, merchant, merchantContract,
						merchantPolicy, paymentProvider, providerContract,
						providerPolicy, null, lastDayOfQuarter,
						"`merchant`");
		// First pass: rows grouped by merchant, with no start date and the quarter end as end
		// date. A row counts when its merchant revenue reaches the threshold and its merchant is
		// in quarterMerchants; the count rises once per such row. Example: A has 600000 and an
		// account, B has 700000 and no account, C has 400000. The total is 1.
		if (quarterMerchantProviderStatisticDays != null
				&& quarterMerchantProviderStatisticDays.size() > 0) {
			for (MerchantProviderStatisticDay statDay : quarterMerchantProviderStatisticDays) {
				// Thong ke cac Merchant Billable
				if (statDay.getTotalMerchantRevenue() >= BILLABLE_MERCHANT_REVNUE_RANGE) {
					// Merchant phai duoc setup account moi tinh (thuoc bo phan)
					if (quarterMerchants.contains(statDay.getMerchant())) {
						quarterBillableMerchants.add(statDay.getMerchant());

						totalQuarterBillableMerchant++;
					}
				}

				// Phan bo phong ban
				String merchantDepartment = dashBoardDAO
						.findDepartmentOfMerchant(statDay.getMerchant());
				// The department is looked up per row. A merchant without a department (null or
				// empty) adds nothing to any department. A department name not in
				// SharedConstants.DEPARTMENTS gets its own entry here, but it is never copied into
				// the result, because the output loop walks only that list.
				if (StringUtils.isNotEmpty(merchantDepartment)) {
					if (statDay.getTotalMerchantRevenue() >= BILLABLE_MERCHANT_REVNUE_RANGE) {
						// Merchant phai duoc setup account moi tinh (thuoc bo
						// phan)
						if (quarterMerchants.contains(statDay.getMerchant())) {
							// The containsKey check lets a department seen for the first time here
							// start from zero.
							double deptBillableMerchant = mapDeptQuarterBillableMerchants
									.containsKey(merchantDepartment) ? mapDeptQuarterBillableMerchants
									.get(merchantDepartment) : 0d;
							deptBillableMerchant++;
							mapDeptQuarterBillableMerchants.put(
									merchantDepartment, deptBillableMerchant);
						}
					}
				}
			}
		}

		// tong hop doanh thu cua toan bo he thong
		quarterMerchantProviderStatisticDays = dashBoardDAO
				.getMerchantProviderStatisticDays(account, chargingService,
						department, merchant, merchantContract,
						merchantPolicy, paymentProvider, providerContract,
						providerPolicy, firstDayOfQuarter, lastDayOfQuarter,
						"`merchant`");
		// Second pass: rows bounded to the quarter and grouped by merchant. Every row is added to
		// the system totals, whether or not its merchant has a department.
		if (quarterMerchantProviderStatisticDays != null
				&& quarterMerchantProviderStatisticDays.size() > 0) {
			for (MerchantProviderStatisticDay statDay : quarterMerchantProviderStatisticDays) {

				// The system billing and revenue sums include rows whose merchant has no
				// department. A system total can therefore exceed the sum of the department
				// totals.
				totalQuarterBilling += statDay.getTotalAmount();
				totalQuarterRevenue += statDay.getTotalRevenue();
				totalQuarterMerchantRevenue += statDay.getTotalMerchantRevenue();
				totalQuarterProviderRevenue += statDay
						.getTotalProviderRevenue();
				// The remainder is recomputed from the running totals on each row, so after the
				// loop it equals total revenue minus merchant and provider revenue. Example:
				// revenue 1000, merchant 600 and provider 300 give 100. Per department, the code
				// instead adds each row's getTotal1PayRevenue.
				totalQuarter1PayRevenue = totalQuarterRevenue
						- totalQuarterMerchantRevenue
						- totalQuarterProviderRevenue;

				// Phan bo phong ban
				String merchantDepartment = dashBoardDAO
						.findDepartmentOfMerchant(statDay.getMerchant());
				// Same department rule as the first pass: the five department sums grow only for
				// rows whose merchant maps to a non-empty department.
				if (StringUtils.isNotEmpty(merchantDepartment)) {
					double deptAmount = mapDeptQuarterBilling
							.containsKey(merchantDepartment) ? mapDeptQuarterBilling
							.get(merchantDepartment) : 0d;
					deptAmount += statDay.getTotalAmount();
					mapDeptQuarterBilling.put(merchantDepartment, deptAmount);

					double deptRevenueA = mapDeptQuarterRevenue
							.containsKey(merchantDepartment) ? mapDeptQuarterRevenue
							.get(merchantDepartment) : 0d;
					deptRevenueA += statDay.getTotalRevenue();
					mapDeptQuarterRevenue.put(merchantDepartment, deptRevenueA);

					double deptMerchantRevenue = mapDeptQuarterMerchantRevenue
							.containsKey(merchantDepartment) ? mapDeptQuarterMerchantRevenue
							.get(merchantDepartment) : 0d;
					deptMerchantRevenue += statDay.getTotalMerchantRevenue();
					mapDeptQuarterMerchantRevenue.put(merchantDepartment,
							deptMerchantRevenue);

					double deptProviderRevenue = mapDeptQuarterProviderRevenue
							.containsKey(merchantDepartment) ? mapDeptQuarterProviderRevenue
							.get(merchantDepartment) : 0d;
					deptProviderRevenue += statDay.getTotalProviderRevenue();
					mapDeptQuarterProviderRevenue.put(merchantDepartment,
							deptProviderRevenue);

					double dept1PayRevenue = mapDeptQuarter1PayRevenue
							.containsKey(merchantDepartment) ? mapDeptQuarter1PayRevenue
							.get(merchantDepartment) : 0d;
					dept1PayRevenue += statDay.getTotal1PayRevenue();
					mapDeptQuarter1PayRevenue.put(merchantDepartment,
							dept1PayRevenue);
				}

			}
		}

		// tong hop doanh thu theo ngay
		quarterMerchantProviderStatisticDays = dashBoardDAO
				.getMerchantProviderStatisticDays(account, chargingService,
						department, merchant, merchantContract,
						merchantPolicy, paymentProvider, providerContract,
						providerPolicy, firstDayOfQuarter, lastDayOfQuarter,
						"`date`");

		// Divisor for every per-day average: the number of rows from the query grouped by date. It
		// starts at 1, so a quarter without rows yields zero averages instead of a division by
		// zero. Because of this, every quarterSize > 0 guard below passes.
		int quarterSize = 1;

		if (quarterMerchantProviderStatisticDays != null
				&& quarterMerchantProviderStatisticDays.size() > 0) {
			quarterSize = quarterMerchantProviderStatisticDays.size();
		}

		// Logs the quarter and its day count to standard output.
		System.out.println(new StringBuilder().append("Qu\u00fd ").append(quarter)
				.append(": ").append(quarterSize).append(" ng\u00e0y ph\u00e1t sinh doanh thu").toString());
		String key = "";

		// Raw quarter totals are stored first, then the per-day averages. Example: billing of
		// 9000000 over 90 date rows stores 9000000 under quarter_<q>_billing and 100000 under
		// quarter_<q>_average_billing_per_day.
		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_billable_merchant").toString();
		mapAverage.put(key, totalQuarterBillableMerchant);

		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_billing").toString();
		mapAverage.put(key, totalQuarterBilling);

		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_revenue").toString();
		mapAverage.put(key, totalQuarterRevenue);

		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_merchant_revenue").toString();
		mapAverage.put(key, totalQuarterMerchantRevenue);

		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_provider_revenue").toString();
		mapAverage.put(key, totalQuarterProviderRevenue);

		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_1pay_revenue").toString();
		mapAverage.put(key, totalQuarter1PayRevenue);

		// The billable-merchant count is divided by the day count just like the money sums. The
		// result is a count per day, which handleRequest multiplies back by its own day count.
		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_average_billable_merchant_per_day").toString();
		mapAverage
				.put(key, quarterSize > 0 ? totalQuarterBillableMerchant
						/ quarterSize : 0d);

		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_average_billing_per_day").toString();
		mapAverage.put(key, quarterSize > 0 ? totalQuarterBilling
				/ quarterSize : 0d);

		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_average_revenue_per_day").toString();
		mapAverage.put(key, quarterSize > 0 ? totalQuarterRevenue
				/ quarterSize : 0d);

		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_average_merchant_revenue_per_day").toString();
		mapAverage.put(key,
				quarterSize > 0 ? totalQuarterMerchantRevenue / quarterSize
						: 0d);

		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_average_provider_revenue_per_day").toString();
		mapAverage.put(key,
				quarterSize > 0 ? totalQuarterProviderRevenue / quarterSize
						: 0d);

		key = new StringBuilder().append("quarter_").append(quarter)
				.append("_average_1pay_revenue_per_day").toString();
		mapAverage
				.put(key, quarterSize > 0 ? totalQuarter1PayRevenue
						/ quarterSize : 0d);

		// Per-department keys put the department name between the quarter and the metric, for
		// example quarter_2_<dept>_revenue. Every department was seeded, so each key that
		// handleRequest later unboxes exists for every listed department.
		for (String dept : SharedConstants.DEPARTMENTS) {
			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept).append("_billable_merchant")
					.toString();
			mapAverage.put(key,
					mapDeptQuarterBillableMerchants.containsKey(dept) ? mapDeptQuarterBillableMerchants
							.get(dept) : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept)
					.append("_average_billable_merchant_per_day").toString();
			mapAverage.put(
					key,
					mapDeptQuarterBillableMerchants.containsKey(dept)
							&& quarterSize > 0 ? mapDeptQuarterBillableMerchants
							.get(dept) / quarterSize : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept).append("_billing").toString();
			mapAverage.put(key,
					mapDeptQuarterBilling.containsKey(dept) ? mapDeptQuarterBilling
							.get(dept) : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept).append("_average_billing_per_day")
					.toString();
			mapAverage.put(
					key,
					mapDeptQuarterBilling.containsKey(dept) && quarterSize > 0 ? mapDeptQuarterBilling
							.get(dept) / quarterSize : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept).append("_revenue").toString();
			mapAverage.put(key,
					mapDeptQuarterRevenue.containsKey(dept) ? mapDeptQuarterRevenue
							.get(dept) : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept)
					.append("_average_revenue_per_day").toString();
			mapAverage.put(
					key,
					mapDeptQuarterRevenue.containsKey(dept) && quarterSize > 0 ? mapDeptQuarterRevenue
							.get(dept) / quarterSize : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept).append("_merchant_revenue")
					.toString();
			mapAverage.put(
					key,
					mapDeptQuarterMerchantRevenue.containsKey(dept) ? mapDeptQuarterMerchantRevenue
							.get(dept) : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept)
					.append("_average_merchant_revenue_per_day").toString();
			mapAverage.put(
					key,
					mapDeptQuarterMerchantRevenue.containsKey(dept)
							&& quarterSize > 0 ? mapDeptQuarterMerchantRevenue
							.get(dept) / quarterSize : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept).append("_provider_revenue")
					.toString();
			mapAverage.put(
					key,
					mapDeptQuarterProviderRevenue.containsKey(dept) ? mapDeptQuarterProviderRevenue
							.get(dept) : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept)
					.append("_average_provider_revenue_per_day").toString();
			mapAverage.put(
					key,
					mapDeptQuarterProviderRevenue.containsKey(dept)
							&& quarterSize > 0 ? mapDeptQuarterProviderRevenue
							.get(dept) / quarterSize : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept).append("_1pay_revenue")
					.toString();
			mapAverage.put(
					key,
					mapDeptQuarter1PayRevenue.containsKey(dept) ? mapDeptQuarter1PayRevenue
							.get(dept) : 0d);

			key = new StringBuilder().append("quarter_").append(quarter)
					.append("_").append(dept)
					.append("_average_1pay_revenue_per_day").toString();
			mapAverage.put(
					key,
					mapDeptQuarter1PayRevenue.containsKey(dept)
							&& quarterSize > 0 ? mapDeptQuarter1PayRevenue
							.get(dept) / quarterSize : 0d);
		}
		// The map is cached only after every key is filled, with 3600 * 24 as its lifetime
		// argument. If an exception occurs above, nothing is cached and the next call recomputes.
		passiveDynaCache.setCachedItem(cacheKey, mapAverage, 3600 * 24);

		return mapAverage;

	}

	/**
	 * Renders the dashboard for operators and business managers only. Other accounts get a
	 * redirect to the root, after isStaff has already been put in the model. Below that check it
	 * reads the filters and the date range, builds actual, reference-quarter and target figures,
	 * and puts them under fixed model keys for the web view.
	 */
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {

		// The logged-in account is read from the session attribute account_logined.
		Account account = (Account)request.getSession().getAttribute("account_logined");

		// Check if operator or business manager
		boolean isStaff = account.isOperator() || account.isBizManager();

		model.put("isStaff", isStaff);

		if(!isStaff) {
			return new ModelAndView("redirect:/");
		}

		//Parameters
		String chargingService = request.getParameter("chargingService");
		// Filter parameters go unchanged to the statistics queries, and missing ones are null. For
		// operators, department also narrows the department list further down.
		String department = request.getParameter("department");
		String merchant = request.getParameter("merchant");
		String merchantContract = request.getParameter("merchantContract");
		String merchantPolicy = request.getParameter("merchantPolicy");
		String paymentProvider = request.getParameter("paymentProvider");
		String providerContract = request.getParameter("providerContract");
		String providerPolicy = request.getParameter("providerPolicy");

		Date fromDate = null;
		Date endDate = null;
		// This one pattern parses the reservation parameter and formats dates for the model and
		// the log.
		DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		try{
			// reservation is expected as "dd/MM/yyyy - dd/MM/yyyy". Splitting on "-" works because
			// the date parts use slashes. A missing parameter, a single date or an unparsable part
			// throws and lands in the catch.
			String [] dates = request.getParameter("reservation").split("-");
			fromDate = sdf.parse(dates[0].trim());
			endDate = sdf.parse(dates[1].trim());
		} catch (Exception e) {
			// Fallback range: the start of the first and of the last day of the quarter containing
			// today. Only in this case is the "today" display text put in the model, so the view
			// gets a range string when none was sent.
			fromDate = Utils.getStartOfDay(Utils.getFirstDayOfQuarter(Utils.getQuarterOfDate(new Date())));
			endDate = Utils.getStartOfDay(Utils.getEndDayOfQuarter(Utils.getQuarterOfDate(new Date())));
			model.put("today", new StringBuilder().append(sdf.format(fromDate)).append(" - ").append(sdf.format(endDate)).toString());
		}

		// Number of days used to scale the reference-quarter averages. A same-day range counts as
		// 1; any other range uses Utils.daysBetween.
		int size = Utils.isSameDay(fromDate, endDate) ? 1 : Utils.daysBetween(fromDate, endDate);
		System.out.println(new StringBuilder().append(sdf.format(fromDate)).append(" - ").append(sdf.format(endDate)).append(": ").append(size).append(" ng\u00e0y").toString());

		// Everything in this block is guarded by one catch. A failure at any step stops the rest
		// of the model from being filled, but the view is still returned.
		try {
			// Tinh toan tong hop
			double totalBillableMerchantSummary = 0d;
			double totalBillingSummary = 0d;
			double totalRevenueSummary = 0d;
			double totalMerchantRevenueSummary = 0d;
			double totalProviderRevenueSummary = 0d;
			double total1PayRevenueSummary = 0d;

			// The Pass figures are the reference quarter's per-day averages multiplied by size.
			// They are set after calulateQuarterAverageMap has returned.
			double totalPassBillableMerchantSummary = 0d;
			double totalPassBillingSummary = 0d;
			double totalPassRevenueSummary = 0d;
			double totalPassMerchantRevenueSummary = 0d;
			double totalPassProviderRevenueSummary = 0d;
			double totalPass1PayRevenueSummary = 0d;

			// LinkedHashMaps keep departments in SharedConstants.DEPARTMENTS order, which the view
			// sees when it iterates the maps.
			Map<String, String> mapDeptAccountManager = new LinkedHashMap<String, String>();
			Map<String, Double> mapDeptQuotaRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalBillableMerchant = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalBilling = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalMerchantRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalProviderRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotal1PayRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalPassBillableMerchant = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalPassBilling = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalPassRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalPassMerchantRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalPassProviderRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalPass1PayRevenue = new LinkedHashMap<String, Double>();

			for (String dept : SharedConstants.DEPARTMENTS) {
				mapDeptTotalBillableMerchant.put(dept, 0D);
				mapDeptTotalBilling.put(dept, 0D);
				mapDeptTotalRevenue.put(dept, 0D);
				mapDeptTotalMerchantRevenue.put(dept, 0D);
				mapDeptTotalProviderRevenue.put(dept, 0D);
				mapDeptTotal1PayRevenue.put(dept, 0D);

				mapDeptTotalPassBillableMerchant.put(dept, 0D);
				mapDeptTotalPassBilling.put(dept, 0D);
				mapDeptTotalPassRevenue.put(dept, 0D);
				mapDeptTotalPassMerchantRevenue.put(dept, 0D);
				mapDeptTotalPassProviderRevenue.put(dept, 0D);
				mapDeptTotalPass1PayRevenue.put(dept, 0D);

				// A head's username is recorded only when the DAO returns one. Departments without
				// a head have no key in mapDeptAccountManager.
				Account deptManager = dashBoardDAO.findChefManagerOfDepartment(dept);
				if(deptManager != null) {
					mapDeptAccountManager.put(dept, deptManager.getUsername());
				}

				// Lay danh sach staff cua dept
				List<Account> deptStaffs = dashBoardDAO.findStaffOfDepartment(dept);
				// The quota is 30 per staff member returned, and a null staff list gives 0.
				// Example: 4 staff give 120.
				mapDeptQuotaRevenue.put(dept, deptStaffs != null ? 30d * deptStaffs.size() : 0d);

			}

			Map<String, Double> mapMerchantManagerTotalBilling = new LinkedHashMap<String, Double>();
			Map<String, Double> mapMerchantManagerTotalRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapMerchantManagerTotalMerchantRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapMerchantManagerTotalProviderRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapMerchantManagerTotal1PayRevenue = new LinkedHashMap<String, Double>();

			// Lay danh sach nhung merchant da duoc setup account
			List<Account> registedAccounts = accountDAO.findAccounts(null,
					null, null, null, null, null, null, endDate, 0, 0);
			// Merchant usernames from accounts up to endDate. A merchant must be in this set to
			// count as billable.
			Set<String> registedMerchants = new HashSet<String>();
			Set<String> billableMerchants = new HashSet<String>();
			if (registedAccounts != null && registedAccounts.size() > 0) {
				for (Account acc : registedAccounts) {
					if (acc.isMerchant()) {
						registedMerchants.add(acc.getUsername());
					}
				}
			}

			// tong hop doanh thu theo merchant
			List<MerchantProviderStatisticDay> merchantProviderStatisticDays = dashBoardDAO
					.getMerchantProviderStatisticDays(account, chargingService,
							department, merchant, merchantContract,
							merchantPolicy, paymentProvider, providerContract,
							providerPolicy, null, endDate,
							"`merchant`");
			// The billable count follows the first pass of calulateQuarterAverageMap, but ends at
			// the selected endDate instead of a quarter end. No start date is passed, so the count
			// does not depend on fromDate.
			if (merchantProviderStatisticDays != null
					&& merchantProviderStatisticDays.size() > 0) {
				for (MerchantProviderStatisticDay statDay : merchantProviderStatisticDays) {
					// Thong ke cac Merchant Billable
					if (statDay.getTotalMerchantRevenue() >= BILLABLE_MERCHANT_REVNUE_RANGE) {
						// Merchant phai duoc setup account moi tinh (thuoc bo
						// phan)
						if (registedMerchants.contains(statDay.getMerchant())) {
							billableMerchants.add(statDay.getMerchant());

							totalBillableMerchantSummary++;
						}
					}

					// Phan bo phong ban
					String merchantDepartment = dashBoardDAO
							.findDepartmentOfMerchant(statDay.getMerchant());
					if (StringUtils.isNotEmpty(merchantDepartment)) {
						if (statDay.getTotalMerchantRevenue() >= BILLABLE_MERCHANT_REVNUE_RANGE) {
							// Merchant phai duoc setup account moi tinh (thuoc
							// bo
							// phan)
							if (registedMerchants.contains(statDay
									.getMerchant())) {
								double deptBillableMerchant = mapDeptTotalBillableMerchant
										.containsKey(merchantDepartment) ? mapDeptTotalBillableMerchant
										.get(merchantDepartment) : 0d;
								deptBillableMerchant++;
								mapDeptTotalBillableMerchant.put(
										merchantDepartment, deptBillableMerchant);
							}
						}
					}
				}
			}
			// tong hop doanh thu cua toan bo he thong
			merchantProviderStatisticDays = dashBoardDAO
					.getMerchantProviderStatisticDays(account, chargingService,
							department, merchant, merchantContract,
							merchantPolicy, paymentProvider, providerContract,
							providerPolicy, fromDate, endDate,
							"`merchant`");
			// Second query, bounded by the chosen range. Its rows feed the system, department and
			// owner totals. It is iterated without a null check, so a null result throws and is
			// handled by the outer catch.
			for (MerchantProviderStatisticDay statDay : merchantProviderStatisticDays) {
				totalBillingSummary += statDay.getTotalAmount();
				totalRevenueSummary += statDay.getTotalRevenue();
				totalMerchantRevenueSummary += statDay.getTotalMerchantRevenue();
				totalProviderRevenueSummary += statDay
						.getTotalProviderRevenue();
				// Same remainder rule as the quarter averages: running revenue minus running
				// merchant and provider revenue, recomputed on each row.
				total1PayRevenueSummary = totalRevenueSummary
						- totalMerchantRevenueSummary
						- totalProviderRevenueSummary;

				String merchantDepartment = dashBoardDAO
						.findDepartmentOfMerchant(statDay.getMerchant());
				// Department sums grow only for rows whose merchant maps to a non-empty
				// department. Departments outside SharedConstants.DEPARTMENTS gain extra entries,
				// and the view sees them because these maps are exposed whole.
				if (StringUtils.isNotEmpty(merchantDepartment)) {
					double deptAmount = mapDeptTotalBilling
							.containsKey(merchantDepartment) ? mapDeptTotalBilling
							.get(merchantDepartment) : 0d;
					deptAmount += statDay.getTotalAmount();
					mapDeptTotalBilling.put(merchantDepartment, deptAmount);

					double deptRevenueA = mapDeptTotalRevenue
							.containsKey(merchantDepartment) ? mapDeptTotalRevenue
							.get(merchantDepartment) : 0d;
					deptRevenueA += statDay.getTotalRevenue();
					mapDeptTotalRevenue.put(merchantDepartment, deptRevenueA);

					double deptMerchantRevenue = mapDeptTotalMerchantRevenue
							.containsKey(merchantDepartment) ? mapDeptTotalMerchantRevenue
							.get(merchantDepartment) : 0d;
					deptMerchantRevenue += statDay.getTotalMerchantRevenue();
					mapDeptTotalMerchantRevenue.put(merchantDepartment,
							deptMerchantRevenue);

					double deptProviderRevenue = mapDeptTotalProviderRevenue
							.containsKey(merchantDepartment) ? mapDeptTotalProviderRevenue
							.get(merchantDepartment) : 0d;
					deptProviderRevenue += statDay.getTotalProviderRevenue();
					mapDeptTotalProviderRevenue.put(merchantDepartment,
							deptProviderRevenue);

					double dept1PayRevenue = mapDeptTotal1PayRevenue
							.containsKey(merchantDepartment) ? mapDeptTotal1PayRevenue
							.get(merchantDepartment) : 0d;
					dept1PayRevenue += statDay.getTotal1PayRevenue();
					mapDeptTotal1PayRevenue.put(merchantDepartment,
							dept1PayRevenue);
				}

				// Phan bo nhan su
				Account myMerchant = accountDAO.find(statDay.getMerchant());
				// Owner totals credit each row to the trimmed owner name on the merchant's
				// account. Rows whose merchant has no account or an empty owner go to no owner.
				// These maps have no preset keys, so owners appear in the order they are first
				// met.
				if (myMerchant != null
						&& StringUtils.isNotEmpty(myMerchant.getOwner())) {
					String merchantManager = StringUtils.trimToEmpty(myMerchant
							.getOwner());

					double staffAmount = mapMerchantManagerTotalBilling
							.containsKey(merchantManager) ? mapMerchantManagerTotalBilling
							.get(merchantManager) : 0d;
					staffAmount += statDay.getTotalAmount();
					mapMerchantManagerTotalBilling.put(merchantManager,
							staffAmount);

					double staffRevenueA = mapMerchantManagerTotalRevenue
							.containsKey(merchantManager) ? mapMerchantManagerTotalRevenue
							.get(merchantManager) : 0d;
					staffRevenueA += statDay.getTotalRevenue();
					mapMerchantManagerTotalRevenue.put(merchantManager,
							staffRevenueA);

					double staffMerchantRevenue = mapMerchantManagerTotalMerchantRevenue
							.containsKey(merchantManager) ? mapMerchantManagerTotalMerchantRevenue
							.get(merchantManager) : 0d;
					staffMerchantRevenue += statDay.getTotalMerchantRevenue();
					mapMerchantManagerTotalMerchantRevenue.put(merchantManager,
							staffMerchantRevenue);

					double staffProviderRevenue = mapMerchantManagerTotalProviderRevenue
							.containsKey(merchantManager) ? mapMerchantManagerTotalProviderRevenue
							.get(merchantManager) : 0d;
					staffProviderRevenue += statDay.getTotalProviderRevenue();
					mapMerchantManagerTotalProviderRevenue.put(merchantManager,
							staffProviderRevenue);

					double staff1PayRevenue = mapMerchantManagerTotal1PayRevenue
							.containsKey(merchantManager) ? mapMerchantManagerTotal1PayRevenue
							.get(merchantManager) : 0d;
					staff1PayRevenue += statDay.getTotal1PayRevenue();
					mapMerchantManagerTotal1PayRevenue.put(merchantManager,
							staff1PayRevenue);
				}
			}

			// Writes each billable merchant, with the range, to standard output.
			for (String billableMerchant : billableMerchants) {
				System.out.println(new StringBuilder().append(sdf.format(fromDate)).append(" - ").append(sdf.format(endDate)).append(": ").append(billableMerchant).toString());
			}

			// The reference quarter defaults to the one before the quarter of fromDate. A
			// "quarter" parameter overrides it, and a non-numeric value falls back to the default.
			int currQuarter = Utils.getQuarterOfDate(fromDate);
			int quarter = currQuarter - 1;
			try {
				if (request.getParameter("quarter") != null) {
					quarter = Integer.parseInt(StringUtils.trimToEmpty(request
							.getParameter("quarter")));
				}
			} catch (Exception e) {
				quarter = currQuarter - 1;
			}

			// Gioi han quy trong khoang 1..4
			if (quarter <= 1) {
				quarter = 1;
			}

			if (quarter >= 4) {
				quarter = 4;
			}

			model.put("quarter", quarter);

			// Cached per quarter, so the same map serves every user and every filter set.
			Map<String, Double> mapAverage = calulateQuarterAverageMap(quarter);

			// Each Pass figure is the reference per-day average times size. Example: an average
			// billing of 100000 per day and a size of 30 give 3000000. Unboxing the get result
			// depends on the key being present, which calulateQuarterAverageMap ensures for the
			// system keys.
			totalPassBillableMerchantSummary = mapAverage
					.get(new StringBuilder()
							.append("quarter_").append(quarter)
							.append("_average_billable_merchant_per_day")
							.toString()) * size;
			totalPassBillingSummary = mapAverage.get(new StringBuilder()
					.append("quarter_").append(quarter)
					.append("_average_billing_per_day").toString()) * size;
			totalPassRevenueSummary = mapAverage.get(new StringBuilder()
					.append("quarter_").append(quarter)
					.append("_average_revenue_per_day").toString()) * size;
			totalPassMerchantRevenueSummary = mapAverage.get(new StringBuilder()
					.append("quarter_").append(quarter)
					.append("_average_merchant_revenue_per_day").toString()) * size;
			totalPassProviderRevenueSummary = mapAverage.get(new StringBuilder()
					.append("quarter_").append(quarter)
					.append("_average_provider_revenue_per_day").toString()) * size;
			totalPass1PayRevenueSummary = mapAverage.get(new StringBuilder()
					.append("quarter_").append(quarter)
					.append("_average_1pay_revenue_per_day").toString()) * size;

			// Same scaling per department. The keys are present for every department in
			// SharedConstants.DEPARTMENTS, because calulateQuarterAverageMap writes them for each
			// one.
			for (String dept : SharedConstants.DEPARTMENTS) {
				mapDeptTotalPassBillableMerchant.put(
						dept,
						mapAverage
								.get(new StringBuilder()
										.append("quarter_").append(quarter)
										.append("_").append(dept)
										.append("_average_billable_merchant_per_day")
										.toString()) * size);
				mapDeptTotalPassBilling.put(
						dept,
						mapAverage.get(new StringBuilder().append("quarter_")
								.append(quarter).append("_").append(dept)
								.append("_average_billing_per_day").toString()) * size);
				mapDeptTotalPassRevenue.put(
						dept,
						mapAverage.get(new StringBuilder().append("quarter_")
								.append(quarter).append("_").append(dept)
								.append("_average_revenue_per_day").toString()) * size);
				mapDeptTotalPassMerchantRevenue
						.put(dept,
								mapAverage
										.get(new StringBuilder()
												.append("quarter_")
												.append(quarter)
												.append("_").append(dept)
												.append("_average_merchant_revenue_per_day")
												.toString()) * size);
				mapDeptTotalPassProviderRevenue
						.put(dept,
								mapAverage
										.get(new StringBuilder()
												.append("quarter_")
												.append(quarter)
												.append("_").append(dept)
												.append("_average_provider_revenue_per_day")
												.toString()) * size);
				mapDeptTotalPass1PayRevenue.put(
						dept,
						mapAverage.get(new StringBuilder().append("quarter_")
								.append(quarter).append("_").append(dept)
								.append("_average_1pay_revenue_per_day").toString()) * size);
			}

			// Tong hop KPI cua toan bo cac phong ban
			double totalKPIBillableMerchant = 0d;
			// Targets for the range, per department, with system totals as sums across
			// departments. None of the filter parameters affects them.
			double totalKPIBilling = 0d;
			double totalKPIRevenue = 0d;
			double totalKPI1PayRevenue = 0d;

			Map<String, Double> mapDeptTotalKPIBillableMerchant = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalKPIBilling = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalKPIRevenue = new LinkedHashMap<String, Double>();
			Map<String, Double> mapDeptTotalKPI1PayRevenue = new LinkedHashMap<String, Double>();

			// Each helper sums the daily shares of a quarterly target over fromDate up to, but not
			// including, endDate. A same-day range takes one day's share.
			for (String dept : SharedConstants.DEPARTMENTS) {
				double deptKPIBillableMerchant = getKPIBillableMerchant(dept, fromDate, endDate);
				mapDeptTotalKPIBillableMerchant.put(dept, deptKPIBillableMerchant);
				totalKPIBillableMerchant += deptKPIBillableMerchant;

				double deptKPIBilling = getKPIBilling(dept, fromDate, endDate);
				mapDeptTotalKPIBilling.put(dept, deptKPIBilling);
				totalKPIBilling += deptKPIBilling;

				double deptKPIRevenueA = getKPIRevenue(dept, fromDate, endDate);
				mapDeptTotalKPIRevenue.put(dept, deptKPIRevenueA);
				totalKPIRevenue += deptKPIRevenueA;

				double deptKPINetRevenue = getKPI1PayRevenue(dept, fromDate, endDate);
				mapDeptTotalKPI1PayRevenue.put(dept, deptKPINetRevenue);
				totalKPI1PayRevenue += deptKPINetRevenue;
			}

			// Departments shown: operators see all of them, or only the department parameter when
			// it is not blank. Other staff see the departments listed in their account tags.
			List<String> departments = Arrays.asList(SharedConstants.DEPARTMENTS);
			if(account.isOperator()) {
				if (!StringUtils.isBlank(department))
					departments = Arrays.asList(new String[] { department });
			}else{
				departments = Arrays.asList(account.getTags());
			}
			model.put("departments", departments);

			// With several departments the system-wide figures are shown; with exactly one, that
			// department's entries are read from the per-department maps. An empty tag list makes
			// departments.get(0) throw. A department missing from the maps yields null values.
			if(departments.size() > 1){
				model.put("totalBillableMerchantSummary", totalBillableMerchantSummary);
				model.put("totalBillingSummary", totalBillingSummary);
				model.put("totalRevenueSummary", totalRevenueSummary);
				model.put("totalMerchantRevenueSummary", totalMerchantRevenueSummary);
				model.put("totalProviderRevenueSummary", totalProviderRevenueSummary);
				model.put("total1PayRevenueSummary", total1PayRevenueSummary);

				model.put("totalPassBillableMerchantSummary",totalPassBillableMerchantSummary);
				model.put("totalPassBillingSummary", totalPassBillingSummary);
				model.put("totalPassRevenueSummary", totalPassRevenueSummary);
				model.put("totalPassMerchantRevenueSummary", totalPassMerchantRevenueSummary);
				model.put("totalPassProviderRevenueSummary", totalPassProviderRevenueSummary);
				model.put("totalPass1PayRevenueSummary", totalPass1PayRevenueSummary);

				model.put("totalKPIBillableMerchant", totalKPIBillableMerchant);
				model.put("totalKPIBilling", totalKPIBilling);
				model.put("totalKPIRevenue", totalKPIRevenue);
				model.put("totalKPI1PayRevenue", totalKPI1PayRevenue);

			}else{
				String dept = departments.get(0);

				model.put("totalBillableMerchantSummary",mapDeptTotalBillableMerchant.get(dept));
				model.put("totalBillingSummary", mapDeptTotalBilling.get(dept));
				model.put("totalRevenueSummary", mapDeptTotalRevenue.get(dept));
				model.put("totalMerchantRevenueSummary", mapDeptTotalMerchantRevenue.get(dept));
				model.put("totalProviderRevenueSummary", mapDeptTotalProviderRevenue.get(dept));
				model.put("total1PayRevenueSummary", mapDeptTotal1PayRevenue.get(dept));

				model.put("totalPassBillableMerchantSummary", mapDeptTotalPassBillableMerchant.get(dept));
				model.put("totalPassBillingSummary", mapDeptTotalPassBilling.get(dept));
				model.put("totalPassRevenueSummary", mapDeptTotalPassRevenue.get(dept));
				model.put("totalPassMerchantRevenueSummary", mapDeptTotalPassMerchantRevenue.get(dept));
				model.put("totalPassProviderRevenueSummary", mapDeptTotalPassProviderRevenue.get(dept));
				model.put("totalPass1PayRevenueSummary", mapDeptTotalPass1PayRevenue.get(dept));

				model.put("totalKPIBillableMerchant", mapDeptTotalKPIBillableMerchant.get(dept));
				model.put("totalKPIBilling", mapDeptTotalKPIBilling.get(dept));
				model.put("totalKPIRevenue", mapDeptTotalKPIRevenue.get(dept));
				model.put("totalKPI1PayRevenue", mapDeptTotalKPI1PayRevenue.get(dept));

			}

			// The per-department maps are exposed whatever the selection, so the view can draw a
			// row for each department.
			model.put("mapDeptTotalBillableMerchant", mapDeptTotalBillableMerchant);
			model.put("mapDeptTotalBilling", mapDeptTotalBilling);
			model.put("mapDeptTotalRevenue", mapDeptTotalRevenue);
			model.put("mapDeptTotalMerchantRevenue", mapDeptTotalMerchantRevenue);
			model.put("mapDeptTotalProviderRevenue", mapDeptTotalProviderRevenue);
			model.put("mapDeptTotal1PayRevenue", mapDeptTotal1PayRevenue);

			model.put("mapDeptTotalPassBillableMerchant",mapDeptTotalPassBillableMerchant);
			model.put("mapDeptTotalPassBilling", mapDeptTotalPassBilling);
			model.put("mapDeptTotalPassRevenue", mapDeptTotalPassRevenue);
			model.put("mapDeptTotalPassMerchantRevenue", mapDeptTotalPassMerchantRevenue);
			model.put("mapDeptTotalPassProviderRevenue", mapDeptTotalPassProviderRevenue);
			model.put("mapDeptTotalPass1PayRevenue", mapDeptTotalPass1PayRevenue);

			// Billing and revenue per owner go through MapUtil.sortMapByValues with flag true. The
			// other three owner maps keep insertion order.
			model.put("mapMerchantManagerTotalBilling", MapUtil.sortMapByValues(mapMerchantManagerTotalBilling, true));
			model.put("mapMerchantManagerTotalRevenue", MapUtil.sortMapByValues(mapMerchantManagerTotalRevenue, true));
			model.put("mapMerchantManagerTotalMerchantRevenue", mapMerchantManagerTotalMerchantRevenue);
			model.put("mapMerchantManagerTotalProviderRevenue", mapMerchantManagerTotalProviderRevenue);
			model.put("mapMerchantManagerTotal1PayRevenue", mapMerchantManagerTotal1PayRevenue);

			model.put("mapDeptAccountManager", mapDeptAccountManager);
			model.put("mapDeptQuotaRevenue", mapDeptQuotaRevenue);
			
			model.put("mapDeptTotalKPIBillableMerchant", mapDeptTotalKPIBillableMerchant);
			model.put("mapDeptTotalKPIBilling", mapDeptTotalKPIBilling);
			model.put("mapDeptTotalKPIRevenue", mapDeptTotalKPIRevenue);
			model.put("mapDeptTotalKPI1PayRevenue", mapDeptTotalKPI1PayRevenue);
			// The raw target table is exposed too, keyed as QUARTER_<q>_<dept>.
			model.put("mapDepartmentKPIPerQuarter", mapDepartmentKPIPerQuarter);

		} catch (Exception e) {
			// The error is only printed. The view still renders with whatever keys were set before
			// the failure.
			e.printStackTrace();
		}

		return new ModelAndView(getWebView(), "model", model);
	}

	/**
	 * Target table keyed as QUARTER_<q>_<dept>. Each entry holds four quarterly targets, read by
	 * index: 0 for billable merchants, 1 for billing, 2 for revenue and 3 for the remainder
	 * revenue. Any other quarter or department key yields a target of 0. The keys contain no year,
	 * so the same targets apply to that quarter in any year.
	 */
	private static Map<String, Double[]> mapDepartmentKPIPerQuarter = new HashMap<String, Double[]>();
	static {
		mapDepartmentKPIPerQuarter.put("QUARTER_1_SU0", new Double[] { 31d, 28489493457d, 28489493457d, 1083202600d });
		mapDepartmentKPIPerQuarter.put("QUARTER_1_SU1", new Double[] { 169d, 6945147418d, 6945147418d, 359758636d });
		mapDepartmentKPIPerQuarter.put("QUARTER_1_SU2", new Double[] { 74d, 5558842491d, 5558842491d, 400792544d });
		mapDepartmentKPIPerQuarter.put("QUARTER_1_SU3", new Double[] { 20d, 2210000000d, 1300000000d, 52000000d });

		mapDepartmentKPIPerQuarter.put("QUARTER_2_SU0", new Double[] { 31d, 36178329613d, 24800000000d, 950000000d });
		mapDepartmentKPIPerQuarter.put("QUARTER_2_SU1", new Double[] { 169d, 19874732508d, 11360713871d, 513472761d });
		mapDepartmentKPIPerQuarter.put("QUARTER_2_SU2", new Double[] { 74d, 17405665996d, 9776620199d, 577501680d });
		mapDepartmentKPIPerQuarter.put("QUARTER_2_SU3", new Double[] { 20d, 2210000000d, 1300000000d, 52000000d });

		mapDepartmentKPIPerQuarter.put("QUARTER_3_SU0", new Double[] { 32d, 19000000000d, 14000000000d, 450000000d });
		mapDepartmentKPIPerQuarter.put("QUARTER_3_SU1", new Double[] { 170d, 25000000000d, 15200000000d, 670000000d });
		mapDepartmentKPIPerQuarter.put("QUARTER_3_SU2", new Double[] { 73d, 11000000000d, 5300000000d, 420000000d });
		mapDepartmentKPIPerQuarter.put("QUARTER_3_SU3", new Double[] { 36d, 4500000000d, 2800000000d, 120000000d });

		mapDepartmentKPIPerQuarter.put("QUARTER_4_SU0", new Double[] { 34d, 23000000000d, 17000000000d, 600000000d });
		mapDepartmentKPIPerQuarter.put("QUARTER_4_SU1", new Double[] { 195d, 32000000000d, 19600000000d, 800000000d });
		mapDepartmentKPIPerQuarter.put("QUARTER_4_SU2", new Double[] { 96d, 17000000000d, 8100000000d, 550000000d });
		mapDepartmentKPIPerQuarter.put("QUARTER_4_SU3", new Double[] { 73d, 10000000000d, 6600000000d, 260000000d });
	}

	/**
	 * Sums the daily billable-merchant target share of each day from fromDate up to, but not
	 * including, toDate; a same-day range returns one day's share. Each day uses its own quarter,
	 * so a range across a quarter boundary mixes the two quarters' rates. Example: from midnight
	 * on the 1st to midnight on the 3rd adds the 1st and 2nd. A start after the end gives 0.
	 */
	private static double getKPIBillableMerchant(final String department,
			final Date fromDate, final Date toDate) {
		if (Utils.isSameDay(fromDate, toDate)) {
			return getAverageKPIBillableMerchantPerDay(department, fromDate);
		}

		DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		double rs = 0D;
		double amount = 0d;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fromDate);

		// before() excludes toDate itself. A toDate later in the day than fromDate's time of day
		// adds one more step for that last partial day.
		while (calendar.getTime().before(toDate)) {
			amount = getAverageKPIBillableMerchantPerDay(department, calendar.getTime());
			rs += amount;
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		return rs;
	}

	/**
	 * Same day-by-day summation as getKPIBillableMerchant, using the billing target at index 1.
	 */
	private static double getKPIBilling(final String department,
			final Date fromDate, final Date toDate) {
		if (Utils.isSameDay(fromDate, toDate)) {
			return getAverageKPIBillingPerDay(department, fromDate);
		}

		DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		double rs = 0D;
		double amount = 0d;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fromDate);

		while (calendar.getTime().before(toDate)) {
			amount = getAverageKPIBillingPerDay(department, calendar.getTime());
			rs += amount;
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		return rs;
	}

	/**
	 * Same day-by-day summation, using the revenue target at index 2.
	 */
	private static double getKPIRevenue(final String department,
			final Date fromDate, final Date toDate) {
		if (Utils.isSameDay(fromDate, toDate)) {
			return getAverageKPIRevenueAPerDay(department, fromDate);
		}

		double rs = 0D;
		double amount = 0d;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fromDate);

		while (calendar.getTime().before(toDate)) {
			amount = getAverageKPIRevenueAPerDay(department, calendar.getTime());
			rs += amount;
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		return rs;
	}

	/**
	 * Same day-by-day summation, using the remainder revenue target at index 3.
	 */
	private static double getKPI1PayRevenue(final String department,
			final Date fromDate, final Date toDate) {
		if (Utils.isSameDay(fromDate, toDate)) {
			return getAverageKPI1PayRevenuePerDay(department, fromDate);
		}

		double rs = 0D;
		double amount = 0d;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(fromDate);

		while (calendar.getTime().before(toDate)) {
			amount = getAverageKPI1PayRevenuePerDay(department, calendar.getTime());
			rs += amount;
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		return rs;
	}

	/**
	 * Daily share of a quarterly target: the table value divided by Utils.getDaysOfQuarter for the
	 * quarter of the date. Example: a target of 9100 in a 91-day quarter gives 100 per day.
	 * Returns 0 when the table has no entry for that quarter and department.
	 */
	private static double getAverageKPIBillableMerchantPerDay(String department, Date date) {
		int quarter = Utils.getQuarterOfDate(date);
		String key = new StringBuilder().append("QUARTER_")
				.append(quarter).append("_").append(department).toString();

		if (mapDepartmentKPIPerQuarter.containsKey(key)) {

			Double[] values = mapDepartmentKPIPerQuarter.get(key);
			// KPI billable merchant
			double revenueKPIPerQuarter = values[0];

			int daysOfQuarter = Utils.getDaysOfQuarter(quarter);
			return revenueKPIPerQuarter / (double) daysOfQuarter;
		}
		return 0d;
	}

	/**
	 * Same daily split as getAverageKPIBillableMerchantPerDay, using index 1. Billing targets are
	 * summed per day by getKPIBilling.
	 */
	private static double getAverageKPIBillingPerDay(String department,
			Date date) {

		int quarter = Utils.getQuarterOfDate(date);
		String key = new StringBuilder().append("QUARTER_")
				.append(quarter).append("_").append(department).toString();

		if (mapDepartmentKPIPerQuarter.containsKey(key)) {

			Double[] values = mapDepartmentKPIPerQuarter.get(key);
			//Chi tieu amount
			double revenueKPIPerQuarter = values[1];

			int daysOfQuarter = Utils.getDaysOfQuarter(quarter);
			return revenueKPIPerQuarter / (double) daysOfQuarter;
		}
		return 0d;
	}

	/**
	 * Same daily split, using index 2, for getKPIRevenue.
	 */
	private static double getAverageKPIRevenueAPerDay(String department,
			Date date) {
		int quarter = Utils.getQuarterOfDate(date);
		String key = new StringBuilder().append("QUARTER_")
				.append(quarter).append("_").append(department).toString();

		if (mapDepartmentKPIPerQuarter.containsKey(key)) {

			Double[] values = mapDepartmentKPIPerQuarter.get(key);
			//Chi tieu revenue
			double revenueKPIPerQuarter = values[2];

			int daysOfQuarter = Utils.getDaysOfQuarter(quarter);
			return revenueKPIPerQuarter / (double) daysOfQuarter;
		}
		return 0d;
	}

	/**
	 * Same daily split, using index 3, for getKPI1PayRevenue.
	 */
	private static double getAverageKPI1PayRevenuePerDay(String department,
			Date date) {
		int quarter = Utils.getQuarterOfDate(date);
		String key = new StringBuilder().append("QUARTER_")
				.append(quarter).append("_").append(department).toString();

		if (mapDepartmentKPIPerQuarter.containsKey(key)) {

			Double[] values = mapDepartmentKPIPerQuarter.get(key);
			//Chi tieu Net revenue
			double revenueKPIPerQuarter = values[3];

			int daysOfQuarter = Utils.getDaysOfQuarter(quarter);
			double rs = revenueKPIPerQuarter / (double) daysOfQuarter;
			return rs;
		}
		return 0d;
	}

	/**
	 * Prints today's daily billing target for SU1, then the billing target summed over a fixed
	 * range. It calls the static helpers directly, with no request or DAO involved.
	 */
	public static void main(String[] args) throws Exception {
		DateFormat dtFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date fromDate = dtFormat.parse("01/04/2014");
		Date endDate = dtFormat.parse("30/06/2014");

		// Prints with %.0f, so the fractional part of the daily share is rounded away in the
		// output only.
		double kpiRevenueA = getAverageKPIBillingPerDay("SU1", new Date());
		System.out.printf("%.0f", kpiRevenueA);
		System.out.println();

		// The range end is excluded by the summation, so its last day adds nothing.
		kpiRevenueA = getKPIBilling("SU1", fromDate, endDate);
		System.out.printf("%.0f", kpiRevenueA);

	}
}
