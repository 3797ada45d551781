/*
 * Copies files and builds the string keys under which images are cached.
 */
package app.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import app.model3.ImageSize;
import app.util2.UrlUtil;

public class FileWriter {
    public static void copyFile(String inputPath, String outputPath) throws IOException {
        FileInputStream inputStream = new FileInputStream(inputPath);
        FileOutputStream outputStream = new FileOutputStream(outputPath);
        byte[] buf = new byte[1024];
        int length;
        // Copies in 1 KB chunks. FileOutputStream first truncates any existing file at the output
        // path.
        while ((length = inputStream.read(buf)) != -1) {
            outputStream.write(buf, 0, length);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }

    public static String toCacheKey(String url) {
        return UrlUtil.toCacheKey(url);
    }

    public static String userImageKey(long id) {
        return userImageKey(id, null);
    }

    /**
     * A null size gives the short form, e.g. id 42 becomes "user_image_id_42". Otherwise the size
     * value goes between the prefix and the id.
     */
    public static String userImageKey(long id, ImageSize size) {
        if (size == null) {
            return "user_image_id_" + id;
        } else {
            return "user_image_id_" + size.getValue() + "_" + id;
        }
    }
}
