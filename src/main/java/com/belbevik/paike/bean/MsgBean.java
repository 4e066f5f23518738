/*
 * One user message as shown by UserMsgAdapter: id becomes the row id, content and from fill text
 * views, and time is formatted after its seconds are turned into milliseconds.
 */
package com.belbevik.paike.bean;

/**
 * 用户消息，时间为秒
 */
public class MsgBean {
	private int id;
	private String content = "";
	private String from = "";
	private long time;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
