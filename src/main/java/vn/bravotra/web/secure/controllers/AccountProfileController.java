/*
 * Builds the profile page for the logged-in account from the account and its merchant contract.
 * When no contract exists yet, it creates and saves one seeded with the account's email and phone.
 * The view gets an accInfo whose email, full name and phone come from the account when set and
 * from the contract otherwise. Identity and address come only from the contract. Exceptions are
 * printed and rethrown, and with no account in the session only an empty accInfo is added.
 */
package vn.bravotra.web.secure.controllers;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.models.ContractAccountInfo;

public class AccountProfileController extends AbstractProtectedController {


	
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model)
			throws Exception {
		
		
		// Fetched from the application context on every request instead of being injected.
		MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
		
		
		ContractAccountInfo accInfo = new ContractAccountInfo();
		
		try {
			Account account = (Account) request.getSession().getAttribute("account_logined");
			
			if (account != null) {
				
				model.put("account", account);

				MerchantContract merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
				if (merchantContract == null) {
					// Email and phone are trimmed to empty strings, so a null account value is
					// stored as "".
					merchantContract = new MerchantContract(account.getUsername());
					merchantContract.setEmail(StringUtils.trimToEmpty(account.getEmail()));
					merchantContract.setPhone(StringUtils.trimToEmpty(account.getPhone()));
					
					merchantProfileService.saveMerchantContract(account, merchantContract);
				}
				
				
				// Account fields take precedence over the contract's
				accInfo.setEmail(StringUtils.isNotEmpty(account.getEmail()) ? StringUtils.trimToEmpty(account.getEmail()) : StringUtils.trimToEmpty(merchantContract.getEmail()));
				accInfo.setFullName(StringUtils.isNotEmpty(account.getFull_name()) ? StringUtils.trimToEmpty(account.getFull_name()) : StringUtils.trimToEmpty(merchantContract.getMerchantName()));
				// Identity and address exist only on the contract, so they have no account
				// fallback.
				accInfo.setCmnd(StringUtils.trimToEmpty(merchantContract.getIdentity()));
				accInfo.setAddress(StringUtils.trimToEmpty(merchantContract.getAddress()));
				accInfo.setPhone(StringUtils.isNotEmpty(account.getPhone()) ? StringUtils.trimToEmpty(account.getPhone()) : StringUtils.trimToEmpty(merchantContract.getPhone()));
				
				accInfo.setLanguage(account.getLanguage());
				
				// Insertion order sets the order of the language choices in the view.
				Map<String, String> languages = new LinkedHashMap<String, String>();
				
				languages.put("vi", "Tiếng Việt");
				languages.put("en", "English");
				
				model.put("languages", languages);
				
				model.put("merchantContract", merchantContract);
			
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
		
		// Placed outside the account check, so the view always receives accInfo, which is empty
		// when no account is logged in.
		model.put("accInfo", accInfo);

		return new ModelAndView(this.getWebView(), "model", model);
	}

}
