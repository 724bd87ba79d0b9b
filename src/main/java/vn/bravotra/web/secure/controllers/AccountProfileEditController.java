/*
 * Builds, displays and saves the profile edit form for the logged-in merchant account.
 * formBackingObject reads the account from the session attribute "account_logined". It finds the
 * merchant contract in the session, or through MerchantProfileService, and creates and saves one
 * if none exists. It then fills a ContractAccountInfo that prefers account values and falls back
 * to contract values. referenceData supplies the contract, the account and the language choices to
 * the view. onSubmit writes the edited fields to both the account (column by column through
 * accountDAO) and the contract, saves the contract, refreshes both session attributes and
 * redirects to the success view.
 */
package vn.bravotra.web.secure.controllers;

import java.util.HashMap;
import java.util.LinkedHashMap;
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

public class AccountProfileEditController extends AbstractProtectedFormController {
	
	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		
		// The service is looked up from the request's application context on every call rather
		// than injected.
		MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
		
		ContractAccountInfo accInfo = new ContractAccountInfo();
		Account account = (Account)request.getSession().getAttribute("account_logined");
		// With no logged-in account the form is returned with all fields unset.
		if(account!=null){
			MerchantContract merchantContract = (MerchantContract)request.getSession().getAttribute("merchant_contract_session");
			// A contract found through the service here is not put into the session; only a newly
			// created one is.
			if(merchantContract==null)
				merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
			// No contract exists yet, so one keyed by the username is created, seeded with the
			// account's trimmed email and phone, and persisted right away.
			if(merchantContract==null){
				//tao moi 
				merchantContract = new MerchantContract(account.getUsername());
				merchantContract.setEmail(StringUtils.trimToEmpty(account.getEmail()));
				merchantContract.setPhone(StringUtils.trimToEmpty(account.getPhone()));
				merchantProfileService.saveMerchantContract(account, merchantContract);
				
				request.getSession().setAttribute("merchant_contract_session", merchantContract);
			}
			// Email and full name take the account value whenever it is non-empty and use the
			// contract value otherwise; a whitespace-only account value such as " " counts as
			// non-empty and trims to "".
			accInfo.setEmail( StringUtils.isNotEmpty(account.getEmail()) ? StringUtils.trimToEmpty(account.getEmail()) : StringUtils.trimToEmpty(merchantContract.getEmail()));
			accInfo.setFullName(StringUtils.isNotEmpty(account.getFull_name()) ? StringUtils.trimToEmpty(account.getFull_name()) : StringUtils.trimToEmpty(merchantContract.getMerchantName()));
			// Identity and address come only from the contract, while phone and language come only
			// from the account.
			accInfo.setCmnd(StringUtils.trimToEmpty(merchantContract.getIdentity()));
			accInfo.setAddress(StringUtils.trimToEmpty(merchantContract.getAddress()));
			accInfo.setPhone(StringUtils.trimToEmpty(account.getPhone()));
			accInfo.setLanguage(account.getLanguage());
		}
		
		return accInfo; 
	}
	
	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		// The "merchantContract" key is present only when the session holds a contract, but
		// "account" is always put, even when it is null.
		Map referenceData = new HashMap();
		MerchantContract merchantContract = (MerchantContract)request.getSession().getAttribute("merchant_contract_session");
		if(merchantContract!=null){
			referenceData.put("merchantContract", merchantContract); 
		}
		Account account = (Account)request.getSession().getAttribute("account_logined");
		referenceData.put("account", account); 
		
		// LinkedHashMap keeps insertion order, so the language choices list "vi" before "en".
		Map<String,String> languages = new LinkedHashMap<String, String>();
		languages.put("vi","Tiếng Việt");
		languages.put("en","English");
		referenceData.put("languages", languages);
		
		return referenceData;
	}
	
	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,HttpServletResponse response, Object command, BindException errors) throws Exception {
		try{
			
			MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
			
			vn.bravotra.web.models.ContractAccountInfo accInfo = (ContractAccountInfo) command;
			
			if(accInfo!=null){
				Account account = (Account)request.getSession().getAttribute("account_logined");
				if(account!=null){
					
					// The contract is resolved from the session first, then through the service,
					// whose failure is only printed; if both yield nothing, a new unsaved contract
					// keyed by the username is used.
					MerchantContract merchantContract = (MerchantContract)request.getSession().getAttribute("merchant_contract_session");
					try {
						if(merchantContract==null){
							merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
							if(merchantContract!=null)
								request.getSession().setAttribute("merchant_contract_session", merchantContract);
							 
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(merchantContract==null){
						merchantContract = new MerchantContract(account.getUsername());
					}
					// With contract status 4, each field is overwritten only when the submitted
					// value is non-empty; with any other status it is always overwritten, even
					// with "". Example: status 4 and a blank address keep the old address, while
					// status 1 and a blank address set it to "".
					if(merchantContract.getStatus()!=4 || StringUtils.isNotEmpty(accInfo.getFullName()))
					{
						// Full name is written both to the stored account row and to the session
						// copy so later pages see the new name.
						accountDAO.update(account.getUsername(), "full_name", StringUtils.trimToEmpty(accInfo.getFullName()));
						account.setFull_name(StringUtils.trimToEmpty(accInfo.getFullName()));
						request.getSession().setAttribute("account_logined",account);
					}
					
					if(merchantContract.getStatus()!=4 || StringUtils.isNotEmpty(accInfo.getFullName()))
						merchantContract.setMerchantName(StringUtils.trimToEmpty(accInfo.getFullName()));
				
					if(merchantContract.getStatus()!=4 || StringUtils.isNotEmpty(accInfo.getCmnd()))
						merchantContract.setIdentity(StringUtils.trimToEmpty(accInfo.getCmnd()));
					
					if(merchantContract.getStatus()!=4 || StringUtils.isNotEmpty(accInfo.getAddress()))
						merchantContract.setAddress(StringUtils.trimToEmpty(accInfo.getAddress()));
					
					if(merchantContract.getStatus()!=4 || StringUtils.isNotEmpty(accInfo.getPhone()))
						merchantContract.setPhone(StringUtils.trimToEmpty(accInfo.getPhone()));
					
					// The account phone changes only while the phone is unverified; the contract
					// phone follows the status rule above independently.
					if (!account.getVerify_phone()){
						account.setPhone(accInfo.getPhone());
						accountDAO.update(account.getUsername(), "phone", StringUtils.trimToEmpty(accInfo.getPhone()));
					}
					
					// A blank language leaves the stored language unchanged.
					if (!StringUtils.isBlank(accInfo.getLanguage())){
						account.setLanguage(accInfo.getLanguage());
						accountDAO.update(account.getUsername(), "language", StringUtils.trimToEmpty(accInfo.getLanguage()));
					}
					
					// The contract is saved once, after all field changes; a newly created
					// contract is persisted here for the first time.
					merchantProfileService.saveMerchantContract(account, merchantContract);
				 
					if(merchantContract!=null)
						request.getSession().setAttribute("merchant_contract_session", merchantContract);
					
					// The success notice is registered as a global message on the binding errors
					// object.
					errors.reject("account.profile.ok", "Cập nhật thông tin cá nhân thành công!");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			return showForm(request, errors, getFormView());
		}
		// Successful submits redirect to the configured success view.
		return new ModelAndView(new StringBuilder("redirect:").append(getSuccessView()).toString());
	}
}
