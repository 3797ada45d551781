package app.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import app.loader.NewsLoader;
import app.model2.Menu;
import jp.garlero.util.app.CustomApplication;

/**
 * Shows the server's news for a screen once per app run: it loads the news of the screen's
 * location and hands on those the user has not opted out of ("do not show again").
 */
public final class NewsService {
    /** Loader ids are this base plus the screen id, so each screen has its own loader. */
    private static final int LOADER_ID_BASE = 3000;

    /**
     * This set lives as long as the process, so a screen counts as fetched until the app process
     * ends.
     */
    private static final Set<Integer> fetchedScreenIds = new HashSet<>();

    public interface Receiver {
        void receive(ArrayList<Menu> news);
    }

    private NewsService() {
    }

    /** True until the news of this screen has been fetched in this app run. */
    public static boolean shouldShowNews(int screenId) {
        return !fetchedScreenIds.contains(screenId);
    }

    public static String getNoDisplayKey(Integer newsId) {
        return "news_no_display_" + newsId;
    }

    public static void fetchNews(final FragmentActivity activity, final int screenId, final Receiver receiver) {
        if (activity == null) {
            return;
        }
        // The screen is marked before the load starts, so shouldShowNews already answers false
        // while the fetch is in flight.
        fetchedScreenIds.add(screenId);
        // For example, screen 7 uses loader id 3007.
        LoaderManager.getInstance(activity).restartLoader(LOADER_ID_BASE + screenId, null, new LoaderManager.LoaderCallbacks<NewsLoader.NewsResult>() {
            @Override
            public Loader<NewsLoader.NewsResult> onCreateLoader(int id, Bundle args) {
                return new NewsLoader(activity, screenId);
            }

            @Override
            public void onLoadFinished(Loader<NewsLoader.NewsResult> loader, NewsLoader.NewsResult result) {
                LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                if (result == null || !result.success || activity.isDestroyed()) {
                    // A failed fetch may be tried again on the next visit.
                    fetchedScreenIds.remove(screenId);
                    return;
                }
                SharedPreferences pref = CustomApplication.appContext.getSharedPreferences("postme_pref", Context.MODE_PRIVATE);
                ArrayList<Menu> shown = new ArrayList<>();
                for (Menu news : result.news) {
                    // News without an id cannot be opted out of, so it is always shown.
                    if (news.id == null || !pref.getBoolean(getNoDisplayKey(news.id), false)) {
                        shown.add(news);
                    }
                }
                // If every item is opted out, the receiver is not called, but the screen still
                // counts as fetched.
                if (receiver != null && !shown.isEmpty()) {
                    receiver.receive(shown);
                }
            }

            @Override
            public void onLoaderReset(Loader<NewsLoader.NewsResult> loader) {
            }
        });
    }
}
