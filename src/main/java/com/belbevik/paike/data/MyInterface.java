/*
 * Declares seven void callbacks, two of them taking a FileBean or a Camera.Size, for an
 * implementing class.
 */
package com.belbevik.paike.data;

import android.hardware.Camera;

import com.belbevik.paike.bean.FileBean;

public interface MyInterface {
	void cameraBreakDown();
	
	void focusFinish();
	
	void focusFailure();
	
	void intoAnfang();
	
	void setPreview(FileBean fileBean);
	
	void reInitView(Camera.Size size);
	
	void stopRecord();
}
