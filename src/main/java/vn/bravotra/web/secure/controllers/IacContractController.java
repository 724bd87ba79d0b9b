/*
 * Serves a merchant's IAC contract as a PDF download. handleRequest resolves a username from the
 * session account, from the un parameter for admin or operation-manager staff, or else from the
 * CAS assertion. It then loads the merchant contract, reusing the session copy when it belongs to
 * the logged-in user. When that user has an IAC charging contract and a matching contract article,
 * the PDF from Utils.exportContractPDF is written to the response. Otherwise it redirects to the
 * service page, or forwards to the first IAC contract step.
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

public class IacContractController extends AbstractProtectedController {

  protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
      throws Exception {
    try {
      String userName = null;
      Account account = (Account) request.getSession().getAttribute("account_logined");
      if (account != null) {
        boolean isStaff = account.checkRole("staff")
            && account.checkRoles(new String[] { "admin", "operation_manager" });
        // Only admin or operation-manager staff may open another user's contract by passing un;
        // everyone else gets their own username.
        if (isStaff && StringUtils.isNotEmpty(request.getParameter("un")))
          userName = StringUtils.trimToEmpty(request.getParameter("un"));
        else
          userName = account.getUsername();
      }
      if (userName == null) {
        // Without an account in the session, the username comes from the CAS assertion's
        // principal.
        final Assertion assertion = (Assertion) request.getSession().getAttribute("_const_cas_assertion_");
        if (assertion != null)
          userName = assertion.getPrincipal().getName();
      }
      MerchantContract merchantContract = (MerchantContract) request.getSession().getAttribute(
          "merchant_contract_session");
      try {
        // The contract is looked up by the resolved username. The user's own contract is kept in the
        // session, so later requests reuse it.
        boolean isOtherUser = account != null && !account.getUsername().equals(userName);
        // A fresh lookup runs when nothing is cached or when staff view another user. Another
        // user's contract is never stored, so it cannot replace the viewer's cached one. With no
        // account, isOtherUser is false and the CAS user's contract is cached.
        if (merchantContract == null || isOtherUser) {
          MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean(
              "merchantProfileService", MerchantProfileService.class);
          merchantContract = merchantProfileService.findMerchantContractByMerchant(userName);
          if (merchantContract != null && !isOtherUser)
            request.getSession().setAttribute("merchant_contract_session", merchantContract);
        }
      } catch (Exception e) {
        // A failed lookup is only logged, and the code continues with whatever contract it already
        // had, which may be null.
        e.printStackTrace();
      }

      if (userName != null && isHaveChargingConstract(request, userName, "IAC")
          && merchantContract != null) {
        try {
          ArticleDAO articleDAO = ServiceFinder.getContext(request).getBean("articleDAO", ArticleDAO.class);
          // The article key is the contract's merchant followed by _merchant_iac_contract_content.
          String subContractContentKey = merchantContract.getMerchant()
              + "_merchant_iac_contract_content";
          Article contractArticle = articleDAO.getArticle(subContractContentKey);
          if (contractArticle != null) {
            byte constractContent[] = Utils.exportContractPDF(userName, contractArticle.getCategory(),
                contractArticle.getContent());
            if (constractContent != null) {
              // These headers tell browsers and proxies not to serve a cached copy of the PDF.
              response.setHeader("Expires", "0");
              response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
              response.setHeader("Pragma", "public");

              response.setContentType("application/pdf");
              response.setHeader("Content-disposition", "attachment; filename=" + userName + ".pdf");

              OutputStream out = response.getOutputStream();
              out.write(constractContent);
              out.flush();
              return null;
            }
          }

        } catch (Exception e) {
          e.printStackTrace();
        }
        // The redirect is returned when no PDF was written.
        return new ModelAndView(new RedirectView(request.getContextPath() + "/dich-vu.html?n=iac"));
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Reached when there is no username, no IAC charging contract or no merchant contract, or when
    // a step outside the inner catches threw.
    return new ModelAndView("forward:/protected/iac_contract_step_01.html");
  }
}
