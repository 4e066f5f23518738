/*
 * Holds the camera options as mutable state with defaults set in the constructor. Every setter
 * stores its argument as given, with no range or value check.
 */
package com.belbevik.paike.bean;

public class CameraSettingBean {
	private boolean mRecord;// 是否录像

	private String mCurrentMode;// 当前模式

	private String mFlashStatus;// 当前闪光灯状态
	
	private int mCameraId;// 当前摄像头
	private int mPicCount;// 拍摄数量
	private int mPicDuration;// 拍摄间隔

	private int mMaxZoom; //最大缩放率

	private int mCurrentZoom; //当前缩放率
	
	private boolean mAnfang;// 是否安防持续拍摄
	
	public CameraSettingBean(){
		mRecord = false;
		// The defaults are photo mode "camera", flash "off", camera id 0, a count of 4 shots
		// spaced by 250, zero zoom, and recording and continuous shooting both off.
		mCurrentMode = "camera";
		mFlashStatus = "off";
		mCameraId = 0;
		mPicCount = 4;
		mPicDuration = 250;
		
		mMaxZoom = 0; //最大缩放率
		mCurrentZoom = 0; //当前缩放率
		
		mAnfang = false;
	}

	public boolean ismRecord() {
		return mRecord;
	}

	public void setmRecord(boolean mRecord) {
		this.mRecord = mRecord;
	}
	
	public String getmCurrentMode() {
		return mCurrentMode;
	}

	/**
	 * Mode and flash status are plain strings, so any value is accepted. Readers must compare them
	 * against the same literals that set them.
	 */
	public void setmCurrentMode(String cameraMode) {
		this.mCurrentMode = cameraMode;
	}

	public String getmFlashStatus() {
		return mFlashStatus;
	}

	public void setmFlashStatus(String flashStatus) {
		this.mFlashStatus = flashStatus;
	}

	public int getmCameraId() {
		return mCameraId;
	}

	public void setmCameraId(int mCameraId) {
		this.mCameraId = mCameraId;
	}

	public int getmPicCount() {
		return mPicCount;
	}
	public void setmPicCount(int mPicCount) {
		this.mPicCount = mPicCount;
	}
	public int getmPicDuration() {
		return mPicDuration;
	}
	public void setmPicDuration(int mPicDuration) {
		this.mPicDuration = mPicDuration;
	}
	public int getmMaxZoom() {
		return mMaxZoom;
	}
	public void setmMaxZoom(int mMaxZoom) {
		this.mMaxZoom = mMaxZoom;
	}
	public int getmCurrentZoom() {
		return mCurrentZoom;
	}
	public void setmCurrentZoom(int mCurrentZoom) {
		this.mCurrentZoom = mCurrentZoom;
	}
	public boolean ismAnfang() {
		return mAnfang;
	}
	public void setmAnfang(boolean mAnfang) {
		this.mAnfang = mAnfang;
	}
}
