/*
 * Lets staff edit site articles, one per fixed category code. The static map lists the allowed
 * codes with display labels and is handed to the form view as "categories". formBackingObject
 * takes the code from parameter "c" and, when it is a known category, fills the form from the
 * stored article. onSubmit checks the session account's roles, then creates or overwrites the
 * article for the form's category and redirects to the success view. Any failure is rejected onto
 * the form with the exception message, and the form is shown again.
 */
package vn.bravotra.web.secure.controllers;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.validation.BindException;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.article.dao.ArticleDAO;
import vn.bravotra.article.model.Article;
import vn.bravotra.web.models.ArticleForm;

public class EditArticleController extends AbstractProtectedFormController {

	private ArticleDAO articleDAO;

	public void setArticleDAO(ArticleDAO articleDAO) {
		this.articleDAO = articleDAO;
	}

	/**
	 * A LinkedHashMap keeps insertion order, so categories are listed in the view in the order put
	 * below. Keys are category codes used as article keys; values are labels. Each code has a
	 * matching "_en" code for its English version.
	 */
	private static Map<String, String> ONEPAY_WEB_ARTICLE_CATEGORY = new LinkedHashMap<String, String>();

	static {
		ONEPAY_WEB_ARTICLE_CATEGORY.put("service_card_policy", "Chính sách CARD Charging");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("service_card_policy_en", "English - Chính sách CARD Charging");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("service_sms_policy", "Chính sách SMS Charging");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("service_sms_policy_en", "English - Chính sách SMS Charging");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("service_wap_policy", "Chính sách Wap Charging");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("service_wap_policy_en", "English - Chính sách WAP Charging");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("service_iac_policy", "Chính sách SMSplus Charging");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("service_iac_policy_en", "English - Chính sách SMSplus Charging");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("service_bank_policy", "Chính sách BANK Charging");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("service_bank_policy_en", "English - Chính sách BANK Charging");
		
		ONEPAY_WEB_ARTICLE_CATEGORY.put("developer_guide", "Developer - Hướng dẫn.");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("developer_guide_en", "English - Developer - Hướng dẫn.");

		ONEPAY_WEB_ARTICLE_CATEGORY.put("intro_who_am_i", "1Pay là gì?");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("intro_who_am_i_en", "English - 1Pay là gì?");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("intro_1pay_team", "Đội ngũ 1Pay");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("intro_1pay_team_en", "English - Đội ngũ 1Pay");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("intro_1pay_recruitment", "Tuyển dụng");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("intro_1pay_recruitment_en", "English - Tuyển dụng");

		ONEPAY_WEB_ARTICLE_CATEGORY.put("help_policy", "Điều khoản sử dụng");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("help_policy_en", "English - Điều khoản sử dụng");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("help_billing_policy", "Chính sách thanh toán");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("help_billing_policy_en", "English - Chính sách thanh toán");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("help_copyright", "Bản quyền");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("help_copyright_en", "English - Bản quyền");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("help_contact", "Liên hệ");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("help_contact_en", "English - Liên hệ");

		ONEPAY_WEB_ARTICLE_CATEGORY.put("about_product",
				"Tổng quan sản phẩm");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("about_product_en",
				"English - Tổng quan sản phẩm");

		ONEPAY_WEB_ARTICLE_CATEGORY.put("merchant_profile_help",
				"Giới thiệu & hướng dẫn sử dụng quản lý profile");
		ONEPAY_WEB_ARTICLE_CATEGORY.put("merchant_profile_help_en",
				"English - Giới thiệu & hướng dẫn sử dụng quản lý profile");
	}

	@Override
	protected Object formBackingObject(HttpServletRequest request)
			throws Exception {
		ArticleForm articleForm = new ArticleForm();
		// A new form defaults to published; when a stored article exists, its own flag replaces
		// this.
		articleForm.setIs_published(true);
		// A missing parameter becomes "", which is not a key, so the form stays blank with no
		// category chosen; surrounding spaces in the code are ignored.
		String code = StringUtils.trimToEmpty(request.getParameter("c"));

		if(ONEPAY_WEB_ARTICLE_CATEGORY.containsKey(code))
		{
			articleForm.setCategory(code);
			// Articles are fetched by category code, so each category holds at most the one
			// article this lookup returns.
			Article article = articleDAO.getArticle(code);
			if(article!=null)
			{
				articleForm.setTitle(article.getTitle());
				articleForm.setContent(article.getContent());
				articleForm.setIs_published(article.getIs_published());
			}
		}
		
		return articleForm;
	}

	@Override
	protected ModelAndView onSubmit(HttpServletRequest request,
			HttpServletResponse response, Object command,
			BindException errors) throws Exception {
		try {
			// The account is not null-checked; a missing session account throws here and is
			// handled by the catch like any other failure.
			Account account = (Account)request.getSession().getAttribute("account_logined");
			// Editing needs role "staff" and passing checkRoles over admin, operation manager,
			// share holder and customer care.
			boolean isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"admin", "operation_manager", "share_holder", "customer_care"});
			// This message reaches the user, because the catch passes e.getMessage() to reject.
			if (!isStaff) throw new Exception("Chức năng này chỉ giành cho Administrator!");


			ArticleForm articleForm = (ArticleForm)command;

			// The submitted category is not checked against the map here; any category the form
			// carries is looked up and saved.
			Article article =  articleDAO.getArticle(articleForm.getCategory());
			// When no article exists for the category, a new one is created; otherwise the stored
			// one is overwritten field by field.
			if(article == null)
				article = new Article();

			article.setCategory(articleForm.getCategory());
			article.setTitle(articleForm.getTitle());
			article.setContent(articleForm.getContent());
			article.setIs_published(articleForm.getIs_published());
			// created_time is reset to now on every save, including edits of an existing article.
			article.setCreated_time(new Date());

			articleDAO.save(article);
		} catch (Exception e) {
			e.printStackTrace();
			// The exception message becomes the global error's default text, with a fixed fallback
			// when the message is null.
			errors.reject("article.save.failed", e.getMessage() != null ? e.getMessage() : "Không lưu được bài viết.");
			return showForm(request, errors, getFormView());
		}
		// The "redirect:" prefix makes the view resolver issue the redirect; the success view is
		// used as is, with no context path added.
		return new ModelAndView(new StringBuilder().append("redirect:").append(getSuccessView()).toString());
	}

	@Override
	protected Map referenceData(HttpServletRequest request) throws Exception {
		Map referenceData = new HashMap();
		referenceData.put("categories", ONEPAY_WEB_ARTICLE_CATEGORY);
		return referenceData;
	}
}
