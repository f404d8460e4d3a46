package com.talbetix.captechbuzz.model.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * Holds the app's one Volley ImageLoader, backed by an in-memory bitmap cache. init runs once at
 * start, from the Application.
 */
public class ImageCacheManager {
	private static ImageCacheManager mInstance;
	private ImageLoader mImageLoader;

	public static ImageCacheManager getInstance() {
		if (mInstance == null) {
			mInstance = new ImageCacheManager();
		}
		return mInstance;
	}

	public void init(Context context) {
		// An eighth of the heap, counted in bytes.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		// For example, a 64 MB heap gives a cache of 8388608 bytes.
		mImageLoader = new ImageLoader(Volley.newRequestQueue(context), new BitmapLruImageCache(cacheSize));
	}

	/**
	 * Null until init has run.
	 */
	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	private static class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
		BitmapLruImageCache(int maxBytes) {
			super(maxBytes);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// Must be in bytes, the unit of the limit. An 80x60 ARGB_8888 bitmap has 320-byte
			// rows, so 320 * 60 = 19200.
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
