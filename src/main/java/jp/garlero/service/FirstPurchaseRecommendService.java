package jp.garlero.service;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

import app.dialog.BeginnerBonusDialog;
import app.model.BeginnerBonusView;
import jp.garlero.ui.activity.StoreActivity;
import jp.garlero.util.app.CustomApplication;

/**
 * Offers the beginner-bonus pack to a user who has never purchased, in place of the plain
 * "not enough stars" prompt. The offer belongs to the top screen's session (registered by
 * TopTabActivity), and it is shown only while it is still purchasable and not expired.
 */
public final class FirstPurchaseRecommendService {

    public enum RecommendType {
        MAIL,
        CALL,
        STAND_BY_CALL
    }

    public static final Companion Companion = new Companion();

    /**
     * This is static, so there is one registration per process. While it is null (never
     * registered, or unregistered), no instance shows the offer.
     */
    private static Activity registeredActivity;

    private final Activity activity;
    private final Fragment fragment;

    public FirstPurchaseRecommendService(Activity activity) {
        this(activity, null);
    }

    public FirstPurchaseRecommendService(Activity activity, Fragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    public boolean showRecommendDialog(RecommendType type) {
        return showRecommendDialog(type, null);
    }

    /**
     * Shows the offer when it applies; its button runs onAccepted (if any) and opens the store.
     * Returns whether the offer was shown.
     */
    public boolean showRecommendDialog(RecommendType type, final Runnable onAccepted) {
        // No offer without a registered top screen. None either when this host activity is
        // destroyed or its fragment is no longer added.
        if (registeredActivity == null || activity == null || activity.isDestroyed()
                || (fragment != null && !fragment.isAdded())) {
            return false;
        }
        // Any recorded purchase suppresses the offer. A missing flag counts as never purchased.
        boolean purchased = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE)
                .getBoolean("is_purchased", false);
        BeginnerBonusView offer = CustomApplication.currentCall;
        if (purchased || offer == null || !offer.hasBeginnerBonus()) {
            return false;
        }
        // loadedAt is in seconds. For example, expirySeconds 3600 loaded 3500 s ago leaves 100 s,
        // so the offer shows. At 3600 s or more it does not.
        long passedSeconds = System.currentTimeMillis() / 1000 - offer.loadedAt;
        if (offer.bonus.expirySeconds - passedSeconds <= 0) {
            return false;
        }
        // The button runs onAccepted first, then opens the store from the activity given to the
        // constructor.
        new BeginnerBonusDialog().createDialog(activity, offer.bonus, v -> {
            if (onAccepted != null) {
                onAccepted.run();
            }
            StoreActivity.openStore(activity);
        }).show();
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        public void register(Activity activity) {
            registeredActivity = activity;
        }

        public void unregister() {
            registeredActivity = null;
        }
    }
}
