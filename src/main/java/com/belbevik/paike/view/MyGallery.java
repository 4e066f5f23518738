/*
 * A Gallery that only passes the XML constructor's context and attributes to its parent, adding no
 * behavior.
 */
package com.belbevik.paike.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 图片画廊
 */
public class MyGallery extends Gallery {

	public MyGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
