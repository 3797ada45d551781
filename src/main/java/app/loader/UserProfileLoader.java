/*
 * Loads a user profile from the server. When the profile belongs to the cached session user, it
 * also copies account flags into shared preferences and updates push and favorite state. The
 * background load posts an optional user ID, checks the reply's "result" and hands the "user"
 * object to parseUser. Preferences are written only for a successful own-profile result. Every
 * failure path returns success false, needsAgeVerification false and an age-verification status of
 * 0.
 */
package app.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

import jp.garlero.service.FavoriteUserManager;
import jp.garlero.util.app.CustomApplication;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.FavoriteUserDao;
import app.model.UserSession;
import app.model2.UserProfile;
import app.network.ApiClient;
import app.util.PushNotifier;
import app.util2.Logger;

public class UserProfileLoader extends BaseLoader<UserProfileLoader.UserProfileResult> {
    /**
     * Null sends no userid field and also counts as the session user's own profile when deciding
     * whether to save preferences.
     */
    private Long userId;

    public class UserProfileResult {
        public boolean success;
        public UserProfile user;
        public Boolean removeAds;
        public Boolean isPurchased;
        public Boolean needsAgeVerification;
        public int ageVerificationStatus;
        public boolean isVoipPushPermission;
        public Integer voipPushReceiveStartHour;
        public Integer voipPushReceiveEndHour;

        public UserProfileResult(boolean success, UserProfile user, Boolean canGetInviteeReward, Boolean removeAds, Boolean isPurchased, int ageVerificationStatus, Boolean needsAgeVerification, boolean isVoipPushPermission, Integer voipPushReceiveStartHour, Integer voipPushReceiveEndHour) {
            this.success = success;
            this.user = user;
            this.removeAds = removeAds;
            this.isPurchased = isPurchased;
            this.ageVerificationStatus = ageVerificationStatus;
            this.needsAgeVerification = needsAgeVerification;
            this.isVoipPushPermission = isVoipPushPermission;
            this.voipPushReceiveStartHour = voipPushReceiveStartHour;
            this.voipPushReceiveEndHour = voipPushReceiveEndHour;
        }
    }

    public UserProfileLoader(Context context, Long userId) {
        this(context, userId, (Boolean) null);
    }

    public UserProfileLoader(Context context, Long userId, Boolean anonymousUser) {
        super(context);
        this.userId = userId;
    }

    /**
     * Builds a successful result from the user JSON. Any exception while reading a field,
     * including a type mismatch, turns the whole result into a failure with a null profile.
     */
    private UserProfileResult parseUser(JSONObject json) {
        UserProfileResult result;
        int ageVerificationStatus;
        boolean voipPushPermission;

        try {
            UserProfile user = UserProfile.fromJson(json);
            // These three use isNull, so a missing key and an explicit JSON null both give null
            // rather than false.
            Boolean canGetInviteeReward = !json.isNull("can_get_invitee_reward") ? json.getBoolean("can_get_invitee_reward") : null;
            Boolean removeAds = !json.isNull("remove_ads") ? json.getBoolean("remove_ads") : null;
            Boolean isPurchased = !json.isNull("is_purchased") ? json.getBoolean("is_purchased") : null;
            // These use has instead, so an explicit JSON null makes getInt or getBoolean throw and
            // fails the parse. An absent status becomes 0, and an absent needsAgeVerification
            // stays null.
            ageVerificationStatus = json.has("age_verification_status") ? json.getInt("age_verification_status") : 0;
            Boolean needsAgeVerification = json.has("needs_age_verification") ? json.getBoolean("needs_age_verification") : null;
            boolean permittedByNumber = false;

            // An absent key means false. For example, true gives true, 1 gives true through the
            // catch, and 0 gives false. A value that is neither boolean nor number makes getInt
            // throw and fails the whole parse.
            if (json.has("is_voip_push_permission")) {
                try {
                    voipPushPermission = json.getBoolean("is_voip_push_permission");
                } catch (JSONException e) {
                    // The flag may also arrive as a number; any positive value grants permission
                    if (json.getInt("is_voip_push_permission") > 0) {
                        permittedByNumber = true;
                    }
                    voipPushPermission = permittedByNumber;
                }
            } else {
                voipPushPermission = false;
            }

            // The hours are null when absent and are passed on to PushNotifier without any range
            // check.
            Integer voipFrom = json.has("voip_push_receive_start_hour") ? json.getInt("voip_push_receive_start_hour") : null;
            Integer voipTo = json.has("voip_push_receive_end_hour") ? json.getInt("voip_push_receive_end_hour") : null;
            return new UserProfileResult(true, user, canGetInviteeReward, removeAds, isPurchased, ageVerificationStatus, needsAgeVerification, voipPushPermission, voipFrom, voipTo);
        } catch (Exception e) {
            // The failure result uses Boolean false, not null, for needsAgeVerification, matching
            // the failure results built in loadInBackground.
            ageVerificationStatus = 0;
            result = new UserProfileResult(false, null, null, null, null, ageVerificationStatus, Boolean.valueOf(false), false, null, null);
        }
        return result;
    }

    @Override
    public UserProfileResult loadInBackground() {
        try {
            ArrayList<NameValuePair> parameters = new ArrayList();

            if (this.userId != null) {
                parameters.add(new BasicNameValuePair("userid", this.userId.toString()));
            }

            String json = ApiClient.post("user/show/", parameters, getContext());
            // An empty reply, and a missing or false "result" below, both return the standard
            // failure result without looking at the user object.
            if (TextUtils.isEmpty(json)) {
                return new UserProfileResult(false, null, null, null, null, 0, Boolean.valueOf(false), false, null, null);
            }

            JSONObject jsonResult = new JSONObject(json);
            if (!jsonResult.optBoolean("result", false)) {
                return new UserProfileResult(false, null, null, null, null, 0, Boolean.valueOf(false), false, null, null);
            }

            // A missing "user" object throws and falls to the outer catch; errors inside it come
            // back from parseUser as success false instead.
            UserProfileResult result = parseUser(jsonResult.getJSONObject("user"));

            // Mode 0 is Context.MODE_PRIVATE. The editor is applied after the inner try, so writes
            // made before an exception inside that block are still saved.
            SharedPreferences prefs = CustomApplication.appContext.getSharedPreferences("postme_pref", 0);
            SharedPreferences.Editor editor = prefs.edit();

            // Errors here are caught so that the parsed result is still returned even if saving or
            // syncing fails.
            try {
                // A null userId counts as the user's own profile. Otherwise the ID must equal the
                // cached session user's id, and without a cached user nothing is saved for an
                // explicit ID.
                if (result.success && (this.userId == null || (UserSession.getCachedUser() != null && this.userId.equals(UserSession.getCachedUser().id)))) {
                    // Always written, so a status missing from the reply resets the stored value
                    // to 0.
                    editor.putInt("age_verification_status", result.ageVerificationStatus);

                    // The nullable flags are written only when the server sent them, so earlier
                    // stored values stay as they were otherwise.
                    if (result.removeAds != null) {
                        editor.putBoolean("remove_ads", result.removeAds.booleanValue());
                    }

                    if (result.isPurchased != null) {
                        editor.putBoolean("is_purchased", result.isPurchased.booleanValue());
                    }

                    if (result.needsAgeVerification != null) {
                        editor.putBoolean("needs_age_verification", result.needsAgeVerification.booleanValue());
                    }

                    PushNotifier.setVoipPushPermission(result.isVoipPushPermission, result.voipPushReceiveStartHour, result.voipPushReceiveEndHour);

                    if (result.user != null) {
                        // The favorite sync runs only while the
                        // SHOULD_MIGRATE_FAVORITE_USER_TABLE_TO_SERVER preference is false or
                        // unset.
                        boolean migrated = prefs.getBoolean("SHOULD_MIGRATE_FAVORITE_USER_TABLE_TO_SERVER", false);
                        if (!migrated) {
                            FavoriteUserManager.INSTANCE.syncFavoriteUserIdsQuietly(new FavoriteUserDao(getContext()), result.user.favoriteIds);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.init();
            }

            // apply commits asynchronously, so the result returns without waiting for the disk
            // write.
            editor.apply();
            return result;
        } catch (Exception e) {
            return new UserProfileResult(false, null, null, null, null, 0, Boolean.valueOf(false), false, null, null);
        }
    }
}
