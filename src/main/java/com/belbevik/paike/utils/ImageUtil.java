/*
 * Loads, scales, rotates and saves bitmaps: remote images by blocking HTTP, local files by
 * bounds-first sampled decoding, and 160-pixel-wide thumbnails of photos or video frames written
 * under Globle.getPath. Download, thumbnail and save failures are printed and reported as null or
 * an empty string rather than thrown.
 */
package com.belbevik.paike.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;

import com.belbevik.paike.data.Globle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片工具：网络图片、缩放、旋转、缩略图与保存
 */
public class ImageUtil {
	private static final int THUMB_WIDTH = 160;
	/**
	 * Used only to locate the app folder through Globle.getPath.
	 */
	private Context context;

	public ImageUtil(Context context) {
		this.context = context;
	}

	/**
	 * 下载图片并缩放到width宽，width为0时保持原大小；失败返回null
	 */
	public Bitmap getBitmapFromUrl(String url, int width) {
		Bitmap bitmap = getBitmapFromNet(url);
		// A width of 0 or less returns the download unscaled; a null download stays null because
		// getScaleImg passes null through.
		return width > 0 ? getScaleImg(bitmap, width) : bitmap;
	}

	public Bitmap getBitmapFromNet(String url) {
		if (url == null || url.length() <= 0) {
			return null;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 15 s to connect and 30 s for each read before failing to null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			InputStream in = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			conn.disconnect();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 按宽度等比缩放
	 */
	public Bitmap getScaleImg(Bitmap bitmap, int width) {
		if (bitmap == null || width <= 0 || bitmap.getWidth() <= 0) {
			return bitmap;
		}
		// Height keeps the aspect ratio and is floored at 1: 640x480 at width 160 gives 160x120.
		int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 读本地图片并缩放到width×height
	 */
	public Bitmap getScaleImg(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || width <= 0 || height <= 0) {
			return null;
		}
		opts.inJustDecodeBounds = false;
		// The smaller ratio keeps sampling from undershooting either side: 3264x2448 to 320x240
		// gives 10, which the decoder rounds down to 8, decoding 408x306 before the exact resize,
		// which stretches the image if the ratios differ.
		opts.inSampleSize = Math.max(1, Math.min(opts.outWidth / width, opts.outHeight / height));
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * 生成缩略图，存到应用目录的.thumb下，返回其路径；生成不了返回空串
	 * 
	 * @param type 扩展名或素材类型，".mp4"即视频
	 */
	public String getPicThumbnail(String src, String name, String type, boolean flag) {
		Bitmap thumb = null;
		try {
			// type is matched against .mp4 ignoring case; any other value takes the image path.
			if (Globle.MATERIAL_TYPE_VIDEO.equalsIgnoreCase(type)) {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(src);
				// getFrameAtTime with no argument returns a representative frame chosen by the
				// platform.
				thumb = getScaleImg(retriever.getFrameAtTime(), THUMB_WIDTH);
				retriever.release();
			} else {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(src, opts);
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = Math.max(1, opts.outWidth / THUMB_WIDTH);
				thumb = getScaleImg(BitmapFactory.decodeFile(src, opts), THUMB_WIDTH);
			}
			if (thumb == null) {
				return "";
			}
			File dir = new File(Globle.getPath(context) + File.separator + ".thumb");
			dir.mkdirs();
			// A repeated name overwrites the earlier thumbnail in .thumb.
			File file = new File(dir, name + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public byte[] bitmapToByte(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
		return baos.toByteArray();
	}

	public Bitmap getRotateBitmap(Bitmap bitmap, int degree) {
		Matrix matrix = new Matrix();
		// Angles are in degrees; rotating by 90 or 270 swaps width and height, and the source
		// bitmap is left as it is.
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
				true);
	}

	/**
	 * 把JPEG数据存为应用目录下的新照片，返回路径；失败返回空串
	 */
	public String savePic(byte[] data) {
		try {
			File dir = new File(Globle.getPath(context) + File.separator + Globle.FILE);
			dir.mkdirs();
			// Files are named by the current millisecond, so two saves in the same millisecond
			// write to one file.
			File file = new File(dir, System.currentTimeMillis() + ".jpg");
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
