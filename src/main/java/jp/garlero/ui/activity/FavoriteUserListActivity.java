/*
 * Shows the user's favourites as pages of profiles, each with the last message exchanged.
 * refresh() first replaces favoriteIds with the ids from FavoriteUserManager. loadUsers() then
 * takes the next slice of up to PAGE_SIZE ids, starting at requestedCount, and has UsersByIdLoader
 * fetch their profiles. addPage() joins each profile with the latest stored message and appends it
 * to items, the same list the adapter displays. The static accessors report the loading, lastPage
 * and busy state and stay out of loadUsers' way. When a favourite is removed, favoriteIds,
 * requestedCount and the adapter rows are trimmed together so that the next page still starts at
 * the right id.
 */
package jp.garlero.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.base.BaseActivity;
import app.database.FavoriteUserDao;
import app.database.MessageRepository;
import app.dialog.ErrorDialogBuilder;
import app.loader.UsersByIdLoader;
import app.model.UserSession;
import app.model2.UserProfile;
import app.model3.ImageSize;

import favorite.FavoriteUserInfo;

import jp.garlero.R;
import jp.garlero.service.FavoriteUserManager;
import jp.garlero.ui.adapter.FavoriteUserAdapter;

import message.LatestMessage;
import screen.ScreenType;

/**
 * The favourite users: their ids from the server (kept in step with the local table by
 * FavoriteUserManager), newest added first, shown 20 profiles a page (user/show_list/) with the
 * last message exchanged. Pull to reload; the next page loads near the end of the list
 * (InfiniteScrollListener). A row opens the profile; its button removes the favourite.
 */
public class FavoriteUserListActivity extends BaseActivity {

    /**
     * Caps how many ids go into one profile request; loadUsers also compares it with the id count
     * to decide whether the last page has been reached.
     */
    private static final int PAGE_SIZE = 20;
    private static final int LOADER_ID_USERS = 1;

    private FavoriteUserDao dao;
    /**
     * Every favourite id in display order; pages are cut from this list by position, so any
     * removal must also adjust requestedCount.
     */
    private final List<Long> favoriteIds = new ArrayList<>();
    /**
     * This list is handed to the adapter in onCreate, so clearing or adding here changes the rows
     * once the adapter is notified.
     */
    private final List<FavoriteUserInfo> items = new ArrayList<>();
    private FavoriteUserAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View emptyView;
    /**
     * True from the start of an id refresh or page request until its callback runs; isLoading
     * exposes it.
     */
    private boolean loading = false;
    private boolean lastPage = false;
    /** How many of favoriteIds, from the start, have been requested so far. */
    private int requestedCount = 0;

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the base class has set redirected, none of the views, lists or the adapter are set
        // up, so nothing here may run.
        if (redirected) return;

        setContentView(R.layout.activity_favorite_user_list);

        dao = new FavoriteUserDao(this);
        emptyView = findViewById(R.id.emptyView);
        swipeRefreshLayout = findViewById(R.id.swipeLayout);
        swipeRefreshLayout.setOnRefreshListener(this::refresh);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter takes items itself rather than a copy, which is why loadUsers and addPage
        // only need to notify it after changing the list.
        adapter = new FavoriteUserAdapter(this, items, new FavoriteUserAdapter.OnUserActionListener() {
            @Override
            public void onRowClicked(UserProfile user) {
                startActivity(UserActivity.createIntent(FavoriteUserListActivity.this, user));
            }

            @Override
            public void onRemoveClicked(UserProfile user, int position, FavoriteUserManager.AutoDeleteCallback callback) {
                removeFavorite(user, callback);
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new InfiniteScrollListener(layoutManager, this));

        // The first page loads as soon as the screen is created, after the id list has been
        // refreshed.
        refresh();
    }

    /** Reloads the ids from the server, then the first page. */
    private void refresh() {
        // loading is set before the ids are requested, so isLoading already reports a load while
        // the id list is still being replaced.
        loading = true;
        FavoriteUserManager.INSTANCE.refreshFavoriteUsers(this, dao, ids -> {
            loading = false;
            favoriteIds.clear();
            // A null id list is treated as empty; loadUsers then finds no page and shows the empty
            // view.
            if (ids != null) {
                favoriteIds.addAll(ids);
            }
            // more=false restarts from offset 0 and clears the shown rows, so a pull to refresh
            // never keeps stale profiles.
            loadUsers(this, false, true);
        });
    }

    private void removeFavorite(UserProfile user, final FavoriteUserManager.AutoDeleteCallback callback) {
        FavoriteUserManager.INSTANCE.deleteFavoriteUser(this, dao, user.id, user.username,
                new FavoriteUserManager.AutoDeleteCallback() {
                    @Override
                    public void onFinished(boolean success, List<Long> ids) {
                        if (callback != null) {
                            callback.onFinished(success, ids);
                        }
                        // Rows are only dropped when the delete succeeded and the server returned
                        // the remaining ids; the caller's callback is told either way.
                        if (success && ids != null) {
                            // ids are the favourites the server still keeps: the others shown are gone.
                            List<Long> removed = new ArrayList<>(favoriteIds);
                            removed.removeAll(ids);
                            // Example: favoriteIds [5,7,9,11] with requestedCount 3, and the
                            // server keeps [5,9,11]. Id 7 sits at index 1, below 3, so
                            // requestedCount drops to 2 and the next page starts at 11 without
                            // skipping it.
                            int removedRequested = 0;
                            for (Long id : removed) {
                                // Positions are read before removeAll below, because the indices
                                // shift once ids are removed.
                                if (favoriteIds.indexOf(id) < requestedCount) {
                                    removedRequested++;
                                }
                            }
                            requestedCount -= removedRequested;
                            favoriteIds.removeAll(removed);
                            adapter.removeUsers(removed);
                            emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                        }
                    }

                    @Override
                    public void onStarted() {
                        if (callback != null) {
                            callback.onStarted();
                        }
                    }
                });
    }

    static SwipeRefreshLayout getSwipeRefreshLayout(FavoriteUserListActivity activity) {
        return activity.swipeRefreshLayout;
    }

    static boolean isLoading(FavoriteUserListActivity activity) {
        return activity.loading;
    }

    static boolean isLastPage(FavoriteUserListActivity activity) {
        return activity.lastPage;
    }

    /** True while a favourite is being added or removed: the list is about to change. */
    static boolean isUpdating(FavoriteUserListActivity activity) {
        // Either of the manager's busy checks counts, so a pending change blocks the same way as
        // one that is running.
        return FavoriteUserManager.INSTANCE.isBusy() || FavoriteUserManager.INSTANCE.hasPendingUserIds();
    }

    /**
     * Loads the profiles of the next page of ids (more) or of the first page again.
     *
     * @param showProgress shows the footer progress while loading
     */
    static void loadUsers(final FavoriteUserListActivity activity, final boolean more, boolean showProgress) {
        // Example: with 45 ids and requestedCount 40, the slice is subList(40,45), five ids. With
        // requestedCount 45 both bounds clamp to 45, the page is empty and subList does not throw.
        final int offset = more ? activity.requestedCount : 0;
        final ArrayList<Long> pageIds = new ArrayList<>(activity.favoriteIds.subList(
                Math.min(offset, activity.favoriteIds.size()),
                Math.min(offset + PAGE_SIZE, activity.favoriteIds.size())));
        // A first-page load empties the rows before the request, so they stay blank until the
        // result arrives.
        if (!more) {
            activity.requestedCount = 0;
            activity.items.clear();
            activity.adapter.notifyDataSetChanged();
        }
        // With no ids left, the load ends here. The spinner and footer are reset and the empty
        // view is shown only if no rows exist.
        if (pageIds.isEmpty()) {
            activity.lastPage = true;
            activity.swipeRefreshLayout.setRefreshing(false);
            activity.adapter.setFooterVisible(false);
            activity.emptyView.setVisibility(activity.items.isEmpty() ? View.VISIBLE : View.GONE);
            return;
        }
        activity.loading = true;
        activity.adapter.setFooterVisible(showProgress);
        // Restarting under the same id replaces any pending page request; the callbacks keep this
        // call's offset and pageIds.
        LoaderManager.getInstance(activity).restartLoader(LOADER_ID_USERS, null,
                new LoaderManager.LoaderCallbacks<UsersByIdLoader.Result>() {
                    @NonNull
                    @Override
                    public Loader<UsersByIdLoader.Result> onCreateLoader(int id, @Nullable Bundle args) {
                        return new UsersByIdLoader(activity, pageIds, ImageSize.MEDIUM, 1);
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<UsersByIdLoader.Result> loader, UsersByIdLoader.Result result) {
                        // The loader is destroyed once its result is delivered, so the same result
                        // is not handed back again later.
                        LoaderManager.getInstance(activity).destroyLoader(loader.getId());
                        activity.loading = false;
                        activity.swipeRefreshLayout.setRefreshing(false);
                        activity.adapter.setFooterVisible(false);
                        // The flags and spinner are reset before the destroyed check, so the state
                        // never stays stuck in loading.
                        if (activity.isDestroyed()) {
                            return;
                        }
                        // On failure requestedCount is left unchanged, so the next attempt asks
                        // for the same page again.
                        if (!result.succeeded) {
                            ErrorDialogBuilder.createNetworkErrorDialog(activity, null).show();
                            return;
                        }
                        // The count grows by the ids actually asked for, not by PAGE_SIZE, so a
                        // short final page is counted correctly.
                        activity.requestedCount = offset + pageIds.size();
                        activity.addPage(pageIds, result.users);
                        // Example: offset 20 with 35 ids gives 40 >= 35, so this was the last
                        // page; offset 0 with 35 ids gives 20 < 35, so more pages follow.
                        activity.lastPage = offset + PAGE_SIZE >= activity.favoriteIds.size();
                        activity.emptyView.setVisibility(activity.items.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<UsersByIdLoader.Result> loader) {
                    }
                });
    }

    /** Adds the page's users in the order of the ids, each with the last message exchanged. */
    private void addPage(List<Long> pageIds, List<UserProfile> users) {
        // One lookup fetches the latest message between the own user and each partner on the page,
        // keyed by the partner's id.
        Map<Long, LatestMessage> latest = new MessageRepository(this)
                .getLatestMessagesByPartners(UserSession.getCachedUser().id, pageIds);
        // The outer loop walks pageIds so rows keep the id order, newest favourite first. Ids
        // whose profile is missing from the result are skipped.
        for (Long userId : pageIds) {
            for (UserProfile user : users) {
                if (userId.equals(user.id)) {
                    LatestMessage message = latest.get(userId);
                    items.add(new FavoriteUserInfo(userId, user,
                            message != null ? message.sentAt : null,
                            message != null && message.senderId != null ? message.senderId : 0L));
                    break;
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    public void onClickBackBtn(View view) {
        finish();
    }
}
