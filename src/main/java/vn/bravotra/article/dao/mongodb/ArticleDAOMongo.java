/*
 * Stores and looks up articles in MongoDB through an injected MongoTemplate.
 */
package vn.bravotra.article.dao.mongodb;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import vn.bravotra.article.dao.ArticleDAO;
import vn.bravotra.article.model.Article;

public class ArticleDAOMongo implements ArticleDAO{
	MongoTemplate mongoTemplate;
	private String mongoCollection;
	
	public void setMongoTemplate(MongoTemplate mongoTemplate) {
		this.mongoTemplate = mongoTemplate;
	}
	
	public void setMongoCollection(String mongoCollection) {
		this.mongoCollection = mongoCollection;
	}
	
	@Override
	public void save(Article article) {
		// MongoTemplate.save inserts the article or replaces the stored one with the same id.
		mongoTemplate.save(article);
	}

	@Override
	public Article getArticle(String category) {
		// Trims the category, turning null into empty, and returns the first article matching it,
		// or null if none does.
		Query query = new Query();
		query.addCriteria(Criteria.where("category").is(StringUtils.trimToEmpty(category)));
		return mongoTemplate.findOne(query, Article.class);
	}
}
