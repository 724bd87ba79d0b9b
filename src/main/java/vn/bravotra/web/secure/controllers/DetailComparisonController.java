/*
 * Shows one comparison record, chosen by the "id" parameter, together with its log entries.
 * handleRequest redirects back to the comparison page in four cases: the id is missing or empty,
 * no account is in the session, no record is found, or a non-staff account's username differs from
 * the record's merchant. Otherwise it upper-cases title and merchant name on the loaded object. It
 * puts the formatted contract and period dates, today's date as a Vietnamese phrase, and the logs
 * into the model, then renders the web view with the map under "model".
 */
package vn.bravotra.web.secure.controllers;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.comparison.dao.ComparisonDAO;
import vn.bravotra.comparison.dao.ComparisonLogDAO;
import vn.bravotra.comparison.model.ComparisonInfo;
import vn.bravotra.comparison.model.ComparisonLog;
import vn.bravotra.comparison.utils.ConvertDateUtil;

public class DetailComparisonController extends AbstractProtectedController {
    /**
     * Name of the request parameter carrying the comparison id; an empty value is treated the same
     * as a missing one.
     */
    public static final String PARAM_DETAIL_COMPARISON = "id";

    private ComparisonDAO comparisonDAO;
    private ComparisonLogDAO comparisonLogDAO;

    @Override
    protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
        if (request.getParameter(PARAM_DETAIL_COMPARISON)==null||"".equalsIgnoreCase(request.getParameter(PARAM_DETAIL_COMPARISON))){
            // These redirects are prefixed with the context path. Returning null tells Spring the response has
            // already been handled.
            response.sendRedirect(request.getContextPath() + "/protected/comparison.html");
            return null;
        }
        Account account = (Account)request.getSession().getAttribute("account_logined");
        if(account==null){
            response.sendRedirect(request.getContextPath() + "/protected/comparison.html");
            return null;
        }
        String  comparison_id =  request.getParameter(PARAM_DETAIL_COMPARISON);
        // The id string is passed to the DAO unchanged; a null result sends the user back to the
        // list.
        ComparisonInfo com = comparisonDAO.findById(comparison_id);
        if (com==null){
            response.sendRedirect(request.getContextPath() + "/protected/comparison.html");
            return null;
        }
        // Staff need role "staff" and must also pass checkRoles over merchant manager, book keeper
        // and operation manager. Everyone else may only view records whose merchant equals their
        // username, ignoring case.
        boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"merchant_manager", "book_keeper", "operation_manager"});
        if (!isStaff &&(com==null||!com.getMerchant().equalsIgnoreCase(account.getUsername()))) {
            response.sendRedirect(request.getContextPath() + "/protected/comparison.html");
            return null;
        }

        // Title and merchant name are upper-cased on the loaded object itself, so the view
        // receives them already in capitals.
        if(com.getTitle()!=null){
            com.setTitle(com.getTitle().toUpperCase());
        }
        if(com.getMerchant_name()!=null){
            com.setMerchant_name(com.getMerchant_name().toUpperCase());
        }
        // Each date key is only added when its field is set, so the view must cope with a missing
        // contract_date, comparison_start or comparison_end.
        if(com.getContract_date()!=null){
            model.put("contract_date", ConvertDateUtil.toDateVN(com.getContract_date()));
        }
        if(com.getComparison_start()!=null){
            model.put("comparison_start", ConvertDateUtil.toDateVN(com.getComparison_start()));
        }
        if(com.getComparison_end()!=null){
            model.put("comparison_end", ConvertDateUtil.toDateVN(com.getComparison_end()));
        }
        if(com!=null){

            // Today's date is formatted three times, once per pattern, and assembled as "ngày dd
            // tháng MM năm yyyy" for the document header.
            Date date = new Date();
            String dd_mm_yyyy="ngày "+ConvertDateUtil.getDDMMYYYY(date,"dd")+" tháng "+ConvertDateUtil.getDDMMYYYY(date,"MM")+" năm "+ConvertDateUtil.getDDMMYYYY(date,"yyyy");
            model.put("dd_mm_yyyy",dd_mm_yyyy);
        }
        // All logs are loaded at once, so total and pagesize are both the list size and the view
        // shows a single page. With a null list none of the three keys is set and the record's own
        // logs stay untouched.
        List<ComparisonLog> comparisonLogs = comparisonLogDAO.findLogOfComparisonInfo(comparison_id);
        if(comparisonLogs!=null){
            model.put("comparisonLogs",comparisonLogs);
            model.put("total",comparisonLogs.size());
            model.put("pagesize",comparisonLogs.size());
            com.setComparisonLogs(comparisonLogs);
        }
        // The raw id is passed back so the view can build links for this record.
        model.put("comparison_id", comparison_id);
        model.put("comparison", com);

        // The whole ModelMap is exposed as one attribute named "model", so view expressions read
        // values through that name.
        return new ModelAndView(getWebView(), "model", model);
    }

    public void setComparisonDAO(ComparisonDAO comparisonDAO) {
        this.comparisonDAO = comparisonDAO;
    }

    public void setComparisonLogDAO(ComparisonLogDAO comparisonLogDAO) {
        this.comparisonLogDAO = comparisonLogDAO;
    }
}
