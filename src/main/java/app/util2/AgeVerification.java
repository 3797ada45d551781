/*
 * Decides from stored preferences whether the user must still pass age verification: true only
 * when the stored flag is set and the status is neither approved nor pending while the app is
 * launch-ready.
 */
package app.util2;

import android.content.Context;
import android.content.SharedPreferences;

import app.model3.ApprovalStatus;

import jp.garlero.util.app.CustomApplication;

public class AgeVerification {
    public static boolean isAgeVerificationNeeded() {
        SharedPreferences preferences = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
        boolean needsAgeVerification = preferences.getBoolean("needs_age_verification", false);
        if (!needsAgeVerification) {
            return false;
        }
        // No stored status counts as unapproved, so a flagged user with no saved status needs
        // verification.
        int status = preferences.getInt("age_verification_status", ApprovalStatus.UNAPPROVED.getValue());

        if (status == ApprovalStatus.APPROVED.getValue()) return false;

        if (CustomApplication.isLaunchReady() && status == ApprovalStatus.PENDING.getValue()) {
            return false;
        }

        return true;
    }
}
