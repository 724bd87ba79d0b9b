/*
 * Runs the second step of the card contract flow as a form. The account's contact details are
 * prefilled, the terms box must be ticked, and on success the details are stored in the session
 * before a redirect to the success view. handleRequest first loads the MerchantContract into the
 * session and redirects anyone who already has a CARD charging contract. Only after that does the
 * inherited form workflow call formBackingObject, referenceData and onSubmit, which read that same
 * session entry.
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

public class CardContractStep02Controller extends AbstractProtectedFormController{

	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		// Fetched before the try, so a missing bean fails the whole request instead of yielding an
		// empty form.
		MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService",MerchantProfileService.class);
		ContractAccountInfo accInfo  = new ContractAccountInfo();
		try{
			Account account = (Account)request.getSession().getAttribute("account_logined");
			if(account != null){
				MerchantContract merchantContract = (MerchantContract)request.getSession().getAttribute("merchant_contract_session");
				// With no contract in session, one is loaded; when none exists yet, it is created
				// from the account's email and phone and saved. Unless a call throws, the session
				// holds a contract after this block.
				if(merchantContract == null){
					merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
					if(merchantContract == null){
						merchantContract = new MerchantContract(account.getUsername());
						merchantContract.setEmail(StringUtils.trimToEmpty(account.getEmail()));
						merchantContract.setPhone(StringUtils.trimToEmpty(account.getPhone()));
						merchantProfileService.saveMerchantContract(account, merchantContract);
					}
					request.getSession().setAttribute("merchant_contract_session", merchantContract);
				}
				
				// Account values win over contract values when non-empty. A blank but non-empty
				// value such as "  " still wins and is trimmed to "", so the contract's copy is
				// not used.
				accInfo.setEmail(StringUtils.isNotEmpty(account.getEmail()) ? StringUtils.trimToEmpty(account.getEmail()): StringUtils.trimToEmpty(merchantContract.getEmail()));
				accInfo.setFullName(StringUtils.isNotEmpty(account.getFull_name())?StringUtils.trimToEmpty(account.getFull_name()): StringUtils.trimToEmpty(merchantContract.getMerchantName()));
				accInfo.setCmnd(StringUtils.trimToEmpty(merchantContract.getIdentity()));
				accInfo.setAddress(StringUtils.trimToEmpty(merchantContract.getAddress()));
				accInfo.setPhone(StringUtils.isNotEmpty(account.getPhone())?StringUtils.trimToEmpty(account.getPhone()): StringUtils.trimToEmpty(merchantContract.getPhone()));
				
			}
		}catch (Exception e) {
			// Any failure yields the form with whatever fields were filled so far, or with every
			// field empty when there is no account.
			e.printStackTrace();
		}
		return accInfo;
	}

	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		Map referenceData = new HashMap();
		MerchantContract merchantContract = (MerchantContract)request.getSession().getAttribute("merchant_contract_session");
		// The view receives merchantContract only when the session holds one.
		if(merchantContract != null){
			referenceData.put("merchantContract", merchantContract);
		}
		return referenceData;
	}
	
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		try{
			ContractAccountInfo accInfo = (ContractAccountInfo) command;
			// Without tos_agree=agree the form is shown again with a global error, and nothing is
			// stored.
			if (!"agree".equals(request.getParameter("tos_agree"))) {
				errors.reject("registration.agree", "Bạn chưa chọn đồng ý các điều khoản của 1pay");
				return showForm(request, errors, getFormView());
			}
			
			// Stored under the key that step one removes, so restarting the flow discards it.
			request.getSession().setAttribute("CARD_CONTRACT_ACCOUNT_INFO", accInfo);
			
		}catch (Exception e) {
			e.printStackTrace();
			return showForm(request, errors, getFormView());
		}
		return new ModelAndView("redirect:" + getSuccessView());
	}
	
	@Override
	public ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		 
		if(account != null) {
			MerchantContract merchantContract = (MerchantContract)request.getSession().getAttribute("merchant_contract_session");
			try	{
				// A found contract is cached here; a missing one is not, and formBackingObject
				// creates it later.
				if(merchantContract == null){
					MerchantProfileService merchantProfileService = 
							ServiceFinder.getContext(request).getBean("merchantProfileService",MerchantProfileService.class);
					merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
					if(merchantContract != null){
						request.getSession().setAttribute("merchant_contract_session", merchantContract);
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// Accounts that already have a CARD contract skip the form. With no account, the form
			// workflow runs anyway.
			if(isHaveChargingConstract(request, account.getUsername(), "CARD")) {
				return new ModelAndView("redirect:/dich-vu.html?n=card");	
			}
		}
		return super.handleRequest(request, response);
	}
	
}
