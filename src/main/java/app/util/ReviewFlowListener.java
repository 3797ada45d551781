/*
 * Handles the result of requestReviewFlow. On success it launches the in-app review flow on the
 * held activity, and when that flow succeeds it stores the current time, which isReviewDue reads
 * to keep reviews at least seven days apart.
 */
package app.util;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.util.Date;

final class ReviewFlowListener<ResultT> implements OnCompleteListener<ReviewInfo> {

  final ReviewManager reviewManager;
  final Activity activity;
  final SharedPreferences preferences;

  ReviewFlowListener(
      ReviewManager reviewManager,
      Activity activity,
      SharedPreferences preferences) {
    this.reviewManager = reviewManager;
    this.activity = activity;
    this.preferences = preferences;
  }

  @Override
  public final void onComplete(Task<ReviewInfo> task) {
    // A failed request or flow stores no time, so a later requestReview may try again.
    if (task.isSuccessful()) {
      Object result = task.getResult();
      ReviewInfo reviewInfo = (ReviewInfo) result;
      Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
      flow.addOnCompleteListener(new OnCompleteListener<Void>() {

        @Override
        public final void onComplete(Task<Void> it) {
          if (it.isSuccessful()) {
            preferences.edit()
                .putLong("SHOW_GENUINE_REVIEW_TIME",
                        new Date().getTime())
                .apply();
          }
        }
      });
    }
  }
}
