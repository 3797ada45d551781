/*
 * Pairs a static check with a one-time notice: shouldShow reads a shared-preferences flag, show
 * sets that flag, so callers check shouldShow and then call show.
 */
package dialog;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import androidx.core.app.ActivityCompat;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

/**
 * Asks once, on the main screen, for the camera and microphone that video calls need; OK asks
 * the system for them.
 */
public class PermissionNoticeDialog {

    /**
     * Stored as true in the postme_pref file once the notice is shown; a missing key reads as not
     * shown.
     */
    private static final String PREF_KEY_SHOWN = "HAS_SHOWN_PERMISSION_NOTICE_DIALOG";
    /**
     * Passed with the permission request, so the activity's permission-result callback can tell
     * this request apart.
     */
    private static final int REQUEST_CODE_VIDEO_CALL = 1003;

    private final Activity activity;

    /** False once the notice has been shown. */
    public static boolean shouldShow() {
        return !CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE)
                .getBoolean(PREF_KEY_SHOWN, false);
    }

    public PermissionNoticeDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // The flag is written before the dialog appears, so dismissing it without OK still counts
        // as shown.
        CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_KEY_SHOWN, true).apply();
        new AlertDialog.Builder(activity)
                .setMessage(R.string.dialog_permission_get_message_video_call)
                .setPositiveButton(R.string.dialog_common_ok, (dialog, which) ->
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA},
                                REQUEST_CODE_VIDEO_CALL))
                .show();
    }
}
