/*
 * One square list entry kept mostly as text: id, count and datetime are Strings rather than
 * numbers, and every String starts null. The item's width and height are held as floats.
 */
package com.belbevik.paike.bean;

/**
 * 广场列表中的一项
 */
public class ThumbBean {
	/**
	 * Text, so comparing or ordering ids compares strings, where "10" sorts before "9".
	 */
	private String id;
	private String description;
	private String username;
	private String datetime;
	private String url;
	private String count;
	private float itemHeight;
	private float itemWidth;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String datetime) {
		this.datetime = datetime;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public void setItemHeight(float itemHeight) {
		this.itemHeight = itemHeight;
	}

	public void setItemWidth(float itemWidth) {
		this.itemWidth = itemWidth;
	}
}
