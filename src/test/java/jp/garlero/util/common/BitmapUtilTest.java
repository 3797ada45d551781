/*
 * Writes a 40x20 JPEG with a red top-left block, tags it with the Exif transpose orientation,
 * loads it through BitmapUtil.loadScaledBitmap, and checks that the result is 20x40 with red still
 * at the top left.
 */
package jp.garlero.util.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import start.HostRunner;

/** The Exif orientation that a picked photo's header gives is undone before the photo is cropped. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapUtilTest {

    @Test
    public void aTransposedPhotoKeepsItsTopLeftCorner() throws Exception {
        Activity activity = Robolectric.setupActivity(FragmentActivity.class);
        // 40x20, red in the top-left 10x10, white elsewhere
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.WHITE);
        // Transpose mirrors the image across its main diagonal, so this block maps onto itself,
        // while a plain quarter rotation would move it to another corner.
        for (int x = 0; x < 10; x++) for (int y = 0; y < 10; y++) photo.setPixel(x, y, Color.RED);
        File file = new File(activity.getCacheDir(), "transposed.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG is lossy even at quality 100, so the final check uses colour thresholds instead
            // of exact equality.
            photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_TRANSPOSE));
        exif.saveAttributes();

        Bitmap shown = BitmapUtil.loadScaledBitmap(activity, Uri.fromFile(file));

        // Transpose swaps the axes, so 40 wide by 20 high becomes 20 by 40.
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        // The point (5,5) is the block's centre, away from edge blur.
        int corner = shown.getPixel(5, 5);
        assertTrue("red at the top left, was #" + Integer.toHexString(corner), Color.red(corner) > 200 && Color.green(corner) < 60);
    }
}
