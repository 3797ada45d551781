// Stand-in for the nend ad SDK (not served): a rewarded video ad that shows no ad. loadAd()
// reports that no ad could be loaded, so no reward is given. Only a test can make an ad play,
// with setTestAd(true, rewarded); the ad then plays through its callbacks and gives a reward only
// when the test said so.
package net.nend.android;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class NendAdRewardedVideo implements NendAdVideo {
    /** Error code passed to onFailedToLoad when there is no ad to show. */
    public static final int ERROR_NO_AD = 204;

    private static boolean testAdAvailable;
    private static boolean testAdRewarded;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private NendAdRewardedListener listener;
    private NendAdUserFeature userFeature;
    private boolean loaded;
    private boolean released;

    /**
     * The spot id and API key are ignored; nend's SDK requests ads for them.
     */
    public NendAdRewardedVideo(Context context, int spotId, String apiKey) {
    }

    /**
     * For tests only: whether the next ads load and play, and whether watching one gives a reward.
     * By default no ad loads.
     */
    public static void setTestAd(boolean available, boolean rewarded) {
        testAdAvailable = available;
        testAdRewarded = rewarded;
    }

    public void setUserFeature(NendAdUserFeature feature) {
        // Kept but passed nowhere, unlike nend's SDK.
        this.userFeature = feature;
    }

    public void setAdListener(NendAdRewardedListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released || listener == null) {
                    return;
                }
                if (testAdAvailable) {
                    loaded = true;
                    listener.onLoaded(NendAdRewardedVideo.this);
                } else {
                    listener.onFailedToLoad(NendAdRewardedVideo.this, ERROR_NO_AD);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded && !released;
    }

    public void showAd(Activity activity) {
        if (!isLoaded()) {
            return;
        }
        loaded = false;
        final boolean rewarded = testAdRewarded;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (released || listener == null) {
                    return;
                }
                NendAdRewardedVideo ad = NendAdRewardedVideo.this;
                listener.onShown(ad);
                listener.onStarted(ad);
                if (rewarded) {
                    listener.onCompleted(ad);
                    listener.onRewarded(ad, new NendAdRewardItem());
                } else {
                    listener.onStopped(ad);
                }
                listener.onClosed(ad);
            }
        });
    }

    public void releaseAd() {
        released = true;
        loaded = false;
        listener = null;
    }
}
