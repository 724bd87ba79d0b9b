/*
 * Serves a merchant's card contract as a PDF download. The user name comes from the account, from
 * the un parameter for admin, operation_manager, share_holder or customer_care staff, or from the
 * CAS assertion when no account is in session. That user's MerchantContract is then loaded. When
 * the user has a CARD charging contract and a contract record exists, the contract article is
 * rendered to PDF and written to the response; if no PDF results, the browser is redirected to the
 * card service page. Every other case forwards to step one of the contract flow.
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

public class CardContractController extends AbstractProtectedController{
	
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		try{
			String userName = null;
			Account account = (Account)request.getSession().getAttribute("account_logined");
			if(account != null){
				boolean isStaff = account.checkRole("staff") 
						&& account.checkRoles(new String[]{"admin", "operation_manager", "share_holder", "customer_care"});
				
				// Staff without a non-empty un, and every non-staff account, get their own user
				// name. un is trimmed, so surrounding spaces don't change the lookup.
				if(isStaff && StringUtils.isNotEmpty(request.getParameter("un"))){
					userName = StringUtils.trimToEmpty((request.getParameter("un")));
				}else{
					userName = account.getUsername();
				}
			}
			if(userName == null){
				// Only reached when there is no account in session. A null assertion leaves
				// userName null, which skips the download and ends in the forward.
				Assertion assertion = (Assertion)request.getSession().getAttribute("_const_cas_assertion_");
				if (assertion != null) {
					userName = assertion.getPrincipal().getName();
				}
			}
				
			// The user's own contract (not one looked up for "un") is cached in the session. It is only
			// stored there when found, so a missing contract is looked up again on every request.
			MerchantContract merchantContract = (MerchantContract)request.getSession().getAttribute("merchant_contract_session");
			try	{
				// With no account this is false, so a contract found for the CAS principal is
				// cached too. A staff lookup of another merchant always bypasses the cache and
				// never overwrites it.
				boolean isOtherUser = account != null && !account.getUsername().equals(userName);
				if(merchantContract == null || isOtherUser){
					MerchantProfileService merchantProfileService = 
							ServiceFinder.getContext(request).getBean("merchantProfileService",MerchantProfileService.class);
					merchantContract = merchantProfileService.findMerchantContractByMerchant(userName);
					if(merchantContract != null && !isOtherUser){
						request.getSession().setAttribute("merchant_contract_session", merchantContract);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
				 
			if(userName != null && isHaveChargingConstract(request, userName, "CARD") && merchantContract != null){
				try{
					ArticleDAO articleDAO = ServiceFinder.getContext(request).getBean("articleDAO", ArticleDAO.class);
					// The article key joins the contract's merchant with a fixed suffix, so
					// merchant m1 reads article m1_merchant_card_contract_content.
					String subContractContentKey = merchantContract.getMerchant() + "_" + "merchant_card_contract_content";
					Article contractArticle = articleDAO.getArticle(subContractContentKey);
					if(contractArticle != null){
						byte[] constractContent = Utils.exportContractPDF(userName, contractArticle.getCategory(), contractArticle.getContent());
						if(constractContent != null){
							response.setHeader("Expires", "0");
							response.setHeader("Cache-Control","must-revalidate, post-check=0, pre-check=0");
							response.setHeader("Pragma", "public");
							response.setContentType("application/pdf");
							response.setHeader("Content-disposition", "attachment; filename=" + userName + ".pdf");
							OutputStream out = response.getOutputStream();
							out.write(constractContent);
							out.flush();
							// Returning null tells Spring MVC that the response is already
							// written, so no view is rendered.
							return null;
						}
					}
					
				}catch(Exception e){
					e.printStackTrace();
				}
				// Reached when the article or the PDF is missing, or when building it throws.
				return new ModelAndView(new RedirectView(request.getContextPath() + "/dich-vu.html?n=card"));	
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return new ModelAndView("forward:/protected/card_contract_step_01.html");
	}
	
 
}
