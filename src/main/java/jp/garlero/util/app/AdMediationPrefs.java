/*
 * Keeps the server-supplied ratio pairs between two ad networks in the "postme_pref" preferences
 * and answers which network a rectangle, interstitial or reward placement uses.
 * saveMediationRatios writes all eight ratios in one editor batch, and each getter passes its two
 * keys to resolveMediation, which reads them back. Every path of resolveMediation returns NEND,
 * the enum's only constant. Each method reads preferences through CustomApplication.appContext, so
 * it must run after CustomApplication.onCreate has set it.
 */
package jp.garlero.util.app;

import android.content.SharedPreferences;

import app.loader.ServerInfoLoader;

public final class AdMediationPrefs {
    /**
     * The single Companion; its constructor is private, so callers reach every method through
     * AdMediationPrefs.instance.
     */
    public static final Companion instance = new Companion();

    public static final class Companion {
        private Companion() {
        }

        private final AdMediationStatus resolveMediation(String nendRatioKey, String maxRatioKey) {
            SharedPreferences prefs = CustomApplication.appContext.getSharedPreferences("postme_pref", 0);
            // Falls back to NEND when either key has never been saved or the second ratio is zero
            // or negative; for example, saved ratios 5 and 0 return here.
            if (!prefs.contains(nendRatioKey) || !prefs.contains(maxRatioKey) || prefs.getInt(maxRatioKey, 0) <= 0) {
                return AdMediationStatus.NEND;
            }
            // The drawn value is unused; NEND is always chosen.
            kotlin.ranges.IntRange range = new kotlin.ranges.IntRange(1, prefs.getInt(nendRatioKey, 0) + prefs.getInt(maxRatioKey, 0));
            kotlin.ranges.RangesKt.random(range, kotlin.random.Random.Default);
            return AdMediationStatus.NEND;
        }

        public final AdMediationStatus getRectangleMediation() {
            return resolveMediation("PREFERENCES_KEY_IS_AD_RECTANGLE_NEND_RATIO", "PREFERENCES_KEY_IS_AD_RECTANGLE_APP_LOVIN_MAX_RATIO");
        }

        public final AdMediationStatus getInterstitialMediation() {
            return resolveMediation("PREFERENCES_KEY_IS_AD_INTERSTITIAL_NEND_RATIO", "PREFERENCES_KEY_IS_AD_INTERSTITIAL_APP_LOVIN_MAX_RATIO");
        }

        public final AdMediationStatus getRewardMediation() {
            return resolveMediation("PREFERENCES_KEY_IS_AD_REWARD_NEND_RATIO", "PREFERENCES_KEY_IS_AD_REWARD_APP_LOVIN_MAX_RATIO");
        }

        public final void saveMediationRatios(ServerInfoLoader.ServerInfo.AdMediation mediation) {
            SharedPreferences prefs = CustomApplication.appContext.getSharedPreferences("postme_pref", 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PREFERENCES_KEY_IS_AD_RECTANGLE_NEND_RATIO", mediation.rectangleNend);
            editor.putInt("PREFERENCES_KEY_IS_AD_RECTANGLE_APP_LOVIN_MAX_RATIO", mediation.rectangleAppLovinMax);
            editor.putInt("PREFERENCES_KEY_IS_AD_FOOTER_NEND_RATIO", mediation.footerBannerNend);
            editor.putInt("PREFERENCES_KEY_IS_AD_FOOTER_APP_LOVIN_MAX_RATIO", mediation.footerBannerAppLovinMax);
            editor.putInt("PREFERENCES_KEY_IS_AD_INTERSTITIAL_NEND_RATIO", mediation.interstitialNend);
            editor.putInt("PREFERENCES_KEY_IS_AD_INTERSTITIAL_APP_LOVIN_MAX_RATIO", mediation.interstitialAppLovinMax);
            editor.putInt("PREFERENCES_KEY_IS_AD_REWARD_NEND_RATIO", mediation.rewardNend);
            editor.putInt("PREFERENCES_KEY_IS_AD_REWARD_APP_LOVIN_MAX_RATIO", mediation.rewardAppLovinMax);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so getters called afterwards in the same process already see the new
            // ratios.
            editor.apply();
        }
    }

    public enum AdMediationStatus {
        NEND
    }
}
