/*
 * A serializable record of one media file's paths, URLs, size, time, location and state, with
 * empty-string defaults so its getters start out non-null. A static map keyed by file path shares
 * descriptions across all instances and acts as a fallback when an instance has no description of
 * its own. Equality and hashing use the file path when it is non-empty and object identity
 * otherwise.
 */
package com.belbevik.paike.bean;

import com.belbevik.paike.utils.DateTime;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FileBean implements Serializable {
	/**
	 * A fixed UID keeps existing serialized instances readable. Changing it makes those instances
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = 6343447923641469072L;

	private int id;
	private String mFileName = "";
	private String mFilePath = "";
	private String mThumbPath = "";
	private String mUrl = "";
	private String mThumbUrl = "";
	private long mSize = 0;
	private long mCreateTime = 0;
	private int mLatitude;
	private int mLongitude;
	private String mAddress = "";
	private String mDescription = "";
	private int mAngle = 0;
	private String mType = "";
	private int mFileState = 0;

	/**
	 * This map is shared by every FileBean and, being static, is not written out when an instance
	 * is serialized. clear() empties it for all instances.
	 */
	protected static Map<String, String> descriptions = new HashMap<String, String>();

	public FileBean() {

	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getmFileName() {
		return mFileName;
	}

	public void setmFileName(String mFileName) {
		this.mFileName = mFileName;
	}

	public String getmFilePath() {
		return mFilePath;
	}

	public void setmFilePath(String mFilePath) {
		this.mFilePath = mFilePath;
	}

	public String getmThumbPath() {
		return mThumbPath;
	}

	public void setmThumbPath(String mThumbPath) {
		this.mThumbPath = mThumbPath;
	}

	public String getmUrl() {
		return mUrl;
	}

	public void setmUrl(String mUrl) {
		this.mUrl = mUrl;
	}

	public String getmThumbUrl() {
		return mThumbUrl;
	}

	public void setmThumbUrl(String mThumbUrl) {
		this.mThumbUrl = mThumbUrl;
	}

	public long getmSize() {
		return mSize;
	}

	public void setmSize(long mSize) {
		this.mSize = mSize;
	}

	public long getmCreateTime() {
		return mCreateTime;
	}

	public void setmCreateTime(long mCreateTime) {
		this.mCreateTime = mCreateTime;
	}

	public int getmLatitude() {
		return mLatitude;
	}

	public void setmLatitude(int mLatitude) {
		this.mLatitude = mLatitude;
	}

	public int getmLongitude() {
		return mLongitude;
	}

	public void setmLongitude(int mLongitude) {
		this.mLongitude = mLongitude;
	}

	public String getmAddress() {
		return mAddress;
	}

	public void setmAddress(String mAddress) {
		this.mAddress = mAddress;
	}

	/**
	 * If the bean's own description is null or empty and it has a path, the description is looked
	 * up in the shared map and cached. When the map has no entry, null is cached, so the lookup
	 * repeats on the next call.
	 */
	public String getmDescription() {
		if (mDescription == null || "".equals(mDescription)) {
			if (mFilePath != null && !"".equals(mFilePath)) {
				mDescription = descriptions.get(mFilePath);
			}
		}
		return mDescription;
	}

	public void setmDescription(String mDescription) {
		this.mDescription = mDescription;
	}

	public static String getSharedDescription(String path) {
		return descriptions.get(path);
	}

	/**
	 * Null or empty paths and descriptions are ignored, so an entry can be overwritten but never
	 * removed or blanked this way.
	 */
	public static void setSharedDescription(String path, String description) {
		if (path != null && !"".equals(path) && description != null
				&& !"".equals(description)) {
			descriptions.put(path, description);
		}
	}

	public int getmAngle() {
		return mAngle;
	}

	public void setmAngle(int mAngle) {
		this.mAngle = mAngle;
	}

	public String getmType() {
		return mType;
	}

	public void setmType(String mType) {
		this.mType = mType;
	}

	public int getmFileState() {
		return mFileState;
	}

	public void setmFileState(int mFileState) {
		this.mFileState = mFileState;
	}

	public static void clear() {
		descriptions.clear();
	}

	/**
	 * Two beans with the same non-empty path are equal even if their other fields differ. A bean
	 * without a path is equal only to itself.
	 */
	@Override
	public boolean equals(Object obj) {
		FileBean fileBean = (FileBean) obj;

		if (mFilePath != null && mFilePath.length() > 0) {
			return mFilePath.equals(fileBean.getmFilePath());
		} else {
			return super.equals(obj);
		}
	}

	/**
	 * A bean with no path falls back to the identity hash, matching the identity branch in equals.
	 */
	@Override
	public int hashCode() {
		// Equal paths give equal hashes, as equals needs.
		return mFilePath != null && mFilePath.length() > 0 ? mFilePath.hashCode() : super.hashCode();
	}

	/**
	 * Uses getmDescription, so printing a bean can fill mDescription from the shared map as a side
	 * effect.
	 */
	@Override
	public String toString() {
		return "filename: " + mFileName
				+ ", path: " + mFilePath
				+ ", thumbpath: " + mThumbPath
				+ ", url: " + mUrl
				+ ", thumburl: " + mThumbUrl
				+ ", createtime: " + DateTime.getDateFormated("yyyy-MM-dd HH:mm:ss", mCreateTime)
				+ ", description: " + getmDescription() 
				+ ", status: " + mFileState;
	}
}
