/*
 * Describes one manuscript with its author ids, text, location, type, status and list of attached
 * FileBean materials. It is Serializable, so the whole object graph, including every FileBean in
 * materials, must serialize for writing to succeed. Most strings start empty, but city and
 * district start null.
 */
package com.belbevik.paike.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 稿件：本地稿件表的一行，或广场稿件的详情
 */
public class ManuscriptBean implements Serializable {
	/**
	 * Serialized copies written under one value cannot be read back once it changes.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int rid;
	private int uid;
	private String reporter = "";
	private String title = "";
	private String content = "";
	private long time; // 毫秒
	private String city;
	private String district;
	private int latitude;
	/**
	 * Both coordinates are degrees times 1e6 stored as int, so 116.404 degrees is held as
	 * 116404000; the largest magnitude, 180e6, fits well inside an int.
	 */
	private int longitude; // 经纬度×1e6
	private int typeid;
	private int status;
	private int anonymous;
	private String commtents = "";
	private String mDescription = "";
	/**
	 * Starts as an empty list; setMaterials replaces the reference, so passing null makes
	 * getMaterials return null.
	 */
	private ArrayList<FileBean> materials = new ArrayList<FileBean>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getRid() {
		return rid;
	}

	public void setRid(int rid) {
		this.rid = rid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getReporter() {
		return reporter;
	}

	public void setReporter(String reporter) {
		this.reporter = reporter;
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

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public int getLatitude() {
		return latitude;
	}

	public void setLatitude(int latitude) {
		this.latitude = latitude;
	}

	public int getLongitude() {
		return longitude;
	}

	public void setLongitude(int longitude) {
		this.longitude = longitude;
	}

	public int getTypeid() {
		return typeid;
	}

	public void setTypeid(int typeid) {
		this.typeid = typeid;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getAnonymous() {
		return anonymous;
	}

	public void setAnonymous(int anonymous) {
		this.anonymous = anonymous;
	}

	public void setCommtents(String commtents) {
		this.commtents = commtents;
	}

	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public ArrayList<FileBean> getMaterials() {
		return materials;
	}

	public void setMaterials(ArrayList<FileBean> materials) {
		this.materials = materials;
	}

	@Override
	public String toString() {
		// Includes only id, rid, title and status; content and materials are left out.
		return "id: " + id + ", rid: " + rid + ", title: " + title + ", status: " + status;
	}
}
