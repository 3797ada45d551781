/*
 * Decides whether to ask for a store review after an interaction with another user, showing an
 * in-app pre-review dialog first when a preference flag is set. requestReview runs its checks in
 * order: Japan only, not in review, activity alive, a non-null user whose id is not 1, and, when a
 * cached current user with an id exists, a positive countReceivedMessages or a true hasSentWink
 * for this user. It then either shows the pre-review dialog or checks the seven-day spacing and
 * starts the review request. Showing the dialog clears its flag, and the dismiss listener calls
 * requestReview again, so the dialog comes first and the store review on the next pass.
 */
package app.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import app.database.MessageRepository;
import app.dialog.ImageDialog;
import app.model.UserSession;
import app.model2.UserProfile;
import app.util2.DateUtils;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.util.Date;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

public final class ReviewPrompt {

  /**
   * ReviewHelper's constructor is private, so this is the only instance.
   */
  public static final ReviewHelper instance = new ReviewHelper();

  public static final class ReviewHelper {

    private ReviewHelper() {
    }

    public final void requestReview(final Activity activity,
        final UserProfile user) {

      // 日本限定
      if (!CustomApplication.isInJapan()) {
        return;
      }
      // 審査中は除外
      if (CustomApplication.isInReview()) {
        return;
      }
      // アプリがすでに破棄されている
      if (activity.isDestroyed()) {
        return;
      }
      // ユーザーがnull
      if (user == null) {
        return;
      }
      Long userId = user.id;
      // The null check comes first because == 1L unboxes the Long.
      if (userId != null && userId == 1L) {
        return;
      }
      UserProfile currentUser = UserSession.getCachedUser();
      // With no cached user or no user id, the message and wink check is skipped and the flow
      // continues.
      if (currentUser != null) {
        Number currentUserId = currentUser.id;
        if (currentUserId != null) {
          MessageRepository repository = new MessageRepository(CustomApplication.appContext);
          if ((repository.countReceivedMessages(currentUserId.longValue(), user.id) <= 0)
              && (!repository.hasSentWink(user.id))) {
            return;
          }
        }
      }

      // 事前レビューダイアログの表示
      boolean isShown = showPreReviewDialog(activity, user);
      // When the dialog is shown, the store review is reached later through ReviewDismissListener,
      // not here.
      if (isShown) {
        return;
      }

      SharedPreferences pref = CustomApplication.appContext
          .getSharedPreferences("postme_pref", 0);
      if (!isReviewDue(pref)) {
        return;
      }

      ReviewManager manager = ReviewManagerFactory.create(activity);
      Task<com.google.android.play.core.review.ReviewInfo> request = manager.requestReviewFlow();
      request.addOnCompleteListener(
          new ReviewFlowListener<>(manager, activity, pref));
    }

    /**
     * Due when no time is stored yet (0) or when DateUtils.daysBetween from the stored time to now
     * is 7 or more; for example, 3 days gives false and 8 days gives true.
     */
    private boolean isReviewDue(SharedPreferences pref) {
      long lastShownTime = pref.getLong("SHOW_GENUINE_REVIEW_TIME", 0L);
      long diffOneWeek = 0L;
      if (lastShownTime > 0L) {
        Long diffOneDay = DateUtils.daysBetween(new Date(lastShownTime), new Date());
        diffOneWeek = diffOneDay;
      }
      boolean isUnderOneWeek = diffOneWeek >= 7;
      // 初回（表示時刻が0）または前回表示から7日以上経過
      return lastShownTime == 0L || isUnderOneWeek;
    }

    /**
     * 事前レビューダイアログを表示します
     *
     * @param activity 画面
     * @return 表示済フラグ
     */
    private boolean showPreReviewDialog(final Activity activity,
        final UserProfile user) {

      // アプリがすでに破棄されている
      if (activity.isDestroyed()) {
        return false;
      }

      // 事前レビューの呼び出し状態を取得する
      if (!isDetailDialogShown()) {
        return false;
      }

      String title = CustomApplication.appContext
          .getString(R.string.app_detail_dialog_before_review_title);

      Drawable drawable = ContextCompat.getDrawable(CustomApplication.appContext,
          R.drawable.pre_review_header_image);

      String message = CustomApplication.appContext.getString(
          R.string.app_detail_dialog_before_review_message,
          CustomApplication.appContext.getString(R.string.app_name_in_japanese));

      String positiveLabel = CustomApplication.appContext
          .getString(R.string.dialog_common_ok);

      Dialog dialog = new ImageDialog(activity, title, drawable,
          message, positiveLabel, null, null);

      // ダイアログクローズ後にGoogleRatingが呼ばれる
      dialog.setOnDismissListener(new ReviewDismissListener(activity, user));

      dialog.show();
      // Clearing the flag is what lets the call from the dismiss listener skip this dialog;
      // without it, each dismissal would open the dialog again.
      setDetailDialogShown(false);
      return true;
    }

    /**
     * 事前レビューダイアログを表示するか設定します。
     *
     * @param isShown true:表示する
     */
    public final void setDetailDialogShown(boolean isShown) {
      CustomApplication.appContext
          .getSharedPreferences("postme_pref", 0)
          .edit()
          .putBoolean("IS_SHOW_APP_DETAIL_DIALOG_BEFORE_REVIEW", isShown)
          .apply();
    }

    // 事前にレビューの詳細ダイアログの表示の有無を取得します。
    private boolean isDetailDialogShown() {
      return CustomApplication.appContext.getSharedPreferences("postme_pref", 0)
          .getBoolean("IS_SHOW_APP_DETAIL_DIALOG_BEFORE_REVIEW", false);
    }
  }
}
