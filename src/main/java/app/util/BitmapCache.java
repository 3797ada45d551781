/*
 * Keeps one process-wide in-memory bitmap cache keyed by name, with its limit set to one eighth of
 * the maximum heap size in bytes.
 */
package app.util;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {
    private static final int maxCacheSize = (int) Runtime.getRuntime().maxMemory() / 8;
    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(maxCacheSize){
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Entries are measured in bytes, so the limit is compared against the byte-based
            // maxCacheSize rather than an entry count.
            return bitmap.getByteCount();
        }
    };

    public static Bitmap getBitmap(String name){
        return cache.get(name);
    }

    public static void putBitmap(String name,Bitmap bitmap){
        // The first write wins: a name that is still cached is never overwritten.
        if(getBitmap(name) == null){
            cache.put(name,bitmap);
        }
    }
}
