/*
 * Maps a fixed set of request codes to groups of Android runtime permissions and to dialog
 * messages, checks whether those permissions are held, and asks for them. requestPermission stores
 * the code in the shared requestCode field and then does one of three things: it reports the
 * permissions granted at once, it shows an explanation dialog whose OK button starts the system
 * request, or it reports a denial with error code 2 and shows a dialog that opens the app's
 * settings page. The host activity must pass its permission results to onRequestPermissionsResult,
 * which acts only on the stored code. registerPermissionLauncher is a separate path through the
 * Activity Result API.
 */
package jp.garlero.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.ActivityResultRegistry;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import java.util.Map;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * Each instance tracks one outstanding request, because a new requestPermission call overwrites
 * the stored code.
 */
public class CameraPermissionHelper {

    /**
     * Receives every outcome; onDenied carries error code 1 or 2, depending on which path produced
     * the denial.
     */
    private CameraPermissionListener callback;

    /**
     * Set only by requestPermission for a mapped code, and read later by the dialogs, their click
     * handlers and onRequestPermissionsResult; it stays 0 until the first such call.
     */
    private int requestCode;

    public CameraPermissionHelper(@NonNull CameraPermissionListener callback) {
        this.callback = callback;
    }

    /**
     * Gives the text for the dialog that points the user to the settings page. Codes 1004 and 1005
     * share one message, and an unmapped code yields null.
     */
    private static String getPermissionFailedMessage(int requestCode) {
        switch (requestCode) {
            case 1001:
                return CustomApplication.appContext.getString(R.string.dialog_permission_failed_message_camera);

            case 1002:
                return CustomApplication.appContext.getString(R.string.dialog_permission_failed_message_call_phone);

            case 1003:
                return CustomApplication.appContext.getString(R.string.dialog_permission_failed_message_video_call);

            case 1004:
            case 1005:
                return CustomApplication.appContext.getString(R.string.dialog_permission_failed_message_download);

            case 1006:
                return CustomApplication.appContext.getString(R.string.dialog_permission_failed_message_mic_record);

            case 1007:
                return CustomApplication.appContext.getString(R.string.dialog_permission_failed_message_camera_video);

            default:
                return null;
        }
    }

    /**
     * Gives the text for the explanation dialog shown before the system request, with the same
     * code mapping as the message used after a denial.
     */
    private static String getPermissionRationaleMessage(int requestCode) {
        switch (requestCode) {
            case 1001:
                return CustomApplication.appContext.getString(R.string.dialog_permission_get_message_camera);

            case 1002:
                return CustomApplication.appContext.getString(R.string.dialog_permission_get_message_call_phone);

            case 1003:
                return CustomApplication.appContext.getString(R.string.dialog_permission_get_message_video_call);

            case 1004:
            case 1005:
                return CustomApplication.appContext.getString(R.string.dialog_permission_get_message_download);

            case 1006:
                return CustomApplication.appContext.getString(R.string.dialog_permission_get_message_mic_record);

            case 1007:
                return CustomApplication.appContext.getString(R.string.dialog_permission_get_message_camera_video);

            default:
                return null;
        }
    }

    /**
     * Builds a new array on every call. For example, 1007 needs three permissions, while 1002 and
     * 1006 both need only RECORD_AUDIO. Callers treat null as an unknown code.
     */
    private static String[] getPermissions(int requestCode) {
        switch (requestCode) {
            case 1001:
                return new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            case 1002:
            case 1006:
                return new String[]{Manifest.permission.RECORD_AUDIO};

            case 1003:
                return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};

            case 1005:
            case 1004:
                return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

            case 1007:
                return new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            default:
                return null;
        }
    }

    /**
     * Returns true only when every mapped permission is granted; an unknown code returns false.
     */
    public static boolean hasPermissions(Activity activity, int requestCode) {
        String[] permissions = getPermissions(requestCode);

        if (permissions == null) {
            return false;
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static boolean isCameraGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean areNotificationsEnabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Handles the map that the launcher path delivers, with the code captured when the launcher
     * was registered rather than the stored field.
     */
    private void handleResults(int requestCode, Map<String, Boolean> results) {
        boolean isGranted = true;

        for (Map.Entry<String, Boolean> xs : results.entrySet()) {
            if (!xs.getValue()) {
                isGranted = false;
                break;
            }
        }

        // An empty map leaves isGranted true, so the emptiness check is what turns an empty result
        // into a denial.
        if (!results.isEmpty() && isGranted) {
            callback.onGranted(requestCode);
        } else {
            callback.onDenied(requestCode, 1);
        }
    }

    /**
     * Opens this package's app details screen. The stored code doubles as the activity request
     * code, so the return arrives in the activity's onActivityResult rather than in this class.
     */
    private void openAppSettings(Activity activity, DialogInterface dialog, int which) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The system answer goes to the activity's onRequestPermissionsResult, which has to forward it
     * to this helper.
     */
    private void requestPermissionsFromDialog(Activity activity, DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, getPermissions(requestCode), requestCode);
    }

    private void showSettingsPrompt(Activity activity) {
        buildSettingsDialog(activity, (dialog, which) -> openAppSettings(activity, dialog, which));
    }

    /**
     * The dialog has a single OK button and cannot be dismissed by the back button or by touching
     * outside it, so the listener is the only way out.
     */
    private void buildSettingsDialog(Activity activity, DialogInterface.OnClickListener listener) {
        (new AlertDialog.Builder(activity))
                .setMessage(getPermissionFailedMessage(requestCode))
                .setPositiveButton(R.string.button_common_ok, listener)
                .setCancelable(false)
                .create()
                .show();
    }

    private void showRationalePrompt(Activity activity) {
        buildRationaleDialog(activity, (dialog, which) -> requestPermissionsFromDialog(activity, dialog, which));
    }

    /**
     * Because the dialog is not cancelable, the cancel listener runs only if cancel() is called on
     * the dialog from code.
     */
    private void buildRationaleDialog(Activity activity, DialogInterface.OnClickListener listener) {
        (new AlertDialog.Builder(activity))
                .setMessage(getPermissionRationaleMessage(requestCode))
                .setPositiveButton(R.string.button_common_ok, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onDenied(requestCode, 1);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Example: for code 1003 with only CAMERA granted, hasPermissions is false, so the helper
     * either shows the explanation dialog or reports error code 2 and shows the settings dialog.
     */
    public void requestPermission(Activity activity, int requestCode) {
        String[] permissions = getPermissions(requestCode);

        // An unknown code is reported as error code 1 and leaves the stored code unchanged.
        if (permissions == null) {
            callback.onDenied(requestCode, 1);
            return;
        }

        // Must be stored before any dialog is built, because the messages and click handlers read
        // the field, not the parameter.
        this.requestCode = requestCode;

        if (!hasPermissions(activity, requestCode)) {
            boolean shouldShow = false;

            // One permission with the system's rationale flag set is enough to choose the settings
            // branch.
            for (String permission : permissions) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    shouldShow = true;
                    break;
                }
            }

            if (!shouldShow) {
                showRationalePrompt(activity);
            } else {
                callback.onDenied(this.requestCode, 2);
                showSettingsPrompt(activity);
            }
        } else {
            callback.onGranted(this.requestCode);
        }
    }

    /**
     * Results for any code other than the stored one are ignored, so unrelated requests from the
     * activity pass through untouched.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (this.requestCode != requestCode) {
            return;
        }

        boolean isGranted = true;

        for (int result : grantResults) {
            if(result != PackageManager.PERMISSION_GRANTED) {
                isGranted = false;
                break;
            }
        }

        // An empty grantResults array counts as a denial. For example, {GRANTED, DENIED} stops at
        // the second entry and reports error code 1.
        if (grantResults.length <= 0 || !isGranted) {
            callback.onDenied(this.requestCode, 1);
        } else {
            callback.onGranted(this.requestCode);
        }
    }

    /**
     * The requestCode parameter is captured by the lambda and does not touch the stored field.
     * Registering with a lifecycle owner must happen before that owner reaches STARTED, and the
     * key must be unique within the registry.
     */
    public ActivityResultLauncher<String[]> registerPermissionLauncher(ActivityResultRegistry registry, int requestCode, String key, LifecycleOwner owner) {
        return registry.register(key, owner, new ActivityResultContracts.RequestMultiplePermissions(), results -> handleResults(requestCode, results));
    }

    /**
     * Implemented by callers to receive the outcome of each request.
     */
    public interface CameraPermissionListener {

        void onGranted(int requestCode);
        /**
         * Error code 2 comes only from requestPermission when a rationale flag is set; every other
         * denial, including an unknown code, uses 1.
         */
        void onDenied(int requestCode, int errorCode);

    }

}
