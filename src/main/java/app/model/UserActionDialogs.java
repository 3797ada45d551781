/*
 * Shows confirmation and report dialogs for another user and carries out the chosen action through
 * a LoaderManager loader. Each positive action creates one of three callback objects. The callback
 * builds its loader and shows a progress dialog at once, then hands that loader to restartLoader
 * through onCreateLoader. When the loader finishes, the callback destroys it, dismisses the
 * progress dialog and shows a result dialog. After a successful block, or a successful report with
 * the block box checked, it also deletes the stored messages with that user.
 */
package app.model;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.MessageRepository;
import app.dialog.ErrorDialogBuilder;
import app.dialog.OkCancelDialogBuilder;
import app.dialog.ReportDialog;
import app.loader.BlockUserLoader;
import app.loader.BoardMessageReportLoader;
import app.loader.UserReportLoader;
import app.model2.UserProfile;
import app.report.ReportReason;
import app.report.UserReportType;
import app.util.ProgressDialogs;

import java.util.Arrays;

import jp.garlero.R;

public class UserActionDialogs {
    /**
     * Nothing is sent until the user confirms. Every block request uses loader id 10, and
     * restartLoader replaces any block loader still running under that id.
     */
    public static void showBlockConfirm(final AppCompatActivity activity, final UserProfile user) {
        (new OkCancelDialogBuilder(activity, activity.getString(R.string.user_confirm_title), activity.getString(R.string.user_block_confirm, user.username), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LoaderManager.getInstance(activity).restartLoader(10, null, new BlockLoaderCallbacks(user.id, activity, user));
            }
        }, null)).show();
    }

    /**
     * Passes null where showReportWithBlockDialog passes its check label. The checked flag from
     * onSubmit is not used here, and the report goes under loader id 55 with only the user id,
     * text and reason.
     */
    public static void showReportDialog(final AppCompatActivity activity, final long userId) {

        AlertDialog dialog = new ReportDialog(activity, activity.getString(R.string.dialog_report_title), null, activity.getString(R.string.dialog_report_violate_type_title), Arrays.asList(UserReportType.values()), activity.getString(R.string.dialog_report_input_info), activity.getString(R.string.input_double_btn_hint), null, activity.getString(R.string.dialog_send_board_message_negative_button), activity.getString(R.string.dialog_call_phone_bug_report_positive_button), new ReportDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit(String message, boolean checked, ReportReason reason) {
                // Only UserReportType reasons are sent; any other reason type closes the dialog
                // without a request or any message.
                if (reason instanceof UserReportType) {
                    LoaderManager loaderManager = LoaderManager.getInstance(activity);
                    ReportLoaderCallbacks callbacks = new ReportLoaderCallbacks(activity, userId, message, (UserReportType) reason);
                    loaderManager.restartLoader(55, null, callbacks);
                }

            }
        });
        dialog.show();
        Window window = dialog.getWindow();
        // getWindow can return null; in that case the dialog keeps its default background.
        if (window != null) {
            window.setBackgroundDrawable(activity.getDrawable(R.drawable.shape_rounded_corners_white));
        }
    }

    /**
     * Same form as showReportDialog plus a check label. The box state reaches
     * ReportBlockLoaderCallbacks as blockAfterReport and goes to UserReportLoader, using loader id
     * 9, which is separate from the block (10) and plain report (55) ids.
     */
    public static void showReportWithBlockDialog(final AppCompatActivity activity, final UserProfile user) {

        AlertDialog dialog = new ReportDialog(activity, activity.getString(R.string.dialog_report_title), null, activity.getString(R.string.dialog_report_violate_type_title), Arrays.asList(UserReportType.values()), activity.getString(R.string.dialog_report_input_info), activity.getString(R.string.input_double_btn_hint), activity.getString(R.string.dialog_report_input_check), activity.getString(R.string.dialog_send_board_message_negative_button), activity.getString(R.string.dialog_call_phone_bug_report_positive_button), new ReportDialog.Callback() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onSubmit(String message, boolean checked, ReportReason reason) {
                if (reason instanceof UserReportType) {
                    LoaderManager loaderManager = LoaderManager.getInstance(activity);
                    ReportBlockLoaderCallbacks callbacks = new ReportBlockLoaderCallbacks(activity, user, message, checked, (UserReportType) reason);
                    loaderManager.restartLoader(9, null, callbacks);
                }

            }
        });

        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(activity.getDrawable(R.drawable.shape_rounded_corners_white));
        }
    }

    /**
     * Builds one BlockUserLoader in its constructor and returns that same instance from
     * onCreateLoader, so each callback object serves exactly one request.
     */
    private static class BlockLoaderCallbacks implements LoaderManager.LoaderCallbacks<BlockUserLoader.BlockUserResult> {
        private BlockUserLoader loader;
        private ProgressDialog progressDialog;
        private AppCompatActivity activity;
        private UserProfile user;

        public BlockLoaderCallbacks(Long userId, AppCompatActivity activity, UserProfile user) {
            this.loader = new BlockUserLoader(activity, userId);
            this.activity = activity;
            this.user = user;
            // The progress dialog is shown during construction, just before restartLoader runs,
            // and stays up until onLoadFinished dismisses it.
            this.progressDialog = ProgressDialogs.createDialog(activity, null, false);
            this.progressDialog.show();
        }

        @Override
        public Loader<BlockUserLoader.BlockUserResult> onCreateLoader(int id, Bundle args) {
            return this.loader;
        }

        @Override
        public void onLoadFinished(Loader<BlockUserLoader.BlockUserResult> loader, BlockUserLoader.BlockUserResult data) {
            AppCompatActivity activity = this.activity;
            LoaderManager loaderManager = LoaderManager.getInstance(activity);
            int loaderId = loader.getId();
            // Destroying the finished loader stops LoaderManager from handing the same result back
            // to these callbacks later, which would show the result dialog a second time.
            loaderManager.destroyLoader(loaderId);
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                // Cleared after dismissal so a repeated onLoadFinished does not dismiss it again.
                this.progressDialog = null;
            }

            AlertDialog.Builder builder;
            if (!data.success) {
                String title = activity.getString(R.string.user_alert_title_failure);
                String message = activity.getString(R.string.user_block_alert_failure);
                builder = new ErrorDialogBuilder(activity, title, message, null);
            } else {
                // Stored messages with the blocked user are removed only when the result reports
                // success; on failure the local conversation stays as it was.
                MessageRepository repository = new MessageRepository(activity);
                repository.deleteMessagesWithPartner(this.user.id);
                String s = activity.getString(R.string.user_block_alert_success);
                // ErrorDialogBuilder also serves as the success notice, with a null title and the
                // success text.
                builder = new ErrorDialogBuilder(activity, null, s, null);
            }

            builder.show();
        }

        @Override
        public void onLoaderReset(Loader<BlockUserLoader.BlockUserResult> loader) {
        }
    }

    /**
     * Reports a user through UserReportLoader. It keeps blockAfterReport so it can decide after
     * the result whether to delete the local conversation.
     */
    private static class ReportBlockLoaderCallbacks implements LoaderManager.LoaderCallbacks<UserReportLoader.UserReportResult> {
        private UserReportLoader loader;
        private AppCompatActivity activity;
        private ProgressDialog progressDialog;

        private boolean blockAfterReport;
        private UserProfile user;

        public ReportBlockLoaderCallbacks(AppCompatActivity activity, UserProfile user, String message, boolean blockAfterReport, UserReportType reportType) {
            this.loader = new UserReportLoader(activity, user.id, message, blockAfterReport, reportType);
            this.activity = activity;
            this.progressDialog = ProgressDialogs.createDialog(activity, null, false);
            this.progressDialog.show();
            this.blockAfterReport = blockAfterReport;
            this.user = user;
        }

        @Override
        public Loader<UserReportLoader.UserReportResult> onCreateLoader(int id, Bundle args) {
            return this.loader;
        }

        @Override
        public void onLoadFinished(Loader<UserReportLoader.UserReportResult> loader, UserReportLoader.UserReportResult data) {
            AppCompatActivity activity = this.activity;
            LoaderManager loaderManager = LoaderManager.getInstance(activity);
            int loaderId = loader.getId();
            loaderManager.destroyLoader(loaderId);
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }

            AlertDialog.Builder builder;
            if (!data.success) {
                String title = activity.getString(R.string.user_alert_title_failure);
                String message = activity.getString(R.string.user_report_alert_failure);
                builder = new ErrorDialogBuilder(activity, title, message, null);
            } else {
                // With the box unchecked, a successful report leaves the stored messages untouched
                // and only shows the success text.
                if (blockAfterReport) {
                    new MessageRepository(activity).deleteMessagesWithPartner(this.user.id);
                }

                String s = activity.getString(R.string.user_report_alert_success);
                builder = new ErrorDialogBuilder(activity, null, s, null);
            }

            builder.show();
        }

        @Override
        public void onLoaderReset(Loader<UserReportLoader.UserReportResult> loader) {
        }
    }

    /**
     * Sends the plain report through BoardMessageReportLoader with the user id. On success it
     * shows the board-report completion text and deletes nothing locally.
     */
    private static class ReportLoaderCallbacks implements LoaderManager.LoaderCallbacks<BoardMessageReportLoader.BoardMessageReportResult> {
        private BoardMessageReportLoader loader;
        private ProgressDialog progressDialog;
        private AppCompatActivity activity;

        public ReportLoaderCallbacks(AppCompatActivity activity, long userId, String message, UserReportType reportType) {
            this.loader = new BoardMessageReportLoader(activity, userId, message, reportType);
            this.activity = activity;
            this.progressDialog = ProgressDialogs.createDialog(activity, null, false);
            this.progressDialog.show();
        }

        @Override
        public Loader<BoardMessageReportLoader.BoardMessageReportResult> onCreateLoader(int id, Bundle args) {
            return this.loader;
        }

        @Override
        public void onLoadFinished(Loader<BoardMessageReportLoader.BoardMessageReportResult> loader, BoardMessageReportLoader.BoardMessageReportResult data) {
            AppCompatActivity activity = this.activity;
            LoaderManager loaderManager = LoaderManager.getInstance(activity);
            int loaderId = loader.getId();
            loaderManager.destroyLoader(loaderId);
            if (this.progressDialog != null) {
                this.progressDialog.dismiss();
                this.progressDialog = null;
            }

            AlertDialog.Builder builder;
            if (!data.success) {
                String title = activity.getString(R.string.user_alert_title_failure);
                String s = activity.getString(R.string.user_report_alert_failure);
                builder = new ErrorDialogBuilder(activity, title, s, null);
            } else {
                String s = activity.getString(R.string.dialog_report_board_complete);

                builder = new ErrorDialogBuilder(activity, null, s, null);
            }

            builder.show();
        }

        @Override
        public void onLoaderReset(Loader<BoardMessageReportLoader.BoardMessageReportResult> loader) {
        }
    }
}
