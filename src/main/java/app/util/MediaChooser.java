/*
 * Prepares intents for picking or capturing a video and processes the chosen video. It can grab a
 * still frame at a given time, or re-encode a trimmed clip to AVC scaled so its longer side is at
 * most 640 pixels. The constructor builds both intents once, and it keeps the capture intent only
 * when some activity on the device can handle it. compressVideo reads dimensions and rotation from
 * metadata and swaps width and height for 90 or 270 degree rotations. It then hands the work to
 * Mp4Composer, which reports through the supplied listener.
 */
package app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.daasuu.mp4compose.FillMode;
import com.daasuu.mp4compose.VideoFormatMimeType;

import java.io.File;
import java.util.Objects;

import jp.garlero.util.app.CustomApplication;

import app.util2.Logger;

public final class MediaChooser extends MediaIntentProvider {
    
    static {
        new companion();
    }
    
    private final Intent pickIntent;
    private final Intent captureIntent;
    
    public MediaChooser(Activity activity) {
        super(activity);
        
        // ファイル選択用のIntentを初期化
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The document picker offers only video MIME types.
        intent.setType("video/*");
        this.pickIntent = intent;
        
        // カメラ撮影用のIntentを初期化
        Intent captureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        Context context = CustomApplication.appContext;
        ComponentName resolveActivity = captureIntent.resolveActivity(context.getPackageManager());
        // getCaptureIntent returns null when no activity can handle video capture, so callers must
        // check it before launching.
        this.captureIntent = resolveActivity == null ? null : captureIntent;
    }
    
    /** 回転しているか */
    private boolean isRotated(int rotation) {
        // Only quarter turns of 90 and 270 count as rotated, because they swap width and height;
        // 180 keeps the stored orientation.
        return kotlin.collections.CollectionsKt.listOf(new Integer[]{90, 270}).contains(rotation);
    }
    
    /** 指定サイズに収まるようにリサイズする */
    private int[] computeScaledSize(int maxSize, int width, int height) {
        // ratio is the longer side divided by maxSize. Only when it exceeds 1 are both sides
        // multiplied by its inverse and floored, so smaller videos keep their size. For example,
        // 1280x720 with 640 gives a ratio of 2.0 and a result of 640x360.
        int maxLength = width > height ? width : height;
        double ratio = maxLength / (double) maxSize;
        double scaleFactor = 1.0F / ratio;
        int scaledWidth = width;
        int scaledHeight = height;
        if (ratio > (double) 1) {
            scaledWidth = (int)Math.floor(scaledWidth * scaleFactor);
            scaledHeight = (int)Math.floor(scaledHeight * scaleFactor);
        }
        return new int[]{scaledWidth, scaledHeight};
    }
    
    /** 動画変換のための一時ファイルのパスを取得する */
    public String getTempVideoPath() {
        try {
            File cacheDir = activity.getCacheDir();
            // The file name is fixed in the cache directory, so every call returns the same path
            // and successive conversions share one output file.
            File tempFile = new File(cacheDir, "temp.mp4");
            return tempFile.getPath();
        } catch (Exception e) {
            return null;
        }
    }
    
    /** 撮影のためのインテントを取得する */
    public Intent getCaptureIntent() {
        return captureIntent;
    }
    
    /** ピックアップのためのインテントを取得する */
    public Intent getPickIntent() {
        return pickIntent;
    }
    
    /** 動画のuriから指定時刻（ミリ秒）の静止画のbitmapを取得 */
    public Bitmap extractFrame(AppCompatActivity activity, String uriPath, int timeMillis) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(activity, Uri.parse(uriPath));
            // getFrameAtTime takes microseconds, hence the multiplication by 1000. The cast to
            // long before multiplying keeps large millisecond values from overflowing int.
            Bitmap bitmap = retriever.getFrameAtTime((long) timeMillis * 1000L);
            return bitmap;
        } catch (Exception e) {
            // Any failure is logged, and the caller receives a null bitmap.
            Logger.logException(e);
        }
        return null;
    }
    
    /** 動画をダウンサイズする */
    public Boolean compressVideo(String videoItemUriPath, String tempVideoPath, long startTimeUs, long endTimeUs, com.daasuu.mp4compose.composer.Mp4Composer.Listener mp4ComposerListener) {
        try {
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(CustomApplication.appContext, Uri.parse(videoItemUriPath));
            String height = metaRetriever.extractMetadata(/* METADATA_KEY_VIDEO_HEIGHT */ 19);
            String width = metaRetriever.extractMetadata(/* METADATA_KEY_VIDEO_WIDTH */ 18);
            String rotationString = metaRetriever.extractMetadata(/* METADATA_KEY_VIDEO_ROTATION */ 24);
            // A missing rotation value makes requireNonNull throw, and the catch turns that into a
            // false result; missing width or height are handled the same way.
            int rotation = Integer.parseInt(Objects.requireNonNull(rotationString));
            String widthActual, heightActual;
            if (isRotated(rotation)) {
                widthActual = height;
                heightActual = width;
            }
            else {
                widthActual = width;
                heightActual = height;
            }
            int w = Integer.parseInt(Objects.requireNonNull(widthActual));
            int h = Integer.parseInt(Objects.requireNonNull(heightActual));
            // The longer side of the output is capped at 640 pixels, with the aspect ratio kept.
            int[] scaledSize = computeScaledSize(640, w, h);
            int scaledWidth = scaledSize[0];
            int scaledHeight = scaledSize[1];
            Logger.logMessage(videoItemUriPath);
            // Returning true reports only that setup succeeded; the encode's outcome is delivered
            // to mp4ComposerListener.
            new com.daasuu.mp4compose.composer.Mp4Composer(Uri.parse(videoItemUriPath), tempVideoPath, activity)
            .size(scaledWidth, scaledHeight)
            .fillMode(FillMode.PRESERVE_ASPECT_FIT)
            .trim(startTimeUs, endTimeUs)
            .videoFormatMimeType(VideoFormatMimeType.AVC)
            .listener(mp4ComposerListener)
            .start();
            return true;
        } catch (Exception e) {
            Logger.logMessage(e.getMessage());
            return false;
        }
    }
    
    public static final class companion {
        private companion() {}
    }
}
