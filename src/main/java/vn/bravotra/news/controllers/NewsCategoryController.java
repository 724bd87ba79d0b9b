/*
 * Builds the model for a paged list of published articles, newest publishTime first, optionally
 * limited to the category given by the cid request parameter. It stores the category whose
 * category column is null as rootCategory, then resolves cid and the page number p. It counts and
 * fetches the matching articles with the same filters, and finally puts paging numbers and
 * prev/next links into the model for the view from getWebView.
 */
package vn.bravotra.news.controllers;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.ui.ModelMap;
import org.springframework.web.servlet.ModelAndView;

import vn.bravotra.common.Compare;
import vn.bravotra.dao.service.BaseService;
import vn.bravotra.news.db.pojo.Article;
import vn.bravotra.news.db.pojo.Category;
import vn.bravotra.service.ServiceFinder;
import vn.bravotra.web.controllers.AbstractController;

public class NewsCategoryController extends AbstractController {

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

		Category category = null;
		// A missing or non-numeric cid makes parseInt throw, and so does a failing lookup; the
		// catch leaves category null, so the listing then covers all categories.
		try {
			category = baseService.getPojo(
					"categoryId",
					Integer.parseInt(request.getParameter("cid")),
					Category.class);
			if (category != null) {
				model.put("category", category);
			}
		} catch (Exception e) {
			category = null;
		}
		
		int page = 1;
		// The page defaults to 1 when p is missing, unparsable or below 1.
		try {
			page = Integer.parseInt(request.getParameter("p"));
			if (page < 1) {
				page = 1;
			}
		} catch (Exception e) {
			page = 1;
		}
		int limit = 10;
		// With ten per page, page 3 gives offset 20, which covers rows 21 to 30.
		int offset = (page - 1) * limit;
		

		int total = 0;
		List<Article> articles = null;

		if (category != null) {
			total = baseService.countByColumns(new String[] {
					"category", "state" }, new Compare[] {
					Compare.EQUAL, Compare.EQUAL }, new Object[] {
					category, Article.PUBLISHED_STATE }, "articleId",
					Article.class);

			articles = baseService.getPojosAnd(new String[] {
					"category", "state" }, new Compare[] {
					Compare.EQUAL, Compare.EQUAL }, new Object[] {
					category, Article.PUBLISHED_STATE },
					new String[] { "publishTime" },
					new boolean[] { true }, limit, offset,
					Article.class);
		} else {
			total = baseService.countByColumns(
					new String[] { "state" },
					new Compare[] { Compare.EQUAL },
					new Object[] { Article.PUBLISHED_STATE },
					"articleId", Article.class);

			articles = baseService.getPojosAnd(new String[] {
					"state" }, new Compare[] { Compare.EQUAL },
					new Object[] { Article.PUBLISHED_STATE },
					new String[] { "publishTime" },
					new boolean[] { true }, limit, offset,
					Article.class);
		}

		if (articles != null) {
			model.put("articles", articles);
		}

		model.put("page", page);
		if (page > 1) {
			model.put("prev", page - 1);
		}
		// A next link appears only while items remain past this page: page 2 with a total of 25
		// gives 20 < 25, so next is 3, and with a total of 20 it is omitted.
		if (page * limit < total) {
			model.put("next", page + 1);
		}

		model.put("total", total);
		model.put("offset", offset);
		model.put("limit", limit);

		return new ModelAndView(getWebView(), "model",
				model);

	}

}
