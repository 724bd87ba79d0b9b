/*
 * Builds the dashboard model for the logged-in account from request filters. It resolves either a
 * single day or a date range, together with an earlier comparison period, and queries DashBoardDAO
 * for hourly or daily statistics. A summary pass totals transactions, billing counts and revenue
 * for the current and comparison periods, and splits revenue by department and by merchant owner.
 * The tab parameter then picks one breakdown (content service, a merchant-side dimension, price or
 * telco) and fills line-chart series and pie values with change ratios. Everything goes into the
 * ModelMap, which is returned with the view from getWebView under the name model.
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
 * Overrides handleRequest from AbstractProtectedController. Statistics come from the injected
 * DashBoardDAO, while accountDAO and getWebView are inherited members. Its only fields are the DAO
 * and a static formatter, so all request data lives in locals of handleRequest.
 */
public class DashBoardController extends AbstractProtectedController {
    /**
     * Injected through setDashBoardDAO. Every statistic, merchant list and department lookup in
     * handleRequest goes through it, so it must be set before the first request. Otherwise the
     * first DAO call throws, and the outer catch returns the view with only the entries set before
     * that call.
     */
    private DashBoardDAO dashBoardDAO;

    public void setDashBoardDAO(DashBoardDAO dashBoardDAO) {
        this.dashBoardDAO = dashBoardDAO;
    }

    private static DateFormat dateFormat =
            new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Reads every filter, works out the periods, fills the summary figures and then the breakdown
     * for the chosen tab, writing results into model as it goes. Failures in the summary part are
     * caught separately, so the tab part still runs. Any other failure is caught by the outer
     * handler, and the view is still returned with whatever entries were set before it.
     */
    @Override
    protected ModelAndView handleRequest(HttpServletRequest request,
                                         HttpServletResponse response,
                                         ModelMap model) throws Exception {
        // The raw filter values are passed unchanged to each DAO query below, and absent
        // parameters arrive as null. Only merchant is rewritten later, when it is not among the
        // merchants the account may see.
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
        // Everything up to the final model entries sits in this try. An exception anywhere is
        // printed, and the partly built model is still returned by the statement after the catch.
        try {
            // The logged-in Account is read from the session attribute account_logined. When it is
            // missing, the next line throws a NullPointerException, the outer catch prints it, and
            // the view renders with nothing added by this method.
            Account account = (Account) request.getSession().getAttribute("account_logined");
            // isStaff goes to the view. Together with the MBIZ settings, it also decides whether
            // the fixed policy and contract option lists are offered.
            boolean isStaff = account.checkRole("staff");
            model.put("isStaff", isStaff);
            // ivs joins the itemView values the user ticked into one string wrapped in commas, so
            // the view can test membership by looking for a name between two commas.
            String ivs = "";
            try {
                String[] itemsView = request.getParameterValues("itemView");
                // When no itemView is sent, itemsView is not set here. Each tab section below then
                // fills it with the top three entries of its pie list.
                if(itemsView!=null && itemsView.length>0) {
                    for (String iv : itemsView) {
                        // For itemView values a and b the loop yields "a,b,", and the prefix on
                        // the next line makes it ",a,b,".
                        ivs += iv + ",";
                    }
                    ivs = "," + ivs;
                    model.put("itemsView", ivs);
                }
            } catch (Exception e) {
            }
            // price stays 0 when the price parameter is missing or not an integer, because the
            // parse exception is swallowed. The value is only used as an extra filter in the price
            // tab queries.
            int price = 0;
            Date inDate = null, fromDate = null, endDate = null,
                    fromDate2 = null, endDate2 = null;
            try {
                price = Integer.parseInt(request.getParameter("price"));
            } catch (Exception e) {
            }
            // This local formatter does all dd/MM/yyyy parsing and formatting in the method. It
            // also produces the day keys of the daily charts and the labels in times, so those
            // keys all share one text form.
            DateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            boolean isInDate = false;
            // reservation is expected as two dd/MM/yyyy dates joined by a hyphen. The date pattern
            // contains no hyphen, so splitting on it gives exactly the start and end text, with
            // surrounding spaces that trim removes.
            try {
                // For the text "a - b" the split gives "a " and " b". A value without a hyphen
                // leaves one element, so the dates[1] access throws and control goes to the catch.
                // A missing parameter throws a NullPointerException on split and ends up in the
                // same catch.
                String[] dates = request.getParameter("reservation").split("-");
                //Single date
                if (dates[0].trim().equals(dates[1].trim())) {
                    // Equal start and end text mean a single day. The day is parsed to its
                    // midnight, and every chart from here on is hourly.
                    inDate = sdf.parse(dates[0].trim());
                    isInDate = true;
                    //Multi date
                } else {
                    // Different texts give a range. Both ends are parsed to midnight, so endDate
                    // marks the start of the last picked day, and later code widens it with
                    // Utils.getEndOfDay wherever the whole day is needed.
                    fromDate = sdf.parse(dates[0].trim());
                    endDate = sdf.parse(dates[1].trim());
                }
            } catch (Exception e) {
                // Any failure above (missing parameter, no hyphen, unparsable text) falls back to
                // today as a single day.
                Date today = new Date();
                DateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
                // inDate becomes today at midnight. It is built by formatting today with the
                // date-only pattern and parsing that back with a zero time appended.
                inDate = sdf2.parse(sdf.format(today) + " 00:00:00");
                isInDate = true;
                String todaySt = sdf.format(today);
                // today is only set on this fallback. It holds the same date twice joined by " -
                // ", the same form the reservation parameter uses.
                model.put("today", todaySt + " - " + todaySt);
            }
            // startOfCurrentDay is the cut-off for ranges that reach today. Ends past it are
            // clamped, or they trigger the month-to-date comparison below.
            Date startOfCurrentDay = Utils.getStartOfDay(new Date());
            Utils.getEndOfDay(new Date());
            // The current month's first and last days identify a whole-month pick. Such a pick is
            // compared with the previous calendar month instead of the days just before it.
            Date startOfCurrentMonth = Utils.getStartOfMonth(new Date());
            Date endOfCurrentMonth = Utils.getEndOfMonth(new Date());
            // isMonthRange records that the whole current month was picked. The deduction step at
            // the end of the range summary branches on it.
            boolean isMonthRange = false;
            // Only ranges need a comparison period here. A single day is compared with the
            // previous day, which is derived later from inDate.
            if (!isInDate) {
                // Default comparison: the same number of days, ending the day before fromDate. If
                // Utils.daysBetween gives 4 for a pick from the 10th to the 14th, endDate2 is the
                // 9th and fromDate2 the 5th. Both branches below recompute these values.
                int size = Utils.daysBetween(fromDate, endDate);
                endDate2 = Utils.dateAdd(fromDate, -1);
                fromDate2 = Utils.dateAdd(endDate2, -size);
                // The pick counts as a month range only when it starts on the first day and ends
                // on the last day of the current month. Any other span, even a complete past
                // month, goes to the else branch.
                if (Utils.isSameDay(fromDate, startOfCurrentMonth) && Utils.isSameDay(endDate, endOfCurrentMonth)) {
                    //convert to last month range picked
                    isMonthRange = true;
                    // The Calendar steps back one month from fromDate, and fromDate2 becomes the
                    // first day of that previous month.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(fromDate);
                    cal.add(Calendar.MONTH, -1);
                    fromDate2 = Utils.getStartOfMonth(cal.getTime());
                    // While the month is still running, the comparison stops as many days into the
                    // previous month as today is into this one. If today is the 12th and
                    // daysBetween from the 1st to today gives 11, endDate2 is the 12th of last
                    // month.
                    if (endDate != null && endDate.after(startOfCurrentDay)) {
                        //If endDate is today => get till today if month
                        size = Utils.daysBetween(fromDate, startOfCurrentDay);
                        endDate2 = Utils.dateAdd(fromDate2, size);
                    } else {
                        // endDate is midnight of the month's last day, so this branch is taken
                        // when today is that last day, and the comparison then covers the whole
                        // previous month.
                        endDate2 = Utils.getEndOfMonth(fromDate2);
                    }
                } else {
                    // Outside the month case, a range ending after today is cut back to today's
                    // midnight. Later queries and the comparison length therefore only count days
                    // that have already started.
                    if (endDate != null && endDate.after(startOfCurrentDay)) {
                        endDate = startOfCurrentDay;
                    }
                    // With the clamped end, size, endDate2 and fromDate2 are recomputed the same
                    // way as above, so the comparison keeps the length of the trimmed pick.
                    size = Utils.daysBetween(fromDate, endDate);
                    endDate2 = Utils.dateAdd(fromDate, -1);
                    fromDate2 = Utils.dateAdd(endDate2, -size);
                }
                // Both periods are written to standard output as dd/MM/yyyy pairs, the current
                // range first.
                System.out.println(sdf.format(fromDate) + " - " + sdf.format(endDate));
                System.out.println(sdf.format(fromDate2) + " - " + sdf.format(endDate2));
            }
            // isInDate tells the view whether the charts hold 24 hours of one day or the days of a
            // range.
            model.put("isInDate", isInDate);

            // The department list is offered only to accounts that pass checkRoles for these four
            // role names. Other accounts get no departments entry in the model.
            if (account.checkRoles(new String[]{"admin", "operation_manager", "reporter", "share_holder"})) {
                model.put("departments", Arrays.asList(SharedConstants.DEPARTMENTS));
            }
            // Providers are looked up for the account and charging service. A null or empty result
            // leaves the providers entry out of the model.
            List<String> providers = dashBoardDAO.findMyOwnProviders(account, chargingService);
            if (providers != null && providers.size() > 0) {
                model.put("providers", providers);
            }
            // With a department filter the merchant list comes from that department, otherwise
            // from the account's own merchants. This list also sets the default tab and is used to
            // check the merchant filter further down.
            List<String> merchants = StringUtils.isNotEmpty(department)
                    ? dashBoardDAO.findMerchantsOfDepartment(account, department)
                    : dashBoardDAO.findMyOwnMerchants(account);
            if (merchants != null && merchants.size() > 0) {
                /* Sorting*/
                List<MerchantStatistic> merchantStatistics = dashBoardDAO.getMerchantStatistic(account,
                        chargingService,
                        department,
                        Utils.getStartOfDay(isInDate ? inDate : fromDate),
                        Utils.getEndOfDay(isInDate ? inDate : endDate),
                        "merchant");
                // Each listed merchant gets the revenue of the first statistic naming it, or 0
                // when none does. The inner search is linear, so the work grows with merchants
                // times statistics.
                Map<String, Double> unSortMap = new LinkedHashMap<String, Double>();
                for (String key : merchants) {
                    double value = 0;
                    for (MerchantStatistic stats : merchantStatistics) {
                        if (key.equals(stats.getMerchant())) {
                            value = stats.getTotalRevenue();
                            break;
                        }
                    }
                    unSortMap.put(key, value);
                }
                // Utils.sortByComparator with false sets the order. The same list object is then
                // cleared and refilled with the keys in that order, so it stays the list used by
                // the contains check and the tab default below.
                Map<String, Double> sortMap = Utils.sortByComparator(unSortMap, false);
                merchants.clear();
                for (Map.Entry entry : sortMap.entrySet()) {
                    merchants.add(entry.getKey().toString());
                }
                //Set merchants
                model.put("merchants", merchants);
            }
            // A merchant filter outside the visible list is replaced. With a department filter it
            // becomes null; otherwise a merchant-role account is pinned to its own username and
            // any other account to null. A merchant account naming another merchant's code
            // therefore queries its own figures.
            if (StringUtils.isNotEmpty(merchant) && !(merchants != null && merchants.contains(merchant))) {
                merchant = StringUtils.isNotEmpty(department) ? null
                        : (account.checkRole("merchant") ? account.getUsername() : null);
            }
            //Staff get the policy and contract filters, except admins of MBIZ setups
            if (isStaff && (!account.isAdmin() || !SharedConstants.MBIZ || SharedConstants.MBIZ_MERCHANTS == null
                    || SharedConstants.MBIZ_MERCHANTS.length <= 0)) {
                // The policy and contract options are fixed in code rather than loaded through the
                // DAO, so a new policy or contract type means editing these arrays.
                String[] merchantPolicies = new String[]{"15_1_1", "15_1_2", "30_1", "30_15"};
                model.put("merchantPolicies", Arrays.asList(merchantPolicies));
                String[] merchantContracts = new String[]{"A_B2B", "A_B2C", "B1_B2B", "B1_B2C", "B2_CN", "C_CN"};
                model.put("merchantContracts", Arrays.asList(merchantContracts));
            }
            //total by department each hour each merchant and total all
            //total by department each hour and total all
            Map<String, String> mapDeptAccountManager = new LinkedHashMap<String, String>();
            // Department accumulators are LinkedHashMaps, so the view lists departments in
            // SharedConstants.DEPARTMENTS order. The plain maps cover the picked period, the
            // 4Percent maps the current side of the change ratio, and the Pass maps the comparison
            // period.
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
            // Every department is seeded with 0.0 in every accumulator. Departments without sales
            // still show up, and the add-to-current-value steps below find a value for each
            // configured department.
            for (String dept : SharedConstants.DEPARTMENTS) {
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
                // A manager username is recorded only when findChefManagerOfDepartment returns an
                // account. Departments without one have no entry in mapDeptAccountManager.
                Account deptManager = dashBoardDAO.findChefManagerOfDepartment(dept);
                if (deptManager != null)
                    mapDeptAccountManager.put(dept, deptManager.getUsername());
                List<Account> deptStaffs = dashBoardDAO.findStaffOfDepartment(dept);
                // Quota is 30.0 per staff member. A department with 4 staff gets 120.0, and one
                // whose staff list is null gets 0.
                mapDeptQuotaRevenue.put(dept, deptStaffs != null ? 30.0 * deptStaffs.size() : 0);
            }
            // Owner accumulators are not pre-seeded. An owner appears, in order of first
            // appearance in the statistics, only after one of their merchants has a row.
            Map<String, Double> mapMerchantManagerTotalRevenue = new LinkedHashMap<String, Double>();
            Map<String, Double> mapMerchantManagerTotalMerchantRevenue = new LinkedHashMap<String, Double>();
            Map<String, Double> mapMerchantManagerTotalProviderRevenue = new LinkedHashMap<String, Double>();
            Map<String, Double> mapMerchantManagerTotal1PayRevenue = new LinkedHashMap<String, Double>();

            // Counters for the picked period, filled by the summary pass. They are put into the
            // model after the tab section even when the summary stops part-way, so they then hold
            // the sums up to that point.
            int totalTransSummary = 0, totalFailureSummary = 0,
                    totalSuccessSummary = 0, totalBillingTransSummary = 0,
                    totalBillingFailureSummary = 0, totalBillingSuccessSummary = 0;
            double totalRevenueSummary = 0;

            // The 4Percent counters hold the current side of the change figures: for today, only
            // the hours up to the cut-off; for any other day or a range, the same values as the
            // plain counters.
            int totalTransSummary4Percent = 0, totalFailureSummary4Percent = 0,
                    totalSuccessSummary4Percent = 0, totalBillingTransSummary4Percent = 0,
                    totalBillingFailureSummary4Percent = 0, totalBillingSuccessSummary4Percent = 0;
            double totalRevenueSummary4Percent = 0;

            // The Pass counters hold the comparison side: the previous day over the same hours, or
            // the comparison range trimmed to match.
            int totalPassTransSummary4Percent = 0, totalPassFailureSummary4Percent = 0,
                    totalPassSuccessSummary4Percent = 0, totalPassBillingTransSummary4Percent = 0,
                    totalPassBillingFailureSummary4Percent = 0, totalPassBillingSuccessSummary4Percent = 0;
            double totalPassRevenueSummary4Percent = 0;

            // This try isolates the summary. An exception here is printed and the tab breakdown
            // still runs, with the counters and maps holding whatever was added before the
            // failure.
            try {
                ModelMap summaryLineChart;
                // summaryLineChart maps an hour label such as "14h", or a dd/MM/yyyy day, to
                // summed revenue.
                summaryLineChart = new ModelMap();
                if (isInDate) {
                    // All 24 hour labels from "0h" to "23h" start at 0.0, so hours without sales
                    // still appear on the chart.
                    for (int i = 0; i < 24; i++) {
                        String key = i + "h";
                        summaryLineChart.put(key, 0.0);
                    }
                    // Rows for the picked day grouped by hour and merchant. Each row feeds the
                    // hourly chart, the overall counters, its merchant's department and its
                    // merchant's owner.
                    List<MerchantProviderStatisticHour> contsLine = dashBoardDAO.getMerchantProviderStatisticHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, inDate, "`hour`, `merchant`");

                    if (contsLine != null) {
                        for (MerchantProviderStatisticHour statHour : contsLine) {
                            double amount = 0;
                            // A row's revenue is added to its hour label. An hour outside 0 to 23
                            // would create a new label, because the lookup falls back to 0.
                            String key = statHour.getHour() + "h";
                            if (summaryLineChart.containsKey(key)) {
                                amount = (double) summaryLineChart.get(key);
                            }
                            amount += statHour.getTotalRevenue();
                            summaryLineChart.put(key, amount);

                            //Total actual
                            totalTransSummary += statHour.getTotalTrans();
                            // Transaction, failure and success counts and the three billing counts
                            // are summed independently; this code checks no relation between them.
                            totalFailureSummary += statHour.getTotalFailure();
                            totalSuccessSummary += statHour.getTotalSuccess();

                            totalBillingTransSummary += statHour.getTotalBillingTrans();
                            totalBillingFailureSummary += statHour.getTotalBillingFailure();
                            totalBillingSuccessSummary += statHour.getTotalBillingSuccess();

                            // totalRevenueSummary includes every row, even rows whose merchant has
                            // no department or no owner.
                            totalRevenueSummary += statHour.getTotalRevenue();
                            //Map for Deparment
                            String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statHour.getMerchant());
                            // Rows whose merchant has no department are left out of the department
                            // maps but still count in the overall totals. The department totals
                            // can therefore add up to less than totalRevenueSummary.
                            if (StringUtils.isNotEmpty(merchantDepartment)) {
                                // A department name not listed in SharedConstants.DEPARTMENTS
                                // starts from 0 and is appended after the seeded departments.
                                double deptAmount = mapDeptTotalRevenue.containsKey(merchantDepartment)
                                        ? mapDeptTotalRevenue.get(merchantDepartment) : 0;
                                deptAmount += statHour.getTotalRevenue();
                                mapDeptTotalRevenue.put(merchantDepartment, deptAmount);

                                double deptMerchantAmount = mapDeptTotalMerchantRevenue.containsKey(merchantDepartment)
                                        ? mapDeptTotalMerchantRevenue.get(merchantDepartment) : 0;
                                deptMerchantAmount += statHour.getTotalMerchantRevenue();
                                mapDeptTotalMerchantRevenue.put(merchantDepartment, deptMerchantAmount);

                                double deptProviderAmount = mapDeptTotalProviderRevenue.containsKey(merchantDepartment)
                                        ? mapDeptTotalProviderRevenue.get(merchantDepartment) : 0;
                                deptProviderAmount += statHour.getTotalProviderRevenue();
                                mapDeptTotalProviderRevenue.put(merchantDepartment, deptProviderAmount);

                                double dept1PayAmount = mapDeptTotal1PayRevenue.containsKey(merchantDepartment)
                                        ? mapDeptTotal1PayRevenue.get(merchantDepartment) : 0;
                                dept1PayAmount += statHour.getTotal1PayRevenue();
                                mapDeptTotal1PayRevenue.put(merchantDepartment, dept1PayAmount);
                            }
                            // The merchant's account is loaded to find its owner. Rows of
                            // merchants with no account or a blank owner are skipped here, and
                            // trimming keeps owner names with stray spaces in one bucket.
                            Account myMerchant = accountDAO.find(statHour.getMerchant());
                            if (myMerchant != null && StringUtils.isNotEmpty(myMerchant.getOwner())) {
                                String merchantManager = StringUtils.trimToEmpty(myMerchant.getOwner());
                                double staffAmount = mapMerchantManagerTotalRevenue.containsKey(merchantManager)
                                        ? mapMerchantManagerTotalRevenue.get(merchantManager) : 0;
                                staffAmount += statHour.getTotalRevenue();
                                mapMerchantManagerTotalRevenue.put(merchantManager, staffAmount);

                                double staffMerchantAmount = mapMerchantManagerTotalMerchantRevenue.containsKey(merchantManager)
                                        ? mapMerchantManagerTotalMerchantRevenue.get(merchantManager) : 0;
                                staffMerchantAmount += statHour.getTotalMerchantRevenue();
                                mapMerchantManagerTotalMerchantRevenue.put(merchantManager, staffMerchantAmount);

                                double staffProviderAmount = mapMerchantManagerTotalProviderRevenue.containsKey(merchantManager)
                                        ? mapMerchantManagerTotalProviderRevenue.get(merchantManager) : 0;
                                staffProviderAmount += statHour.getTotalProviderRevenue();
                                mapMerchantManagerTotalProviderRevenue.put(merchantManager, staffProviderAmount);

                                double staff1PayAmount = mapMerchantManagerTotal1PayRevenue.containsKey(merchantManager)
                                        ? mapMerchantManagerTotal1PayRevenue.get(merchantManager) : 0;
                                staff1PayAmount += statHour.getTotal1PayRevenue();
                                mapMerchantManagerTotal1PayRevenue.put(merchantManager, staff1PayAmount);
                            }
                        }
                    }
                    //Total Percent
                    Calendar cal = Calendar.getInstance();
                    // beforeDate is the day before inDate. It is the comparison day for all
                    // single-day change figures.
                    Date beforeDate = Utils.dateAdd(inDate, -1);
                    int fromHour = 0;
                    int toHour = 24;
                    // For today, only hours already passed are compared. toHour is the current
                    // hour minus one: 13 at 14:25, and 0 at any time before 02:00. For any other
                    // day the window stays 0 to 24.
                    if (Utils.isSameDay(inDate, cal.getTime())) {
                        toHour = cal.get(Calendar.HOUR_OF_DAY) > 0 ? cal.get(Calendar.HOUR_OF_DAY) - 1 : 0;
                        // The same day is queried again, limited to the hour window. Only these
                        // rows fill the 4Percent counters and department maps.
                        List<MerchantProviderStatisticHour> currentDateRangeDatas = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, fromHour, toHour, "`hour`, `merchant`");
                        if (currentDateRangeDatas != null) {
                            // This pass adds nothing to the chart or the owner maps; it only feeds
                            // the current side of the change figures.
                            for (MerchantProviderStatisticHour statHour : currentDateRangeDatas) {
                                //Total actual
                                totalTransSummary4Percent += statHour.getTotalTrans();
                                totalFailureSummary4Percent += statHour.getTotalFailure();
                                totalSuccessSummary4Percent += statHour.getTotalSuccess();

                                totalBillingTransSummary4Percent += statHour.getTotalBillingTrans();
                                totalBillingFailureSummary4Percent += statHour.getTotalBillingFailure();
                                totalBillingSuccessSummary4Percent += statHour.getTotalBillingSuccess();

                                totalRevenueSummary4Percent += statHour.getTotalRevenue();
                                //Map for Deparment
                                String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statHour.getMerchant());
                                // Only revenue and 1Pay revenue are summed per department on the
                                // current side.
                                if (StringUtils.isNotEmpty(merchantDepartment)) {
                                    double deptAmount = mapDeptTotalRevenue4Percent.containsKey(merchantDepartment)
                                            ? mapDeptTotalRevenue4Percent.get(merchantDepartment) : 0;
                                    deptAmount += statHour.getTotalRevenue();
                                    mapDeptTotalRevenue4Percent.put(merchantDepartment, deptAmount);
                                    double dept1PayAmount = mapDeptTotal1PayRevenue4Percent.containsKey(merchantDepartment)
                                            ? mapDeptTotal1PayRevenue4Percent.get(merchantDepartment) : 0;
                                    dept1PayAmount += statHour.getTotal1PayRevenue();
                                    mapDeptTotal1PayRevenue4Percent.put(merchantDepartment, dept1PayAmount);
                                }
                            }
                        }
                    } else {
                        // A day before today is complete, so its current side equals the full-day
                        // totals.
                        totalTransSummary4Percent = totalTransSummary;
                        totalFailureSummary4Percent = totalFailureSummary;
                        totalSuccessSummary4Percent = totalSuccessSummary;

                        totalBillingTransSummary4Percent = totalBillingTransSummary;
                        totalBillingFailureSummary4Percent = totalBillingFailureSummary;
                        totalBillingSuccessSummary4Percent = totalBillingSuccessSummary;

                        totalRevenueSummary4Percent = totalRevenueSummary;

                        // These assignments share the map objects rather than copying them.
                        // Afterwards the 4Percent names and the plain names refer to the same two
                        // maps, so a change made through either name shows in both.
                        mapDeptTotalRevenue4Percent = mapDeptTotalRevenue;
                        mapDeptTotal1PayRevenue4Percent = mapDeptTotal1PayRevenue;
                    }
                    // Yesterday is queried over the same hour window, so a partly elapsed today is
                    // compared with the same hours of yesterday.
                    List<MerchantProviderStatisticHour> beforeDateRangeDatas = dashBoardDAO.getMerchantProviderStatisticHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, beforeDate, fromHour, toHour, "`hour`, `merchant`");
                    if (beforeDateRangeDatas != null) {
                        // Pass counters sum yesterday's windowed rows. Only the department maps
                        // get a comparison side; the owner maps do not.
                        for (MerchantProviderStatisticHour statHour : beforeDateRangeDatas) {
                            //Total actual
                            totalPassTransSummary4Percent += statHour.getTotalTrans();
                            totalPassFailureSummary4Percent += statHour.getTotalFailure();
                            totalPassSuccessSummary4Percent += statHour.getTotalSuccess();

                            totalPassBillingTransSummary4Percent += statHour.getTotalBillingTrans();
                            totalPassBillingFailureSummary4Percent += statHour.getTotalBillingFailure();
                            totalPassBillingSuccessSummary4Percent += statHour.getTotalBillingSuccess();

                            totalPassRevenueSummary4Percent += statHour.getTotalRevenue();
                            //Map for Deparment
                            String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statHour.getMerchant());
                            if (StringUtils.isNotEmpty(merchantDepartment)) {
                                double deptAmount = mapDeptTotalPassRevenue4Percent.containsKey(merchantDepartment)
                                        ? mapDeptTotalPassRevenue4Percent.get(merchantDepartment) : 0;
                                deptAmount += statHour.getTotalRevenue();
                                mapDeptTotalPassRevenue4Percent.put(merchantDepartment, deptAmount);
                                double dept1PayAmount = mapDeptTotalPass1PayRevenue4Percent.containsKey(merchantDepartment)
                                        ? mapDeptTotalPass1PayRevenue4Percent.get(merchantDepartment) : 0;
                                dept1PayAmount += statHour.getTotal1PayRevenue();
                                mapDeptTotalPass1PayRevenue4Percent.put(merchantDepartment, dept1PayAmount);
                            }
                        }
                    }
                    //After compute passes
                    ModelMap summaryLineChart1 = new ModelMap();
                    // summaryLineChart1 holds the whole previous day by hour, unlike the windowed
                    // figures above, so the view can chart that day in full.
                    for (int i = 0; i < 24; i++) {
                        String key = i + "h";
                        summaryLineChart1.put(key, 0.0);
                    }
                    beforeDateRangeDatas = dashBoardDAO.getMerchantProviderStatisticHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, beforeDate, 0, 24, "`hour`, `merchant`");
                    if (beforeDateRangeDatas != null) {
                        // Revenue is summed per hour label over all merchants of the previous day.
                        for (MerchantProviderStatisticHour statHour : beforeDateRangeDatas) {
                            double amount = 0;
                            String key = statHour.getHour() + "h";
                            if (summaryLineChart1.containsKey(key)) {
                                amount = (double) summaryLineChart1.get(key);
                            }
                            amount += statHour.getTotalRevenue();
                            summaryLineChart1.put(key, amount);
                        }
                    }
                    // The map was seeded with 24 labels, so this test passes. The headers name
                    // both days in dd/MM/yyyy form.
                    if (summaryLineChart1 != null && summaryLineChart1.size() > 0) {
                        model.put("summaryLineChartHeader", sdf.format(inDate));
                        model.put("summaryLineChartHeader1", sdf.format(beforeDate));
                        model.put("summaryLineChart1", summaryLineChart1);
                    }
                } else {
                    // The daily chart uses dd/MM/yyyy day labels, the same text sdf produces.
                    DateFormat dt = new SimpleDateFormat("dd/MM/yyyy");
                    // A zero is seeded for each day from fromDate2 up to, but not including,
                    // endDate. A fresh Calendar moves the cursor one day per step, and any day not
                    // seeded still gets a label once a row adds revenue for it.
                    for (Date date = fromDate2; date.before(endDate); ) {
                        String day = dt.format(date);
                        summaryLineChart.put(day, 0.0);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(date);
                        cal.add(Calendar.DAY_OF_MONTH, 1);
                        date = cal.getTime();
                    }
                    // Daily rows for the picked range, grouped by date and merchant. They feed the
                    // chart, the overall counters, the department maps and the owner maps by the
                    // same rules as the hourly case.
                    List<MerchantProviderStatisticDay> contsLine = dashBoardDAO.getMerchantProviderStatisticDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, fromDate, endDate, "`date`, `merchant`");

                    if (contsLine != null) {
                        for (MerchantProviderStatisticDay statDay : contsLine) {
                            // Each row's date is formatted with the pattern used for the seeded
                            // labels, so the row lands on its seeded day or adds a new label.
                            String day = dt.format(statDay.getDate());
                            double amount = 0;
                            if (summaryLineChart.containsKey(day)) {
                                amount = (double) summaryLineChart.get(day);
                            }
                            amount += statDay.getTotalRevenue();
                            summaryLineChart.put(day, amount);

                            //Total actual
                            totalTransSummary += statDay.getTotalTrans();
                            totalFailureSummary += statDay.getTotalFailure();
                            totalSuccessSummary += statDay.getTotalSuccess();

                            totalBillingTransSummary += statDay.getTotalBillingTrans();
                            totalBillingFailureSummary += statDay.getTotalBillingFailure();
                            totalBillingSuccessSummary += statDay.getTotalBillingSuccess();

                            totalRevenueSummary += statDay.getTotalRevenue();

                            //Map for Deparment
                            String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statDay.getMerchant());
                            if (StringUtils.isNotEmpty(merchantDepartment)) {
                                double deptAmount = mapDeptTotalRevenue.containsKey(merchantDepartment)
                                        ? mapDeptTotalRevenue.get(merchantDepartment) : 0;
                                deptAmount += statDay.getTotalRevenue();
                                mapDeptTotalRevenue.put(merchantDepartment, deptAmount);

                                double deptMerchantAmount = mapDeptTotalMerchantRevenue.containsKey(merchantDepartment)
                                        ? mapDeptTotalMerchantRevenue.get(merchantDepartment) : 0;
                                deptMerchantAmount += statDay.getTotalMerchantRevenue();
                                mapDeptTotalMerchantRevenue.put(merchantDepartment, deptMerchantAmount);

                                double deptProviderAmount = mapDeptTotalProviderRevenue.containsKey(merchantDepartment)
                                        ? mapDeptTotalProviderRevenue.get(merchantDepartment) : 0;
                                deptProviderAmount += statDay.getTotalProviderRevenue();
                                mapDeptTotalProviderRevenue.put(merchantDepartment, deptProviderAmount);

                                double dept1PayAmount = mapDeptTotal1PayRevenue.containsKey(merchantDepartment)
                                        ? mapDeptTotal1PayRevenue.get(merchantDepartment) : 0;
                                dept1PayAmount += statDay.getTotal1PayRevenue();
                                mapDeptTotal1PayRevenue.put(merchantDepartment, dept1PayAmount);
                            }
                            Account myMerchant = accountDAO.find(statDay.getMerchant());
                            // On a range, owner totals follow the same rules as on a single day:
                            // no account or a blank owner skips the row.
                            if (myMerchant != null && StringUtils.isNotEmpty(myMerchant.getOwner())) {
                                String merchantManager = StringUtils.trimToEmpty(myMerchant.getOwner());
                                double staffAmount = mapMerchantManagerTotalRevenue.containsKey(merchantManager)
                                        ? mapMerchantManagerTotalRevenue.get(merchantManager) : 0;
                                staffAmount += statDay.getTotalRevenue();
                                mapMerchantManagerTotalRevenue.put(merchantManager, staffAmount);

                                double staffMerchantAmount = mapMerchantManagerTotalMerchantRevenue.containsKey(merchantManager)
                                        ? mapMerchantManagerTotalMerchantRevenue.get(merchantManager) : 0;
                                staffMerchantAmount += statDay.getTotalMerchantRevenue();
                                mapMerchantManagerTotalMerchantRevenue.put(merchantManager, staffMerchantAmount);

                                double staffProviderAmount = mapMerchantManagerTotalProviderRevenue.containsKey(merchantManager)
                                        ? mapMerchantManagerTotalProviderRevenue.get(merchantManager) : 0;
                                staffProviderAmount += statDay.getTotalProviderRevenue();
                                mapMerchantManagerTotalProviderRevenue.put(merchantManager, staffProviderAmount);

                                double staff1PayAmount = mapMerchantManagerTotal1PayRevenue.containsKey(merchantManager)
                                        ? mapMerchantManagerTotal1PayRevenue.get(merchantManager) : 0;
                                staff1PayAmount += statDay.getTotal1PayRevenue();
                                mapMerchantManagerTotal1PayRevenue.put(merchantManager, staff1PayAmount);
                            }

                        }
                    }
                    //With percent, should same with summary before fill [End Date] 23h59:59 of day
                    totalTransSummary4Percent = totalTransSummary;
                    totalFailureSummary4Percent = totalFailureSummary;
                    totalSuccessSummary4Percent = totalSuccessSummary;

                    totalBillingTransSummary4Percent = totalBillingTransSummary;
                    totalBillingFailureSummary4Percent = totalBillingFailureSummary;
                    totalBillingSuccessSummary4Percent = totalBillingSuccessSummary;

                    totalRevenueSummary4Percent = totalRevenueSummary;

                    // Here too the 4Percent maps become the same objects as the plain maps.
                    mapDeptTotalRevenue4Percent = mapDeptTotalRevenue;
                    mapDeptTotal1PayRevenue4Percent = mapDeptTotal1PayRevenue;
                    //Last Range
                    List<MerchantProviderStatisticDay> beforeDateRangeDatas = dashBoardDAO.getMerchantProviderStatisticDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, fromDate2, endDate2, "`date`, `merchant`");
                    // The comparison range fills only the Pass counters and the Pass department
                    // maps for revenue and 1Pay revenue.
                    if (beforeDateRangeDatas != null) {
                        for (MerchantProviderStatisticDay statDay : beforeDateRangeDatas) {
                            String day = dt.format(statDay.getDate());
                            double amount = 0;
                            if (summaryLineChart.containsKey(day)) {
                                //Include passed range
                                amount = (double) summaryLineChart.get(day);
                            }
                            amount += statDay.getTotalRevenue();
                            //Total Percent
                            totalPassTransSummary4Percent += statDay.getTotalTrans();
                            totalPassFailureSummary4Percent += statDay.getTotalFailure();
                            totalPassSuccessSummary4Percent += statDay.getTotalSuccess();

                            totalPassBillingTransSummary4Percent += statDay.getTotalBillingTrans();
                            totalPassBillingFailureSummary4Percent += statDay.getTotalBillingFailure();
                            totalPassBillingSuccessSummary4Percent += statDay.getTotalBillingSuccess();

                            totalPassRevenueSummary4Percent += statDay.getTotalRevenue();
                            //Map for Deparment
                            String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statDay.getMerchant());
                            if (StringUtils.isNotEmpty(merchantDepartment)) {
                                double deptAmount = mapDeptTotalPassRevenue4Percent.containsKey(merchantDepartment)
                                        ? mapDeptTotalPassRevenue4Percent.get(merchantDepartment) : 0;
                                deptAmount += statDay.getTotalRevenue();
                                mapDeptTotalPassRevenue4Percent.put(merchantDepartment, deptAmount);
                                double dept1PayAmount = mapDeptTotalPass1PayRevenue4Percent.containsKey(merchantDepartment)
                                        ? mapDeptTotalPass1PayRevenue4Percent.get(merchantDepartment) : 0;
                                dept1PayAmount += statDay.getTotal1PayRevenue();
                                mapDeptTotalPass1PayRevenue4Percent.put(merchantDepartment, dept1PayAmount);
                            }
                        }
                    }
                    //Range reaches today: subtract from the last range the hours of its last day not yet reached today
                    if (Utils.isSameDay(endDate, new Date()) || endDate.after(startOfCurrentDay)) {
                        // currentHour is what Utils.hourOfDay returns for now. If that is the
                        // clock hour, it is 14 at 14:25, and the hours from it to 24 on endDate2
                        // are the part of the comparison's last day that today has not reached
                        // yet.
                        int currentHour = Utils.hourOfDay(new Date());
                        // The amounts to take back are summed first and subtracted from the Pass
                        // counters in one step after the branches.
                        int decreaseBeforeRangeTransSummary = 0, decreaseBeforeRangeFailureSummary = 0,
                                decreaseBeforeRangeSuccessSummary = 0, decreaseBeforeRangeBillingTransSummary = 0,
                                decreaseBeforeRangeBillingFailureSummary = 0, decreaseBeforeRangeBillingSuccessSummary = 0;
                        double decreaseBeforeRangeRevenueSummary = 0;
                        // In the month case endDate2 is the matching day of the previous month.
                        // The query takes that day from currentHour to 24, grouped by merchant.
                        if (isMonthRange) {
                            List<MerchantProviderStatisticHour> decreaseBeforeRangeDatas = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, endDate2, currentHour, 24, "`merchant`");
                            if (decreaseBeforeRangeDatas != null) {
                                // Each row from the unreached hours adds to the amounts to deduct.
                                for (MerchantProviderStatisticHour statHour : decreaseBeforeRangeDatas) {
                                    decreaseBeforeRangeTransSummary += statHour.getTotalTrans();
                                    decreaseBeforeRangeFailureSummary += statHour.getTotalFailure();
                                    decreaseBeforeRangeSuccessSummary += statHour.getTotalSuccess();

                                    decreaseBeforeRangeBillingTransSummary += statHour.getTotalBillingTrans();
                                    decreaseBeforeRangeBillingFailureSummary += statHour.getTotalBillingFailure();
                                    decreaseBeforeRangeBillingSuccessSummary += statHour.getTotalBillingSuccess();

                                    decreaseBeforeRangeRevenueSummary += statHour.getTotalRevenue();
                                    //Map for Deparment
                                    String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statHour.getMerchant());
                                    if (StringUtils.isNotEmpty(merchantDepartment)) {
                                        // Department Pass maps for revenue and 1Pay revenue are
                                        // reduced row by row here, while the overall Pass counters
                                        // are reduced after the branches.
                                        double deptAmount = mapDeptTotalPassRevenue4Percent.containsKey(merchantDepartment)
                                                ? mapDeptTotalPassRevenue4Percent.get(merchantDepartment) : 0;
                                        deptAmount -= statHour.getTotalRevenue();
                                        mapDeptTotalPassRevenue4Percent.put(merchantDepartment, deptAmount);
                                        double dept1PayAmount = mapDeptTotalPass1PayRevenue4Percent.containsKey(merchantDepartment)
                                                ? mapDeptTotalPass1PayRevenue4Percent.get(merchantDepartment) : 0;
                                        dept1PayAmount -= statHour.getTotal1PayRevenue();
                                        mapDeptTotalPass1PayRevenue4Percent.put(merchantDepartment, dept1PayAmount);
                                    }
                                }
                            }
                        } else {
                            // Outside the month case, the hour window taken back out of endDate2
                            // is currentHour to 24. It only adjusts the Pass figures, never
                            // the current ones.
                            List<MerchantProviderStatisticHour> decreaseBeforeRangeDatas = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, endDate2, currentHour, 24, "`merchant`");
                            // Same deduction as in the month case. Here endDate2 is the day before
                            // fromDate, the last day of the comparison range.
                            if (decreaseBeforeRangeDatas != null) {
                                for (MerchantProviderStatisticHour statHour : decreaseBeforeRangeDatas) {
                                    decreaseBeforeRangeTransSummary += statHour.getTotalTrans();
                                    decreaseBeforeRangeFailureSummary += statHour.getTotalFailure();
                                    decreaseBeforeRangeSuccessSummary += statHour.getTotalSuccess();

                                    decreaseBeforeRangeBillingTransSummary += statHour.getTotalBillingTrans();
                                    decreaseBeforeRangeBillingFailureSummary += statHour.getTotalBillingFailure();
                                    decreaseBeforeRangeBillingSuccessSummary += statHour.getTotalBillingSuccess();

                                    decreaseBeforeRangeRevenueSummary += statHour.getTotalRevenue();
                                    //Map for Deparment
                                    String merchantDepartment = dashBoardDAO.findDepartmentOfMerchant(statHour.getMerchant());
                                    if (StringUtils.isNotEmpty(merchantDepartment)) {
                                        double deptAmount = mapDeptTotalPassRevenue4Percent.containsKey(merchantDepartment)
                                                ? mapDeptTotalPassRevenue4Percent.get(merchantDepartment) : 0;
                                        deptAmount -= statHour.getTotalRevenue();
                                        mapDeptTotalPassRevenue4Percent.put(merchantDepartment, deptAmount);
                                        double dept1PayAmount = mapDeptTotalPass1PayRevenue4Percent.containsKey(merchantDepartment)
                                                ? mapDeptTotalPass1PayRevenue4Percent.get(merchantDepartment) : 0;
                                        dept1PayAmount -= statHour.getTotal1PayRevenue();
                                        mapDeptTotalPass1PayRevenue4Percent.put(merchantDepartment, dept1PayAmount);
                                    }
                                }
                            }
                        }
                        // Example: a Pass revenue of 9,000 with 1,200 earned on endDate2 from
                        // currentHour onward leaves 7,800. The comparison then covers the same
                        // share of its last day as today has reached.
                        totalPassTransSummary4Percent -= decreaseBeforeRangeTransSummary;
                        totalPassFailureSummary4Percent -= decreaseBeforeRangeFailureSummary;
                        totalPassSuccessSummary4Percent -= decreaseBeforeRangeSuccessSummary;

                        totalPassBillingTransSummary4Percent -= decreaseBeforeRangeBillingTransSummary;
                        totalPassBillingFailureSummary4Percent -= decreaseBeforeRangeBillingFailureSummary;
                        totalPassBillingSuccessSummary4Percent -= decreaseBeforeRangeBillingSuccessSummary;

                        totalPassRevenueSummary4Percent -= decreaseBeforeRangeRevenueSummary;
                    }
                }
                // The chart is put only when it has labels. On the hourly path it holds at least
                // the 24 seeded labels.
                if (summaryLineChart != null && summaryLineChart.size() > 0) {
                    model.put("summaryLineChart", summaryLineChart);
                }
            } catch (Exception ex) {
                // Summary failures are only printed; the method continues with the tab breakdown.
                ex.printStackTrace();
            }

            // tab selects the breakdown. Without it, an account that sees more than one merchant
            // starts on the merchant tab and any other account on the content tab. A value
            // matching no branch below adds no breakdown, and only the summary entries reach the
            // model.
            String tab = request.getParameter("tab");
            if (StringUtils.isBlank(tab))
                tab = merchants != null && merchants.size() > 1 ? "merchant" : "cont";
            if (StringUtils.isBlank(tab) || "cont".equals(tab)) {
                // Content-service breakdown. lineDatas holds chart points plus size and times,
                // piDatas holds pie totals with _per change ratios, and lineHeaders holds the
                // series names.
                ModelMap lineDatas, piDatas;
                lineDatas = new ModelMap();
                piDatas = new ModelMap();
                List<String> lineHeaders = new ArrayList<String>();
                List<String> times = new ArrayList<String>();
                if (isInDate) {
                    // Hourly rows by hour and content service, for the line chart.
                    List<MerchantContentStatisticHour> contsLine = dashBoardDAO.getMcContHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, contentService, inDate, "`hour`, `content_service`");
                    // The same day grouped by content service alone gives one total per service,
                    // for the pie and the series list.
                    List<MerchantContentStatisticHour> contsPi = dashBoardDAO.getMcContHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, contentService, inDate, "`content_service`");
                    if (contsPi != null && contsPi.size() > 0) {
                        // Sorted by revenue, highest first. This fixes the series order and
                        // decides which three services are shown by default.
                        Collections.sort(contsPi, new Comparator<MerchantContentStatisticHour>() {

                            public int compare(MerchantContentStatisticHour o1,
                                               MerchantContentStatisticHour o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }
                    // Without itemView, the three top-earning services become the default
                    // selection: for services A 500, B 300, C 200 and D 50 the result is
                    // ",A,B,C,". A request with itemView keeps the value set at the start of the
                    // method.
                    String ivs2 = "";
                    int maxDefaultView = 3;
                    boolean isDefaultView = false;
                    try {
                        String[] itemsView = request.getParameterValues("itemView");
                        isDefaultView = itemsView == null || itemsView.length == 0;
                    } catch (Exception e) {
                    }
                    if (contsPi != null) {
                        for (MerchantContentStatisticHour item : contsPi) {
                            if (isDefaultView && maxDefaultView > 0) {
                                ivs2 += item.getContentService() + ",";
                                maxDefaultView--;
                            }
                        }
                    }
                    if (ivs2.length() > 0) {
                        ivs2 = "," + ivs2;
                        model.put("itemsView", ivs2);
                    }
                    model.put("contsLine", contsLine);
                    model.put("contsPi", contsPi);
                    //Percent
                    Calendar cal = Calendar.getInstance();
                    // The hour window follows the same rule as in the summary: up to the current
                    // hour minus one for today, 0 to 24 otherwise, with the previous day as the
                    // comparison.
                    Date beforeDate = Utils.dateAdd(inDate, -1);
                    int fromHour = 0;
                    int toHour = 24;
                    if (Utils.isSameDay(inDate, cal.getTime())) {
                        toHour = cal.get(Calendar.HOUR_OF_DAY) > 0 ? cal.get(Calendar.HOUR_OF_DAY) - 1 : 0;
                    }
                    // The current pie values come from the windowed query when the day is today
                    // and from the full-day list otherwise, so both sides of each ratio cover the
                    // same hours.
                    List<MerchantContentStatisticHour> contsPi4Percent = Utils.isSameDay(inDate, cal.getTime())
                            ? dashBoardDAO.getMcContHours(account, chargingService, department, merchant,
                            merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy,
                            contentService, inDate, fromHour, toHour, "`content_service`") : contsPi;
                    // The previous day over the same hour window gives the denominator of each
                    // ratio.
                    List<MerchantContentStatisticHour> contsPiPass4Percent = dashBoardDAO.getMcContHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, contentService, beforeDate, fromHour, toHour, "`content_service`");
                    // The hourly x-axis has 24 labels, "0" to "23". Every series gets a 0 at every
                    // hour, while headers and pie values are added only on the first pass, when i
                    // is 0, so each appears once.
                    int size = 24;
                    lineDatas.put("size", size);
                    for (int i = 0; i < size; i++) {
                        times.add(i + "");
                        if (contsPi != null && contsPi.size() > 0) {
                            for (MerchantContentStatisticHour item : contsPi) {
                                if (i == 0) {
                                    lineHeaders.add(item.getContentService());
                                }
                                lineDatas.put(i + "_" + item.getContentService(), 0);
                            }
                        }
                        //Percent
                        if (contsPi4Percent != null && contsPi4Percent.size() > 0) {
                            for (MerchantContentStatisticHour item : contsPi4Percent) {
                                if (i == 0) {
                                    // Every pie entry starts with _per 1.0. That value is kept
                                    // when the previous day has no positive revenue for the
                                    // service.
                                    piDatas.put(item.getContentService(), item.getTotalRevenue());
                                    piDatas.put(item.getContentService() + "_per", 1.0);
                                }
                            }
                        }
                    }
                    // Actual hourly revenue overwrites the zero seeds, under keys formed from the
                    // hour, an underscore and the service name.
                    if (contsLine != null && contsLine.size() > 0) {
                        for (MerchantContentStatisticHour item : contsLine) {
                            int i = item.getHour();
                            lineDatas.put(i + "_" + item.getContentService(),
                                    item.getTotalRevenue());
                        }
                    }
                    //Percent
                    if (contsPiPass4Percent != null && contsPi.size() > 0) {
                        for (MerchantContentStatisticHour item : contsPiPass4Percent) {
                            if (item.getTotalRevenue() > 0 && piDatas.containsKey(item.getContentService())) {
                                // The ratio is current over previous, minus one: 150 now against
                                // 100 before gives 0.5, and 80 against 100 gives -0.2. Services
                                // missing from the current pie are skipped by the containsKey
                                // test.
                                double per = (double) piDatas.get(item.getContentService()) / item.getTotalRevenue() - 1;
                                piDatas.put(item.getContentService() + "_per", per);
                            }
                        }
                    }
                } else {
                    // Range version: rows by date and content service for the line chart, and
                    // totals by content service over the whole range for the pie.
                    List<MerchantContentStatisticDay> contsLine = dashBoardDAO.getMcContDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, contentService, fromDate, endDate, "`date`, `content_service`");
                    List<MerchantContentStatisticDay> contsPi = dashBoardDAO.getMcContDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, contentService, fromDate, endDate, "`content_service`");
                    if (contsPi != null && contsPi.size() > 0) {
                        Collections.sort(contsPi, new Comparator<MerchantContentStatisticDay>() {

                            public int compare(MerchantContentStatisticDay o1,
                                               MerchantContentStatisticDay o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }
                    String ivs2 = "";
                    int maxDefaultView = 3;
                    boolean isDefaultView = false;
                    try {
                        String[] itemsView = request.getParameterValues("itemView");
                        isDefaultView = itemsView == null || itemsView.length == 0;
                    } catch (Exception e) {
                    }
                    if (contsPi != null && contsPi.size() > 0) {
                        for (MerchantContentStatisticDay item : contsPi) {
                            if (isDefaultView && maxDefaultView > 0) {
                                ivs2 += item.getContentService() + ",";
                                maxDefaultView--;
                            }
                        }
                    }
                    if (ivs2.length() > 0) {
                        ivs2 = "," + ivs2;
                        model.put("itemsView", ivs2);
                    }
                    model.put("contsLine", contsLine);
                    model.put("contsPi", contsPi);
                    //Percent
                    int size = Utils.daysBetween(fromDate, endDate);
                    lineDatas.put("size", size);
                    // Totals per service for the comparison range. They are used only as the
                    // denominators of the _per ratios.
                    List<MerchantContentStatisticDay> contsPi2 = dashBoardDAO.getMcContDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, contentService, fromDate2, endDate2, "`content_service`");
                    Date dd = fromDate;
                    for (int i = 0; i <= size; i++) {
                        String key = sdf.format(dd);
                        times.add(key);
                        dd = Utils.dateAdd(dd, 1);
                        if (contsPi != null && contsPi.size() > 0) {
                            for (MerchantContentStatisticDay item : contsPi) {
                                if (i == 0) {
                                    lineHeaders.add(item.getContentService());
                                    // On a range, pie values are the full-range totals; no hour
                                    // window applies.
                                    piDatas.put(item.getContentService(), item.getTotalRevenue());
                                    piDatas.put(item.getContentService() + "_per", 1.0);
                                }
                                lineDatas.put(key + "_" + item.getContentService(), 0);
                            }
                        }
                    }
                    if (contsLine != null && contsLine.size() > 0) {
                        for (MerchantContentStatisticDay item : contsLine) {
                            // Actual daily revenue overwrites the zero seeds, under keys formed
                            // from the dd/MM/yyyy day, an underscore and the service name.
                            String key = sdf.format(item.getDate());
                            lineDatas.put(key + "_" + item.getContentService(),
                                    item.getTotalRevenue());
                        }
                    }
                    //Percent
                    if (contsPi2 != null && contsPi.size() > 0) {
                        for (MerchantContentStatisticDay item : contsPi2) {
                            if (item.getTotalRevenue() > 0 && piDatas.containsKey(item.getContentService())) {
                                // Same ratio rule as the hourly case: current range total over
                                // comparison total, minus one.
                                double per = (double) piDatas.get(item.getContentService()) / item.getTotalRevenue() - 1;
                                piDatas.put(item.getContentService() + "_per", per);
                            }
                        }
                    }
                }
                // The other tabs use the same model names for these entries, so the view reads
                // every breakdown the same way.
                lineDatas.put("times", times);
                model.put("lineDatas", lineDatas);
                model.put("lineHeaders", lineHeaders);
                model.put("piDatas2", piDatas);
            } else if ("merchant".equals(tab) || "new_merchant".equals(tab)
                    || "merchant_policy".equals(tab) || "merchant_contract".equals(tab)
                    || "provider".equals(tab) || "service".equals(tab)) {
                // The merchant, new merchant, merchant policy, merchant contract, payment provider
                // and charging service tabs share one code path. The tab decides only the grouping
                // column and which getter supplies each row's key.
                ModelMap lineDatas, piDatas2;
                lineDatas = new ModelMap();
                piDatas2 = new ModelMap();
                List<String> lineHeaders = new ArrayList<String>();
                // New merchants are the accounts accountDAO.findMerchants returns for the picked
                // day or range. The list is fetched for all six tabs but only filters the
                // new_merchant tab.
                List<String> newMerchants = accountDAO.findMerchants(isInDate ? Utils.getStartOfDay(inDate) : Utils.getStartOfDay(fromDate),
                        isInDate ? Utils.getEndOfDay(inDate) : Utils.getEndOfDay(endDate), 0, 0);
                if (isInDate) {
                    List<MerchantProviderStatisticHour> merchantProviderLine = null;
                    // Line rows are grouped by date, hour and the tab's column, so each row is one
                    // point of one series.
                    if ("merchant".equals(tab)) {
                        merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, "`date`,`hour`, `merchant`");
                    } else if ("new_merchant".equals(tab)) {
                        // new_merchant uses the merchant grouping and then keeps rows whose
                        // merchant matches a new merchant, ignoring case. With no new merchants
                        // the lists stay null and the tab shows no series.
                        if (newMerchants != null && newMerchants.size() > 0) {
                            merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, inDate, "`date`,`hour`, `merchant`");
                            List<MerchantProviderStatisticHour> temp = new ArrayList<MerchantProviderStatisticHour>();
                            for (MerchantProviderStatisticHour stat : merchantProviderLine) {
                                for (String newMerchant : newMerchants) {
                                    if (newMerchant.equalsIgnoreCase(stat.getMerchant())) {
                                        temp.add(stat);
                                        break;
                                    }
                                }
                            }
                            merchantProviderLine = temp;
                        }
                    } else if ("merchant_policy".equals(tab)) {
                        merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, "`date`,`hour`, `merchant_policy`");
                    } else if ("merchant_contract".equals(tab)) {
                        merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, "`date`,`hour`, `merchant_contract`");
                    } else if ("provider".equals(tab)) {
                        merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, "`date`,`hour`, `payment_provider`");
                    } else if ("service".equals(tab)) {
                        merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, "`date`,`hour`, `charging_service`");
                    }
                    // Pie rows are grouped by the tab's column alone, giving one total per key for
                    // the whole day.
                    List<MerchantProviderStatisticHour> merchantProviderPi = null;
                    if ("merchant".equals(tab)) {
                        merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, "`merchant`");
                    } else if ("new_merchant".equals(tab)) {
                        if (newMerchants != null && newMerchants.size() > 0) {
                            merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, inDate, "`merchant`");
                            List<MerchantProviderStatisticHour> temp = new ArrayList<MerchantProviderStatisticHour>();
                            for (MerchantProviderStatisticHour stat : merchantProviderPi) {
                                for (String newMerchant : newMerchants) {
                                    if (newMerchant.equalsIgnoreCase(stat.getMerchant())) {
                                        temp.add(stat);
                                        break;
                                    }
                                }
                            }
                            merchantProviderPi = temp;
                        }
                    } else if ("merchant_policy".equals(tab)) {
                        merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, "`merchant_policy`");
                    } else if ("merchant_contract".equals(tab)) {
                        merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, "`merchant_contract`");
                    } else if ("provider".equals(tab)) {
                        merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, "`payment_provider`");
                    } else if ("service".equals(tab)) {
                        merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, inDate, "`charging_service`");
                    }
                    // Highest revenue first, which orders the pie slices as they reach the view.
                    if (merchantProviderPi != null && merchantProviderPi.size() > 0) {
                        Collections.sort(merchantProviderPi, new Comparator<MerchantProviderStatisticHour>() {

                            public int compare(MerchantProviderStatisticHour o1,
                                               MerchantProviderStatisticHour o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }
                    // Both lists go into the model as they are, the pie list already sorted.
                    model.put("merchantProviderPi", merchantProviderPi);

                    model.put("merchantProviderLine", merchantProviderLine);
                    //Percent
                    Calendar cal = Calendar.getInstance();
                    Date beforeDate = Utils.dateAdd(inDate, -1);
                    int fromHour = 0;
                    int toHour = 24;
                    if (Utils.isSameDay(inDate, cal.getTime())) {
                        toHour = cal.get(Calendar.HOUR_OF_DAY) > 0 ? cal.get(Calendar.HOUR_OF_DAY) - 1 : 0;
                    }
                    // The current side defaults to the full-day pie list and is replaced by a
                    // windowed query only when the picked day is today.
                    List<MerchantProviderStatisticHour> merchantProviderPi4Percent = merchantProviderPi;
                    List<MerchantProviderStatisticHour> merchantProviderPiPass4Percent = null;
                    if ("merchant".equals(tab)) {
                        // Comparison rows for the previous day over the same hour window, grouped
                        // like the pie.
                        merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, beforeDate, fromHour, toHour, "`merchant`");
                        if (Utils.isSameDay(inDate, cal.getTime())) {
                            merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, inDate, fromHour, toHour, "`merchant`");
                        }
                    } else if ("new_merchant".equals(tab)) {
                        if (newMerchants != null && newMerchants.size() > 0) {
                            merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, beforeDate, fromHour, toHour, "`merchant`");
                            // The comparison list, and for today the windowed current list, are
                            // filtered to new merchants like the line and pie lists, so both sides
                            // of each ratio cover the same merchants.
                            List<MerchantProviderStatisticHour> temp = new ArrayList<MerchantProviderStatisticHour>();
                            for (MerchantProviderStatisticHour stat : merchantProviderPiPass4Percent) {
                                for (String newMerchant : newMerchants) {
                                    if (newMerchant.equalsIgnoreCase(stat.getMerchant())) {
                                        temp.add(stat);
                                        break;
                                    }
                                }
                            }
                            merchantProviderPiPass4Percent = temp;
                            if (Utils.isSameDay(inDate, cal.getTime())) {
                                merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                        chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                        providerContract, providerPolicy, inDate, fromHour, toHour, "`merchant`");
                                temp = new ArrayList<MerchantProviderStatisticHour>();
                                for (MerchantProviderStatisticHour stat : merchantProviderPi4Percent) {
                                    for (String newMerchant : newMerchants) {
                                        if (newMerchant.equalsIgnoreCase(stat.getMerchant())) {
                                            temp.add(stat);
                                            break;
                                        }
                                    }
                                }
                                merchantProviderPi4Percent = temp;
                            }
                        }
                    } else if ("merchant_policy".equals(tab)) {
                        merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, beforeDate, fromHour, toHour, "`merchant_policy`");
                        if (Utils.isSameDay(inDate, cal.getTime())) {
                            merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, inDate, fromHour, toHour, "`merchant_policy`");
                        }
                    } else if ("merchant_contract".equals(tab)) {
                        merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, beforeDate, fromHour, toHour, "`merchant_contract`");
                        if (Utils.isSameDay(inDate, cal.getTime())) {
                            merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, inDate, fromHour, toHour, "`merchant_contract`");
                        }
                    } else if ("provider".equals(tab)) {
                        merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, beforeDate, fromHour, toHour, "`payment_provider`");
                        if (Utils.isSameDay(inDate, cal.getTime())) {
                            merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, inDate, fromHour, toHour, "`payment_provider`");
                        }
                    } else if ("service".equals(tab)) {
                        merchantProviderPiPass4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, beforeDate, fromHour, toHour, "`charging_service`");
                        if (Utils.isSameDay(inDate, cal.getTime())) {
                            merchantProviderPi4Percent = dashBoardDAO.getMerchantProviderStatisticHours(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, inDate, fromHour, toHour, "`charging_service`");
                        }
                    }
                    // Both ratio lists are sorted highest first. The current list's order decides
                    // lineHeaders and the default selection.
                    if (merchantProviderPi4Percent != null && merchantProviderPi4Percent.size() > 0) {
                        Collections.sort(merchantProviderPi4Percent, new Comparator<MerchantProviderStatisticHour>() {

                            public int compare(MerchantProviderStatisticHour o1,
                                               MerchantProviderStatisticHour o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }
                    if (merchantProviderPiPass4Percent != null && merchantProviderPiPass4Percent.size() > 0) {
                        Collections.sort(merchantProviderPiPass4Percent, new Comparator<MerchantProviderStatisticHour>() {

                            public int compare(MerchantProviderStatisticHour o1,
                                               MerchantProviderStatisticHour o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }
                    String ivs2 = "";
                    int maxDefaultView = 3;
                    boolean isDefaultView = false;
                    try {
                        String[] itemsView = request.getParameterValues("itemView");
                        isDefaultView = itemsView == null || itemsView.length == 0;
                    } catch (Exception e) {
                    }
                    // tempMap is a seen-set, so a key becomes a header only once. If two rows
                    // share a key, piDatas2 keeps the later row's revenue.
                    Map<String, String> tempMap = new HashMap<String, String>();
                    if (merchantProviderPi4Percent != null && merchantProviderPi4Percent.size() > 0) {
                        for (MerchantProviderStatisticHour item : merchantProviderPi4Percent) {
                            String mapKey = "";
                            // The key is the row field matching the tab: the merchant for both
                            // merchant tabs, then merchant policy, merchant contract, payment
                            // provider or charging service.
                            if ("merchant".equals(tab))
                                mapKey = item.getMerchant();
                            else if ("new_merchant".equals(tab))
                                mapKey = item.getMerchant();
                            else if ("merchant_policy".equals(tab))
                                mapKey = item.getMerchantPolicy();
                            else if ("merchant_contract".equals(tab))
                                mapKey = item.getMerchantContract();
                            else if ("provider".equals(tab))
                                mapKey = item.getPaymentProvider();
                            else if ("service".equals(tab))
                                mapKey = item.getChargingService();
                            if (!tempMap.containsKey(mapKey)) {
                                lineHeaders.add(mapKey);
                                tempMap.put(mapKey, "");
                                // Without itemView, the first three distinct keys become the
                                // default selection. After sorting these are the top earners.
                                if (isDefaultView && maxDefaultView > 0) {
                                    ivs2 += mapKey + ",";
                                    maxDefaultView--;
                                }
                            }
                            piDatas2.put(mapKey, item.getTotalRevenue());
                            // _per starts at 1.0 and keeps that value when the comparison has no
                            // positive revenue for the key.
                            piDatas2.put(mapKey + "_per", 1.0);
                        }
                    }
                    if (ivs2.length() > 0) {
                        ivs2 = "," + ivs2;
                        model.put("itemsView", ivs2);
                    }
                    //Percent
                    if (merchantProviderPiPass4Percent != null && merchantProviderPiPass4Percent.size() > 0) {
                        for (MerchantProviderStatisticHour item : merchantProviderPiPass4Percent) {
                            String mapKey = "";
                            if ("merchant".equals(tab))
                                mapKey = item.getMerchant();
                            else if ("new_merchant".equals(tab))
                                mapKey = item.getMerchant();
                            else if ("merchant_policy".equals(tab))
                                mapKey = item.getMerchantPolicy();
                            else if ("merchant_contract".equals(tab))
                                mapKey = item.getMerchantContract();
                            else if ("provider".equals(tab))
                                mapKey = item.getPaymentProvider();
                            else if ("service".equals(tab))
                                mapKey = item.getChargingService();
                            // Keys present only in the comparison are ignored, and a comparison
                            // revenue of zero or less is skipped, so there is never a division by
                            // zero.
                            if (item.getTotalRevenue() > 0 && piDatas2.containsKey(mapKey)) {
                                double per = (double) piDatas2.get(mapKey) / item.getTotalRevenue() - 1;
                                piDatas2.put(mapKey + "_per", per);
                            }
                        }
                    }

                    // Hour labels here carry an "h" suffix, so points are stored under keys like
                    // "14h_name". Every header gets a 0 at each of the 24 hours before real values
                    // are written.
                    int size = 24;
                    lineDatas.put("size", size);
                    List<String> times = new ArrayList<String>();
                    for (int i = 0; i < size; i++) {
                        String key = i + "h";
                        times.add(key);
                        for (String header : lineHeaders) {
                            lineDatas.put(key + "_" + header, 0);
                        }
                    }
                    lineDatas.put("times", times);
                    // Each line row overwrites the seed for its hour and key. Rows whose key has
                    // no header are still stored, under a name that the header list does not
                    // contain.
                    if (merchantProviderLine != null) {
                        for (MerchantProviderStatisticHour item : merchantProviderLine) {
                            String key = item.getHour() + "h";
                            if ("merchant".equals(tab))
                                lineDatas.put(key + "_" + item.getMerchant(),
                                        item.getTotalRevenue());
                            else if ("new_merchant".equals(tab))
                                lineDatas.put(key + "_" + item.getMerchant(),
                                        item.getTotalRevenue());
                            else if ("merchant_policy".equals(tab))
                                lineDatas.put(key + "_" + item.getMerchantPolicy(),
                                        item.getTotalRevenue());
                            else if ("merchant_contract".equals(tab))
                                lineDatas.put(key + "_" + item.getMerchantContract(),
                                        item.getTotalRevenue());
                            else if ("provider".equals(tab))
                                lineDatas.put(key + "_" + item.getPaymentProvider(),
                                        item.getTotalRevenue());
                            else if ("service".equals(tab))
                                lineDatas.put(key + "_" + item.getChargingService(),
                                        item.getTotalRevenue());
                        }
                    }
                } else {
                    // Range version of the same breakdown, with daily rows from fromDate to
                    // endDate and no hour window.
                    List<MerchantProviderStatisticDay> merchantProviderLine = null;
                    if ("merchant".equals(tab)) {
                        merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate, endDate, "`date`, `merchant`");
                    } else if ("new_merchant".equals(tab)) {
                        if (newMerchants != null && newMerchants.size() > 0) {
                            merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, fromDate, endDate, "`date`, `merchant`");
                            List<MerchantProviderStatisticDay> temp = new ArrayList<MerchantProviderStatisticDay>();
                            for (MerchantProviderStatisticDay stat : merchantProviderLine) {
                                for (String newMerchant : newMerchants) {
                                    if (newMerchant.equalsIgnoreCase(stat.getMerchant())) {
                                        temp.add(stat);
                                        break;
                                    }
                                }
                            }
                            merchantProviderLine = temp;
                        }
                    } else if ("merchant_policy".equals(tab)) {
                        merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate, endDate, "`date`, `merchant_policy`");
                    } else if ("merchant_contract".equals(tab)) {
                        merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate, endDate, "`date`, `merchant_contract`");
                    } else if ("provider".equals(tab)) {
                        merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate, endDate, "`date`, `payment_provider`");
                    } else if ("service".equals(tab)) {
                        merchantProviderLine = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate, endDate, "`date`, `charging_service`");
                    }
                    List<MerchantProviderStatisticDay> merchantProviderPi = null;
                    if ("merchant".equals(tab)) {
                        merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate, endDate, "`merchant`");
                    } else if ("new_merchant".equals(tab)) {
                        if (newMerchants != null && newMerchants.size() > 0) {
                            merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, fromDate, endDate, "`merchant`");
                            List<MerchantProviderStatisticDay> temp = new ArrayList<MerchantProviderStatisticDay>();
                            for (MerchantProviderStatisticDay stat : merchantProviderPi) {
                                for (String newMerchant : newMerchants) {
                                    if (newMerchant.equalsIgnoreCase(stat.getMerchant())) {
                                        temp.add(stat);
                                        break;
                                    }
                                }
                            }
                            merchantProviderPi = temp;
                        }
                    } else if ("merchant_policy".equals(tab)) {
                        merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate, endDate, "`merchant_policy`");
                    } else if ("merchant_contract".equals(tab)) {
                        merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate, endDate, "`merchant_contract`");
                    } else if ("provider".equals(tab)) {
                        merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate, endDate, "`payment_provider`");
                    } else if ("service".equals(tab)) {
                        merchantProviderPi = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate, endDate, "`charging_service`");
                    }
                    if (merchantProviderPi != null && merchantProviderPi.size() > 0) {
                        Collections.sort(merchantProviderPi, new Comparator<MerchantProviderStatisticDay>() {

                            public int compare(MerchantProviderStatisticDay o1,
                                               MerchantProviderStatisticDay o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }
                    model.put("merchantProviderPi", merchantProviderPi);

                    model.put("merchantProviderLine", merchantProviderLine);
                    // size from Utils.daysBetween sets the number of day labels below: size + 1 in
                    // all.
                    int size = Utils.daysBetween(fromDate, endDate);
                    lineDatas.put("size", size);
                    // Comparison totals for fromDate2 to endDate2, grouped like the pie, are the
                    // denominators of the _per ratios.
                    List<MerchantProviderStatisticDay> merchantProviderPi2 = null;
                    if ("merchant".equals(tab)) {
                        merchantProviderPi2 = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate2, endDate2, "`merchant`");
                    } else if ("new_merchant".equals(tab)) {
                        if (newMerchants != null && newMerchants.size() > 0) {
                            merchantProviderPi2 = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                    chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                    providerContract, providerPolicy, fromDate2, endDate2, "`merchant`");
                            List<MerchantProviderStatisticDay> temp = new ArrayList<MerchantProviderStatisticDay>();
                            for (MerchantProviderStatisticDay stat : merchantProviderPi2) {
                                for (String newMerchant : newMerchants) {
                                    if (newMerchant.equalsIgnoreCase(stat.getMerchant())) {
                                        temp.add(stat);
                                        break;
                                    }
                                }
                            }
                            merchantProviderPi2 = temp;
                        }
                    } else if ("merchant_policy".equals(tab)) {
                        merchantProviderPi2 = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate2, endDate2, "`merchant_policy`");
                    } else if ("merchant_contract".equals(tab)) {
                        merchantProviderPi2 = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate2, endDate2, "`merchant_contract`");
                    } else if ("provider".equals(tab)) {
                        merchantProviderPi2 = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate2, endDate2, "`payment_provider`");
                    } else if ("service".equals(tab)) {
                        merchantProviderPi2 = dashBoardDAO.getMerchantProviderStatisticDays(account,
                                chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                                providerContract, providerPolicy, fromDate2, endDate2, "`charging_service`");
                    }
                    if (merchantProviderPi2 != null && merchantProviderPi2.size() > 0) {
                        Collections.sort(merchantProviderPi2, new Comparator<MerchantProviderStatisticDay>() {

                            public int compare(MerchantProviderStatisticDay o1,
                                               MerchantProviderStatisticDay o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }
                    // Without itemView, the default selection is filled below from the pie list.
                    String ivs2 = "";
                    int maxDefaultView = 3;
                    boolean isDefaultView = false;
                    try {
                        String[] itemsView = request.getParameterValues("itemView");
                        isDefaultView = itemsView == null || itemsView.length == 0;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Headers, the default selection and pie values come from the full-range pie
                    // list, in its revenue order.
                    Map<String, String> tempMap = new HashMap<String, String>();
                    if (merchantProviderPi != null && merchantProviderPi.size() > 0) {
                        for (MerchantProviderStatisticDay item : merchantProviderPi) {
                            String mapKey = "";
                            if ("merchant".equals(tab))
                                mapKey = item.getMerchant();
                            else if ("new_merchant".equals(tab))
                                mapKey = item.getMerchant();
                            else if ("merchant_policy".equals(tab))
                                mapKey = item.getMerchantPolicy();
                            else if ("merchant_contract".equals(tab))
                                mapKey = item.getMerchantContract();
                            else if ("provider".equals(tab))
                                mapKey = item.getPaymentProvider();
                            else if ("service".equals(tab))
                                mapKey = item.getChargingService();
                            if (!tempMap.containsKey(mapKey)) {
                                lineHeaders.add(mapKey);
                                tempMap.put(mapKey, "");
                                if (isDefaultView && maxDefaultView > 0) {
                                    ivs2 += mapKey + ",";
                                    maxDefaultView--;
                                }
                            }
                            // If a key repeats, the later row's revenue replaces the earlier one
                            // in piDatas2.
                            piDatas2.put(mapKey, item.getTotalRevenue());
                            piDatas2.put(mapKey + "_per", 1.0);
                        }
                    }
                    if (ivs2.length() > 0) {
                        ivs2 = "," + ivs2;
                        model.put("itemsView", ivs2);
                    }
                    //Percent
                    if (merchantProviderPi2 != null && merchantProviderPi2.size() > 0) {
                        for (MerchantProviderStatisticDay item : merchantProviderPi2) {
                            String mapKey = "";
                            if ("merchant".equals(tab))
                                mapKey = item.getMerchant();
                            else if ("new_merchant".equals(tab))
                                mapKey = item.getMerchant();
                            else if ("merchant_policy".equals(tab))
                                mapKey = item.getMerchantPolicy();
                            else if ("merchant_contract".equals(tab))
                                mapKey = item.getMerchantContract();
                            else if ("provider".equals(tab))
                                mapKey = item.getPaymentProvider();
                            else if ("service".equals(tab))
                                mapKey = item.getChargingService();
                            // Same ratio rule as on a single day: the range total over the
                            // comparison total, minus one, skipped for missing keys and
                            // non-positive comparison revenue.
                            if (item.getTotalRevenue() > 0 && piDatas2.containsKey(mapKey)) {
                                double per = (double) piDatas2.get(mapKey) / item.getTotalRevenue() - 1;
                                piDatas2.put(mapKey + "_per", per);
                            }
                        }
                    }

                    List<String> times = new ArrayList<String>();
                    Date dd = fromDate;
                    // Day labels run from fromDate for size + 1 days, and each header is seeded
                    // with 0 per day before the rows overwrite them.
                    for (int i = 0; i <= size; i++) {
                        String key = sdf.format(dd);
                        times.add(key);
                        dd = Utils.dateAdd(dd, 1);
                        for (String header : lineHeaders) {
                            lineDatas.put(key + "_" + header, 0);
                        }
                    }
                    lineDatas.put("times", times);
                    // Each daily row writes its revenue under its dd/MM/yyyy day, an underscore
                    // and the tab's key.
                    if (merchantProviderLine != null) {
                        for (MerchantProviderStatisticDay item : merchantProviderLine) {
                            String key = sdf.format(item.getDate());
                            if ("merchant".equals(tab))
                                lineDatas.put(key + "_" + item.getMerchant(),
                                        item.getTotalRevenue());
                            else if ("new_merchant".equals(tab))
                                lineDatas.put(key + "_" + item.getMerchant(),
                                        item.getTotalRevenue());
                            else if ("merchant_policy".equals(tab))
                                lineDatas.put(key + "_" + item.getMerchantPolicy(),
                                        item.getTotalRevenue());
                            else if ("merchant_contract".equals(tab))
                                lineDatas.put(key + "_" + item.getMerchantContract(),
                                        item.getTotalRevenue());
                            else if ("provider".equals(tab))
                                lineDatas.put(key + "_" + item.getPaymentProvider(),
                                        item.getTotalRevenue());
                            else if ("service".equals(tab))
                                lineDatas.put(key + "_" + item.getChargingService(),
                                        item.getTotalRevenue());
                        }
                    }
                }
                // These entries use the same model names as the other tabs, so the view reads them
                // the same way whichever tab produced them.
                model.put("lineDatas", lineDatas);
                model.put("lineHeaders", lineHeaders);
                model.put("piDatas2", piDatas2);
            } else if ("price".equals(tab)) {
                // Price breakdown. Series and pie slices are keyed by the price value as text, and
                // the price parameter (0 when absent or unparsable) is passed as an extra filter.
                ModelMap lineDatas, piDatas2;
                lineDatas = new ModelMap();
                piDatas2 = new ModelMap();
                List<String> lineHeaders = new ArrayList<String>();
                List<String> times = new ArrayList<String>();
                if (isInDate) {
                    // Hourly rows by hour and price for the line chart; the next query totals by
                    // price for the pie.
                    List<MerchantPriceStatisticHour> pricesLine = dashBoardDAO.getMcPriceHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, price, inDate, "`hour`, `price`");
                    List<MerchantPriceStatisticHour> pricesPi = dashBoardDAO.getMcPriceHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, price, inDate, "`price`");
                    // Highest revenue first, which orders the series and picks the three default
                    // prices.
                    if (pricesPi != null && pricesPi.size() > 0) {
                        Collections.sort(pricesPi, new Comparator<MerchantPriceStatisticHour>() {

                            public int compare(MerchantPriceStatisticHour o1,
                                               MerchantPriceStatisticHour o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }
                    model.put("pricesLine", pricesLine);
                    model.put("pricesPi", pricesPi);
                    //Percent
                    Calendar cal = Calendar.getInstance();
                    Date beforeDate = Utils.dateAdd(inDate, -1);
                    int fromHour = 0;
                    int toHour = 24;
                    if (Utils.isSameDay(inDate, cal.getTime())) {
                        toHour = cal.get(Calendar.HOUR_OF_DAY) > 0 ? cal.get(Calendar.HOUR_OF_DAY) - 1 : 0;
                    }
                    // As in the content tab, today's current side uses the windowed query, and any
                    // other day reuses the full-day pie list.
                    List<MerchantPriceStatisticHour> pricesPi4Percent = Utils.isSameDay(inDate, cal.getTime())
                            ? dashBoardDAO.getMcPriceHours(account, chargingService, department, merchant,
                            merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy,
                            price, inDate, fromHour, toHour, "`price`") : pricesPi;
                    List<MerchantPriceStatisticHour> pricesPi2 = dashBoardDAO.getMcPriceHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy,
                            paymentProvider, providerContract, providerPolicy, price, beforeDate, fromHour, toHour, "`price`");
                    int size = 24;
                    lineDatas.put("size", size);
                    // Without itemView, the three top-earning prices become the default selection.
                    // It is built on the first pass of the hour loop.
                    boolean isDefaultPriceView = false;
                    try {
                        String[] itemsView = request.getParameterValues("itemView");
                        isDefaultPriceView = itemsView == null || itemsView.length == 0;
                    } catch (Exception e) {
                    }
                    String ivs2 = "";
                    int maxDefaultPriceView = 3;
                    // Hour labels "0" to "23" go into times, and each price gets a zero at each
                    // hour under keys formed from the hour, an underscore and the price.
                    for (int i = 0; i < size; i++) {
                        times.add(i + "");
                        if (pricesPi != null && pricesPi.size() > 0) {
                            for (MerchantPriceStatisticHour item : pricesPi) {
                                if (i == 0) {
                                    lineHeaders.add(item.getPrice() + "");
                                    if (isDefaultPriceView && maxDefaultPriceView > 0) {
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
                                    // Pie values come from the current-side list. Each _per starts
                                    // at 1.0 until a comparison revenue replaces it.
                                    piDatas2.put(item.getPrice() + "", item.getTotalRevenue());
                                    piDatas2.put(item.getPrice() + "_per", 1.0);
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
                            int i = item.getHour();
                            lineDatas.put(i + "_" + item.getPrice(),
                                    item.getTotalRevenue());
                        }
                    }
                    if (pricesPi2 != null && pricesPi2.size() > 0) {
                        for (MerchantPriceStatisticHour item : pricesPi2) {
                            // The ratio is current over previous, minus one. Prices missing from
                            // the current side, or with previous revenue of zero or less, keep
                            // 1.0.
                            if (item.getTotalRevenue() > 0 && piDatas2.containsKey(item.getPrice() + "")) {
                                double per = (double) piDatas2.get(item.getPrice() + "") / item.getTotalRevenue() - 1;
                                piDatas2.put(item.getPrice() + "_per", per);
                            }
                        }
                    }
                } else {
                    // Range version: daily rows by date and price for the line, totals by price
                    // for the pie, and comparison-range totals for the ratios.
                    List<MerchantPriceStatisticDay> pricesLine = dashBoardDAO.getMcPriceDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, price, fromDate, endDate, "`date`, `price`");
                    List<MerchantPriceStatisticDay> pricesPi = dashBoardDAO.getMcPriceDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, price, fromDate, endDate, "`price`");
                    if (pricesPi != null && pricesPi.size() > 0) {
                        Collections.sort(pricesPi, new Comparator<MerchantPriceStatisticDay>() {

                            public int compare(MerchantPriceStatisticDay o1,
                                               MerchantPriceStatisticDay o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }
                    model.put("pricesLine", pricesLine);
                    model.put("pricesPi", pricesPi);
                    // size from Utils.daysBetween; the day loop below runs size + 1 times.
                    int size = Utils.daysBetween(fromDate, endDate);
                    lineDatas.put("size", size);
                    List<MerchantPriceStatisticDay> pricesPi2 = dashBoardDAO.getMcPriceDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, price, fromDate2, endDate2, "`price`");
                    boolean isDefaultPriceView = false;
                    try {
                        String[] itemsView = request.getParameterValues("itemView");
                        isDefaultPriceView = itemsView == null || itemsView.length == 0;
                    } catch (Exception e) {
                    }
                    String ivs2 = "";
                    int maxDefaultPriceView = 3;
                    Date dd = fromDate;
                    // size + 1 day labels starting at fromDate. Headers, pie values and the
                    // default selection are set on the first day only.
                    for (int i = 0; i <= size; i++) {
                        String key = sdf.format(dd);
                        times.add(key);
                        dd = Utils.dateAdd(dd, 1);
                        if (pricesPi != null && pricesPi.size() > 0) {
                            for (MerchantPriceStatisticDay item : pricesPi) {
                                if (i == 0) {
                                    lineHeaders.add(item.getPrice() + "");
                                    piDatas2.put(item.getPrice() + "", item.getTotalRevenue());
                                    piDatas2.put(item.getPrice() + "_per", 1.0);
                                    if (isDefaultPriceView && maxDefaultPriceView > 0) {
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
                            String key = sdf.format(item.getDate());
                            lineDatas.put(key + "_" + item.getPrice(),
                                    item.getTotalRevenue());
                        }
                    }
                    // Ratios compare the range's price totals with the comparison range's totals.
                    if (pricesPi2 != null && pricesPi2.size() > 0) {
                        for (MerchantPriceStatisticDay item : pricesPi2) {
                            if (item.getTotalRevenue() > 0 && piDatas2.containsKey(item.getPrice() + "")) {
                                double per = (double) piDatas2.get(item.getPrice() + "") / item.getTotalRevenue() - 1;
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
                // Telco breakdown, built like the content and price tabs, with the telco name as
                // key and the telco parameter as an extra filter.
                ModelMap lineDatas, piDatas2;
                lineDatas = new ModelMap();
                piDatas2 = new ModelMap();
                List<String> lineHeaders = new ArrayList<String>();
                List<String> times = new ArrayList<String>();
                if (isInDate) {
                    // Hourly rows by hour and telco feed the line chart, and the telco totals for
                    // the day feed the pie.
                    List<MerchantTelcoStatisticHour> telcosLine = dashBoardDAO.getMcTelcoHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, telco, inDate, "`hour`, `telco`");
                    List<MerchantTelcoStatisticHour> telcosPi = dashBoardDAO.getMcTelcoHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, telco, inDate, "`telco`");
                    if (telcosPi != null && telcosPi.size() > 0) {
                        Collections.sort(telcosPi, new Comparator<MerchantTelcoStatisticHour>() {

                            public int compare(MerchantTelcoStatisticHour o1,
                                               MerchantTelcoStatisticHour o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }

                    model.put("telcosLine", telcosLine);
                    model.put("telcosPi", telcosPi);
                    // Without itemView, the three top-earning telcos become the default selection.
                    String ivs2 = "";
                    int maxDefaultView = 3;
                    boolean isDefaultView = false;
                    try {
                        String[] itemsView = request.getParameterValues("itemView");
                        isDefaultView = itemsView == null || itemsView.length == 0;
                    } catch (Exception e) {
                    }
                    if (telcosPi != null) {
                        for (MerchantTelcoStatisticHour item : telcosPi) {
                            if (isDefaultView && maxDefaultView > 0) {
                                ivs2 += item.getTelco() + ",";
                                maxDefaultView--;
                            }
                        }
                    }
                    if (ivs2.length() > 0) {
                        ivs2 = "," + ivs2;
                        model.put("itemsView", ivs2);
                    }
                    //Percent
                    Calendar cal = Calendar.getInstance();
                    Date beforeDate = Utils.dateAdd(inDate, -1);
                    int fromHour = 0;
                    int toHour = 24;
                    if (Utils.isSameDay(inDate, cal.getTime())) {
                        toHour = cal.get(Calendar.HOUR_OF_DAY) > 0 ? cal.get(Calendar.HOUR_OF_DAY) - 1 : 0;
                    }
                    // Today's current side is windowed to the passed hours and other days reuse
                    // the full-day list; the previous day is queried over the same window.
                    List<MerchantTelcoStatisticHour> telcosPi4Percent = Utils.isSameDay(inDate, cal.getTime())
                            ? dashBoardDAO.getMcTelcoHours(account, chargingService, department, merchant,
                            merchantContract, merchantPolicy, paymentProvider, providerContract, providerPolicy,
                            telco, inDate, fromHour, toHour, "`telco`") : telcosPi;
                    List<MerchantTelcoStatisticHour> telcosPi2 = dashBoardDAO.getMcTelcoHours(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy,
                            paymentProvider, providerContract, providerPolicy, telco, beforeDate, fromHour, toHour, "`telco`");

                    int size = 24;
                    lineDatas.put("size", size);
                    // 24 hour labels, "0" to "23". Every telco gets a zero per hour, and headers
                    // and pie values are added on the first pass only.
                    for (int i = 0; i < size; i++) {
                        times.add(i + "");
                        if (telcosPi != null && telcosPi.size() > 0) {
                            for (MerchantTelcoStatisticHour item : telcosPi) {
                                if (i == 0) {
                                    lineHeaders.add(item.getTelco() + "");
                                }
                                lineDatas.put(i + "_" + item.getTelco(), 0);
                            }
                        }
                        if (telcosPi4Percent != null && telcosPi4Percent.size() > 0) {
                            for (MerchantTelcoStatisticHour item : telcosPi4Percent) {
                                if (i == 0) {
                                    piDatas2.put(item.getTelco() + "", item.getTotalRevenue());
                                    piDatas2.put(item.getTelco() + "_per", 1.0);
                                }
                            }
                        }
                    }
                    // Real hourly telco revenue overwrites the seeded zero for its hour.
                    if (telcosLine != null && telcosLine.size() > 0) {
                        for (MerchantTelcoStatisticHour item : telcosLine) {
                            int i = item.getHour();
                            lineDatas.put(i + "_" + item.getTelco(),
                                    item.getTotalRevenue());
                        }
                    }
                    // The ratio per telco is current over previous, minus one. It is skipped when
                    // the previous revenue is not positive or the telco has no current value.
                    if (telcosPi2 != null && telcosPi2.size() > 0) {
                        for (MerchantTelcoStatisticHour item : telcosPi2) {
                            if (item.getTotalRevenue() > 0 && piDatas2.containsKey(item.getTelco() + "")) {
                                double per = (double) piDatas2.get(item.getTelco() + "") / item.getTotalRevenue() - 1;
                                piDatas2.put(item.getTelco() + "_per", per);
                            }
                        }
                    }
                } else {
                    // Range version: daily rows by date and telco for the line, and range totals
                    // by telco for the pie.
                    List<MerchantTelcoStatisticDay> telcosLine = dashBoardDAO.getMcTelcoDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, telco, fromDate, endDate, "`date`, `telco`");
                    List<MerchantTelcoStatisticDay> telcosPi = dashBoardDAO.getMcTelcoDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy, paymentProvider,
                            providerContract, providerPolicy, telco, fromDate, endDate, "`telco`");
                    if (telcosPi != null && telcosPi.size() > 0) {
                        Collections.sort(telcosPi, new Comparator<MerchantTelcoStatisticDay>() {

                            public int compare(MerchantTelcoStatisticDay o1,
                                               MerchantTelcoStatisticDay o2) {
                                return Double.compare(o2.getTotalRevenue(), o1.getTotalRevenue());
                            }
                        });
                    }

                    String ivs2 = "";
                    int maxDefaultView = 3;
                    boolean isDefaultView = false;
                    try {
                        String[] itemsView = request.getParameterValues("itemView");
                        isDefaultView = itemsView == null || itemsView.length == 0;
                    } catch (Exception e) {
                    }

                    if (telcosPi != null && telcosPi.size() > 0) {
                        for (MerchantTelcoStatisticDay item : telcosPi) {
                            if (isDefaultView && maxDefaultView > 0) {
                                ivs2 += item.getTelco() + ",";
                                maxDefaultView--;
                            }
                        }
                    }
                    if (ivs2.length() > 0) {
                        ivs2 = "," + ivs2;
                        model.put("itemsView", ivs2);
                    }
                    model.put("telcosLine", telcosLine);
                    model.put("telcosPi", telcosPi);
                    int size = Utils.daysBetween(fromDate, endDate);
                    lineDatas.put("size", size);
                    // Comparison-range telco totals are the ratio denominators.
                    List<MerchantTelcoStatisticDay> telcosPi2 = dashBoardDAO.getMcTelcoDays(account,
                            chargingService, department, merchant, merchantContract, merchantPolicy,
                            paymentProvider, providerContract, providerPolicy, telco, fromDate2, endDate2, "`telco`");
                    Date dd = fromDate;
                    // size + 1 day labels from fromDate. Each telco gets a zero per day before the
                    // rows overwrite them.
                    for (int i = 0; i <= size; i++) {
                        String key = sdf.format(dd);
                        times.add(key);
                        dd = Utils.dateAdd(dd, 1);
                        if (telcosPi != null && telcosPi.size() > 0) {
                            for (MerchantTelcoStatisticDay item : telcosPi) {
                                if (i == 0) {
                                    lineHeaders.add(item.getTelco() + "");
                                    piDatas2.put(item.getTelco() + "", item.getTotalRevenue());
                                    piDatas2.put(item.getTelco() + "_per", 1.0);
                                }

                                lineDatas.put(key + "_" + item.getTelco(), 0);
                            }
                        }
                    }
                    if (telcosLine != null && telcosLine.size() > 0) {
                        for (MerchantTelcoStatisticDay item : telcosLine) {
                            String key = sdf.format(item.getDate());
                            lineDatas.put(key + "_" + item.getTelco(),
                                    item.getTotalRevenue());
                        }
                    }
                    // Same ratio rule, applied to range totals.
                    if (telcosPi2 != null && telcosPi2.size() > 0) {
                        for (MerchantTelcoStatisticDay item : telcosPi2) {
                            if (item.getTotalRevenue() > 0 && piDatas2.containsKey(item.getTelco() + "")) {
                                double per = (double) piDatas2.get(item.getTelco() + "") / item.getTotalRevenue() - 1;
                                piDatas2.put(item.getTelco() + "_per", per);
                            }
                        }
                    }
                }
                lineDatas.put("times", times);
                model.put("lineDatas", lineDatas);
                model.put("lineHeaders", lineHeaders);
                model.put("piDatas2", piDatas2);
            }
            // Summary figures are put after the tab section, outside the summary try. If the
            // summary failed part-way, they hold the amounts summed up to that point.
            model.put("totalTransSummary", totalTransSummary);
            model.put("totalFailureSummary", totalFailureSummary);
            model.put("totalSuccessSummary", totalSuccessSummary);

            model.put("totalBillingTransSummary", totalBillingTransSummary);
            model.put("totalBillingFailureSummary", totalBillingFailureSummary);
            model.put("totalBillingSuccessSummary", totalBillingSuccessSummary);

            model.put("totalRevenueSummary", totalRevenueSummary);
/** 4 Percent */
            model.put("totalTransSummary4Percent", totalTransSummary4Percent);
            // The current side of the change figures. For a day before today, or for a range,
            // these equal the plain totals.
            model.put("totalFailureSummary4Percent", totalFailureSummary4Percent);
            model.put("totalSuccessSummary4Percent", totalSuccessSummary4Percent);

            model.put("totalBillingTransSummary4Percent", totalBillingTransSummary4Percent);
            model.put("totalBillingFailureSummary4Percent", totalBillingFailureSummary4Percent);
            model.put("totalBillingSuccessSummary4Percent", totalBillingSuccessSummary4Percent);

            model.put("totalRevenueSummary4Percent", totalRevenueSummary4Percent);

            // The comparison side. When a range reaches today, it has already been reduced by the
            // hours of its last day that today has not reached.
            model.put("totalPassTransSummary4Percent", totalPassTransSummary4Percent);
            model.put("totalPassFailureSummary4Percent", totalPassFailureSummary4Percent);
            model.put("totalPassSuccessSummary4Percent", totalPassSuccessSummary4Percent);

            model.put("totalPassBillingTransSummary4Percent", totalPassBillingTransSummary4Percent);
            model.put("totalPassBillingFailureSummary4Percent", totalPassBillingFailureSummary4Percent);
            model.put("totalPassBillingSuccessSummary4Percent", totalPassBillingSuccessSummary4Percent);

            model.put("totalPassRevenueSummary4Percent", totalPassRevenueSummary4Percent);
/***** Map for Department *****/
            model.put("mapDeptTotalRevenue", mapDeptTotalRevenue);
            // The department maps are the LinkedHashMaps seeded earlier, so every configured
            // department is present with at least 0.0. The 4Percent revenue and 1Pay maps may be
            // the same objects as the plain ones.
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

            // The owner revenue map goes through MapUtil.sortMapByValues with true before it
            // reaches the view. The three other owner maps keep the order in which owners first
            // appeared.
            model.put("mapMerchantManagerTotalRevenue", MapUtil.sortMapByValues(mapMerchantManagerTotalRevenue, true));
            model.put("mapMerchantManagerTotalMerchantRevenue", mapMerchantManagerTotalMerchantRevenue);
            model.put("mapMerchantManagerTotalProviderRevenue", mapMerchantManagerTotalProviderRevenue);
            model.put("mapMerchantManagerTotal1PayRevenue", mapMerchantManagerTotal1PayRevenue);

            // Manager names and quotas are keyed by department name, like the revenue maps.
            model.put("mapDeptAccountManager", mapDeptAccountManager);
            model.put("mapDeptQuotaRevenue", mapDeptQuotaRevenue);
        } catch (Exception e) {
            // Any failure is printed, and the method goes on to return the view with the model as
            // built so far.
            e.printStackTrace();
        }

        // The whole ModelMap reaches the view under the single name model, and the view name comes
        // from getWebView.
        return new ModelAndView(getWebView(), "model", model);
    }
}
