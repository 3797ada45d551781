/*
 * Decides whether the session user's profile is filled in, item by item, reading the user from
 * UserSession's cache. isProfileComplete checks seven items in a fixed order and stops at the
 * first incomplete one. Each check goes through checkRowComplete, which can also accept raw local
 * field values when asked.
 */
package app.model;

import android.content.Context;

import androidx.annotation.NonNull;

import app.model.gender.ProfileItem;
import app.model2.UserProfile;

public class ProfileCompletionChecker {

    public ProfileCompletionChecker(@SuppressWarnings("unused") final Context context) {

    }


    /**
     * True only if all seven items pass. The order only decides which check runs first.
     */
    public boolean isProfileComplete() {
        if (!isRowComplete(ProfileItem.PR))
            return false;
        if (!isRowComplete(ProfileItem.USE_TIME))
            return false;
        if (!isRowComplete(ProfileItem.PERSONALITY))
            return false;
        if (!isRowComplete(ProfileItem.JOB))
            return false;
        if (!isRowComplete(ProfileItem.USER_ATTRIBUTE))
            return false;
        if (!isRowComplete(ProfileItem.STYLE))
            return false;
        return isRowComplete(ProfileItem.CHARM_POINT);
    }

    /**
     * Strict check: only getter values count, and PR needs at least 30 characters.
     */
    public boolean isRowComplete(@NonNull ProfileItem profileItem) {
        return checkRowComplete(profileItem, false);
    }

    /**
     * A missing session user, or a row that isShowRow hides, counts as complete. PR needs non-null
     * text of 30 or more characters, so 29 fails, unless allowLocalCache accepts any non-null
     * text. For the other items a null profile fails. Otherwise each item passes on its getter
     * value or, with allowLocalCache, on its raw field being non-null or non-empty.
     */
    public boolean checkRowComplete(@NonNull ProfileItem profileItem, boolean allowLocalCache) {
        final UserProfile sessionUserProfile = UserSession.getCachedUser();
        if (sessionUserProfile == null) {
            return true;
        }

        if (!profileItem.isShowRow(true, null)) return true;

        if (profileItem == ProfileItem.PR) {
            return !(sessionUserProfile.pr == null || (!allowLocalCache && sessionUserProfile.pr.length() < 30));
        }
        boolean result;
        if (sessionUserProfile.profile == null) {
            return false;
        }
        // Items without a case below stay true.
        result = true;

        switch (profileItem) {
            case USE_TIME: {
                result = sessionUserProfile.profile.getUseTime() != null || (allowLocalCache && sessionUserProfile.profile.useTime != null);
                break;
            }
            case PERSONALITY: {
                result = sessionUserProfile.profile.getPersonalities().isEmpty() == false || (allowLocalCache && sessionUserProfile.profile.personalities != null && sessionUserProfile.profile.personalities.size() > 0);
                break;
            }
            case JOB: {
                result = sessionUserProfile.profile.getJob() != null || (allowLocalCache && sessionUserProfile.profile.job != null);
                break;
            }
            case USER_ATTRIBUTE: {
                result = sessionUserProfile.profile.getAppealPoints().isEmpty() == false || (allowLocalCache && sessionUserProfile.profile.appealPoints != null && sessionUserProfile.profile.appealPoints.size() > 0);
                break;
            }
            case STYLE: {
                result = sessionUserProfile.profile.getStyle() != null || (allowLocalCache && sessionUserProfile.profile.style != null);
                break;
            }
            case CHARM_POINT: {
                result = sessionUserProfile.profile.getCharmPoints().isEmpty() == false || (allowLocalCache && sessionUserProfile.profile.charmPoints != null && sessionUserProfile.profile.charmPoints.size() > 0);
                break;
            }

        }
        return result;
    }

}
