/*
 * Looks up one article by the configured category and puts it in the model for the web view,
 * together with an isAdmin flag. When the request carries a non-empty folder-layout attribute, the
 * lookup key gets an "_en" suffix. A missing article is replaced by an empty one.
 */
package vn.bravotra.merchant.product.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.article.dao.ArticleDAO;
import vn.bravotra.article.model.Article;

public class AboutProductController extends AbstractConsoleManagerController {
	private String articleCategory;
	
	private vn.bravotra.article.dao.ArticleDAO articleDAO;

	/**
	 * @param articleCategory the articleCategory to set
	 */
	public void setArticleCategory(String articleCategory) {
		this.articleCategory = articleCategory;
	}

	/**
	 * @param articleDAO the articleDAO to set
	 */
	public void setArticleDAO(ArticleDAO articleDAO) {
		this.articleDAO = articleDAO;
	}

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {
		Account account = (Account) request.getSession().getAttribute("account_logined");
		boolean isStaff = false;
		if (account != null) {
			// Without a logged-in account the flag stays false; with one, it needs both the staff
			// role and the checkRoles result for admin or operation_manager.
			isStaff = (account.checkRole("staff") && account.checkRoles(new String[]{"admin","operation_manager"}));
		}
		model.put("isAdmin", isStaff);
		String folderLayout = (String) request.getAttribute(FOLDER_LAYOUT);
		
		Article article = articleDAO.getArticle(StringUtils.isEmpty(folderLayout) ? articleCategory : articleCategory+"_en");
		if (article == null) {
			// An empty Article means the view always gets an object under "article", even when
			// nothing is stored for this key.
			article = new Article();
		}
		model.put("article", article);
		model.put("articleCategory", StringUtils.isEmpty(folderLayout) ? articleCategory : articleCategory+"_en");
		return new ModelAndView(getWebView(), "model", model);
	}
}
