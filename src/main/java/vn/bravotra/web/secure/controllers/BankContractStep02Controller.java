/*
 * Second step of the bank contract wizard, shown as a form. On first display, formBackingObject
 * fills a ContractAccountInfo from the logged-in account and its merchant contract, loading or
 * creating that contract and caching it in the session. referenceData exposes the cached contract
 * to the view. onSubmit requires the terms-agreement parameter and then parks the form object in
 * the session under BANK_CONTRACT_ACCOUNT_INFO, which BankContractStep04Controller reads and
 * removes. handleRequest runs before the form workflow and sends accounts that already hold a BANK
 * contract away from the form.
 */
package vn.bravotra.web.secure.controllers;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.models.ContractAccountInfo;

public class BankContractStep02Controller extends AbstractProtectedFormController{
	 /**
     * FormBackingObject method which invoke when the controller is going to be show on first time. This method
     * fills the form from the logged-in account and its merchant contract.
     *
     * @param  request               The HttpServletRequest instance which send from the client.
     *
     * @return Object                A back bean object, for form persistence object.
     */
	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		// The service bean is looked up from the application context reached through the request
		// on every call; it is not injected.
		MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService",MerchantProfileService.class);
		ContractAccountInfo accInfo = new ContractAccountInfo();
		 try {
			 Account account = (Account) request.getSession().getAttribute("account_logined");
			 // Without a logged-in account the form is returned empty and no contract is loaded or
			 // created.
			 if(account!=null){
				 MerchantContract merchantContract = (MerchantContract)request.getSession().getAttribute("merchant_contract_session");
				 // The contract cached in the session is reused; the service is queried only when
				 // the session has none.
				 if(merchantContract == null){
					 merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
					 // A merchant with no stored contract gets a new one seeded with the account's
					 // trimmed email and phone, and it is saved at once so later steps find it.
					 if(merchantContract == null){
							merchantContract = new MerchantContract(account.getUsername());
							merchantContract.setEmail(StringUtils.trimToEmpty(account.getEmail()));
							merchantContract.setPhone(StringUtils.trimToEmpty(account.getPhone()));
							merchantProfileService.saveMerchantContract(account,merchantContract);
						}
					 // Caching under merchant_contract_session lets referenceData, handleRequest
					 // and step 04 reuse this contract without another lookup.
					 request.getSession().setAttribute("merchant_contract_session",merchantContract);
				 }
				 // Account values win when non-empty, with the contract as fallback, e.g. account
				 // email " a@b " gives "a@b", while an empty account email with contract email
				 // "x@y" gives "x@y"; a whitespace-only account value counts as non-empty and
				 // becomes "".
				 accInfo.setEmail(StringUtils.isNotEmpty(account.getEmail()) ? StringUtils.trimToEmpty(account.getEmail()):StringUtils.trimToEmpty(merchantContract.getEmail()) );
				 accInfo.setFullName(StringUtils.isNotEmpty(account.getFull_name()) ? StringUtils.trimToEmpty(account.getFull_name()):StringUtils.trimToEmpty(merchantContract.getMerchantName()));
				 // Identity number and address come only from the contract, since the account
				 // supplies neither.
				 accInfo.setCmnd(StringUtils.trimToEmpty(merchantContract.getIdentity()));
				 accInfo.setAddress(StringUtils.trimToEmpty(merchantContract.getAddress()));
				 accInfo.setPhone(StringUtils.isNotEmpty(account.getPhone()) ?StringUtils.trimToEmpty(account.getPhone()):StringUtils.trimToEmpty(merchantContract.getPhone()));
				 if(request.getSession().getAttribute("merchantContract_info") !=null){
					request.getSession().removeAttribute("merchantContract_info");
				}
				 // The same contract is also stored under merchantContract_info, replacing any
				 // earlier value.
				 request.getSession().setAttribute("merchantContract_info",merchantContract);
			 }
		 }catch (Exception ex) {
			 ex.printStackTrace();
			 // The exception is logged and then rethrown, so the framework handles the failure.
			 throw ex;
		 }
		return accInfo;
	}
	
	 /**
	  * Adds the cached contract as "merchantContract" only when the session has one; otherwise the
	  * view gets an empty map.
	  */
	 protected Map referenceData(HttpServletRequest request) throws Exception {
			Map referenceData = new HashMap();
			MerchantContract merchantContract = (MerchantContract)request.getSession().getAttribute("merchant_contract_session");
			if(merchantContract!=null){
				referenceData.put("merchantContract",merchantContract);
			}
			return referenceData;
		}

	 /**
	  * This method is called when the page is into modifyflow: onBindAndValidate() --> onSubmit()...
	  */
	 protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		 
		  try {
			  	ContractAccountInfo accInfo =  (ContractAccountInfo) command;
			  	// Agreement is read from the raw request parameter, not the command object; a
			  	// missing value or anything other than exactly "agree" adds a global error and
			  	// redisplays the form.
			  	String tos_agree = request.getParameter("tos_agree");
			  	if(!"agree".equals(tos_agree)){
			  		errors.reject("registration.agree", "Bạn chưa chọn đồng ý các điều khoản của 1pay");
					return showForm(request, errors, getFormView());
				}
			  	// Step 04 reads the form from this session key and removes it once it has
			  	// finished.
			  	request.getSession().setAttribute("BANK_CONTRACT_ACCOUNT_INFO",accInfo);
		   }
			  catch (Exception ex) {
		        // Print the stack trace of the exception
				ex.printStackTrace();
		        // Any failure while handling the submit redisplays the form with the current
		        // errors instead of propagating.
		        return showForm(request, errors, getFormView());
		    }
		    // On success the browser is redirected to the configured success view.
		    return (new ModelAndView(new StringBuilder("redirect:").append(getSuccessView()).toString()));

	 }
	 
	 /**
	  * Runs on every request, GET or POST, before the parent's form handling.
	  */
	 public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		 Account account = (Account) request.getSession().getAttribute("account_logined");
		 if(account!= null){
			 MerchantContract merchantContract = (MerchantContract)request.getSession().getAttribute("merchant_contract_session");
			try {
				 // Ensures the session holds the contract when one is stored; a failed lookup is
				 // only logged and the request continues.
				 if(merchantContract == null){
					MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService",MerchantProfileService.class);
					merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
					 if(merchantContract!=null){
						 request.getSession().setAttribute("merchant_contract_session",merchantContract);
					 }
					 
				 }
			} catch (Exception e) {
				e.printStackTrace();
			}
			 // When isHaveChargingConstract returns true for this username and "BANK", the form is
			 // skipped and the user goes to the service page with n=bank.
			 if(isHaveChargingConstract(request, account.getUsername(), "BANK")){
				 return new ModelAndView("redirect:/dich-vu.html?n=bank");
			 }
		 }
		 // Anonymous users and merchants without a BANK contract go through the normal form
		 // workflow.
		 return super.handleRequest(request, response);
	 }

}
