/*
 * Sends an announcement email to merchant accounts chosen on a form. referenceData lists all
 * merchants from the inherited accountDAO for selection. onSubmit reads an HTML template from the
 * classpath, fills in the contact and content placeholders, then fills ${merchant} for each chosen
 * merchant and sends the email through the "emailService" bean. handleRequest first exposes
 * whether the session account has the admin role as the request attribute "isAdmin".
 */
package vn.bravotra.web.secure.controllers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.models.EmailAnnouncementForm;

public class EmailAnnouncementController extends AbstractProtectedFormController {

	/**
	 * These default to empty text, so their placeholders are replaced with nothing unless values
	 * are injected.
	 */
	private String onepaySkype = "";
	private String onepayYahoo = "";

	public void setOnepaySkype(String onepaySkype) {
		this.onepaySkype = onepaySkype;
	}

	public void setOnepayYahoo(String onepayYahoo) {
		this.onepayYahoo = onepayYahoo;
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request) throws Exception {
		EmailAnnouncementForm emailAnnouncementForm = new EmailAnnouncementForm();
		return emailAnnouncementForm;
	}

	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		ModelMap model = new ModelMap();

		// If the DAO returns null, the model has no "merchants" entry.
		List<String> merchants = accountDAO.findAllMerchants();

		if (merchants != null) {
			model.put("merchants", merchants);
		}
		return model;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {
		try {
			EmailAnnouncementForm emailAnnouncementForm = (EmailAnnouncementForm) command;
			// The template is loaded by absolute classpath path and decoded as UTF-8.
			BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/email_announcement_template.html"), "UTF-8"));
			StringBuffer content = new StringBuffer();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					// readLine drops line terminators, so lines are joined with no break:
					// "<p>a</p>" and "<p>b</p>" become "<p>a</p><p>b</p>".
					content.append(line);
				}
			} finally {
				// Closing in finally releases the stream even when a read fails.
				reader.close();
			}
			String body = content.toString();
			body = body.replace("${1pay_skype}", onepaySkype);
			body = body.replace("${1pay_yahoo}", onepayYahoo);
			// String.replace substitutes every literal occurrence, with no regex handling.
			body = body.replace("${content}", emailAnnouncementForm.getContent());

			try {
				String from = "Example Payments - The simplest mobile payment platform <noreply@payments.example>";
				String replyTo = "noreply@payments.example";
				String cc = null;
				String bcc = null;
				// trimToEmpty turns a null subject into an empty string.
				String subject = StringUtils.trimToEmpty(emailAnnouncementForm.getSubject());

				EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
				// Each merchant has its own try, so one failed lookup or send does not stop the
				// remaining recipients.
				for (String merchant : emailAnnouncementForm.getMerchants()) {
					try {
						System.out.println(merchant);
						Account acc = accountDAO.find(merchant);
						// Merchants with no account or an empty email address are skipped.
						if (acc != null && StringUtils.isNotEmpty(acc.getEmail())) {
							String to = acc.getEmail();
							if (StringUtils.isNotEmpty(to)) {
								// Each recipient's copy is made from the shared body, so every
								// email names its own merchant.
								String eContent = body.replace("${merchant}", merchant);
								emailService.sendEmail(from, replyTo, to, cc, bcc, subject, eContent);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure before the send loop, such as a missing template, re-shows the form.
			return showForm(request, errors, getFormView());
		}
		// Returns the success view by name, not as a redirect.
		return new ModelAndView(getSuccessView());
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");

		boolean isAdmin = false;
		if (account != null) {
			// With no account in the session, isAdmin stays false.
			isAdmin = account.checkRole("admin");
		}

		// Set before delegating, so whatever view the form workflow renders can read it.
		request.setAttribute("isAdmin", isAdmin);

		return super.handleRequest(request, response);
	}

}
