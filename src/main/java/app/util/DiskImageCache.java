/*
 * Keeps decoded bitmaps in one process-wide DiskLruCache so they survive restarts. Every public
 * call first goes through getDiskCache, which opens the cache once and returns null if opening
 * failed; callers then report a miss or do nothing. putBitmap checks hasCachedImage, then writes
 * the bitmap as PNG into value index 0 of a new edit, and loadBitmap reads that same index back
 * and decodes it. I/O failures are printed or logged and turned into false, null or an aborted
 * edit instead of being thrown.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.garlero.util.app.CustomApplication;
import app.util2.Logger;

public class DiskImageCache {
    /**
     * Shared by all callers. It stays null until an open succeeds, so a failed open is tried again
     * on the next call.
     */
    private static DiskLruCache diskCache;

    public static boolean hasCachedImage(String key) {
        DiskLruCache diskCache = getDiskCache();
        if (diskCache == null) return false;
        boolean result = false;

        try {
            DiskLruCache.Snapshot snapshot = diskCache.get(key);
            result = (snapshot != null);
            // The snapshot holds open streams on the entry files, so it is closed even though only
            // its presence matters.
            if (snapshot != null) snapshot.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static Bitmap loadBitmap(String key) {
        DiskLruCache diskCache = getDiskCache();
        if (diskCache == null) return null;
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;

        try {
            snapshot = diskCache.get(key);

            if (snapshot == null) {
                if (snapshot != null) {
                    snapshot.close();
                }
                return null;
            }

            InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                // decodeStream returns null for bytes it cannot decode, and the caller sees that
                // the same as a miss.
                bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in, 8 * 1024));
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return bitmap;
    }

    private static File getDiskCacheDir(Context context, String uniqueName) {
        // Uses the external cache dir when external storage is mounted or built in, otherwise the
        // internal one.
        File cacheDir =
                (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                        !Environment.isExternalStorageRemovable()) ?
                        context.getExternalCacheDir() : context.getCacheDir();

        String cachePath = cacheDir.getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    private static synchronized DiskLruCache getDiskCache() {
        if (diskCache == null) {
            try {
                File dir = getDiskCacheDir(CustomApplication.appContext, "image_cache");
                // App version 1 with one value per entry. The size limit is 100 * 1024 * 1024 =
                // 104,857,600 bytes, and the least recently used entries are evicted past it.
                diskCache = DiskLruCache.open(dir, 1, 1, 100 * 1024 * 1024);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        return diskCache;
    }

    public static void putBitmap(String key, Bitmap val) {
        DiskLruCache diskCache = getDiskCache();
        if (diskCache == null) return;
        // Existing entries are never overwritten, so a new bitmap under a key already in use is
        // dropped.
        if (hasCachedImage(key)) return;
        DiskLruCache.Editor editor = null;

        try {
            editor = diskCache.edit(key);
            // DiskLruCache gives no editor while another edit of the same key is open.
            if (editor == null)
                return;

            if (writeBitmap(val, editor)) {
                diskCache.flush();
                editor.commit();
                Logger.logMessage("cache_test_DISK_image put on disk cache " + key);
            } else {
                editor.abort();
                Logger.logMessage("cache_test_DISK_ERROR on: image put on disk cache " + key);
            }
        } catch (IOException e) {
            Logger.logMessage("cache_test_DISK_ERROR on: image put on disk cache " + key);
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }

    private static boolean writeBitmap(Bitmap bitmap, DiskLruCache.Editor editor) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), 8 * 1024);
            // PNG is lossless, so the quality argument has no effect. A false result makes
            // putBitmap abort the edit.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
