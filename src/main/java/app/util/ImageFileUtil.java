/*
 * Deletes and decodes image files kept in an "image" folder under the app's internal files
 * directory, returning false or null on any failure.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import jp.garlero.util.app.CustomApplication;

public class ImageFileUtil {

    /**
     * Built when the class loads, so CustomApplication.appContext must already be set before the
     * first use.
     */
    private static final String imageDir = CustomApplication.appContext.getFilesDir().getPath() + "/image/";

    public static boolean deleteImage(String fileName) {
        File file = new File(imageDir + fileName);
        try {
            return file.delete();
        } catch (Exception e) {
            return false;
        }
    }

    public static Bitmap loadImage(String fileName) {
        File file = new File(imageDir + fileName);
        try {
            InputStream in = new FileInputStream(file);
            return BitmapFactory.decodeStream(new BufferedInputStream(in, 8 * 1024));
        } catch (Exception e) {
            return null;
        }
    }
}
