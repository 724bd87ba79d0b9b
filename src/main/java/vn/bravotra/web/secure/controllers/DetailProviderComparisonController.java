/*
 * Shows one provider comparison record, chosen by the "id" parameter, together with its log
 * entries. handleRequest sends the user back to the provider comparison page in four cases: the id
 * is missing or empty, there is no session account, no record exists, or a non-staff account's
 * username differs from the record's provider. Otherwise it upper-cases title and provider name on
 * the loaded object. It adds the formatted dates, today's date as a Vietnamese phrase, and the
 * logs to the model, then renders the web view with the map under "model".
 */
package vn.bravotra.web.secure.controllers;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.provider.comparison.dao.ProviderComparisonDAO;
import vn.bravotra.provider.comparison.dao.ProviderComparisonLogDAO;
import vn.bravotra.provider.comparison.model.ProviderComparison;
import vn.bravotra.provider.comparison.model.ProviderComparisonLog;
import vn.bravotra.provider.comparison.utils.ConvertDateUtil;

public class DetailProviderComparisonController extends AbstractProtectedController {
    /**
     * Request parameter name for the provider comparison id; empty is handled like absent.
     */
    public static final String PARAM_DETAIL_COMPARISON = "id";

    private ProviderComparisonDAO providerComparisonDAO;
    private ProviderComparisonLogDAO providerComparisonLogDAO;

    @Override
    protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
        if (request.getParameter(PARAM_DETAIL_COMPARISON)==null||"".equalsIgnoreCase(request.getParameter(PARAM_DETAIL_COMPARISON))){
            // The redirect is returned as a RedirectView rather than written to the response. The
            // context path is prefixed by hand because the view is built from a plain path.
            return new ModelAndView(new RedirectView(request.getContextPath()+"/protected/provider_comparison.html"));
        }
        Account account = (Account)request.getSession().getAttribute("account_logined");
        if(account==null){
            return new ModelAndView(new RedirectView(request.getContextPath()+"/protected/provider_comparison.html"));
        }
        String  comparison_id =  request.getParameter(PARAM_DETAIL_COMPARISON);
        // Lookup is by the raw id string; a null result redirects like a missing id.
        ProviderComparison com = providerComparisonDAO.findById(comparison_id);
        if (com==null){
            return new ModelAndView(new RedirectView(request.getContextPath()+"/protected/provider_comparison.html"));
        }
        // Staff need role "staff" and must pass checkRoles over book keeper and operation manager.
        // Other accounts only see records whose provider equals their username, ignoring case.
        boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"book_keeper", "operation_manager"});
        if (!isStaff &&(com==null||!com.getProvider().equalsIgnoreCase(account.getUsername()))) {
            return new ModelAndView(new RedirectView(request.getContextPath()+"/protected/provider_comparison.html"));
        }

        // Upper-casing is applied to the loaded object itself, so the view sees title and provider
        // name in capitals.
        if(com.getTitle()!=null){
            com.setTitle(com.getTitle().toUpperCase());
        }
        if(com.getProvider_name() !=null){
            com.setProvider_name (com.getProvider_name() .toUpperCase());
        }
        // Date keys are only set when the source field is non-null, so the view must allow any of
        // the three to be missing.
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

            // Builds today's date as "ngày dd tháng MM năm yyyy" from three calls, one per
            // pattern.
            Date date = new Date();
            String dd_mm_yyyy="ngày "+ConvertDateUtil.getDDMMYYYY(date,"dd")+" tháng "+ConvertDateUtil.getDDMMYYYY(date,"MM")+" năm "+ConvertDateUtil.getDDMMYYYY(date,"yyyy");
            model.put("dd_mm_yyyy",dd_mm_yyyy);
        }
        // Every log is fetched in one list, so total and pagesize both equal its size and
        // everything shows as one page. A null list leaves those keys unset and the record's logs
        // unchanged.
        List<ProviderComparisonLog> comparisonLogs = providerComparisonLogDAO.findLogOfProviderComparison(comparison_id);
        if(comparisonLogs!=null){
            model.put("comparisonLogs",comparisonLogs);
            model.put("total",comparisonLogs.size());
            model.put("pagesize",comparisonLogs.size());
            com.setComparisonLogs(comparisonLogs);
        }
        model.put("comparison_id", comparison_id);
        model.put("comparison", com);

        // The entire ModelMap goes to the view as the single attribute "model".
        return new ModelAndView(getWebView(), "model", model);
    }

    public void setProviderComparisonDAO(ProviderComparisonDAO providerComparisonDAO) {
        this.providerComparisonDAO = providerComparisonDAO;
    }

    public void setProviderComparisonLogDAO(ProviderComparisonLogDAO providerComparisonLogDAO) {
        this.providerComparisonLogDAO = providerComparisonLogDAO;
    }
}
