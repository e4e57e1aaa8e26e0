/*
 * Holds one process-wide Picasso instance, built by the first initPicasso call; later calls keep
 * it. get returns null until then, and the cache helpers pass the same instance to PicassoTools.
 */
package com.fw.luvline.utils;

import android.content.Context;

import com.fw.luvline.commonUtils.AppLog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoTools;

public class PicassoImageLoader {

    private static Picasso sPicasso;

    public static Picasso get() {
        return sPicasso;
    }

    public static void initPicasso(Context c) {
        if (sPicasso == null) {
            sPicasso = new Picasso.Builder(c)
                    .build();
        }
    }

    public static void evictCache() {
        AppLog.e("evict all cache");
        PicassoTools.clearCache(sPicasso);
    }

    public static int getCacheSize() {
        // Only reads the cache size; nothing is evicted here.
        AppLog.e("evict half cache");
        return PicassoTools.getCacheSize(sPicasso);
    }

}
