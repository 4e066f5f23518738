/*
 * The signed-in user's profile: numeric id, login username, display name, gender, four
 * organisational labels, contact details, a description, a message list and an avatar image.
 * Profile strings start empty, while msgs and avatar start null.
 */
package com.belbevik.paike.bean;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * 登录用户
 */
public class UserBean {
	private int id;
	private String username = "";
	private String name = "";
	private String gender = "";
	private String shenfen = ""; // 身份
	private String jibie = ""; // 级别
	private String zuzhi = ""; // 组织
	private String lanmu = ""; // 栏目
	private String qq = "";
	private String mobile = "";
	private String desc = "";
	/**
	 * Null until set; the list can be handed straight to UserMsgAdapter, whose getCount counts a
	 * null list as zero rows.
	 */
	private ArrayList<MsgBean> msgs;
	/**
	 * Decoded in memory, so each UserBean holding one keeps that bitmap's pixels alive.
	 */
	private Bitmap avatar;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public String getShenfen() {
		return shenfen;
	}

	public void setShenfen(String shenfen) {
		this.shenfen = shenfen;
	}

	public String getJibie() {
		return jibie;
	}

	public void setJibie(String jibie) {
		this.jibie = jibie;
	}

	public void setZuzhi(String zuzhi) {
		this.zuzhi = zuzhi;
	}

	public void setLanmu(String lanmu) {
		this.lanmu = lanmu;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public ArrayList<MsgBean> getMsgs() {
		return msgs;
	}

	public void setMsgs(ArrayList<MsgBean> msgs) {
		this.msgs = msgs;
	}

	public Bitmap getAvatar() {
		return avatar;
	}

	public void setAvatar(Bitmap avatar) {
		this.avatar = avatar;
	}
}
