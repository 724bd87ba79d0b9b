/*
 * Holds the data for one news article: its id and Category, its title, text bodies for several
 * outputs, crawler data, publication state and times, and audit fields. The two constructors fill
 * different subsets of fields, and every field has a getter and setter pair. The listing and item
 * controllers compare state with PUBLISHED_STATE to decide what readers see, and publishTime both
 * orders the listings and feeds the derived timestamp string.
 */
package vn.bravotra.news.db.pojo;

import java.io.Serializable;
import java.util.Date;

/**
 * It implements Serializable without declaring a serialVersionUID, so the runtime computes one
 * from the class shape, and adding or changing fields alters it.
 */
public class Article implements Serializable {

	/**
	 * Neither constructor sets this, so a new article has no id until setArticleId is called.
	 */
	private Integer articleId;
	private Category category;
	private String title;
	private String image;
	private String description;
	private String body;
	private String bodyMobile;
	private String bodyWap;
	private String tags;
	private String edition;
	private String crawlerUrl;
	private String crawlerCode;
	private float pointCrawler;
	private Integer viewed;
	/**
	 * This holds one of the state constants below; an instance built with the no-arg constructor
	 * starts at 0, which equals PUBLISHED_STATE.
	 */
	private byte state;
	private float rank;
	private boolean charge;
	private int order;
	private Integer price;
	private Date golineTime;
	private String userCreated;
	private String userModified;
	private Date createdTime;
	private Date lastModifiedTime;
	private boolean autoPublish;
	private Date publishTime;
	private String albumIds;
	
	/**
	 * This package-private field keeps the string form of publishTime, and getTimestamp rewrites
	 * it on every call.
	 */
	String timestamp;

	/**
	 * These constants are static but not final, so they are read at each use rather than inlined
	 * as compile-time constants.
	 */
	public static byte DRAFT_STATE = 1;
	public static byte PUBLISHED_STATE = 0;

	public Article() {
	}

	/**
	 * This shorter form leaves articleId, image, description, edition, crawlerUrl, crawlerCode,
	 * viewed, price, golineTime, publishTime and albumIds null, so getTimestamp cannot be used
	 * until setPublishTime is called.
	 */
	public Article(Category category, String title, String body,
			String bodyMobile, String bodyWap, String tags,
			float pointCrawler, byte state, float rank, boolean charge,
			int order, String userCreated, String userModified,
			Date createdTime, Date lastModifiedTime, boolean autoPublish) {
		this.category = category;
		this.title = title;
		this.body = body;
		this.bodyMobile = bodyMobile;
		this.bodyWap = bodyWap;
		this.tags = tags;
		this.pointCrawler = pointCrawler;
		this.state = state;
		this.rank = rank;
		this.charge = charge;
		this.order = order;
		this.userCreated = userCreated;
		this.userModified = userModified;
		this.createdTime = createdTime;
		this.lastModifiedTime = lastModifiedTime;
		this.autoPublish = autoPublish;
	}

	/**
	 * This full form sets every field except articleId, albumIds and the timestamp string, which
	 * stay null until their setters run.
	 */
	public Article(Category category, String title, String image,
			String description, String body, String bodyMobile,
			String bodyWap, String tags, String edition,
			String crawlerUrl, String crawlerCode, float pointCrawler,
			Integer viewed, byte state, float rank, boolean charge,
			int order, Integer price, Date golineTime,
			String userCreated, String userModified, Date createdTime,
			Date lastModifiedTime, boolean autoPublish, Date publishTime) {
		this.category = category;
		this.title = title;
		this.image = image;
		this.description = description;
		this.body = body;
		this.bodyMobile = bodyMobile;
		this.bodyWap = bodyWap;
		this.tags = tags;
		this.edition = edition;
		this.crawlerUrl = crawlerUrl;
		this.crawlerCode = crawlerCode;
		this.pointCrawler = pointCrawler;
		this.viewed = viewed;
		this.state = state;
		this.rank = rank;
		this.charge = charge;
		this.order = order;
		this.price = price;
		this.golineTime = golineTime;
		this.userCreated = userCreated;
		this.userModified = userModified;
		this.createdTime = createdTime;
		this.lastModifiedTime = lastModifiedTime;
		this.autoPublish = autoPublish;
		this.publishTime = publishTime;
	}

	public Integer getArticleId() {
		return this.articleId;
	}

	public void setArticleId(Integer articleId) {
		this.articleId = articleId;
	}

	public Category getCategory() {
		return this.category;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getImage() {
		return this.image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getBody() {
		return this.body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public String getBodyMobile() {
		return this.bodyMobile;
	}

	public void setBodyMobile(String bodyMobile) {
		this.bodyMobile = bodyMobile;
	}

	public String getBodyWap() {
		return this.bodyWap;
	}

	public void setBodyWap(String bodyWap) {
		this.bodyWap = bodyWap;
	}

	public String getTags() {
		return this.tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getEdition() {
		return this.edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}

	public String getCrawlerUrl() {
		return this.crawlerUrl;
	}

	public void setCrawlerUrl(String crawlerUrl) {
		this.crawlerUrl = crawlerUrl;
	}

	public String getCrawlerCode() {
		return this.crawlerCode;
	}

	public void setCrawlerCode(String crawlerCode) {
		this.crawlerCode = crawlerCode;
	}

	public float getPointCrawler() {
		return this.pointCrawler;
	}

	public void setPointCrawler(float pointCrawler) {
		this.pointCrawler = pointCrawler;
	}

	public Integer getViewed() {
		return this.viewed;
	}

	public void setViewed(Integer viewed) {
		this.viewed = viewed;
	}

	public byte getState() {
		return this.state;
	}

	public void setState(byte state) {
		this.state = state;
	}

	public float getRank() {
		return this.rank;
	}

	public void setRank(float rank) {
		this.rank = rank;
	}

	public boolean isCharge() {
		return this.charge;
	}

	public void setCharge(boolean charge) {
		this.charge = charge;
	}

	public int getOrder() {
		return this.order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public Integer getPrice() {
		return this.price;
	}

	public void setPrice(Integer price) {
		this.price = price;
	}

	public Date getGolineTime() {
		return this.golineTime;
	}

	public void setGolineTime(Date golineTime) {
		this.golineTime = golineTime;
	}

	public String getUserCreated() {
		return this.userCreated;
	}

	public void setUserCreated(String userCreated) {
		this.userCreated = userCreated;
	}

	public String getUserModified() {
		return this.userModified;
	}

	public void setUserModified(String userModified) {
		this.userModified = userModified;
	}

	public Date getCreatedTime() {
		return this.createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	public Date getLastModifiedTime() {
		return this.lastModifiedTime;
	}

	public void setLastModifiedTime(Date lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public boolean isAutoPublish() {
		return this.autoPublish;
	}

	public void setAutoPublish(boolean autoPublish) {
		this.autoPublish = autoPublish;
	}

	public Date getPublishTime() {
		return this.publishTime;
	}

	public void setPublishTime(Date publishTime) {
		this.publishTime = publishTime;
	}

	public String getAlbumIds() {
		return albumIds;
	}

	public void setAlbumIds(String albumIds) {
		this.albumIds = albumIds;
	}

	public String getTimestamp() {
		// The string is recomputed on each call from publishTime's milliseconds since the epoch;
		// for example, a publishTime 1500 ms past the epoch yields "1500". publishTime must be
		// non-null here, since a null value makes getTime throw NullPointerException.
		timestamp = new StringBuilder().append(publishTime.getTime()).toString();
		return timestamp;
	}

	/**
	 * This stores the given value, but the next getTimestamp call replaces it with the value
	 * derived from publishTime.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

}
