/*
 * Second step of phone verification: it checks the code the user typed against the code stored in
 * the session form when the SMS was sent. A missing form, a missing account or an already verified
 * phone sends the user back to step one. On a match it saves the phone as verified on the account,
 * copies it to the merchant contract if one exists, awards experience and a gift code once and
 * clears the form before redirecting to the profile. A wrong code re-renders the page with an
 * error.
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
import vn.bravotra.web.models.VerifyEmailPhoneForm;

public class AccountVerifyPhoneOTPController extends AbstractProtectedController {
	

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		
		Account account = (Account)request.getSession().getAttribute("account_logined");
		VerifyEmailPhoneForm verifyEmailPhoneForm = null;
		verifyEmailPhoneForm = (VerifyEmailPhoneForm)request.getSession().getAttribute("verify_phone_form");
		if(verifyEmailPhoneForm==null || account==null || account.getVerify_phone())
		{
			/**
			 * Verify phone return error, direction to step 1
			 * */
			return new ModelAndView("redirect:/protected/verify_phone.html");
		}
		
		if("otp".equalsIgnoreCase(request.getParameter("action"))){
			String otp = StringUtils.trimToEmpty(request.getParameter("otp"));
			// The code is compared, ignoring case, with the value saved at send time rather than
			// recomputed, so it stays valid as long as the form remains in the session.
			if(otp.equalsIgnoreCase(verifyEmailPhoneForm.getOtp())){
				account.setPhone(verifyEmailPhoneForm.getPhone());
				account.setVerify_phone(true);
				// The account is saved and refreshed in the session before the contract is
				// touched, so a contract failure, which is only printed, leaves the phone
				// verified.
				accountDAO.update(account);
				request.getSession().setAttribute("account_logined",account);
				
				//update into merchant contract
				try {
					MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
					MerchantContract merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
					if(merchantContract!=null){
						merchantContract.setPhone(verifyEmailPhoneForm.getPhone());
						merchantProfileService.saveMerchantContract(account, merchantContract);
						request.getSession().setAttribute("merchant_contract_session", merchantContract);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				
				//cap nhat diem
				ExpLog expLog = gamificationService.findExpLog(account.getUsername(),ExpLog.ACTIVED_ACCOUNT_PHONE_REASON);
				// The reward is granted once per account: an existing log entry for this reason
				// skips both the 20 experience points and the gift code.
				if(expLog==null)
				{
					gamificationService.incExp(account.getUsername(),20, ExpLog.ACTIVED_ACCOUNT_PHONE_REASON);
					//them ham tao voucher qua tang
					gamificationService.createGiftCode(account,"MOMO2407");
				}
				// Removing the form, together with the verified flag, makes any later visit
				// redirect to step one.
				request.getSession().removeAttribute("verify_phone_form");
				
				//redirect to profile
				return new ModelAndView("redirect:/protected/profile.html");
			}
			else
				model.put("error", "Mã xác thực OTP không chính xác!");
		}
		
		// Without the "otp" action, or after a wrong code, the entry page is shown again.
		return new ModelAndView(getWebView(),
				"model", model);
	}

}
