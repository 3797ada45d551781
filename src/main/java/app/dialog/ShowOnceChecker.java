/*
 * Decides whether a show-once prompt should appear, using two preference keys that are only read
 * here and must be written elsewhere. With skipInternational set, review mode or being outside
 * Japan always gives false.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import app.util2.DateUtils;
import jp.garlero.util.app.CustomApplication;

public class ShowOnceChecker {
    public static boolean shouldShowOnce(Activity activity, String showOnceKey, String shownAtKey, boolean skipInternational) {
        if (skipInternational && (CustomApplication.isInReview() || !CustomApplication.isInJapan())) return false;

        SharedPreferences preferences = activity.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        boolean calledOnce = preferences.getBoolean(showOnceKey, false);
        if (!calledOnce) {
            long lastShowAt = preferences.getLong(shownAtKey, -1);
            // A value of -1 means the prompt was never shown. For example, a timestamp from
            // yesterday gives true, one from earlier today gives false, and a set once flag gives
            // false either way.
            if (lastShowAt == -1 || !DateUtils.isTodayLocal(new Date(lastShowAt))) return true;
        }
        return false;
    }
}
