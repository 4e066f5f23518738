package com.belbevik.paike.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AsyncBitmapLoader {

	// Loader threads fill it while the UI thread reads it
	private static Map<String, SoftReference<Bitmap>> imageCache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * Returns the cached bitmap at once if its soft reference still holds one; otherwise returns
	 * null and delivers the image later through imageCallback.
	 */
	public Bitmap loadBitmap(final String imageUrl,
			final ImageCallback imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			if (imageUrl == null) {
				return null;
			}
			SoftReference<Bitmap> softReference = imageCache.get(imageUrl);
			Bitmap bitmap = softReference.get();
			if (bitmap != null) {
				return bitmap;
			}
		}

		// The no-argument Handler binds to the calling thread's Looper, so the callback runs on
		// that thread, which must have a Looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj);
			}
		};
		new Thread() {
			@Override
			public void run() {

				try {
					// Each load keeps its own bitmap, so concurrent loads don't swap images
					Bitmap bitmap = loadImageFromUrl(imageUrl);
					imageCache.put(imageUrl, new SoftReference<Bitmap>(
							bitmap));

					handler.sendMessage(handler.obtainMessage(0, bitmap));
				} catch (Exception e) {

					// Any load failure still fires the callback, with null.
					handler.sendMessage(handler.obtainMessage(0, null));
				}
			}
		}.start();
		return null;
	}

	/**
	 * Wraps any open or decode failure in a RuntimeException, which the loader thread reports as a
	 * null image.
	 */
	protected Bitmap loadImageFromUrl(String imageUrl) {
		Bitmap loadedBitmap;
		try {
			InputStream in = new URL(imageUrl).openStream();
			try {
				loadedBitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return loadedBitmap;
	}

	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap);
	}
}
