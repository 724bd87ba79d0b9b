/*
 * Handles the email-verification page for the logged-in account. Each request makes sure a TOTP
 * generator sits in the session and stamps the form with the username and current code. With
 * action "email" it validates the submitted address and refuses an address another account has
 * already verified. It then builds an activation link whose username, address and timestamp are
 * AES-encrypted with SharedConstants.LINK_KEY, fills an HTML template and sends it through
 * EmailService. Without that action it shows the account's current email and verification flag.
 */
package vn.bravotra.web.secure.controllers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.jboss.aerogear.security.otp.Totp;
import org.jboss.aerogear.security.otp.api.Clock;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.MapUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.AES;
import vn.bravotra.web.models.VerifyEmailPhoneForm;

public class AccountVerifyEmailController extends AbstractProtectedController {
	
	private static final Pattern EMAIL_REGEX = Pattern
			.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
	
	/**
	 * These two values are substituted into the template placeholders and stay "" unless their
	 * setters are called.
	 */
	private String onepaySkype = "";
	private String onepayYahoo = "";
	/**
	 * Base URL of the activation link; the encoded query string is appended after "?".
	 */
	private String activeLink;

	@SuppressWarnings("unchecked")
	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		
		// The account is assumed present: its secret and username are dereferenced below without a
		// null check.
		Account account = (Account)request.getSession().getAttribute("account_logined");
		VerifyEmailPhoneForm verifyEmailPhoneForm = (VerifyEmailPhoneForm)request.getSession().getAttribute("verify_email_form");
		if(verifyEmailPhoneForm==null)
			verifyEmailPhoneForm = new VerifyEmailPhoneForm();
		// The TOTP is shared with the phone verification controller under the same session key, so
		// whichever runs first creates it. Its key is the account secret with every digit run
		// removed and then trimmed, e.g. "ab12cd" gives "abcd", and Clock(120) gives a 120-second
		// time step.
		Totp totp = (Totp)request.getSession().getAttribute("account_otp_auth_session_obj");
		if(totp==null){
			String key = StringUtils.trimToEmpty(account.getSecret().replaceAll("\\d+", ""));
			totp = new Totp(key,new Clock(120));
			request.getSession().setAttribute("account_otp_auth_session_obj", totp);
		}
		// The form is filled here but never stored back into the session by this controller.
		String otp = totp.now();
		verifyEmailPhoneForm.setUserName(account.getUsername());
		verifyEmailPhoneForm.setOtp(otp);
		
		if("email".equalsIgnoreCase(request.getParameter("action"))){
			// The address is read from the request parameter named "phone".
			String email = request.getParameter("phone");
			verifyEmailPhoneForm.setPhone(email);
			// find() acts as a full match because the pattern is anchored with ^ and $.
			if(EMAIL_REGEX.matcher(email).find()){
				/**
				 * gui email
				 *  */
				
				/**
				 * First get the email, if email exist and verify with one account, pause
				 * */
				Account regAccount = accountDAO.findByEmail(StringUtils.trimToEmpty(email));
				// Only an address already verified on a different username blocks sending; the
				// same user may request the email again.
				if(regAccount!=null && regAccount.getVerify_email()  && !regAccount.getUsername().equals(account.getUsername()))
				{
					model.put("error", "Email này đã được dùng để đăng ký tài khoản!");
					model.put("verify_email",account.getVerify_email());
				    
					return new ModelAndView(getWebView(),"model",model);
				}
				
				/**
				 * If current email doesn't exist in other account. Next we will continue check other information
				 * */						
				try {
					//generate time 
					String value=""+System.currentTimeMillis();
					
					//generate link
					Map<String,String> params = new HashMap<String, String>();
					params.put("a", "verify");//action
					params.put("un", AES.encrypt(SharedConstants.LINK_KEY.getBytes(),account.getUsername() ));
					params.put("em", AES.encrypt(SharedConstants.LINK_KEY.getBytes(),email ));
					params.put("t", AES.encrypt(SharedConstants.LINK_KEY.getBytes(),value ));
					params.put("v", value);
					// The parameters come from a HashMap, so their order in the query string is
					// not fixed.
					String aLink = activeLink+"?"+MapUtil.mapToHttpQueryString(params);
					
					// readLine drops line terminators, so the template lines are joined without
					// newlines.
					BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/email_account_verify_template.html"), "UTF-8"));
					StringBuffer content = new StringBuffer();
					String line = null;
					try {
						while((line = reader.readLine())!=null){
							content.append(line);
						}
					} finally {
						reader.close();
					}
					String body = content.toString();
					// String.replace substitutes every literal occurrence of each placeholder.
					body = body.replace("${actived_link}", aLink);
					body = body.replace("${username}", account.getUsername());
					body = body.replace("${1pay_skype}", onepaySkype);
					body = body.replace("${1pay_yahoo}", onepayYahoo);
					
					//send
					try {
						
						String from = "PayPortal - The simplest mobile payment platform <noreply@payportal.example>";
						String replyTo = "noreply@payportal.example";
						String to = email;
						String cc=null;
						String bcc=null;
						String subject = "[PayPortal] Xác thực địa chỉ email.";
						
						EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
						
						emailService.sendEmail(from, replyTo, to, cc, bcc, subject, body);
						
						
					} catch (Exception e) {
						// A send failure is printed and rethrown so the outer catch shows the
						// retry message.
						e.printStackTrace();
						throw e;
					}
					//end send
				} catch (Exception e) {
					e.printStackTrace();
					model.put("error", "Không gửi được email xác thực, vui lòng thử lại sau!");
					model.put("verify_email",account.getVerify_email());
					return new ModelAndView(getWebView(),"model",model);
				}
				
				model.put("notification", "PayPortal đã gửi một email đến địa chỉ "+email+" vui lòng kiểm tra email để hoàn thành việc xác thực email với PayPortal!");
				
				model.put("verify_email",account.getVerify_email());
			}
			else
				model.put("error", "Địa chỉ email sai định dạng!");
		}else
		{
			// The verify_email flag is shown only when the account has an email, while "email" is
			// always put, as "" when absent.
			if(StringUtils.isNotEmpty(account.getEmail()))
				model.put("verify_email",account.getVerify_email());
			model.put("email",StringUtils.trimToEmpty(account.getEmail()));
		}
		
		return new ModelAndView(getWebView(),
				"model", model);
	}

	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}

	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}

	public void setActiveLink(String activeLink) {
		this.activeLink = activeLink;
	}

}
