package com.fw.luvline.commonUtils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;

/**
 * The one Volley ImageLoader that every NetworkImageView uses. Images go through their own
 * request queue, so they never wait behind the API's long polls, with a memory cache of an eighth
 * of the heap and a disk cache in the app's cache folder. init must run first (FWApp.onCreate).
 */
public class VolleyImageLoaderHelper {

    private static final String DISK_CACHE_DIR = "volley_image";
    private static final int DISK_CACHE_SIZE = 20 * 1024 * 1024;

    private static RequestQueue sRequestQueue;
    private static BitmapLruCache sMemoryCache;
    private static ImageLoader sImageLoader;

    private VolleyImageLoaderHelper() {
    }

    public static void init(Context context) {
        Context app = context.getApplicationContext();
        File cacheDir = new File(app.getCacheDir(), DISK_CACHE_DIR);
        sRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir, DISK_CACHE_SIZE), new BasicNetwork(new HurlStack()));
        sRequestQueue.start();
        sMemoryCache = new BitmapLruCache((int) (Runtime.getRuntime().maxMemory() / 8));
        sImageLoader = new ImageLoader(sRequestQueue, sMemoryCache);
    }

    public static ImageLoader get() {
        return sImageLoader;
    }

    /**
     * Empties the memory cache.
     */
    public static void evictCache() {
        AppLog.e("VolleyImageLoaderHelper evict memory cache");
        sMemoryCache.evictAll();
    }

    /**
     * Shrinks the memory cache to half its limit, dropping the least recently used images, to
     * make room before a large bitmap is decoded.
     */
    public static void trimCacheToHalfSize() {
        AppLog.e("VolleyImageLoaderHelper trim memory cache to half");
        sMemoryCache.trimToSize(sMemoryCache.maxSize() / 2);
    }

    /**
     * Empties the disk cache of downloaded images.
     */
    public static void evictDiskCache(Activity activity) {
        AppLog.e("VolleyImageLoaderHelper evict disk cache");
        sRequestQueue.getCache().clear();
    }

    /**
     * Bitmaps counted by their byte size.
     */
    private static class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

        BitmapLruCache(int maxBytes) {
            super(maxBytes);
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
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
