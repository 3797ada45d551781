/*
 * Holds the activity and user used for the pre-review dialog. Because showing that dialog cleared
 * its flag, the repeated requestReview skips the dialog and goes on to the store review checks.
 */
package app.util;

import android.app.Activity;
import android.content.DialogInterface;

import app.model2.UserProfile;

/**
 * 事前レビューダイアログを閉じた後にレビュー依頼を再度行います。
 */
final class ReviewDismissListener implements DialogInterface.OnDismissListener {

  final Activity activity;
  final UserProfile user;

  ReviewDismissListener(Activity activity, UserProfile user) {
    this.activity = activity;
    this.user = user;
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    ReviewPrompt.instance.requestReview(activity, user);
  }
}
