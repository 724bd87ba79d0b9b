/*
 * Serves a merchant's WAP contract as a PDF download. The username comes from the session account:
 * a staff account passing both role checks may name another user through "un". Without an account
 * it falls back to the CAS assertion's principal. The contract comes from the session cache or
 * from MerchantProfileService. When the user has a WAP charging contract, the merchant's contract
 * article is rendered to PDF and written straight to the response. Failed PDF output redirects to
 * the WAP service page, and every other path forwards to contract step 01.
 */
package vn.bravotra.web.secure.controllers;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jasig.cas.client.validation.Assertion;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.article.dao.ArticleDAO;
import vn.bravotra.article.model.Article;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.Utils;

public class WapContractController extends AbstractProtectedController {
    @Override
    protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
        try {
            String userName = null;
            // Get user name by account logined
            Account account = (Account)request.getSession().getAttribute("account_logined");
            if (account != null) {
                // Both role checks must pass before the "un" parameter is honoured; other accounts
                // always get their own username.
                boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"admin", "operation_manager"});
                if (isStaff && StringUtils.isNotEmpty(request.getParameter("un"))) {
                    userName = StringUtils.trimToEmpty(request.getParameter("un"));
                } else {
                    userName = account.getUsername();
                }
            }
            // Otherwise fall back to the principal of the CAS assertion
            if (userName == null) {
                Assertion assertion = (Assertion)request.getSession().getAttribute("_const_cas_assertion_");
                if (assertion != null) {
                    userName = assertion.getPrincipal().getName();
                }
            }
            MerchantContract merchantContract = (MerchantContract) request.getSession().getAttribute("merchant_contract_session");
            try {
                // True when staff is viewing another user; this forces a fresh lookup instead of
                // reusing the session's cached contract. With no account it is false.
                boolean isOtherUser = account != null && !account.getUsername().equals(userName);
                if (merchantContract == null || isOtherUser) {
                    MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
                    // The contract is looked up by the resolved userName, so a staff member
                    // viewing "un" gets that user's contract.
                    merchantContract = merchantProfileService.findMerchantContractByMerchant(userName);
                    // Only the user's own contract is cached, so looking at another user never
                    // overwrites the staff member's own session entry.
                    if (merchantContract != null && !isOtherUser) {
                        // The user's own contract is cached in the session so the later contract steps reuse it.
                        request.getSession().setAttribute("merchant_contract_session", merchantContract);
                    }
                }
            } catch (Exception e) {e.printStackTrace();}

            // isHaveChargingConstract is inherited; all three conditions must hold, otherwise
            // control falls through to the step 01 forward.
            if (userName != null && isHaveChargingConstract(request, userName, "WAP") && merchantContract != null) {
                //get pdf file and output to response
                try {
                    ArticleDAO articleDAO = ServiceFinder.getContext(request).getBean("articleDAO", ArticleDAO.class);
                    // The article key is built from the contract's merchant: merchant "abc" gives
                    // "abc_merchant_wap_contract_content".
                    String subContractContentKey = merchantContract.getMerchant() + "_merchant_wap_contract_content";
                    Article contractArticle = articleDAO.getArticle(subContractContentKey);
                    if (contractArticle != null) {
                        byte[] constractContent = Utils.exportContractPDF(userName, contractArticle.getCategory(), contractArticle.getContent());
                        if (constractContent != null) {
                            // These headers keep the PDF from being cached; the attachment
                            // filename is the resolved username plus ".pdf".
                            response.setHeader("Expires", "0");
                            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
                            response.setHeader("Pragma", "public");
                            response.setContentType("application/pdf");
                            response.setHeader("Content-disposition", "attachment; filename=" + userName + ".pdf");
                            OutputStream out = response.getOutputStream();
                            out.write(constractContent);
                            out.flush();
                            // Returning null tells Spring the response is already written, so no
                            // view is rendered.
                            return null;
                        }
                    }
                } catch (Exception e) {e.printStackTrace();}

                // This redirect is returned when no PDF was written.
                return new ModelAndView(new RedirectView(request.getContextPath() + "/dich-vu.html?n=wap"));
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        // Reached when no username resolves, no WAP charging contract exists, the contract is
        // missing, or an outer exception occurred.
        return new ModelAndView("forward:/protected/wap_contract_step_01.html");
    }
}
