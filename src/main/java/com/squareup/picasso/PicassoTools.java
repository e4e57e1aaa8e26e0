package com.squareup.picasso;

/**
 * The app's access to a Picasso's memory cache, which Picasso 2.5.2 keeps in a package-private
 * field; this class sits in Picasso's package to reach it.
 */
public class PicassoTools {

    private PicassoTools() {
    }

    /**
     * Empties the memory cache.
     */
    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }

    /**
     * Bytes the memory cache holds now.
     */
    public static int getCacheSize(Picasso picasso) {
        return picasso.cache.size();
    }
}
