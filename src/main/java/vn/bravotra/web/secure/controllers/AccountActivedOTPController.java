/*
 * Completes phone activation by checking the OTP the user types against the one that the
 * phone-entry step stored in the session form. That step must run first: with no
 * "actived_phone_form" session attribute, the user is redirected to actived-phone.html. On a
 * match, the phone is saved to the account, to its merchant contract if one exists, and to the
 * session. A one-time exp and gift-code reward is granted, the form is removed, and the user is
 * sent to profile.html. On a mismatch the error is shown on the same view.
 */
package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.gamification.model.ExpLog;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.models.ActivedPhoneForm;

public class AccountActivedOTPController extends AbstractProtectedController  {
	private String onepaySkype = "";
	private String onepayYahoo = "";
	
	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}
	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		ActivedPhoneForm activedPhoneForm = null;
		activedPhoneForm = (ActivedPhoneForm) request.getSession().getAttribute("actived_phone_form");
		if (activedPhoneForm == null) {
			return new ModelAndView("redirect:/protected/actived-phone.html");
		}
		if ("otp".equalsIgnoreCase(request.getParameter("action"))) {
			// The input is trimmed and compared ignoring case, so spaces around the code do not
			// cause a mismatch.
			String otp = StringUtils.trimToEmpty(request.getParameter("otp"));
			if (otp.equalsIgnoreCase(activedPhoneForm.getOtp())) {
				account.setPhone(activedPhoneForm.getPhone());
				// The account is persisted before the session copy is refreshed, so both hold the
				// new phone.
				accountDAO.update(account);
				request.getSession().setAttribute("account_logined", account);
				try{
					MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
					MerchantContract merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
					if(merchantContract!=null){
						merchantContract.setPhone(activedPhoneForm.getPhone());
						merchantProfileService.saveMerchantContract(account, merchantContract);
						request.getSession().setAttribute("merchant_contract_session", merchantContract);
					}
				
				}catch(Exception e){
					e.printStackTrace();
				}
				
				
				//Give exp
				ExpLog expLog = 
						gamificationService.findExpLog(account.getUsername()
								, ExpLog.ACTIVED_ACCOUNT_PHONE_REASON);
				// The exp log makes the reward one-time: 20 exp and the gift code are granted only
				// when no log for ACTIVED_ACCOUNT_PHONE_REASON exists yet for this username.
				if(expLog == null){
					gamificationService.incExp(account.getUsername(), 
							20, ExpLog.ACTIVED_ACCOUNT_PHONE_REASON);
					
					gamificationService.createGiftCode(account, "MOMO2407");
				}
				
				// With the form removed, a repeat visit to this page redirects back to the phone
				// step.
				request.getSession().removeAttribute("actived_phone_form");	
				
				return new ModelAndView("redirect:/protected/profile.html");
			} else {
				// On a wrong code the form stays in the session, so the user can try the same code
				// again.
				model.put("error", "Mã xác thực OTP không chính xác!");
			}
		}
		return new ModelAndView(getWebView(), "model", model);
	}
}
