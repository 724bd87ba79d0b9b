/*
 * When the request carries accept=yes, emails the logged-in account a link that confirms a
 * password change. On a successful send it sets accept=true in the model. The link is activeLink
 * plus a query string with an action, the username and a timestamp encrypted by AES under
 * SharedConstants.LINK_KEY, and the same timestamp in clear. The body is an HTML template from the
 * classpath with its placeholders filled in. EmailService, looked up in the application context,
 * sends it. Failures are printed, and the same view is rendered either way.
 */
package vn.bravotra.web.secure.controllers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.common.MapUtil;
import vn.bravotra.common.SharedConstants;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.utils.AES;

public class PrepareChangingPasswordController extends AbstractProtectedController {
	/**
	 * Base URL of the link; if it is never set, String.valueOf turns it into the text "null".
	 */
	private String activeLink;
	/**
	 * These default to empty so the template placeholders are always replaced by a non-null value.
	 */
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
	protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
		try {
			if ("yes".equalsIgnoreCase(request.getParameter("accept"))) {
				Account account = 
					(Account) request.getSession().getAttribute("account_logined");
				// The same timestamp goes into the link twice, once encrypted as t and once in
				// clear as v.
				String v = new StringBuilder().append(System.currentTimeMillis()).toString();
				Map<String, String> m = new HashMap<String, String>();
				m.put("a", "active");
				m.put("un", AES.encrypt(SharedConstants.LINK_KEY.getBytes(), account.getUsername()));
				m.put("t", AES.encrypt(SharedConstants.LINK_KEY.getBytes(), v));
				m.put("v", v);
				
				String aLink = new StringBuilder(String.valueOf(activeLink))
					.append("?").append(MapUtil.mapToHttpQueryString(m)).toString();
				
				
				BufferedReader reader = 
					new BufferedReader(new InputStreamReader(
						EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/email_change_password_template.html"), "UTF-8"));
				
				StringBuffer content = new StringBuffer();
				String line = null;
				try {
					// readLine drops line terminators, so the template's lines are joined with no
					// breaks.
					while ((line = reader.readLine()) != null) {
						content.append(line);
					}
				} finally {
					reader.close();
				}
				String body = content.toString();
				
				body = body.replace("${actived_link}", aLink);
				body = body.replace("${username}", account.getUsername());
				// Every character, newlines included because of (?s), becomes x, so a 6-character
				// password shows as xxxxxx; a null password gives an empty string.
				body = body.replace("${password}", StringUtils.trimToEmpty(account.getRaw_password()).replaceAll("(?s).", "x"));
				
				body = body.replace("${1pay_skype}", this.onepaySkype);
				body = body.replace("${1pay_yahoo}", this.onepayYahoo);
				 
				
				try {
					String from = "Example Service - The simplest mobile payment platform <noreply@mailer.example>";
					String replyTo = "noreply@mailer.example";
					String to = account.getEmail();
					String cc = null;
					String bcc = null;
					String subject = "[Example Service] K\u00edch ho\u1ea1t \u0111\u1ed5i m\u1eadt kh\u1ea9u t\u00e0i kho\u1ea3n.";
					
					EmailService emailService = ServiceFinder.getContext(request).getBean(
							"emailService", EmailService.class);
					emailService.sendEmail(from, replyTo, to, cc, bcc, subject, body);
					// Set only once sendEmail returns without throwing, so the view can tell a
					// sent mail from a failed one.
					model.put("accept", true);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ModelAndView(getWebView(), "model", model);
	} 
	
}
