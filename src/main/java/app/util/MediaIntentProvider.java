/*
 * Builds intents for taking a photo or picking an image, and turns the activity result into a Uri.
 * createCaptureIntent stores the camera's target file in pendingImageUri, and handleResult reads
 * and clears it, so both must be called on the same instance. On success the Uri in the result
 * intent wins, with the pending camera file as fallback. On cancel the pending file is passed to
 * the content resolver for deletion.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.garlero.util.app.CustomApplication;

public class MediaIntentProvider {
    protected Activity activity;
    private Uri pendingImageUri;

    public MediaIntentProvider(Activity activity) {
        this.activity = activity;
    }

    private File createImageFile() {
        // Names the file IMG_ plus the Tokyo-time date and time to the second, as a .png in the
        // app's external Pictures folder. Only the path is built; no file is created.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String imageFileName = "IMG_" + dateFormat.format(new Date());
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = new File(storageDir, imageFileName + ".png");
        return image;
    }

    public Intent createCaptureIntent() {
        Intent builderIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (builderIntent.resolveActivity(activity.getPackageManager()) != null) {
            try {
                File photoFile = this.createImageFile();
                if (photoFile != null) {
                    pendingImageUri = Uri.fromFile(photoFile);
                    Uri photoURI = FileProvider.getUriForFile(activity, CustomApplication.appContext.getPackageName() + ".provider", photoFile);
                    builderIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                }
            } catch (Exception e) {
            }
        }

        builderIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return builderIntent;
    }

    public Intent createPickImageIntent() {
        Intent builderIntent;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            builderIntent = new Intent(Intent.ACTION_GET_CONTENT);
            builderIntent.setType("image/*");
            builderIntent.addCategory(Intent.CATEGORY_OPENABLE);
        } else {
            builderIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            builderIntent.addCategory(Intent.CATEGORY_OPENABLE);
            builderIntent.setType("image/*");
        }
        return builderIntent;
    }

    public Uri handleResult(Activity contextArg, int requestCode, int resultCode, Intent data) {
        try {
            if (resultCode != android.app.Activity.RESULT_OK) {
                if (this.pendingImageUri != null) {
                    activity.getContentResolver().delete(pendingImageUri, null, null);
                    this.pendingImageUri = null;
                }
                return null;
            }
            Uri resultUri;
            // A result without a data Uri, such as a camera capture written to EXTRA_OUTPUT, falls
            // back to the pending file.
            if (data != null && data.getData() != null) {
                Uri resultUriFromIntent = data.getData();
                if (resultUriFromIntent != null) {
                    resultUri = resultUriFromIntent;
                } else {
                    resultUri = this.pendingImageUri;
                }
            } else {
                resultUri = this.pendingImageUri;
            }

            // Scans the camera file path whenever a capture was pending, even when the returned
            // Uri came from the intent.
            if (this.pendingImageUri != null) {
                String[] fileNames = new String[]{this.pendingImageUri.getPath()};
                String[] mineTypes = new String[]{"image/jpeg", "image/png"};
                MediaScannerConnection.scanFile(contextArg, fileNames, mineTypes, null);
            }
            this.pendingImageUri = null;
            return resultUri;
        } catch (Exception e) {
            return null;
        }
    }
}
