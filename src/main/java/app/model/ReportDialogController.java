/*
 * Runs the flow for reporting a story's sub-content. showReportDialog collects a report type,
 * comment and notify flag, then calls submitReport. submitReport runs a ReportUserContentLoader
 * through LoaderManager and reports progress to a ReportCallback. ReportSubmitListener is the
 * usual callback: it shows a progress dialog when the load starts, hides it when the load ends,
 * and then shows a success message or an error dialog. The error dialog's retry action resubmits
 * with the same arguments and the same listener. The activity is held weakly, and the progress
 * dialog lives in a field shared by showDialog and dismissDialog.
 */
package app.model;

import kotlin.jvm.internal.Intrinsics;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.MessageRepository;
import app.dialog.ConfirmDialogBuilder;
import app.dialog.ErrorDialogBuilder;
import app.dialog.ReportDialog;
import app.model2.SubContent;
import app.movie.content.ReportUserContentLoader;
import app.util.ProgressDialogs;

import java.lang.ref.WeakReference;

import jp.garlero.R;

import app.report.ReportReason;
import app.report.ReportType;

public final class ReportDialogController {
  /**
   * Weak so this controller does not keep a finished activity alive; each method that reads it
   * returns early once it is cleared.
   */
  @NonNull
  private final WeakReference<AppCompatActivity> activityRef;
  /**
   * Progress dialog, created on first showDialog and reused across submissions until dismissDialog
   * sets it to null.
   */
  private Dialog dialog;

  public ReportDialogController(AppCompatActivity activity) {
    this(new WeakReference<AppCompatActivity>(activity));
  }

  public ReportDialogController(@NonNull WeakReference<AppCompatActivity> activityWR) {
    this.activityRef = activityWR;
  }

  /**
   * When the activity is gone or destroyed this returns before touching the field, so the old
   * dialog reference is kept.
   */
  private void dismissDialog() {
    AppCompatActivity activity = this.activityRef.get();
    if (activity == null || activity.isDestroyed()) {
      return;
    }

    Dialog currentDialog = dialog;
    if (currentDialog != null) {
      currentDialog.dismiss();
    }
    this.dialog = null;
  }

  /**
   * Creates the progress dialog through ProgressDialogs on first use and stores it; the null check
   * below covers createDialog returning null.
   */
  private void showDialog() {
    AppCompatActivity activity = this.activityRef.get();
    if (activity == null) {
      return;
    }

    if (activity.isDestroyed()) {
      return;
    }

    Dialog currentDialog = this.dialog;
    if (currentDialog == null) {
      currentDialog = ProgressDialogs.createDialog(activity, null, false);
      this.dialog = currentDialog;
    }

    if (currentDialog != null) {
      currentDialog.show();
    }

  }

  /**
   * Uses the activity passed in rather than the weak reference, and calls onSubmitStarted before
   * the loader starts. restartLoader with the fixed id 128 replaces any earlier loader with that
   * id, so a retry always starts a new request.
   */
  public void submitReport( AppCompatActivity activity,  final SubContent.StoriesContent stories,  final ReportType reportType,  final String comment, final Boolean notifyFlag,  ReportCallback listener) {
    final ReportCallback listener2 = listener;

      if (activity.isDestroyed()) {
         return;
      }

      if (listener2 != null) {
         listener.onSubmitStarted();
      }

      LoaderManager manager = LoaderManager.getInstance(activity);
      LoaderManager.LoaderCallbacks<ReportUserContentLoader.ReportResult> loaderCallbacks = new LoaderManager.LoaderCallbacks<ReportUserContentLoader.ReportResult>() {
        // Destroys the loader first so LoaderManager won't deliver this cached result again, for
        // example after the activity is recreated.
        public void onLoadFinished( Loader<ReportUserContentLoader.ReportResult> loader, ReportUserContentLoader.ReportResult result) {
          Intrinsics.checkParameterIsNotNull(loader, "loader");
            if (activity.isDestroyed()) {
              return;
            }

          LoaderManager.getInstance(activity).destroyLoader(loader.getId());
          // A null result counts as a failure.
          boolean succeeded = result != null && result.getSucceeded();
          if (succeeded) {
            // areEqual handles a null Boolean; only an explicit true deletes the stored messages
            // with the content owner.
            if (Intrinsics.areEqual(notifyFlag, (Object) true)) {
              new MessageRepository(activity).deleteMessagesWithPartner(stories.getContentOwner().id);
            }

            stories.getSubContent().setAlreadyReport(true);
            if (listener2 != null) {
              listener2.onSubmitFinished(result);
            }
          } else {
            // Code 40200 means the content was already reported, so it is marked reported just as
            // on success. getSucceeded is still false, though, so ReportSubmitListener shows the
            // "already reported" error dialog. Example: a result with succeeded false and code
            // 40200 sets alreadyReport to true, then the listener shows that message with an OK
            // button and no retry.
            boolean alreadyReported = result != null && result.getResultCode() == 40200;
            if (!alreadyReported) {
              if (listener2 != null) {
                listener2.onSubmitFinished(result);
              }
            } else{
              stories.getSubContent().setAlreadyReport(true);
              if (listener2 != null) {
                listener2.onSubmitFinished(result);
              }
            }
          }
      }

        public Loader<ReportUserContentLoader.ReportResult> onCreateLoader(int id, Bundle args) {
          // The loader request is built from the sub-content's id and type plus the user's choices
          // captured by this callback.
          return new ReportUserContentLoader(activity, stories.getSubContent().getId(), stories.getSubContent().getType(), reportType, comment, notifyFlag);
        }

        public void onLoaderReset( Loader<ReportUserContentLoader.ReportResult> loader) {
          Intrinsics.checkParameterIsNotNull(loader, "loader");
        }
      };
      // No argument Bundle is needed because onCreateLoader reads everything from the captured
      // final parameters.
      manager.restartLoader(128, null, loaderCallbacks);
    }

  /**
   * Maps server result codes to messages. 40100 (own content), 40200 (already reported) and 40400
   * (deleted) show an OK button and drop the retry listener. 50000 shows an internal-error message
   * with a Retry button that keeps the listener. Any other code, or null, keeps the network-error
   * message and shows Retry. Example: a null result gives errorResultCode null, so the network
   * message appears with Retry.
   */
  public final void showErrorDialog(Integer errorResultCode, DialogInterface.OnClickListener retryListener) {
    AppCompatActivity activity = this.activityRef.get();
    if (activity == null) {
      return;
    }

    String title = activity.getString(R.string.dialog_common_title_err);
    String message = activity.getString(R.string.dialog_common_message_network_err);
    String btnLabel = activity.getString(R.string.dialog_common_ok);
    if (errorResultCode != null && errorResultCode == 40100) {
      message = activity.getString(R.string.sub_content_report_error_own_content);
      retryListener = null;
    } else {
      if (errorResultCode != null && errorResultCode == 40200) {
        message = activity.getString(R.string.sub_content_report_error_already_reported);
        retryListener = null;
      } else {
        if (errorResultCode != null && errorResultCode == 40400) {
          message = activity.getString(R.string.sub_content_report_error_already_deleted);
          retryListener = null;
        } else {
          if (errorResultCode != null && errorResultCode == 50000) {
            message = activity.getString(R.string.sub_content_report_error_internal_error);
            btnLabel = activity.getString(R.string.button_common_retry);
          } else { btnLabel = activity.getString(R.string.button_common_retry); }
        }
      }
    }

    final ConfirmDialogBuilder builder = new ConfirmDialogBuilder(activity, title, message, btnLabel, retryListener);
    builder.show();
  }


  /**
   * Offers every ReportType value as a violation option and passes null as the dialog's second
   * text argument.
   */
  public void showReportDialog( final SubContent.StoriesContent stories) {
    final AppCompatActivity activity = this.activityRef.get();
    if (activity == null) {
      return;
    }

    if (activity.isDestroyed()) {
      return;
    }

    String violateTypeTitle = activity.getString(R.string.sub_content_report_sub_content_violate_type_title);
    String reasonTitle = activity.getString(R.string.sub_content_report_sub_content_input_title);
    String reasonHint = activity.getString(R.string.sub_content_report_sub_content_input_hint);
    String blockTitle = activity.getString(R.string.sub_content_report_sub_content_check_box_title);
    String negativeBtnTitle = activity.getString(R.string.dialog_common_cancel);
    String positiveBtnTitle = activity.getString(R.string.sub_content_report_sub_content_positive_btn_title);
    final AlertDialog dialog = new ReportDialog(activity, activity.getString(R.string.sub_content_report_sub_content_title), null, violateTypeTitle, kotlin.collections.ArraysKt.toList(ReportType.values()), reasonTitle, reasonHint, blockTitle, negativeBtnTitle, positiveBtnTitle, new ReportDialog.Callback() {

      public void onCancel() {
      }

      public void onSubmit( String comment,  boolean notifyFlag,  ReportReason reportReason) {
        // Only ReportType reasons are submitted; any other ReportReason passes through without
        // effect. A new ReportSubmitListener captures the arguments so a retry can send the same
        // request again.
        if (reportReason instanceof ReportType) {
          submitReport(activity, stories, (ReportType) reportReason, comment,
           notifyFlag, new ReportSubmitListener(stories, (ReportType) reportReason, comment, notifyFlag));
        }
      }
    });

    dialog.show();
    // The window background is set after show(); getWindow() may return null, hence the check.
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawableResource(R.drawable.shape_rounded_corners_white);
    }

  }

  /**
   * onSubmitStarted fires before the loader starts; onSubmitFinished receives the loader's result,
   * which may be null.
   */
  public interface ReportCallback {
    void onSubmitStarted();

    void onSubmitFinished(ReportUserContentLoader.ReportResult result);
  }

  public final class ReportSubmitListener implements ReportDialogController.ReportCallback {
    private final SubContent.StoriesContent stories;
    private final ReportType reportType;
    private final String comment;
    private final Boolean notifyFlag;

    public ReportSubmitListener( SubContent.StoriesContent stories,  ReportType reportType,  String comment, Boolean notifyFlag) {
      super();
      Intrinsics.checkParameterIsNotNull(stories, "stories");
      Intrinsics.checkParameterIsNotNull(reportType, "reportType");
      this.stories = stories;
      this.reportType = reportType;
      this.comment = comment;
      this.notifyFlag = notifyFlag;
    }

    public void onSubmitStarted() {
      ReportDialogController.this.showDialog();
    }

    /**
     * Hides the progress dialog, then shows a success message or an error dialog. The retry button
     * calls submitReport with this same listener, so a retry runs the same cycle of progress,
     * result and dialog again. If the activity is null or destroyed, nothing is shown.
     */
    public void onSubmitFinished(final ReportUserContentLoader.ReportResult result) {
      AppCompatActivity activity = ReportDialogController.this.activityRef.get();
      if (activity != null) {

        if (activity.isDestroyed()) {
          return;
        }

        ReportDialogController.this.dismissDialog();
        boolean isSuccess = result != null && result.getSucceeded();
        Integer errorCode = null;
        if (isSuccess) {
          new ErrorDialogBuilder(activity, (String) null, activity.getString(R.string.sub_content_report_success), null).show();
        } else {
          if (result != null) {
            errorCode = result.getResultCode();
          }

          ReportDialogController.this.showErrorDialog(errorCode, new DialogInterface.OnClickListener() {

            public final void onClick(DialogInterface dialogInterface, int i) {
              submitReport(activity, ReportDialogController.ReportSubmitListener.this.stories, ReportDialogController.ReportSubmitListener.this.reportType,
               ReportDialogController.ReportSubmitListener.this.comment, ReportDialogController.ReportSubmitListener.this
               .notifyFlag, ReportDialogController.ReportSubmitListener.this);
            }
          });
        }

      }

    }
  }
}
