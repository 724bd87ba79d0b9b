/*
 * Builds a paged, filtered list of comparisons that are in rejected statuses for the logged-in
 * account, and fills the model for the view. The role flags come from the session account. Filter
 * parameters are parsed next, then the merchant scope is narrowed by role. The DAO is then asked
 * for a total count and for one page of rows using identical filters. Each returned row feeds
 * several maps, keyed by id, of status icons and a preliminary-approval flag. Both fields are set
 * only through their setters and are read on every request.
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

public class ComparisonRejectController extends AbstractProtectedController {

    private ComparisonDAO comparisonDAO;
    /**
     * Page size: it turns the page number into a row offset, is passed to the DAO as the row count
     * and is exposed as "pagesize". If it is left at zero, every page maps to offset 0.
     */
    private int limit;

    @Override
    protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
        try {
            // If the session holds no "account_logined" attribute, this is null and is handed on
            // as is to the role checks and to the DAO.
            Account account = (Account) request.getSession().getAttribute("account_logined");
            // check staff
            boolean isStaff = CheckRolesAction.isRoleComparision(account);
            // Each role flag is put in the model so the view can choose which controls and columns
            // to show.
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
            
            // The same reject-status set is shown in the view and passed to both DAO queries as
            // the bounding set of statuses.
            model.put("status", ComparisonInfo.ALL_COMPARISON_REJECT_STATUS);
            int total = 0;
            int offset = 0;
            List<ComparisonInfo> comparisonInfos = null;
            
            
            
            
            // param
            String searchMerchant = request.getParameter("searchMerchant");
            
            // Staff may pick merchants through the multi-valued "merchant" parameter, which is
            // null when absent. Every other user is pinned to their own username, whatever they
            // send.
            String[] merchants = (isStaff ? request.getParameterValues("merchant") : new String[] { account.getUsername() });
            
            List<Integer> status = null;
            try{
                // A single numeric status filter is read only when the parameter is present and
                // non-empty. A non-numeric value is printed and swallowed, so status stays null.
                if(request.getParameter("status")!=null && !"".equalsIgnoreCase(request.getParameter("status"))){
                    status = Arrays.asList(Integer.parseInt(request.getParameter("status")));
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            
            // Each absent multi-valued parameter stays null rather than becoming an empty list.
            // The charging-service parameter name carries a trailing underscore.
            List<String> paymentPolicies = (request.getParameterValues("paymentPolicy")!=null?Arrays.asList(request.getParameterValues("paymentPolicy")):null);
            String[] chargingServices = (request.getParameterValues("chargingService_"));
            String[] contractType = request.getParameterValues("contractType");
            
            
            // Month and year default to the current date, and a parameter that fails to parse
            // falls back to that date. No range check is made, so month=13 is passed through
            // unchanged.
            Calendar calendar = Calendar.getInstance();
            int month = Utils.monthOfDay(calendar.getTime());
            int year = Utils.yearOfDay(calendar.getTime());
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
            
            
            
            // check page is number
            if (StringUtils.isNotEmpty(request.getParameter("d-49520-p")) && StringUtils.isNumeric(request.getParameter("d-49520-p"))) {
                offset = Integer.parseInt(request.getParameter("d-49520-p"));
                if (offset > 0) {
                    offset = (offset - 1) * limit;
                }
            }
            List<String> restrictedMerchants = new ArrayList<String>();
            // For staff, the scope is the intersection of their own merchants, found by the
            // inherited findMyOwnMerchants, with the merchants that have comparisons in the chosen
            // month and year. It keeps the order of their own list and may end up empty. For
            // everyone else it is a fixed-size list holding only their username.
            if (isStaff) {
                List<String> comparisonMerchants = comparisonDAO.findMerchantOfExistedComparisons(month, year);
                List<String> myOwnMerchants = findMyOwnMerchants(account);
                if (myOwnMerchants != null && myOwnMerchants.size() > 0) {
                    for (String myMerchant : myOwnMerchants) {
                        if (comparisonMerchants != null && comparisonMerchants.contains(myMerchant)) {
                            restrictedMerchants.add(myMerchant);
                        }
                    }
                }
            } else {
                restrictedMerchants = Arrays.asList(account.getUsername());
            }
            // "merchants" is added only when the scope is non-empty, so a staff member with no
            // overlap gets no such model entry.
            if(restrictedMerchants!=null && restrictedMerchants.size()>0){
                model.put("merchants", restrictedMerchants);
            }
            // The count and page queries receive identical filter arguments, so total describes
            // the same result set that offset and limit slice. Arrays are converted to lists, and
            // null is passed when a parameter is absent.
            total = comparisonDAO.findTotalBillingComparisons(account, restrictedMerchants,searchMerchant,merchants!=null?Arrays.asList(merchants):null,
                    month, year, paymentPolicies,
                    contractType!=null?Arrays.asList(contractType):null, chargingServices!=null?Arrays.asList(chargingServices):null,
                            status, ComparisonInfo.ALL_COMPARISON_REJECT_STATUS);
            comparisonInfos = comparisonDAO.findBillingComparisons(account, restrictedMerchants,searchMerchant,merchants!=null?Arrays.asList(merchants):null,
                    month, year, paymentPolicies,
                    contractType!=null?Arrays.asList(contractType):null, chargingServices!=null?Arrays.asList(chargingServices):null,
                            status, ComparisonInfo.ALL_COMPARISON_REJECT_STATUS, offset, limit);
            
            model.put("pagesize", limit);
            model.put("offset", offset);
            model.put("total", total);
            model.put("list", comparisonInfos);
            
            // get accounting status icons
            Hashtable chargingStatusIcon = new Hashtable();
            if (comparisonInfos != null && comparisonInfos.size() > 0)
            {
                for (ComparisonInfo pc : comparisonInfos)
                {
                    String value = "invi";
                    
                    
                    value = StatusIcon.getIconStatusAccouting(pc.getStatus());
                    
                    chargingStatusIcon.put(new StringBuilder("card").append(pc.getId()).toString(), value);
                }
                
                // Each per-row map is put in the model only when the page has rows, so on an empty
                // page these keys are absent rather than empty.
                model.put("chargingStatusIcon", chargingStatusIcon);
            }

            Hashtable requirePreliminaryStatusIcon = new Hashtable();
            if (comparisonInfos != null && comparisonInfos.size() > 0)
            {
                for (ComparisonInfo pc : comparisonInfos)
                {
                    String value = "invi";
                    value = StatusIcon.getIconStatusRequirePreliminary(pc.getStatus());
                    requirePreliminaryStatusIcon.put(new StringBuilder("com").append(pc.getId()).toString(), value);
                }
                
                model.put("requirePreliminaryStatusIcon", requirePreliminaryStatusIcon);
            }

            // The title entries for the legends are added unconditionally, even when the page is
            // empty.
            model.put("statusRequirePreliminaryIcon", StatusIcon.getIconTitleStatusRequirePrelimanary());

            Hashtable primaryStatusIcon = new Hashtable();
            if (comparisonInfos != null && comparisonInfos.size() > 0)
            {
                for (ComparisonInfo pc : comparisonInfos)
                {
                    String value = "invi";
                    value = StatusIcon.getIconStatusComPrimary(pc.getStatus());
                    primaryStatusIcon.put(new StringBuilder("com").append(pc.getId()).toString(), value);
                }
                
                model.put("primaryStatusIcon", primaryStatusIcon);
            }

            model.put("statusTitlePrimary", StatusIcon.getIconTitleStatusComPrimary());

            Hashtable merchantConfirmStatusIcon = new Hashtable();
            if (comparisonInfos != null && comparisonInfos.size() > 0)
            {
                for (ComparisonInfo pc : comparisonInfos)
                {
                    String value = "invi";
                    value = StatusIcon.getIconStatusMerchantConfirm(pc.getStatus());
                    merchantConfirmStatusIcon.put(new StringBuilder("com").append(pc.getId()).toString(), value);
                }
                
                model.put("merchantConfirmStatusIcon", merchantConfirmStatusIcon);
            }

            model.put("statusTitleMerchantConfirm", StatusIcon.getIconTitleStatusMerchantConfirm());

            Hashtable officalStatusIcon = new Hashtable();
            if (comparisonInfos != null && comparisonInfos.size() > 0)
            {
                for (ComparisonInfo pc : comparisonInfos)
                {
                    String value = "invi";
                    value = StatusIcon.getIconStatusOffical(pc.getStatus());
                    officalStatusIcon.put(new StringBuilder("com").append(pc.getId()).toString(), value);
                }
                
                model.put("officalStatusIcon", officalStatusIcon);
            }

            model.put("statusTitleOffical", StatusIcon.getIconTitleStatusOffical());

            Hashtable billingStatusIcon = new Hashtable();
            if (comparisonInfos != null && comparisonInfos.size() > 0)
            {
                for (ComparisonInfo pc : comparisonInfos)
                {
                    String value = "invi";
                    value = StatusIcon.getIconStatusBilling(pc.getStatus());
                    billingStatusIcon.put(new StringBuilder("com").append(pc.getId()).toString(), value);
                }
                
                model.put("billingStatusIcon", billingStatusIcon);
            }

            model.put("statusTitleBilling", StatusIcon.getIconTitleStatusBilling());

            Hashtable merchantConfirmBillStatusIcon = new Hashtable();
            if (comparisonInfos != null && comparisonInfos.size() > 0)
            {
                for (ComparisonInfo pc : comparisonInfos)
                {
                    String value = "invi";
                    value = StatusIcon.getIconStatusMerchantConfirmBill(pc.getStatus());
                    merchantConfirmBillStatusIcon.put(new StringBuilder("com").append(pc.getId()).toString(), value);
                }
                
                model.put("merchantConfirmBillStatusIcon", merchantConfirmBillStatusIcon);
            }

            model.put("statusTitleMerchantConfirmBill", StatusIcon.getIconTitleStatusMerchantConfirmBill());

            // get month comparison
            request.setAttribute("monthComparison", "11");

            // The flag is true only for rows whose status is exactly 2, and the boolean is boxed
            // to Boolean in the raw Hashtable.
            Hashtable checkPreliminaryApproval = new Hashtable();
            if (comparisonInfos != null && comparisonInfos.size() > 0)
            {
                for (ComparisonInfo pc : comparisonInfos)
                {
                    boolean value = false;
                    if (pc.getStatus() == 2){
                        value = true;
                    }
                        
                    
                    checkPreliminaryApproval.put(new StringBuilder("com").append(pc.getId()).toString(), value);
                }
                
                model.put("checkPreliminaryApproval", checkPreliminaryApproval);
            }
            
        } catch (Exception e) {
            // Errors are printed and then rethrown so that the framework handles the failure.
            // Parse errors for status, month and year are caught earlier and never reach this
            // point.
            e.printStackTrace();
            throw e;
        }
        // The view name comes from the inherited getWebView, and the whole model is exposed under
        // the single key "model".
        return new ModelAndView(getWebView(), "model", model);
    }
    
    /**
     * Sets the page size used for both the offset arithmetic and the DAO row limit.
     */
    public void setLimit(int limit) {
        this.limit = limit;
    }
    
    /**
     * Supplies the DAO used for the merchant lookup, the count and the page query.
     */
    public void setComparisonDAO(ComparisonDAO comparisonDAO) {
        this.comparisonDAO = comparisonDAO;
    }
}
