/*
 * Holds the beginner-bonus offer and its banner view for one screen. The constructor inflates the
 * banner hidden, loadBonus fetches the offer through the activity's LoaderManager, and the result
 * sets bonus and loadedAt and then calls applyVisibility, which shows or hides the banner and
 * tells the listener. A tap on the banner opens the offer dialog only while hasBeginnerBonus is
 * true.
 */
package app.model;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.dialog.BeginnerBonusDialog;
import app.loader.BeginnerBonusCampaignLoader;
import app.model2.BeginnerBonus;
import jp.garlero.R;
import jp.garlero.ui.activity.StoreActivity;

/**
 * The beginner-bonus offer of the current session and its top-screen banner. bonus is the offer,
 * loadedAt the time it was loaded in seconds since the epoch (-1 when there is none); the store
 * counts expirySeconds down from loadedAt.
 */
public class BeginnerBonusView {
    public BeginnerBonus bonus;
    /**
     * Set together with bonus: a successful load sets both, any other result resets both.
     */
    public long loadedAt = -1;

    private final Activity activity;
    private final View bannerView;
    private OnBeginnerBonusChangeListener listener;

    public interface OnBeginnerBonusChangeListener {
        void onBeginnerBonusChanged(boolean enabled);
    }

    public BeginnerBonusView(Activity activity) {
        this.activity = activity;
        // Inflated with no parent; the caller places it through getBeginnerBonusView. It stays
        // GONE until a load finds a purchasable offer.
        this.bannerView = activity.getLayoutInflater().inflate(R.layout.view_beginner_bonus_banner, null);
        this.bannerView.setVisibility(View.GONE);
        // A tap shows the offer; its button opens the store, where the bonus product is listed.
        this.bannerView.setOnClickListener(v -> {
            if (hasBeginnerBonus()) {
                new BeginnerBonusDialog().createDialog(activity, bonus,
                        b -> activity.startActivity(new Intent(activity, StoreActivity.class))).show();
            }
        });
    }

    /** Loads the offer (product/get_beginner_bonus_campaign/); only a purchasable one is kept. */
    public void loadBonus(final AppCompatActivity activity) {
        // The loader runs under id 93 on the activity's LoaderManager, so the activity must not
        // use that id for another loader.
        LoaderManager.getInstance(activity).restartLoader(93, null,
                new LoaderManager.LoaderCallbacks<BeginnerBonusCampaignLoader.BeginnerBonusCampaignResult>() {
                    @NonNull
                    @Override
                    public Loader<BeginnerBonusCampaignLoader.BeginnerBonusCampaignResult> onCreateLoader(int id, @Nullable Bundle args) {
                        return new BeginnerBonusCampaignLoader(activity);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<BeginnerBonusCampaignLoader.BeginnerBonusCampaignResult> loader,
                                               BeginnerBonusCampaignLoader.BeginnerBonusCampaignResult result) {
                        // Destroying the finished loader stops the LoaderManager from delivering
                        // the same result again when the activity is re-created.
                        LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                        if (result != null && result.success && result.campaign != null
                                && result.campaign.purchasableBeginnerBonus) {
                            bonus = result.campaign;
                            // Milliseconds are divided by 1000 to give seconds, so a load at
                            // 1,700,000,000,123 ms stores 1,700,000,000.
                            loadedAt = System.currentTimeMillis() / 1000;
                            applyVisibility(true);
                        } else {
                            // A failed request, a null campaign or a campaign that cannot be
                            // bought all clear the offer and hide the banner.
                            bonus = null;
                            loadedAt = -1;
                            applyVisibility(false);
                        }
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<BeginnerBonusCampaignLoader.BeginnerBonusCampaignResult> loader) {
                    }
                });
    }

    public boolean hasBeginnerBonus() {
        // Both fields must be set; a bonus with loadedAt still at -1 does not count as an offer.
        return bonus != null && loadedAt >= 0;
    }

    public void setOnBeginnerBonusChangeListener(OnBeginnerBonusChangeListener listener) {
        this.listener = listener;
    }

    public View getBeginnerBonusView() {
        return bannerView;
    }

    /** Shows or hides the banner and tells the listener. */
    public void applyVisibility(boolean visible) {
        bannerView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The listener hears every call, even when the visibility did not change; no listener set
        // means only the banner changes.
        if (listener != null) {
            listener.onBeginnerBonusChanged(visible);
        }
    }
}
