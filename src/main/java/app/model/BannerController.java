/*
 * Owns a BannerViewController and feeds it from a BannerLoader. loadBanner restarts the loader
 * under a fixed id. When the load finishes, the loader is destroyed, and on success the banners go
 * to the view controller, the ready flag is set and the outer view is made visible. Nothing in
 * this class ever clears the ready flag.
 */
package app.model;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.loader.BannerLoader;

/**
 * The top screen's banner: a BannerViewController that loads its own banners from the server.
 */
public final class BannerController {
    /**
     * Fixed loader id within the activity's LoaderManager; restartLoader discards any earlier load
     * under this id, so repeated calls keep only the newest.
     */
    private static final int BANNER_LOADER_ID = 150;

    private final BannerViewController controller;
    private boolean bannerReady;

    public BannerController(AppCompatActivity activity, BannerViewController.BannerVisibilityListener listener) {
        this.controller = new BannerViewController(activity, listener);
    }

    public View getBannerView() {
        return controller.getView();
    }

    public void setBannerVisible(boolean visible) {
        // Sets the outer view's visibility directly; this is separate from the inner visibility
        // that the view controller manages.
        controller.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** True once banners have been loaded and shown. */
    public boolean isBannerReady() {
        return bannerReady;
    }

    public void loadBanner(final AppCompatActivity activity) {
        LoaderManager.getInstance(activity).restartLoader(BANNER_LOADER_ID, null, new LoaderManager.LoaderCallbacks<BannerLoader.Result>() {
            @Override
            public Loader<BannerLoader.Result> onCreateLoader(int id, Bundle args) {
                return new BannerLoader(activity, null);
            }

            @Override
            public void onLoadFinished(Loader<BannerLoader.Result> loader, BannerLoader.Result result) {
                // Destroying the loader stops it from delivering its cached result again when the
                // activity's loaders are restarted.
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                // Checked only after the destroy, so a finished loader never lingers; a destroyed
                // activity, a null result or a failed load leaves bannerReady false.
                if (activity.isDestroyed() || result == null || !result.succeeded) {
                    return;
                }
                controller.showBanners(activity, result.aspectRatioVertical, result.aspectRatioHorizontal, result.banners);
                bannerReady = true;
                // Shown even when showBanners has hidden the inner banner because of region,
                // review mode or an empty list.
                setBannerVisible(true);
            }

            @Override
            public void onLoaderReset(Loader<BannerLoader.Result> loader) {
            }
        });
    }
}
