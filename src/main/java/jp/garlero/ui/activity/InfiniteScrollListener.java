/*
 * Scroll listener for the favorite user list that asks the activity to load more users once
 * scrolling nears the end. It reads the activity's loading, last-page, refresh and update state
 * through static accessors. It starts a load only when none of them blocks it.
 */
package jp.garlero.ui.activity;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class InfiniteScrollListener extends RecyclerView.OnScrollListener {
    final LinearLayoutManager layoutManager;
    final FavoriteUserListActivity activity;

    InfiniteScrollListener(LinearLayoutManager layoutManager, FavoriteUserListActivity activity) {
        this.layoutManager = layoutManager;
        this.activity = activity;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // 末尾から10件以内が表示されたら続きを読み込む
        boolean atThreshold = this.layoutManager.getItemCount() > 1 &&
                this.layoutManager.findLastVisibleItemPosition() >= this.layoutManager
                .getItemCount() - 1 - 10;

        SwipeRefreshLayout ref = FavoriteUserListActivity.getSwipeRefreshLayout(this.activity);
        // A missing refresh layout counts as not refreshing.
        boolean isRefreshing = ref != null && ref.isRefreshing();

        // With 50 items the threshold is 50 - 1 - 10 = 39, so a load is considered once position
        // 39 is visible; a list of one item or none never qualifies. The check runs on each scroll
        // callback, whatever the direction.
        if(atThreshold &&
                !FavoriteUserListActivity.isLoading(this.activity) &&
                !FavoriteUserListActivity.isLastPage(this.activity) &&
                !isRefreshing &&
                !FavoriteUserListActivity.isUpdating(this.activity)) {
            FavoriteUserListActivity.loadUsers(this.activity, true, false);
        }
    }
}
