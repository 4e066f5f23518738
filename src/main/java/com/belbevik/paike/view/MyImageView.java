/*
 * An ImageView that fits its picture inside the view while keeping its proportions, and holds the
 * picture's own width and height given to setData or to the second constructor.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 按图片原大小适配显示的一页图片
 */
public class MyImageView extends ImageView {
	/**
	 * Package-visible; set only through setData.
	 */
	int imageWidth;
	int imageHeight;

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
	}

	public MyImageView(Context context, int imageWidth, int imageHeight) {
		super(context);
		setScaleType(ScaleType.FIT_CENTER);
		setData(imageWidth, imageHeight);
	}

	public void setData(int imageWidth, int imageHeight) {
		this.imageWidth = imageWidth;
		this.imageHeight = imageHeight;
	}
}
