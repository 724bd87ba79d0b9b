/*
 * Storage contract for saving articles and fetching one by category.
 */
package vn.bravotra.article.dao;

import vn.bravotra.article.model.Article;

public interface ArticleDAO {
	public static final String BEAN_NAME = "articleDAO";
	
	void save(Article article);
	
	Article getArticle(String category);
	
}
