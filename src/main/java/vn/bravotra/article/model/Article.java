package vn.bravotra.article.model;

import java.io.Serializable;
import java.util.Date;

import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.format.annotation.DateTimeFormat;

/**
 * A text kept under a category key: a site page (edited by EditArticleController, shown by
 * WebArticleController and ContactController) or a merchant's e-contract (keys such as
 * "<merchant>_merchant_contract_content"). ArticleDAOMongo finds it by category. Not the news
 * article of vn.bravotra.news.
 */
@Document(collection = "Articles")
public class Article implements Serializable {

	@Id
	private String id;
	private String category;
	private String title;
	private String content;
	private boolean is_published;
	@DateTimeFormat(iso = DateTimeFormat.ISO.DATE_TIME)
	private Date created_time;

	public Article() {
	}

	public Article(String category, String title) {
		this.category = category;
		this.title = title;
	}

	public Article(String category, String title, String content) {
		this.category = category;
		this.title = title;
		this.content = content;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean getIs_published() {
		return is_published;
	}

	public void setIs_published(boolean is_published) {
		this.is_published = is_published;
	}

	public Date getCreated_time() {
		return created_time;
	}

	public void setCreated_time(Date created_time) {
		this.created_time = created_time;
	}
}
