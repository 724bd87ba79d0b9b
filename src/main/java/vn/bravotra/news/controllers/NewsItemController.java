/*
 * Builds the model for a single article page. It stores the category whose category column is null
 * as rootCategory, looks up the article by the numeric i parameter, and keeps it only when
 * published, also putting the article's category in the model.
 */
package vn.bravotra.news.controllers;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.dao.service.BaseService;
import vn.bravotra.news.db.pojo.Article;
import vn.bravotra.news.db.pojo.Category;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.controllers.AbstractController;

public class NewsItemController extends AbstractController {

	@Override
	protected ModelAndView handleRequest(HttpServletRequest request,
			HttpServletResponse response, ModelMap model) throws Exception {

		BaseService baseService = ServiceFinder
				.getContext(request)
				.getBean(
						"baseService",
						BaseService.class);
		Category rootCategory = baseService.getPojo("category",
				null, Category.class);
		if (rootCategory != null) {
			model.put("rootCategory", rootCategory);
		}

		int id = 0;
		Article article = null;
		// A missing or non-numeric i, or a failing lookup, lands in the catch and leaves article
		// null.
		try {
			id = Integer.parseInt(request.getParameter("i"));
			article = baseService.getPojo("articleId", id,
					Article.class);
			// as in the listings, an article that is not published is not shown
			if (article != null && article.getState() != Article.PUBLISHED_STATE) {
				article = null;
			}
			if (article != null) {
				model.put("category", article.getCategory());
			}
		} catch (Exception e) {
			article = null;
		}

		// This is put even when it is null, so the article key is always present, holding null
		// when nothing is shown.
		model.put("article", article);

		return new ModelAndView(getWebView(), "model",
				model);

	}

}
