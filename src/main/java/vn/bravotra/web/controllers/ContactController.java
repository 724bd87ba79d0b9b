/*
 * Contact form page. handleRequest puts the admin flag, the article for the configured category
 * and the category name on the request, then passes control to the form workflow. That workflow
 * builds an empty ContactForm and calls onSubmit on submit. onSubmit fills an HTML mail template
 * from the classpath with the form fields and sends it to a fixed address, with the sender's email
 * as reply-to. Any failure shows the form again instead of the success view.
 */
package vn.bravotra.web.controllers;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.article.dao.ArticleDAO;
import vn.bravotra.article.model.Article;
import vn.bravotra.email.service.EmailService;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.vietnamese.VnUtils;
import vn.bravotra.web.models.ContactForm;

public class ContactController extends AbstractFormController {

	/**
	 * Key of the article shown beside the form, injected through its setter; it is used for the
	 * lookup and exposed as a request attribute.
	 */
	private String articleCategory;
	private ArticleDAO articleDAO;

	public void setArticleCategory(String articleCategory) {
		this.articleCategory = articleCategory;
	}

	public void setArticleDAO(ArticleDAO articleDAO) {
		this.articleDAO = articleDAO;
	}

	protected Object formBackingObject(HttpServletRequest request) throws Exception {

		ContactForm contactForm = new ContactForm();
		return contactForm;

	}

	protected ModelAndView onSubmit(HttpServletRequest request, HttpServletResponse response, Object command, BindException errors) throws Exception {

		try {

			final ContactForm contactForm = (ContactForm) command;

			String from = "PayPortal - The simplest payment platform <noreply@payportal.example>";
			String replyTo = contactForm.getEmail();
			String to = "info@payportal.example";
			String cc = null;
			String bcc = null;
			// The title is trimmed (null becomes empty) and passed through VnUtils.removeTone
			// before the fixed prefix is added.
			String subject = "[PayPortal] " + VnUtils.removeTone(StringUtils.trimToEmpty(contactForm.getTitle()));

			// The template is read as UTF-8; if the resource is missing, the null stream makes the
			// reader constructor throw, and the form is shown again.
			BufferedReader reader = new BufferedReader(new InputStreamReader(EmailService.class.getResourceAsStream("/vn/bravotra/mail/template/email_merchant_contact_template.html"), "UTF-8"));

			StringBuffer content = new StringBuffer();
			String line = null;
			try {
				while ((line = reader.readLine()) != null) {
					// Lines are appended without separators, so the template's line breaks are
					// dropped.
					content.append(line);
				}
			} finally {
				reader.close();
			}

			String body = content.toString();

			// String.replace swaps every occurrence of each placeholder; a null field value throws
			// here and leads to the form being redisplayed.
			body = body.replace("${email}", contactForm.getEmail());
			body = body.replace("${phone}", contactForm.getPhone());
			body = body.replace("${full_name}", contactForm.getFullName());
			body = body.replace("${content}", contactForm.getContent());

			EmailService emailService = ServiceFinder.getContext(request).getBean("emailService", EmailService.class);
			emailService.sendEmail(from, replyTo, to, cc, bcc, subject, body);

		} catch (Exception ex) {
			ex.printStackTrace();

			// No error message is added to errors, so the form comes back without an explanation.
			return showForm(request, errors, getFormView());
		}

		return new ModelAndView(getSuccessView());
	}

	@Override
	public ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {

		final Account account = (Account) request.getSession().getAttribute("account_logined");

		// Anonymous visitors get isAdmin false.
		boolean isAdmin = false;
		if (account != null) {
			isAdmin = account.checkRole("admin");
		}
		request.setAttribute("isAdmin", isAdmin);

		Article article = articleDAO.getArticle(articleCategory);
		// An empty Article stands in when the category has none, so the view always receives a
		// non-null article.
		if (article == null) {
			article = new Article();
		}

		request.setAttribute("article", article);
		request.setAttribute("articleCategory", articleCategory);

		// The attributes are set before delegating, so they are present both when the form is
		// first shown and when it is redisplayed.
		return super.handleRequest(request, response);
	}

}
