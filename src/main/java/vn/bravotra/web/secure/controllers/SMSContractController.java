/*
 * Sends a merchant's SMS contract as a PDF download, or moves the user on when it cannot. The
 * username comes from the session account, or from the "un" parameter for admin or
 * operation-manager staff, or else from the CAS assertion. The merchant contract is taken from the
 * session or loaded through MerchantProfileService. If the user has an SMS charging contract, its
 * article text is rendered by Utils.exportContractPDF and written to the response. With a contract
 * but no PDF the user is redirected to the service page; every other case forwards to step one of
 * the contract flow.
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

public class SMSContractController extends AbstractProtectedController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {

		try {

			String userName = null; // username

			Account account = (Account) request.getSession().getAttribute("account_logined");

			// Staff may request another merchant's contract through "un"; every other account
			// always gets its own.
			if (account != null) {
				
				boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"admin", "operation_manager"});
							
				if (isStaff && StringUtils.isNotEmpty(request.getParameter("un"))) {//account is staff
					userName = StringUtils.trimToEmpty(request.getParameter("un"));
				} else {
					userName = account.getUsername();
				}

			}

			// Without a session account, the CAS principal's name is used instead.
			if (userName == null) {
				Assertion assertion = (Assertion) request.getSession().getAttribute("_const_cas_assertion_");
				if (assertion != null) userName = assertion.getPrincipal().getName();
			}
			
			MerchantContract merchantContract = (MerchantContract) request.getSession().getAttribute("merchant_contract_session");
			
			try {
				
				// The user's own contract (not one looked up for "un") is cached in the session so later
				// steps and requests skip the database lookup.
				boolean isOtherUser = account != null && !account.getUsername().equals(userName);
				if (merchantContract == null || isOtherUser) {//load merchant contract from db
					MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
					merchantContract = merchantProfileService.findMerchantContractByMerchant(userName);				
					if (merchantContract != null && !isOtherUser) request.getSession().setAttribute("merchant_contract_session", merchantContract);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A download needs a username, an SMS charging contract per isHaveChargingConstract,
			// and a loaded merchant contract.
			if (userName != null && isHaveChargingConstract(request, userName, "SMS") && merchantContract != null) {//cho phep download

				try {
					
					ArticleDAO articleDAO = ServiceFinder.getContext(request).getBean("articleDAO", ArticleDAO.class);
					
					// The article key is built from the contract's merchant; e.g. merchant m1
					// reads m1_merchant_sms_contract_content.
					String subContractContentKey = merchantContract.getMerchant() + "_merchant_sms_contract_content";
					
					Article contractArticle = articleDAO.getArticle(subContractContentKey);
					
					if (contractArticle != null) {
						
						byte[] constractContent = Utils.exportContractPDF(userName, contractArticle.getCategory(), contractArticle.getContent());
						
						if (constractContent != null) {
							// These headers turn off caching and make the browser save the file as
							// the username plus ".pdf".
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
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Reached when the article or PDF is missing or the export threw.
				return new ModelAndView(new RedirectView(request.getContextPath() + "/dich-vu.html?n=sms"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Outer exceptions are only printed, so failures above also end on this forward to step
		// one.
		return new ModelAndView("forward:/protected/sms_contract_step_01.html");
	}
	

}
