/*
 * Runs the stamp send started by StampListCache.sendStamp and handles its result. On success it
 * records the sent stamp with the message's sent date, rebuilds the cached category list so the
 * latest-sent category includes that stamp, updates the cached user's points and calls onSent. On
 * a 402 error it updates the points, shows the shortage dialog and reports onFinished(true). Any
 * other failure shows a retry dialog whose positive button calls sendStamp again with the same
 * arguments, and then reports onFinished(false).
 */
package app.model;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.model2.UserProfile;
import app.database.LatestSentStampStore;
import app.dialog.ConfirmDialog;

import stamps.SendStampLoader;

import mail.MailMessage;

import java.util.Date;
import java.util.List;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

import stamp.Stamp;
import stamp.StampCategory;

public final class SendStampLoaderCallbacks implements LoaderManager.LoaderCallbacks<SendStampLoader.SendStampResult> {
  final FragmentActivity activity;
  final Long stampUserId;
  final Stamp stampData;
  final ProgressDialog progressDialog;
  final StampListCache.SendResultListener listener;
  final LatestSentStampStore latestSentStampStore;

  SendStampLoaderCallbacks(FragmentActivity activity, Long stampUserId, Stamp stampData, ProgressDialog progressDialog, StampListCache.SendResultListener listener, LatestSentStampStore latestSentStampStore) {
    this.activity = activity;
    this.stampUserId = stampUserId;
    this.stampData = stampData;
    this.progressDialog = progressDialog;
    this.listener = listener;
    this.latestSentStampStore = latestSentStampStore;
  }

  @Override
  public Loader<SendStampLoader.SendStampResult> onCreateLoader(int id, @Nullable Bundle args) {
    // A null id becomes -1 instead of being unboxed; sendStamp already returns early for null ids.
    long userId = stampUserId != null ? stampUserId : -1L;
    // stampData must be non-null here; sendStamp returns before creating this callback when it is
    // null.
    return new SendStampLoader(activity, userId, stampData.getId());
  }

  @Override
  public void onLoadFinished(Loader<SendStampLoader.SendStampResult> loader, @Nullable SendStampLoader.SendStampResult data) {
    if (activity.isDestroyed()) return;
    // Destroying the loader lets the next restartLoader with the same id start a fresh send
    // instead of delivering this result again.
    LoaderManager.getInstance(activity).destroyLoader(loader.getId());
    ProgressDialog pd = progressDialog;
    // The progress dialog is dismissed before any result dialog appears, so it never stays on
    // screen underneath one.
    if (pd != null) pd.dismiss();
    if (data != null && data.isSuccess()) {
      LatestSentStampStore bridge = latestSentStampStore;
      if (bridge != null) {
        Stamp stamp = stampData;
        MailMessage msg = data.getMessage();
        Date date = msg != null ? msg.getSentDate() : null;
        // When the response has no message or no sent date, the current time is recorded instead.
        bridge.insert(stamp, date != null ? date : new Date());
      }
      StampListCache cache = StampListCache.INSTANCE;
      List<StampCategory> existing = cache.getCategories();
      if (existing != null) {
        // Only a list that is already cached is rebuilt; with nothing cached, the next
        // loadCategories goes through the loader and picks up the new stamp then.
        StampListCache.prepareCategories(cache, existing, latestSentStampStore);
      }
      // Points from the response overwrite the cached balance, so the local pre-check in sendStamp
      // works from the server's value.
      if (data.getPointNum() != null) {
        UserProfile user = UserSession.getCachedUser();
        if (user != null) user.pointNum = data.getPointNum();
        UserSession.saveUser(user);
      }
      StampListCache.SendResultListener l = listener;
      if (l != null) l.onSent(data.getMessage());
    } else {
      String errTitle = CustomApplication.appContext.getString(R.string.stamp_error_send_title);
      StampListCache cache = StampListCache.INSTANCE;
      String errMsg = StampListCache.accessSendErrorMessage(cache, data != null ? data.getErrorCode() : null);
      // Error code 402 is treated as a point shortage; it gets the shortage-and-store dialog
      // instead of the retry dialog.
      boolean insufficient = data != null && data.getErrorCode() == 402;
      if (insufficient && data != null && data.getPointNum() != null) {
        UserProfile user = UserSession.getCachedUser();
        if (user != null) user.pointNum = data.getPointNum();
        UserSession.saveUser(user);
      }
      if (insufficient) {
        StampListCache.accessShowStarShortageDialog(cache, activity, data != null ? data.getPointNum() : null);
        StampListCache.SendResultListener l = listener;
        if (l != null) l.onFinished(true);
      } else {
        new ConfirmDialog(
                activity,
                errTitle,
                errMsg,
                CustomApplication.appContext.getString(R.string.button_common_retry),
                CustomApplication.appContext.getString(R.string.dialog_common_cancel),
                new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    // The retry goes through sendStamp, so it is still subject to the 500 ms guard
                    // and the local point check.
                    StampListCache.INSTANCE.sendStamp(activity, stampUserId, stampData, latestSentStampStore, listener);
                  }
                },
                null
        ).show();
        StampListCache.SendResultListener l = listener;
        // onFinished(false) is called right after the dialog appears, not after the user chooses
        // retry or cancel.
        if (l != null) l.onFinished(false);
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<SendStampLoader.SendStampResult> loader) {
  }
}
