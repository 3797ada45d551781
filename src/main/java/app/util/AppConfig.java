/*
 * Exposes feature-flag getters through one shared FeatureFlags object, and every getter returns
 * the same value: true only when the application reports debug mode and not production mode. The
 * class also publishes several alias fields that all hold the single GenderVisibility.INSTANCE
 * value.
 */
package app.util;

import jp.garlero.util.app.CustomApplication;

/**
 * アプリ全体のフラグ管理クラス
 */
public final class AppConfig {
    
    public static final class FeatureFlags {
        private FeatureFlags() {}

        // すべてのフラグは同じ条件で判定する
        private boolean isEnabled() {
            // This is evaluated on every call rather than cached, so a change in the application's
            // mode flags is seen by the next query.
            return CustomApplication.isDebugMode() && !CustomApplication.isProductionMode();
        }

        public final boolean isTestBuild() {
            return isEnabled();
        }

        public final boolean isDevMode() {
            return isEnabled();
        }

        public final boolean isStagingMode() {
            return isEnabled();
        }

        public final boolean isDebugLogging() {
            return isEnabled();
        }

        public final boolean isMockEnabled() {
            return isEnabled();
        }

        public final boolean isProfilingEnabled() {
            return isEnabled();
        }

        public final boolean isVerboseMode() {
            return isEnabled();
        }
    }
    
    /**
     * This is the only FeatureFlags object, since its constructor is private.
     */
    public static final FeatureFlags instance = new FeatureFlags();
    // Names the callers use for the app's GenderVisibility.
    public static final GenderVisibility INSTANCE = GenderVisibility.INSTANCE, Companion = INSTANCE, flags = INSTANCE, featureFlags = INSTANCE, genderVisibility = INSTANCE;
}
