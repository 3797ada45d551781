/*
 * Receives the category list loaded in the background for StampListCache.loadCategories and adds
 * the latest-sent pseudo category in front when it is available. It stores the list in the shared
 * cache and reports either the list or an error message to the listener. The loader is destroyed
 * once a result arrives, so a later restart fetches fresh data.
 */
package app.model;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.database.LatestSentStampStore;

import stamps.CategoryListLoader;

import java.util.ArrayList;
import java.util.List;

import stamp.Stamp;
import stamp.StampCategory;

public final class CategoryLoaderCallbacks implements LoaderManager.LoaderCallbacks<CategoryListLoader.CategoryListResult> {
  final FragmentActivity activity;
  final StampListCache.CategoryListener listener;
  final LatestSentStampStore bridge;

  CategoryLoaderCallbacks(FragmentActivity activity, StampListCache.CategoryListener listener, LatestSentStampStore bridge) {
    this.activity = activity;
    this.listener = listener;
    this.bridge = bridge;
  }

  @Override
  public Loader<CategoryListLoader.CategoryListResult> onCreateLoader(int id, @Nullable Bundle args) {
    return new CategoryListLoader(activity);
  }

  @Override
  public void onLoadFinished(Loader<CategoryListLoader.CategoryListResult> loader, @Nullable CategoryListLoader.CategoryListResult data) {
    // A destroyed activity gets no callback, and its loader is left alone.
    if (activity.isDestroyed()) return;
    LoaderManager.getInstance(activity).destroyLoader(loader.getId());
    if (data != null && data.isSuccess()) {
      List<StampCategory> built = new ArrayList<>(data.getCategories());
      if (!built.isEmpty()) {
        // The store reads from the server list as delivered, so the pseudo category (id -100) is
        // added only when at least one real category exists and the store returns a list.
        List<Stamp> latestStamps = bridge != null ? bridge.getLatestStamps(data.getCategories()) : null;
        if (latestStamps != null) {
          built.add(0, new StampCategory(-100L, latestStamps));
        }
      }
      StampListCache.INSTANCE.setCategories(built);
      StampListCache.CategoryListener l = listener;
      if (l != null) l.onLoaded(built);
    } else {
      StampListCache.CategoryListener l = listener;
      // A null result passes a null error code, which maps to the generic network message.
      if (l != null) l.onError(StampListCache.accessItemListErrorMessage(StampListCache.INSTANCE, data != null ? data.getErrorCode() : null));
    }
  }

  @Override
  public void onLoaderReset(Loader<CategoryListLoader.CategoryListResult> loader) {
  }
}
