/*
 * Shows a single article page whose key comes from the configured category. It adds the suffix
 * "_en" when the request carries a non-empty FOLDER_LAYOUT attribute. It also sets an isAdmin flag
 * for the view from the signed-in account's roles.
 */
package vn.bravotra.web.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.account.model.Account;
import vn.bravotra.article.dao.ArticleDAO;
import vn.bravotra.article.model.Article;

public class WebArticleController extends AbstractController {

    private String articleCategory;
    private ArticleDAO articleDAO;

    public void setArticleCategory(String articleCategory) {
        this.articleCategory = articleCategory;
    }

    public void setArticleDAO(ArticleDAO articleDAO) {
        this.articleDAO = articleDAO;
    }

    @Override
    protected ModelAndView handleRequest(HttpServletRequest request, HttpServletResponse response, ModelMap model) throws Exception {
        Account account = (Account) request.getSession().getAttribute("account_logined");
        boolean isStaff = false;
        if (account != null) {
            // The flag is true only when checkRole for "staff" and checkRoles over admin and
            // operation_manager are both true; with no signed-in account it stays false.
            isStaff = account.checkRole("staff") && account.checkRoles(new String[]{"admin", "operation_manager"});
        }
        model.put("isAdmin", isStaff);
        String folderLayout = (String) request.getAttribute(FOLDER_LAYOUT);
        // For example, category "about" with FOLDER_LAYOUT set loads the article "about_en";
        // without it, it loads "about".
        Article article = articleDAO.getArticle(StringUtils.isEmpty(folderLayout) ? articleCategory : new StringBuilder(String.valueOf(articleCategory)).append("_en").toString());
        // A missing article is replaced by an empty Article, so the view always gets a non-null
        // object.
        if (article == null) {
            article = new Article();
        }
        model.put("article", article);
        // The key is worked out the same way as for the lookup, so the view receives the key that
        // was actually used.
        model.put("articleCategory", StringUtils.isEmpty(folderLayout) ? articleCategory : new StringBuilder(String.valueOf(articleCategory)).append("_en").toString());
        return new ModelAndView(this.getWebView(), "model", model);
    }
}
