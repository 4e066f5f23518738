package com.belbevik.paike.data;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {

	private static Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	Drawable drawable = null;
	Drawable loadedDrawable;

	/**
	 * Returns the cached drawable at once if its soft reference still holds one; otherwise returns
	 * null and delivers the image later through imageCallback.
	 */
	public Drawable loadDrawable(final String imageUrl,
			final ImageCallback imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			if (imageUrl == null) {
				return null;
			}
			SoftReference<Drawable> softHandle = imageCache.get(imageUrl);
			Drawable drawable = softHandle.get();
			if (drawable != null) {
				return drawable;
			}
		}

		// The no-argument Handler binds to the calling thread's Looper, so the callback runs on
		// that thread, which must have a Looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj);
			}
		};
		new Thread() {
			@Override
			public void run() {

				try {
					drawable = loadImageFromUrl(imageUrl);
					imageCache.put(imageUrl, new SoftReference<Drawable>(
							drawable));

					handler.sendMessage(handler.obtainMessage(0, drawable));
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
	protected Drawable loadImageFromUrl(String imageUrl) {
		try {
			loadedDrawable = Drawable.createFromStream(new URL(imageUrl)
					.openStream(), "src");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return loadedDrawable;
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable);
	}
}
