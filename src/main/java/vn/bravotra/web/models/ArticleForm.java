package vn.bravotra.web.models;

import java.io.Serializable;

/**
 * The site article editor's form (EditArticleController): the category code of the page, its title,
 * its HTML content and whether it is published.
 */
public class ArticleForm implements Serializable {

	private String category;
	private String title;
	private String content;
	private boolean is_published;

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
}
