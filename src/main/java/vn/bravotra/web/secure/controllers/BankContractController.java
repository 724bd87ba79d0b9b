/*
 * Sends a merchant's bank contract as a PDF download. The username comes from the session account,
 * or from the "un" parameter when admin or operation-manager staff ask for another user, or else
 * from the CAS assertion in the session. The contract is taken from the session cache or loaded
 * through MerchantProfileService, and the article keyed by its merchant is rendered with
 * Utils.exportContractPDF. When the user has a BANK charging contract but no PDF is produced, the
 * request redirects; in every other case it forwards to the first contract step.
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

public class BankContractController extends AbstractProtectedController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		try {
			String userName = null;
			   // Check da dang nhap hay chua
		       Account account = (Account)request.getSession().getAttribute("account_logined");
		       
		       if(account != null){
		    	   boolean isStaff = account.checkRole("staff") && account.checkRoles( new String[] { "admin", "operation_manager"});
		    	   if(isStaff && StringUtils.isNotEmpty(request.getParameter("un"))){
		    		   userName = StringUtils.trimToEmpty(request.getParameter("un"));
		    	   }else {
		    		   userName = account.getUsername();
		    	   }
		       }
			  
		      // Without a session account, the CAS principal supplies the username.
		      if(userName == null) {
		    	  //ssoid
				   Assertion assertion = (Assertion)request.getSession().getAttribute("_const_cas_assertion_");
				   if(assertion != null)
				      userName = assertion.getPrincipal().getName();
		      }
		      
		      MerchantContract merchantContract = (MerchantContract) request.getSession().getAttribute("merchant_contract_session");
		      
		   
		      try {
		    	 //Tong hop thong tin merchant_contract va hop dong
				   boolean isOtherUser = account != null && !account.getUsername().equals(userName);
				   if(merchantContract == null || isOtherUser){
					   MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
					   merchantContract = merchantProfileService.findMerchantContractByMerchant(userName);
					   
					   if(merchantContract != null && !isOtherUser)
						   request.getSession().setAttribute("merchant_contract_session", merchantContract);
				   }
			} catch (Exception e) {
				e.printStackTrace();
			}
		      
		      // All three conditions must hold before a PDF is attempted; otherwise the request
		      // falls through to the forward.
		      if(userName != null && isHaveChargingConstract(request, userName, "BANK") && merchantContract != null){
		    	  
		    	  try {
		    		  ArticleDAO articleDAO = ServiceFinder.getContext(request).getBean("articleDAO", ArticleDAO.class);
		    		 // The article key is the merchant name followed by
		    		 // "_merchant_bank_contract_content".
		    		 String subContractContentKey = merchantContract.getMerchant()+"_merchant_bank_contract_content";
		    		 Article contractArticle = articleDAO.getArticle(subContractContentKey);
		    		 if(contractArticle != null){
		    			 byte[] constractContent = Utils.exportContractPDF(userName, contractArticle.getCategory(), contractArticle.getContent());
		    			 if(constractContent != null){
		    				 // No-cache headers plus an attachment named after the username, for
		    				 // example merchant1.pdf.
		    				 response.setHeader("Expires", "0");
			    			 response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
			    			 response.setHeader("Pragma", "public");
			    			 
			    			 response.setContentType("application/pdf");
			    			 response.setHeader("Content-disposition", "attachment; filename=" + userName + ".pdf");
			    			 
		    			     OutputStream out = response.getOutputStream();
		    			     out.write(constractContent);
		    			     out.flush();
		    			     // Null signals that the PDF body was written straight to the
		    			     // response.
		    			     return null;
		    			 }
		    		 }
		    		   
				   } catch (Exception e) {
					   e.printStackTrace();
				   }
		    	  
		    	  // Redirects to the bank service page when no PDF was written.
		    	  return new ModelAndView(new RedirectView(request.getContextPath()+"/dich-vu.html?n=bank"));
		      }
		      
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
		// Reached when no username or contract is found, when the user has no BANK charging
		// contract, or after an outer failure.
		return new ModelAndView("forward:/protected/bank_contract_step_01.html");
	}
	
}
