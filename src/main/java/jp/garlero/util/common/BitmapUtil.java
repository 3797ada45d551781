/*
 * Loads, orients, downsizes, saves and decodes bitmaps. loadScaledBitmap reads a content Uri
 * twice: once for its size, then for a decode subsampled by a power of two. It then scales the
 * long side down to 960 pixels and lets applyExifOrientation append the rotation or mirror, read
 * through GlideUtil or else from the MediaStore orientation column. The save helpers write JPEG or
 * PNG files, and a default profile bitmap is cached in a static field.
 */
package jp.garlero.util.common;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * Bitmapユーティリティ
 */
public class BitmapUtil {

    /**
     * Filled lazily by getDefaultBitmap and returned by every later call.
     */
    private static Bitmap cachedDefaultBitmap = null;

    /**
     * Exif情報をMatrixに反映
     */
    private static Matrix applyExifOrientation(Activity mainActivity, Uri uri, Matrix matrix) throws IOException {
        // Glide's header parsers give the EXIF orientation constant. UNDEFINED falls back to
        // MediaStore below, while -1 from a stream that could not be opened matches no case and
        // leaves the matrix unchanged.
        int orientation = GlideUtil.readExifOrientation(mainActivity, uri);
        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    // A -90 degree turn is the same as the 270 degree clockwise turn EXIF calls
                    // for.
                    matrix.postRotate(-90f);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1, -1);
                    break;
                // Transpose and transverse are a quarter turn followed by a horizontal mirror,
                // both appended after any scaling already in the matrix.
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
            }
        } else {
            Cursor cursor = null;
            {
                // MediaStore stores orientation as degrees, so the value is used directly as a
                // rotation; if the row or column is missing, orientation stays UNDEFINED (0) and
                // the rotation does nothing.
                String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
                cursor = mainActivity.getContentResolver().query(uri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndexOrientation = cursor.getColumnIndex(projection[0]);
                    if (columnIndexOrientation >= 0) {
                        orientation = cursor.getInt(columnIndexOrientation);
                    }
                }
                matrix.postRotate(orientation);
            }
            if (cursor != null) cursor.close();
        }
        return matrix;
    }

    /**
     * デフォルトのビットマップ
     */
    public static Bitmap getDefaultBitmap() {
        // Decoded once from the default_profile_icon drawable through the application context.
        if (cachedDefaultBitmap == null) {
            // リソースからBitmapを取得
            cachedDefaultBitmap =
                    ((BitmapDrawable)ResourcesCompat.getDrawable(
                            CustomApplication.appContext.getResources(),
                            R.drawable.default_profile_icon, null)).getBitmap();
        }
        return cachedDefaultBitmap;
    }

    /**
     * 縮小スケールを指定して画像をロードする
     */
    public static Bitmap loadScaledBitmap(Activity activity, Uri uri) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            is = activity.getContentResolver().openInputStream(uri);
            BitmapFactory.Options op = new BitmapFactory.Options();
            // The first pass decodes only the bounds into outWidth and outHeight; that consumes
            // the stream, so it is closed and reopened for the real decode.
            op.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, op);
            if (is != null) is.close();
            is = activity.getContentResolver().openInputStream(uri);

            float widthRatio = op.outWidth / 960.0f;
            float heightRatio = op.outHeight / 960.0f;

            // The smaller ratio to 960 sets the subsample limit. Example: 4000x3000 gives 4.17 and
            // 3.125, floored to 3, so the loop below stops at inSampleSize 2 and decodes about
            // 2000x1500.
            float realRatio = (widthRatio > heightRatio) ? heightRatio : widthRatio;
            int ratio = (int)Math.floor(realRatio);

            // Subsampling happens only when the width exceeds 1920 pixels; the loop keeps the
            // largest power of two not above ratio, and leaves inSampleSize at its default when
            // ratio is below 2.
            if (widthRatio > 2) {
                BitmapFactory.Options op2 = new BitmapFactory.Options();
                // 2の累乗で間引く
                for (int i = 2; i <= ratio; i *= 2) {
                    op2.inSampleSize = i;
                }
                bitmap = BitmapFactory.decodeStream(is, null, op2);
            } else {
                bitmap = BitmapFactory.decodeStream(is);
            }

            Matrix m = new Matrix();
            int targetLength = 960;

            // The long side is scaled down to 960 and never up: the 2000x1500 example gets factor
            // 0.48 and ends at 960x720, while an 800x600 image is not scaled.
            int originalLength = (bitmap.getWidth() > bitmap.getHeight()) ? bitmap.getWidth() : bitmap.getHeight();
            double ratio2 = targetLength / (float)originalLength;
            if (ratio2 < 1) m.postScale((float)ratio2, (float)ratio2);

            // An IOException while reading orientation jumps to the catch, and the decoded but
            // unscaled, unrotated bitmap is returned.
            m = applyExifOrientation(activity, uri, m);

            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

            return scaledBitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (is != null) is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        // 向きの補正に失敗した場合はデコード済みの画像を返す
        return bitmap;
    }

    /**
     * JPEGを保存
     */
    public static boolean saveAsJpeg(Bitmap bitmap, String filePath) {
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            // Quality 95 out of 100; an IOException from opening or closing the file makes the
            // method return false.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * PNGを保存
     */
    public static boolean saveAsPng(Bitmap bitmap, String filePath) {
        try {
            FileOutputStream fos = new FileOutputStream(filePath);
            // PNG is lossless, so the 95 quality hint has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 95, fos);
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * JPEGを一時保存
     */
    public static File saveTempJpeg(Activity activity, Bitmap bitmap) {
        // Writes to the same temp.jpg in the external cache directory on every call, replacing the
        // previous file; null means the save failed.
        File localFile = new File(activity.getExternalCacheDir(), "temp.jpg");
        if (!saveAsJpeg(bitmap, localFile.getAbsolutePath())) return null;
        return localFile;
    }

    /**
     * PNGを一時保存
     */
    public static File saveTempPng(Activity activity, Bitmap bitmap) {
        File localFile = new File(activity.getExternalCacheDir(), "temp.png");
        if (!saveAsPng(bitmap, localFile.getAbsolutePath())) return null;
        return localFile;
    }

    /**
     * デコードしてBitmapを取得
     */
    public static Bitmap decodeBase64(String base64) {
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null when the bytes are not an image.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
