/*
 * Carries one comment between two users: its content, the sender's and recipient's ids, names and
 * avatars, and its time. String fields start as empty strings, so getters return null only if a
 * setter was given null.
 */
package com.belbevik.paike.bean;

/**
 * 评论，时间为秒
 */
public class CommentBean {
	private int commentID;
	private int tid;
	private String content = "";
	private int fromUid;
	private String fromUsername = "";
	private String fromAvatar = "";
	private int toUid;
	private String toUsername = "";
	private String toAvatar = "";
	/**
	 * Seconds, unlike ManuscriptBean's milliseconds; multiply by 1000 before passing it to
	 * DateTime.getDateFormated.
	 */
	private long time;

	public int getCommentID() {
		return commentID;
	}

	public void setCommentID(int commentID) {
		this.commentID = commentID;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getFromUid() {
		return fromUid;
	}

	public void setFromUid(int fromUid) {
		this.fromUid = fromUid;
	}

	public String getFromUsername() {
		return fromUsername;
	}

	public void setFromUsername(String fromUsername) {
		this.fromUsername = fromUsername;
	}

	public String getFromAvatar() {
		return fromAvatar;
	}

	public void setFromAvatar(String fromAvatar) {
		this.fromAvatar = fromAvatar;
	}

	public void setToUid(int toUid) {
		this.toUid = toUid;
	}

	public void setToUsername(String toUsername) {
		this.toUsername = toUsername;
	}

	public void setToAvatar(String toAvatar) {
		this.toAvatar = toAvatar;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
