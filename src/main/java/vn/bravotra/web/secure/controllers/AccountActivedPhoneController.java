/*
 * Starts phone activation. It derives a time-based OTP from the account's secret and, when the
 * user submits a phone number, sends that code by SMS and by email. It then stores the form in the
 * session and redirects to the OTP entry page. The Totp object is cached in the session, so every
 * request in that session reuses the same key. The generated code is kept in "actived_phone_form"
 * for the OTP controller to compare against. Without the phone action, the view is shown with the
 * account's existing phone prefilled.
 */
package vn.bravotra.web.secure.controllers;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jboss.aerogear.security.otp.Totp;
import org.jboss.aerogear.security.otp.api.Clock;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

import vn.bravotra.account.model.Account;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.sms.service.SmsBrandNameService;
import vn.bravotra.utils.Utils;
import vn.bravotra.web.models.ActivedPhoneForm;

public class AccountActivedPhoneController extends AbstractProtectedController {
	private SmsBrandNameService smsBrandNameService;
	private String onepaySkype = "";
	private String onepayYahoo = "";
	
	
	public void setSmsBrandNameService(SmsBrandNameService smsBrandNameService) {
		this.smsBrandNameService = smsBrandNameService;
	}
	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}
	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		ActivedPhoneForm activedPhoneForm = (ActivedPhoneForm) request.getSession().getAttribute("actived_phone_form");
		if (activedPhoneForm == null) {
			// The first visit has no form in the session, so a fresh one is built; it is saved to
			// the session only after the SMS has been sent.
			activedPhoneForm = new ActivedPhoneForm();
		}
		
		//Chuan bi phan OTP
		Totp totp = (Totp) request.getSession().getAttribute("account_otp_auth_session_obj");
		if (totp == null) {
			// The key is the account secret with every digit removed, then trimmed, and it is
			// built once per session. Clock(120) sets 120-second steps, so totp.now() returns the
			// same code for every call within one step.
			String key = StringUtils.trimToEmpty(account.getSecret().replaceAll("\\d+", ""));
			totp = new Totp(key, new Clock(120));
			request.getSession().setAttribute("account_otp_auth_session_obj", totp);
		}
		// The code is computed on every request, including plain page views; the copy saved in the
		// session is the one current when the SMS was sent.
		String otp = totp.now();
		
		activedPhoneForm.setUserName(account.getUsername());
		activedPhoneForm.setOtp(otp);
		
		if ("phone".equalsIgnoreCase(request.getParameter("action"))) {
			String mobileNumber = request.getParameter("phone");
			// All non-digits are removed before Utils.getFormatedMsisdn normalizes the number; for
			// example, "090 123-4567" becomes "0901234567" first.
			mobileNumber = Utils.getFormatedMsisdn(StringUtils.trimToEmpty(mobileNumber.replaceAll("\\D+", "")));
			activedPhoneForm.setPhone(mobileNumber);
			// A number is accepted only when findMobileOperatorCode returns a code for it.
			if (Utils.findMobileOperatorCode(mobileNumber) != null) {
				boolean isSend = false;
				try {
					String smsContent = new StringBuilder("Ma xac thuc OTP cua ban la ").append(activedPhoneForm.getOtp()).append(".").toString();
					smsContent = smsContent + " Ban dung OTP nay de kich hoat tai khoan!";
					// Staff and merchant accounts are sent the SMS through different service
					// methods.
					if (account.isStaff()) {
						smsBrandNameService.sendSMSMessageToStaff(Utils.getFormatedMsisdn(mobileNumber), smsContent);
					} else {
						smsBrandNameService.sendSMSMessageToMerchant(Utils.getFormatedMsisdn(mobileNumber), smsContent);
					}
					isSend = true;
				} catch (Exception e) {
					e.printStackTrace();
					model.put("error", "Không gửi được mã OTP, vui lòng thử lại!");
				}

				// The email copy is best effort: template loading or sending errors are only
				// printed, and the redirect depends only on isSend.
				try {
					BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/email_actived_phone_otp_template.html"), "UTF-8"));
					StringBuffer content = new StringBuffer();
					String line = null;
					try {
						// readLine strips line breaks, so the template lines are joined with no
						// newlines between them.
						while ((line = reader.readLine()) != null) {
							content.append(line);
						}
					} finally {
						reader.close();
					}
					String body = content.toString();
					// Placeholders are replaced with literal text, not with a template engine.
					body = body.replace("${merchant}", account.getUsername());
					body = body.replace("${otp}", activedPhoneForm.getOtp());
					body = body.replace("${1pay_skype}", onepaySkype);
					body = body.replace("${1pay_yahoo}", onepayYahoo);
					try {
						String from = "PayService - The simplest mobile payment platform <noreply@payservice.example>";
						String replyTo = "noreply@payservice.example";
						String to = account.getEmail();
						String cc = null;
						String bcc = null;
						String subject = "[PayService] Gui ma xac thuc OTP kich hoat so dien thoai!";
						EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
						emailService.sendEmail(from, replyTo, to, cc, bcc, subject, body);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// If the SMS failed, the error set above is shown on this view and the form is not
				// stored, so the OTP page would redirect back here.
				if (isSend) {
					activedPhoneForm.setPhone(mobileNumber);
					request.getSession().setAttribute("actived_phone_form", activedPhoneForm);
					
					return new ModelAndView(new RedirectView("/protected/actived-otp.html"));
				}
			} else {
				model.put("error", "Số điện thoại di động không chính xác!");
			}
		} else {
			// For a plain page view, the account's current phone is offered as the default value.
			if (StringUtils.isNotEmpty(account.getPhone())) {
				model.put("phone", StringUtils.trimToEmpty(account.getPhone()));
			}
		}
		
		return new ModelAndView(getWebView(), "model", model);
	}

}
