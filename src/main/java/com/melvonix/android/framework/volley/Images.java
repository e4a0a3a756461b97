/*
 * Builds one Volley ImageLoader for the whole process on the first call and hands back that same
 * object on every later call. Its cache adapter forwards each get and put, keyed by URL, to an
 * LruCache whose sizes are counted in kilobytes.
 */
package com.melvonix.android.framework.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import androidx.annotation.NonNull;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application's one {@link ImageLoader}, with its own request queue and an in-memory bitmap
 * cache of about an eighth of the heap.
 */
public class Images {
	private static ImageLoader sImageLoader;

	private Images() {
	}

	@NonNull
	public static synchronized ImageLoader getImageLoader(@NonNull Context context) {
		if (sImageLoader == null) {
			// Capacity is counted in KB, e.g. a 256 MB max heap gives 262144 KB / 8 = 32768 KB.
			final int cacheSizeInKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(cacheSizeInKb) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Counted in KB to match the capacity's unit, so a bitmap under 1 KB counts as
					// 0.
					return bitmap.getByteCount() / 1024;
				}
			};
			// Created inside the synchronized method, so two first calls racing still build one
			// loader.
			sImageLoader = new ImageLoader(
					Volley.newRequestQueue(context.getApplicationContext(), new CustomHurlStack()),
					new ImageLoader.ImageCache() {
						@Override
						public Bitmap getBitmap(String url) {
							return cache.get(url);
						}

						@Override
						public void putBitmap(String url, Bitmap bitmap) {
							cache.put(url, bitmap);
						}
					});
		}
		return sImageLoader;
	}
}
