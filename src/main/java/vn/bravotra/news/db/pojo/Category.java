/*
 * Holds a news category as an id, a name and a link to its parent category, so categories form a
 * tree walked upward through getCategory.
 */
package vn.bravotra.news.db.pojo;

import java.io.Serializable;

/**
 * News category. The root category is the one without a parent category.
 */
public class Category implements Serializable {

	/**
	 * Fixed at 1, so serialized categories stay readable as long as the fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	private Integer categoryId;
	/**
	 * The parent category; it is null only for the root.
	 */
	private Category category;
	private String name;

	public Integer getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Integer categoryId) {
		this.categoryId = categoryId;
	}

	public Category getCategory() {
		return category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
