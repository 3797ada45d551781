/*
 * Locates media files the app saves, whose names are built from the app name, a timestamp and the
 * media type's extension. The lookup strategy depends on the Android version. On Android 10 and
 * later (scoped storage), a file is found by querying MediaStore for a row with that display name.
 * On earlier versions, a path is built in the public Pictures, Movies or Downloads folder and
 * checked on the file system. All members live on the shared Companion object and use the
 * application context from CustomApplication.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.Set;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import media.MediaType;
import app.util2.Logger;

/**
 * メディアファイルのパス解決（Android 10対応）
 */
public final class MediaPathHelper {
    
    public static final companion Companion = new companion();
    
    public static final class companion {
        private companion() {}
        
        /**
         * Returns a content Uri for the matching MediaStore row. It returns null when the type has
         * no collection, the query gives no cursor, no row matches, or any error other than
         * SecurityException occurs. A SecurityException is rethrown to the caller.
         */
        private Uri findMediaUri(MediaType mediaType, long timestamp) {
            try {
                Context context = CustomApplication.appContext;
                ContentResolver contentResolver = context.getContentResolver();
                Uri contentUri = getContentUri(mediaType);
                if (contentUri == null) {
                    return null;
                }
                String fileName = buildFileName(mediaType, timestamp);
                String[] projection = new String[]{"_id"};
                String selectionString = "_display_name = ?";
                String[] selectionArgs = new String[]{fileName};
                // Descending _id means that when several rows share the display name, the one with
                // the highest _id is returned.
                String sortOrderString = "_id DESC";
                Logger.init();
                Cursor cursor = contentResolver.query(contentUri, projection, selectionString, selectionArgs, sortOrderString);
                if (cursor == null) {
                    return null;
                }
                // try-with-resources closes the cursor on every path, including when
                // getColumnIndexOrThrow fails.
                try (Cursor it = cursor) {
                    int col_id = it.getColumnIndexOrThrow("_id");
                    return it.moveToNext() ? ContentUris.withAppendedId(contentUri, it.getLong(col_id)) : null;
                }
            }
            catch (Exception e) {
                if (e instanceof SecurityException) {
                    throw (SecurityException) e;
                }
                else {
                    return null;
                }
            }
        }
        
        /** メディアファイルが存在するか確認 */
        public boolean mediaExists(MediaType mediaType, long timestamp) {
            // On scoped storage, existence means a matching MediaStore row; otherwise the file
            // path is checked directly.
            if (isScopedStorage()) {
                Uri uri = findMediaUri(mediaType, timestamp);
                return uri != null;
            }
            else {
                try {
                    String fileName = buildFileName(mediaType, timestamp);
                    String path = getMediaFilePath(mediaType, fileName);
                    if (path == null) {
                        // A null path, which comes from an unknown media type, is turned into an
                        // exception so the catch reports false.
                        throw new NullPointerException();
                    }
                    return new File(path).exists();
                }
                catch (Exception e) {
                    return false;
                }
            }
        }
        
        /** メディアファイル名を構築 */
        public String buildFileName(MediaType mediaType, long timestamp) {
            String extension = mediaType.getExtension();
            Context context = CustomApplication.appContext;
            String appName = context.getString(R.string.app_name_no_space);
            // The timestamp follows an underscore, and the extension is appended as returned with
            // no separator added. This exact string is what findMediaUri matches against
            // _display_name.
            return appName + "_" + String.valueOf(timestamp) + extension;
        }
        
        /** MediaStoreのContentUriを取得 */
        public Uri getContentUri(MediaType mediaType) {
            // getExternalVolumeNames is called only on Android 10 or later. With no external
            // volumes there is nothing to query, so null is returned before a collection is
            // chosen.
            if (isScopedStorage()) {
                Set<String> volumeNames = MediaStore.getExternalVolumeNames(CustomApplication.appContext);
                if (volumeNames.isEmpty()) {
                    return null;
                }
            }
            Uri uri;
            if (mediaType == MediaType.IMAGE_MESSAGE) {
                uri = MediaStore.Images.Media.getContentUri("external");
            }
            else if (mediaType == mediaType.MOVIE_MESSAGE) {
                uri = MediaStore.Video.Media.getContentUri("external");
            }
            else if (mediaType == mediaType.SOUND_MESSAGE) {
                // Sound files are looked up in the Downloads collection, which matches
                // getMediaFilePath saving them under Downloads.
                uri = MediaStore.Downloads.getContentUri("external");
            }
            else {
                // Any other media type has no collection, which makes findMediaUri return null.
                uri = null;
            }
            return uri;
        }
        public String getPermanentDirectory() {
            File externalFilesDir = CustomApplication.appContext.getExternalFilesDir(null);
            // The directory sits under the app-specific external files directory, and
            // getPermanentFilePath appends a file name to the same location.
            return (externalFilesDir != null ? externalFilesDir.getPath() : null) + "/" + "permanent";
        }
        
        public String getPermanentFilePath(String fileName) {
            File externalFilesDir = CustomApplication.appContext.getExternalFilesDir(null);
            return (externalFilesDir != null ? externalFilesDir.getPath() : null) + '/' + "permanent" + '/' + fileName;
        }
        
        /** メディアファイルの保存パスを取得 */
        public String getMediaFilePath(MediaType mediaType, String fileName) {
            // Public directory paths are not used on Android 10 and later, so this returns null
            // there; mediaExists calls it only on older versions.
            if (isScopedStorage()) {
                return null;
            }
            else {
                Context context = CustomApplication.appContext;
                String appName = context.getString(R.string.app_name_no_space);
                String appFolder = '/' + appName + '/';
                String directory;
                if (mediaType == MediaType.IMAGE_MESSAGE) {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    StringBuilder builder = new StringBuilder();
                    directory = builder.append(dir.getPath()).append(appFolder).append(fileName).toString();
                }
                else if (mediaType == mediaType.MOVIE_MESSAGE) {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                    StringBuilder builder = new StringBuilder();
                    directory = builder.append(dir.getPath()).append(appFolder).append(fileName).toString();
                }
                else if (mediaType == mediaType.SOUND_MESSAGE) {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    StringBuilder builder = new StringBuilder();
                    directory = builder.append(dir.getPath()).append(appFolder).append(fileName).toString();
                }
                else {
                    directory = null;
                }
                return directory;
            }
        }
        
        /** メディアファイルのUriを取得 */
        public Uri getMediaUri(MediaType mediaType, long timestamp) {
            // This is the public entry to findMediaUri, so a SecurityException from the query
            // reaches the caller.
            return findMediaUri(mediaType, timestamp);
        }
        
        /**
         * API 29 (Q) is the split that mediaExists, getContentUri and getMediaFilePath branch on.
         */
        public boolean isScopedStorage() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        }
    }
}
