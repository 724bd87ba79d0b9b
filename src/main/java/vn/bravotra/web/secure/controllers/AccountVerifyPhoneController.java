/*
 * First step of phone verification for the logged-in account. Each request ensures the shared TOTP
 * generator is in the session and stamps the form with the username and current code. With action
 * "phone" it normalizes the number, refuses a number verified by another account and checks that a
 * mobile operator is recognized. It then texts the code through SmsBrandNameService. Only a
 * successful send stores the form under "verify_phone_form" and redirects to the OTP page, which
 * reads it back. Without that action it shows the account's phone and status, or falls back to the
 * merchant contract's phone.
 */
package vn.bravotra.web.secure.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jboss.aerogear.security.otp.Totp;
import org.jboss.aerogear.security.otp.api.Clock;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.merchant.model.MerchantContract;
import vn.bravotra.merchant.service.MerchantProfileService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.sms.service.SmsBrandNameService;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.VerifyEmailPhoneForm;

public class AccountVerifyPhoneController extends AbstractProtectedController {
	
	private SmsBrandNameService smsBrandNameService;

	 

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		
		Account account = (Account)request.getSession().getAttribute("account_logined");
		// A form left in the session by an earlier send is reused, and its username and code are
		// overwritten below.
		VerifyEmailPhoneForm verifyEmailPhoneForm = (VerifyEmailPhoneForm)request.getSession().getAttribute("verify_phone_form");
		if(verifyEmailPhoneForm==null)
			verifyEmailPhoneForm = new VerifyEmailPhoneForm();
		// Same session key and key derivation as the email verification controller, so both pages
		// produce the same code within one time step.
		Totp totp = (Totp)request.getSession().getAttribute("account_otp_auth_session_obj");
		if(totp==null){
			String key = StringUtils.trimToEmpty(account.getSecret().replaceAll("\\d+", ""));
			totp = new Totp(key,new Clock(120));
			request.getSession().setAttribute("account_otp_auth_session_obj", totp);
		}
		String otp = totp.now();
		verifyEmailPhoneForm.setUserName(account.getUsername());
		verifyEmailPhoneForm.setOtp(otp);
		
		if("phone".equalsIgnoreCase(request.getParameter("action"))){
			String  mobileNumber = request.getParameter("phone");
			// Every non-digit is removed before formatting, so input like "09-12 34" becomes
			// "091234".
			mobileNumber = Utils.getFormatedMsisdn(StringUtils.trimToEmpty(mobileNumber.replaceAll("\\D+", "")));
			verifyEmailPhoneForm.setPhone(mobileNumber);
			
			/**
			 * First get the phone, if phone exist and verify with one account, pause
			 * */
			Account regAccount = accountDAO.findByPhone(mobileNumber);
			// The ownership check compares usernames ignoring case; a number verified on the same
			// account may be sent again.
			if(regAccount!=null && regAccount.getVerify_phone() && !regAccount.getUsername().equalsIgnoreCase(account.getUsername()))
			{
				model.put("error", "Số điện thoại đã được sử dụng cho tài khoản khác!");
			}else{
				/**
				 * If current phone doesn't exist in other account. Next we will continue check other information
				 * */						

				if(Utils.findMobileOperatorCode(mobileNumber)!=null){
					// send , pause activity and redirect to confirm screen
					boolean isSend = true;
					try {
						// The SMS carries the code captured in the form, which the OTP step later
						// compares against.
						String smsContent ="Ma xac thuc OTP cua ban la "+verifyEmailPhoneForm.getOtp()+".";
						smsContent +=" Ban dung OTP nay de xac thuc so dien thoai!";
						smsBrandNameService.sendSMSMessage(Utils.getFormatedMsisdn(mobileNumber), smsContent);
					} catch (Exception e) {
						e.printStackTrace();
						isSend = false;
						model.put("error", "Không gửi được mã OTP, vui lòng thử lại!");
					}
					// The form enters the session only after a successful send; the OTP controller
					// redirects back here whenever it is missing.
					if(isSend){
						verifyEmailPhoneForm.setPhone(mobileNumber);
						request.getSession().setAttribute("verify_phone_form", verifyEmailPhoneForm);
						return new ModelAndView("redirect:/protected/verify_phone_otp.html");
					}
				}
				else
					model.put("error", "Số điện thoại di động không chính xác!");
			}
			
		}
		else if(StringUtils.isNotEmpty(account.getPhone())){
			model.put("phone",StringUtils.trimToEmpty(account.getPhone()));
			model.put("verify_phone",account.getVerify_phone());
		}
		else
		{
			/**
			 * If phone is empty, return phone of merchant contract
			 * */
			
			MerchantProfileService merchantProfileService = ServiceFinder.getContext(request).getBean("merchantProfileService", MerchantProfileService.class);
			
			// This fallback shows the contract phone without any verified flag.
			MerchantContract merchantContract = merchantProfileService.findMerchantContractByMerchant(account.getUsername());
			if(merchantContract!=null)
				model.put("phone",StringUtils.trimToEmpty(merchantContract.getPhone()));
		}
		
		return new ModelAndView(getWebView(),
				"model", model);
	}


	public void setSmsBrandNameService(SmsBrandNameService smsBrandNameService) {
		this.smsBrandNameService = smsBrandNameService;
	}

}
