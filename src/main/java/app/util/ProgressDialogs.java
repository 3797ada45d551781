/*
 * Shows and hides spinner-style progress dialogs on an activity. Two static slots hold one
 * download dialog and one loading dialog. Each show call first dismisses the dialog in its own
 * slot, so at most one of each kind is shown at a time, and the matching dismiss call closes it.
 * createDialog instead returns a configured dialog that the caller must show and dismiss itself.
 */
package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.text.TextUtils;

import jp.garlero.R;

public class ProgressDialogs {
    private static ProgressDialog downloadDialog;
    private static ProgressDialog loadingDialog;

    public static ProgressDialog createDialog(Activity activity, String message, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(activity);
        // Style 0 is ProgressDialog.STYLE_SPINNER, an indeterminate spinner rather than a progress
        // bar.
        dialog.setProgressStyle(0);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancelable);
        if (!TextUtils.isEmpty((CharSequence) message)) {
            dialog.setMessage((CharSequence) message);
        }

        return dialog;
    }

    public static void dismissDownloadDialog() {
        // Does nothing unless a dialog is showing. The reference is kept after dismissal and
        // replaced on the next show, and any exception thrown by dismiss is ignored.
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.hide();
            try {
                downloadDialog.dismiss();
            }
            catch (Exception e) {}
        }
    }

    public static void dismissLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.hide();
            try {
                loadingDialog.dismiss();
            }
            catch (Exception e) {}
        }
    }

    public static void showDownload(Activity activity) {
        showDownloadDialog(activity, true);
    }

    public static void showDownloadDialog(Activity activity, boolean cancelable) {
        dismissDownloadDialog();
        downloadDialog = new ProgressDialog(activity);
        downloadDialog.setMessage(activity.getString(R.string.progress_dialog_download_now));
        downloadDialog.setProgressStyle(0);
        downloadDialog.setCanceledOnTouchOutside(false);
        // Only a false flag is applied. With true, the dialog keeps its default cancelable state,
        // so back can close it, while touches outside never do.
        if (!cancelable) {
            downloadDialog.setCancelable(false);
        }
        downloadDialog.show();
    }

    public static void showLoading(Activity activity, String message) {
        showLoadingDialog(activity, message, true);
    }

    public static void showLoadingDialog(Activity activity, String message, boolean cancelable) {
        dismissLoadingDialog();
        loadingDialog = new ProgressDialog(activity);
        if (!TextUtils.isEmpty(message)) {
            loadingDialog.setMessage(message);
        }
        loadingDialog.setProgressStyle(0);
        loadingDialog.setCanceledOnTouchOutside(false);
        if (!cancelable) {
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }
}
