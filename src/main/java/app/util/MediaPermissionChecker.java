/*
 * Compares the cached user's gender with a fixed value through a singleton Companion. With no
 * cached user or no gender, both checks return false.
 */
package app.util;

import app.model.UserSession;
import app.model.gender.Gender;
import app.model2.UserProfile;

/**
 * Gender checks for the cached current user.
 */
public final class MediaPermissionChecker {
    /**
     * The single shared instance through which both checks are called.
     */
    public static final Companion Companion = new Companion(null);
    public static final class Companion {
        public final boolean isFemale() {
            UserProfile user = UserSession.getCachedUser();
            return (user != null ? user.getGender() : null) == Gender.FEMALE;
        }

        public final boolean isMale() {
            UserProfile user = UserSession.getCachedUser();
            return (user != null ? user.getGender() : null) == Gender.MALE;
        }

        private Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
