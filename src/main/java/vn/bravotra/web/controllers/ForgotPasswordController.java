/*
 * Handles the forgot-password form. The submitted value is looked up as an email or as a username.
 * For a found account, a reset link is built that carries an expiry 24 hours ahead, is merged into
 * an HTML template and is mailed to the account's email. The link carries the username and expiry
 * in clear, plus an AES value over both keyed by SharedConstants.LINK_KEY. A lookup miss or a mail
 * failure redisplays the form with an error, and success shows a masked email.
 */
package vn.bravotra.web.controllers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.dao.AccountDAO;
import vn.bravotra.account.model.Account;
import vn.bravotra.common.MapUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.AES;
import vn.bravotra.web.models.ForgotPassword;

public class ForgotPasswordController extends AbstractFormController{
	
	/**
	 * Anchored with ^ and $, so find() below succeeds only when the whole input has email shape;
	 * any other value is treated as a username.
	 */
	private final static Pattern EMAIL_REGEX = Pattern
			.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
	private AccountDAO accountDAO;
	private String activeLink; 
	
	private String onepaySkype = "";
	private String onepayYahoo = "";
	
	
	public void setActiveLink(String activeLink) {
		this.activeLink = activeLink;
	}
	

	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}


	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}


	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		ForgotPassword forgotPassword = new ForgotPassword();
		return forgotPassword;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command, BindException errors)
			throws Exception {
		Account account = null;
		try{
			ForgotPassword acc = (ForgotPassword) command;
			// A null account value throws here, and the outer catch then redisplays the form with
			// no message added.
			boolean isEmail = EMAIL_REGEX.matcher(acc.getAccount()).find();
			if (isEmail) {
				account = accountDAO.findByEmail(acc.getAccount());
			} else {
				account = accountDAO.find(acc.getAccount());
			}
			
			if(account == null){
				errors.rejectValue("account",
	                    "account.validate.empty", "Thông tin đăng nhập này không tồn tại, vui lòng kiểm tra lại.");
	            return showForm(request, errors, getFormView());
			}
			
			// Expiry is now plus 24 hours in epoch milliseconds, e.g. a request at 1,000,000 ms
			// gives 87,400,000; the same value goes into the clear parameter t and inside the
			// encrypted v.
			Calendar cal=Calendar.getInstance();  
			cal.add(Calendar.HOUR, 24);      
			long expritedTime = cal.getTime().getTime();
			try {
				String tokenRaw = System.currentTimeMillis() + "";
				Map<String, String> params = new HashMap<String, String>();
				params.put("a", "forgot_pass");
				params.put("u", account.getUsername());
				params.put("t", Long.toString(expritedTime));
				// v is the AES encryption of "u=<username>&t=<expiry>"; trimToEmpty turns a null
				// result into an empty string.
				params.put("v", StringUtils.trimToEmpty(AES.encrypt(SharedConstants.LINK_KEY.getBytes("UTF-8"), "u="+account.getUsername()+"&t="+Long.toString(expritedTime))));
				String aLink = activeLink + "?"+MapUtil.mapToHttpQueryString(params);
				// readLine drops line terminators, so template lines are joined with no newlines;
				// the finally block closes the reader even when reading fails.
				BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/forgot_password_template.html"), "UTF-8"));
				StringBuffer content = new StringBuffer();
				String line = null;
				try {
					while( (line = reader.readLine()) != null ){
						content.append(line);
					}
				} finally {
					reader.close();
				}
				String body = content.toString();
				// Each placeholder is replaced at every occurrence; onepaySkype and onepayYahoo
				// stay empty strings when their setters are not called.
				body = body.replace("${actived_link}", aLink);
				body = body.replace("${username}", account.getUsername());
				body = body.replace("${1pay_skype}", onepaySkype);
				body = body.replace("${1pay_yahoo}", onepayYahoo);
				try{
					String from = "portal.example - The simplest mobile payment platform <noreply@portal.example>";
					String replyTo = "noreply@portal.example";
					String to = account.getEmail();
					String cc = null;
					String bcc = null;
					String subject = "[portal.example] Lấy lại mật khẩu.";
					// The mail service is fetched from the request's application context on each
					// submit; a send failure is logged and rethrown so the enclosing catch reports
					// it on the form.
					EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
					emailService.sendEmail("portal.example - The simplest mobile payment platform <noreply@portal.example>", "noreply@portal.example", to, cc, bcc, "[portal.example] Lấy lại mật khẩu.", body);
				}catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			} catch (Exception e2) {
				e2.printStackTrace();
				// A global error rather than a field error, so the message applies to the form as
				// a whole.
				errors.reject("forgotpassword.error", "Không gửi được email lấy lại mật khẩu, xin vui lòng thử lại sau.");
				return showForm(request, errors, getFormView());
			}
		}catch (Exception e) {
			e.printStackTrace();
			return showForm(request, errors, getFormView());
		}
		
		return new ModelAndView(getSuccessView(), "email", account.getEmail().substring(0, 1)+"***"+account.getEmail().substring(4, account.getEmail().length()));
	}
	
	@Override
	public void setAccountDAO(AccountDAO accountDAO) {
		this.accountDAO = accountDAO;
	}
}
