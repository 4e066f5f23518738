/*
 * Holds a version number, name and release notes; Globle.getAppVersion fills it from the installed
 * package and leaves the notes empty, while Globle.checkVersion fills all three from the server's
 * reply.
 */
package com.belbevik.paike.bean;

/**
 * 应用版本
 */
public class AppVersionInfo {
	private int versionCode;
	private String versionName = "";
	private String updateNotes = "";

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public String getUpdateNotes() {
		return updateNotes;
	}

	public void setUpdateNotes(String updateNotes) {
		this.updateNotes = updateNotes;
	}
}
