/*
 * Downloads and decodes the image at a trimmed URL in one blocking call; a blank URL or any
 * network or decode failure gives null.
 */
package com.belbevik.paike.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

public class ReadDataTool {

	/**
	 * 下载url指向的图片；url为空或失败时返回null
	 */
	public static Bitmap getBitmap(String url) {
		if (url == null || url.trim().length() <= 0) {
			return null;
		}
		try {
			InputStream in = new URL(url.trim()).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
