/*
 * Keeps a daily greeting counter, a threshold and the time of the last greeting in shared
 * preferences, all reached through the singleton companion. isGreetingLimitReached also rolls the
 * day over: when the stored last-greeting time is not today, it zeroes the count and clears the
 * time. Each change to the count or threshold sends a "greeting_update" broadcast so listeners can
 * refresh. saveLastGreetingDate has to be called after sending for the limit to apply, because
 * without a stored time the check never reports a limit.
 */
package app.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.fragment.app.FragmentActivity;

import app.dialog.ErrorDialogBuilder;
import app.util2.DateUtils;

import java.util.Date;

import jp.garlero.R;
import jp.garlero.service.FirstPurchaseRecommendService;
import jp.garlero.util.app.CustomApplication;

/**
 * Tracks the daily greeting count and shows the dialog shown when stars run out.
 */
public final class PointShortageDialog {
    public static final Companion companion = new Companion(null);
    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker constructorMarker) {
            this();
        }

        private final Date getLastGreetingDate() {
            SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            // A null string means no greeting time has been saved yet.
            String lastGreetingDateStr = pref.getString("PREFERENCES_KEY_LAST_SEND_GREETING_DATE", null);
            if (lastGreetingDateStr == null) {
                return null;
            }
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(lastGreetingDateStr, "pref.getString(Preferenc\u2026           ?: return null");
            // Must match what saveLastGreetingDate writes: a Tokyo-time "yyyy-MM-dd HH:mm:ss"
            // string.
            return DateUtils.parseTokyoDateTime(lastGreetingDateStr);
        }

        private final void clearLastGreetingDate() {
            SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.remove("PREFERENCES_KEY_LAST_SEND_GREETING_DATE");
            editor.apply();
        }

        private final void resetGreetingCount() {
            SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("PREFERENCES_KEY_SEND_GREETING_COUNT", 0);
            editor.apply();
            
            Intent greetingUpdate = new Intent("greeting_update");
            CustomApplication.appContext.sendBroadcast(greetingUpdate);
        }

        public final int getGreetingCount() {
            SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            return pref.getInt("PREFERENCES_KEY_SEND_GREETING_COUNT", 0);
        }

        public final int getGreetingThreshold() {
            SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            // Zero, the default, is treated by isGreetingLimitReached as no limit.
            return pref.getInt("PREFERENCES_KEY_THRESHOLD_GREETING_COUNT", 0);
        }

        public final void incrementGreetingCount() {
            SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            // Adds one to the stored count, starting from 0 when none is stored, e.g. 2 becomes 3.
            int count = pref.getInt("PREFERENCES_KEY_SEND_GREETING_COUNT", 0);

            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("PREFERENCES_KEY_SEND_GREETING_COUNT", ++count);
            editor.apply();
            Intent greetingUpdate = new Intent("greeting_update");
            CustomApplication.appContext.sendBroadcast(greetingUpdate);
        }

        public final boolean isGreetingLimitReached() {
            Date lastGreetingDate = getLastGreetingDate();
            if (lastGreetingDate != null) {
                // Greetings from an earlier day no longer count. The reset broadcasts an update
                // and the stored time is removed, so later checks return false until a new time is
                // saved.
                if (!DateUtils.isToday(lastGreetingDate)) {
                    resetGreetingCount();
                    clearLastGreetingDate();
                    return false;
                }
                int threshold = getGreetingThreshold();
                if (threshold == 0) {
                    return false;
                }
                // With threshold 5, a count of 5 or more reaches the limit and a count of 4 does
                // not.
                return threshold <= getGreetingCount();
            }
            return false;
        }

        public final void saveLastGreetingDate(Date lastGreetingDate) {
            // Throws on a null date before anything is written.
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(lastGreetingDate, "date");
            SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            String formatted = DateUtils.formatTokyo(lastGreetingDate, "yyyy-MM-dd HH:mm:ss");
            editor.putString("PREFERENCES_KEY_LAST_SEND_GREETING_DATE", formatted);
            editor.apply();
        }

        public final void showNoStarDialog(FragmentActivity fragmentActivity) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(fragmentActivity, "activity");
            // If the first-purchase recommendation dialog is shown instead, no error dialog
            // appears.
            if (new FirstPurchaseRecommendService(fragmentActivity).showRecommendDialog(
                    FirstPurchaseRecommendService.RecommendType.MAIL)) {
                return;
            }
            // The title is empty and the message resource is formatted with 60. A button click
            // opens the store through StoreDialogListener.
            ErrorDialogBuilder errorDialog = new ErrorDialogBuilder(
                    fragmentActivity,
                    "",
                    fragmentActivity.getString(R.string.greeting_mail_star_empty, 60),
                    new StoreDialogListener(fragmentActivity)
            );

            errorDialog.show();
        }

        public final void setGreetingThreshold(int threshold) {
            SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("PREFERENCES_KEY_THRESHOLD_GREETING_COUNT", threshold);
            editor.apply();
            // Unlike saveLastGreetingDate, a threshold change notifies listeners.
            Intent greetingUpdate = new Intent("greeting_update");
            CustomApplication.appContext.sendBroadcast(greetingUpdate);
        }
    }
}
