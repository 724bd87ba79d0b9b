/*
 * Seeds a category tree and articles straight into the database through JDBC, then requests the
 * category listing and article pages through the harness. It reads the model each request leaves
 * behind. The single test checks paging arithmetic, ordering, category resolution, and that an
 * unpublished article yields no article in the model.
 */
package vn.bravotra.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static vn.bravotra.AppHarness.bean;
import static vn.bravotra.AppHarness.request;
import static vn.bravotra.AppHarness.run;
import static vn.bravotra.AppHarness.session;
import static vn.bravotra.AppHarness.unique;
import static vn.bravotra.web.AccountJobsTest.model;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.mock.web.MockHttpServletRequest;

import vn.bravotra.news.db.pojo.Article;
import vn.bravotra.news.db.pojo.Category;

/** The news pages, read through Hibernate from the news tables of MariaDB. */
public class NewsJobsTest {

	@Test
	@SuppressWarnings("unchecked")
	public void listsPublishedArticlesOfCategoryByPageAndShowsOne() throws Exception {
		// Rows are written directly with JDBC, bypassing the application, so the pages read them
		// as stored data.
		JdbcTemplate jdbc = new JdbcTemplate(bean("dataSource", DataSource.class));
		// The timestamp plus unique keeps the category name distinct across runs, since the test
		// deletes none of its rows.
		String name = unique("Tin " + System.currentTimeMillis() + " ");
		// A root category is created only when none exists, because the child insert below takes
		// its parent from the roots.
		if (jdbc.queryForObject("SELECT COUNT(*) FROM category WHERE parent_id IS NULL", Integer.class) == 0) {
			jdbc.update("INSERT INTO category (name) VALUES ('Tin tức')");
		}
		// The child category's parent is selected from the root rows; the listing later reports
		// that root as rootCategory.
		jdbc.update("INSERT INTO category (parent_id, name) SELECT category_id, ? FROM category WHERE parent_id IS NULL", name);
		int cid = jdbc.queryForObject("SELECT category_id FROM category WHERE name = ?", Integer.class, name);
		// Twelve published articles (state 0), each one minute later than the one before, so
		// article 12 is the newest.
		for (int i = 1; i <= 12; i++) {
			jdbc.update("INSERT INTO article (category_id, title, body, state, publish_time) VALUES (?, ?, ?, 0, ?)", cid,
					name + " bai " + i, "<p>noi dung " + i + "</p>", new java.sql.Timestamp(1700000000000L + i * 60000L));
		}
		// A draft (state 1) with no publish time in the same category; the asserted total of 12
		// shows it is not counted.
		jdbc.update("INSERT INTO article (category_id, title, state) VALUES (?, ?, 1)", cid, name + " nhap");

		// With 12 articles, page 1 holds the ten newest (12 down to 3), so page 2 holds 2 and 1,
		// has previous page 1 and no next page.
		MockHttpServletRequest page2 = request("GET", "/tin-tuc.html", session(), "cid", String.valueOf(cid), "p", "2");
		assertEquals("/WEB-INF/views/news_category.jsp", run(page2).getForwardedUrl());
		Map<String, Object> model = model(page2);
		assertEquals(12, model.get("total"));
		assertEquals(1, model.get("prev"));
		assertNull(model.get("next"));
		List<Article> articles = (List<Article>) model.get("articles");
		assertEquals(2, articles.size());
		assertEquals(name + " bai 2", articles.get(0).getTitle());
		assertEquals(name, ((Category) model.get("category")).getName());
		assertEquals("Tin tức", ((Category) model.get("rootCategory")).getName());

		// articles.get(1) is article 1, whose body the item page must return.
		MockHttpServletRequest item = request("GET", "/bai-viet.html", session(), "i", String.valueOf(articles.get(1).getArticleId()));
		assertEquals("/WEB-INF/views/news_item.jsp", run(item).getForwardedUrl());
		assertEquals("<p>noi dung 1</p>", ((Article) model(item).get("article")).getBody());
		assertEquals(name, ((Category) model(item).get("category")).getName());
		int draft = jdbc.queryForObject("SELECT article_id FROM article WHERE title = ?", Integer.class, name + " nhap");
		MockHttpServletRequest draftItem = request("GET", "/bai-viet.html", session(), "i", String.valueOf(draft));
		// The draft request is still dispatched; only its model lacks an article.
		run(draftItem);
		assertNull("a draft is not shown", model(draftItem).get("article"));
	}
}
