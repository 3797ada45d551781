/*
 * Shows the user's blocked accounts in a list and lets them unblock one account or all of them.
 * The full list of blocked user ids is fetched first, and profiles are then loaded in pages of 20
 * as the list is scrolled to the bottom. The three loader callbacks share `blockedUserIds`,
 * `offset` and `loading`. Each loader is destroyed as soon as its result arrives. Pull-to-refresh
 * and the retry button restart the whole sequence from the id fetch.
 */
package jp.garlero.ui.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.BlockListAdapter;
import app.base.BaseActivity;
import app.dialog.ErrorDialogBuilder;
import app.dialog.OkCancelDialogBuilder;
import app.loader.BlockedUserIdsLoader;
import app.loader.UnblockUserLoader;
import app.loader.UsersByIdLoader;
import app.model2.UserProfile;
import app.model3.ImageSize;
import screen.ScreenType;
import app.util.ProgressDialogs;

import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;

/**
 * Acts as its own pull-to-refresh listener, which reloads from scratch, and its own scroll
 * listener, which requests the next page of profiles.
 */
public class BlockListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {
    private View errorArea;
    private View footerView;
    private View progressFilterView;
    private View retryView;

    /**
     * Number of ids sent per profile request; with 45 blocked ids the pages cover indexes 0–19,
     * 20–39 and 40–44.
     */
    private static final int DEFAULT_ADD_COUNT = 20;

    /**
     * Each request type uses its own loader id, so `restartLoader` replaces only a pending request
     * of the same kind.
     */
    private static final int LOADER_ID_BLOCKED_USER_IDS = 71;
    private static final int LOADER_ID_USERS = 72;
    private static final int LOADER_ID_UNBLOCK_USER = 73;
    /**
     * Full id list from the server; `offset` counts how many of these ids have already been turned
     * into loaded profile pages.
     */
    private List<Long> blockedUserIds = new ArrayList<>();

    private ProgressDialog progressDialog;
    /**
     * True only while the id list is being fetched; `onScroll` will not start a page load while it
     * is set.
     */
    private boolean loading = false;
    private int offset = 0;
    private BlockListAdapter adapter;
    private ListView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView errorText;

    private void onRetryClick(View view) {
        loadBlockedUserIds(true);
    }

    private void onItemUnblockClick(UserProfile userProfile) {
        unblockUser(userProfile.id);
    }

    private void onItemClick(AdapterView parent, View view, int position, long id) {
        // The footer progress row sits after the adapter's items, so a tap on it yields a position
        // equal to `getCount()` and is ignored.
        if (position >= adapter.getCount())
            return;
        startActivity(UserActivity.createIntent(this, adapter.getItem(position)));
    }

    private void onCancelAllConfirmed(DialogInterface dialog, int which) {
        // Passing null tells the unblock callback to clear every row and id instead of removing a
        // single user.
        unblockUser(null);
    }

    private void loadBlockedUserIds(final boolean showActionBarProgress) {
        if (showActionBarProgress)
            showFilterProgress();

        // Resetting `offset` here makes the first page after the reload start again at index 0.
        loading = true;
        blockedUserIds.clear();
        offset = 0;

        LoaderManager.getInstance(this).restartLoader(LOADER_ID_BLOCKED_USER_IDS, null, new LoaderManager.LoaderCallbacks<BlockedUserIdsLoader.BlockedUserIdsResult>() {
            @Override
            public Loader<BlockedUserIdsLoader.BlockedUserIdsResult> onCreateLoader(int id, Bundle args) {
                loading = true;
                return new BlockedUserIdsLoader(BlockListActivity.this);
            }

            @Override
            public void onLoadFinished(Loader<BlockedUserIdsLoader.BlockedUserIdsResult> loader,
                                       BlockedUserIdsLoader.BlockedUserIdsResult result) {
                // Destroying the finished loader keeps its result from being delivered again and
                // makes the next `restartLoader` build a fresh request.
                LoaderManager.getInstance(BlockListActivity.this).destroyLoader(loader.getId());

                // Old rows are cleared only when the new result arrives, so they stay visible
                // during a refresh.
                adapter.clear();
                adapter.notifyDataSetChanged();
                loading = false;

                if (!result.success) {
                    hideFilterProgress();
                    swipeRefreshLayout.setRefreshing(false);
                    ErrorDialogBuilder.createNetworkErrorDialog(BlockListActivity.this, null).show();
                    showEmptyOrErrorState(false);
                    return;
                }

                // Replaces the list object, so later in-place clears act on the server's list.
                blockedUserIds = result.userIds;

                if (blockedUserIds.size() == 0) {
                    hideFilterProgress();
                    swipeRefreshLayout.setRefreshing(false);
                    showEmptyOrErrorState(true);
                } else {
                    errorArea.setVisibility(View.GONE);
                    // Progress indicators stay up here; the page callback hides them once profiles
                    // arrive.
                    loadNextPage();
                }
            }

            @Override
            public void onLoaderReset(Loader<BlockedUserIdsLoader.BlockedUserIdsResult> loader) {
                loading = false;
            }
        });
    }

    private void unblockUser(final Long userId) {
        showProgressDialog();

        LoaderManager.getInstance(this).restartLoader(LOADER_ID_UNBLOCK_USER, null, new LoaderManager.LoaderCallbacks<UnblockUserLoader.UnblockUserResult>() {
            @Override
            public Loader<UnblockUserLoader.UnblockUserResult> onCreateLoader(int id, Bundle args) {
                // `userId` is captured from the enclosing call, so the callback below knows
                // whether one user or all users were unblocked.
                return new UnblockUserLoader(BlockListActivity.this, userId);
            }

            @Override
            public void onLoadFinished(Loader<UnblockUserLoader.UnblockUserResult> loader,
                                       UnblockUserLoader.UnblockUserResult result) {
                LoaderManager.getInstance(BlockListActivity.this).destroyLoader(loader.getId());

                dismissProgressDialog();

                if (!result.success) {
                    ErrorDialogBuilder.createApiErrorDialog(BlockListActivity.this, null).show();
                    return;
                }

                // Removes the first row whose id matches; `blockedUserIds` and `offset` are left
                // unchanged.
                if (userId != null) {
                    // 引数に指定したユーザーのブロックを解除した場合


                    for (int i = 0; i < adapter.getCount(); i++) {
                        UserProfile user = adapter.getItem(i);
                        if (user.id.equals(userId)) {
                            adapter.remove(user);
                            break;
                        }
                    }
                } else {
                    // ブロックリストにある全てのユーザーのブロックを解除した場合
                    adapter.clear();
                    blockedUserIds.clear();
                }

                // Shows the empty message once the last row is gone, whether by single or full
                // unblock.
                if (adapter.getCount() == 0)
                    showEmptyOrErrorState(true);

                Toast.makeText(BlockListActivity.this,
                        R.string.activity_block_list_toast, Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaderReset(Loader<UnblockUserLoader.UnblockUserResult> loader) {
            }
        });
    }

    private void loadNextPage() {
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_USERS, null, new LoaderManager.LoaderCallbacks<UsersByIdLoader.Result>() {
            @Override
            public Loader<UsersByIdLoader.Result> onCreateLoader(int id, Bundle args) {
                // Takes the slice from `offset` up to `offset + 20`, capped at the list size; with
                // 45 ids and offset 40, `end` becomes 60, is clamped to 45, and ids 40–44 are
                // requested.
                ArrayList<Long> nextPageIds = new ArrayList<>();
                int end = offset + DEFAULT_ADD_COUNT;
                if (end > blockedUserIds.size())
                    end = blockedUserIds.size();
                for (int i = offset; i < end; i++)
                    nextPageIds.add(blockedUserIds.get(i));
                return new UsersByIdLoader(BlockListActivity.this, nextPageIds, ImageSize.MEDIUM, 2);
            }

            @Override
            public void onLoadFinished(Loader<UsersByIdLoader.Result> loader, UsersByIdLoader.Result result) {
                LoaderManager.getInstance(BlockListActivity.this).destroyLoader(loader.getId());

                hideFilterProgress();

                swipeRefreshLayout.setRefreshing(false);

                if (!result.succeeded) {
                    ErrorDialogBuilder.createNetworkErrorDialog(BlockListActivity.this, null).show();

                    // After a later page fails, the rows already shown stay. `offset` is not
                    // advanced, so the next scroll to the bottom asks for the same page again.
                    if (offset == 0)
                        showEmptyOrErrorState(false);

                    return;
                }

                // Advances by a full page and then clamps: 40 + 20 = 60 becomes 45, which makes
                // `onScroll`'s `size > offset` test false and stops paging.
                offset += DEFAULT_ADD_COUNT;

                if (offset > blockedUserIds.size())
                    offset = blockedUserIds.size();

                // The footer is only ever added on KITKAT and later (see `onScroll`), so it is
                // only removed under the same condition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                    listView.removeFooterView(footerView);

                List<UserProfile> addUsers = new ArrayList<>();

                for (UserProfile user : result.users) {
                    // Users for whom `isLeave()` is true are dropped, so a page can add fewer than
                    // 20 rows even though `offset` moved by the number of ids requested.
                    if (user.isLeave())
                        continue;

                    addUsers.add(user);
                }

                adapter.addAll(addUsers);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onLoaderReset(Loader<UsersByIdLoader.Result> loader) {
            }
        });
    }

    private void showFilterProgress() {
        progressFilterView.setVisibility(View.VISIBLE);
    }

    private void hideFilterProgress() {
        progressFilterView.setVisibility(View.GONE);
    }

    /**
     * Nulling the field makes `showProgressDialog` create a new dialog next time instead of
     * reusing a dismissed one.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void initViews() {
        // The footer is inflated once and reused; it is attached to the list only while a further
        // page is loading.
        footerView = LayoutInflater.from(this).inflate(R.layout.common_footer_progress, null);

        listView = (ListView) findViewById(R.id.listView);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        errorText = (TextView) findViewById(R.id.activity_block_list_error_text);
        errorArea = findViewById(R.id.activity_block_list_error_area);
        retryView = findViewById(R.id.activity_block_list_error_retry);
        retryView.setOnClickListener(this::onRetryClick);
        progressFilterView = findViewById(R.id.progress_filter);
        listView.setOnScrollListener(this);
        swipeRefreshLayout.setOnRefreshListener(this);
        adapter = new BlockListAdapter(this, 0, this::onItemUnblockClick);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this::onItemClick);
    }

    /**
     * True shows the empty message without a retry button. False shows the connection error with
     * retry and clears both the ids and the rows, which also stops scroll paging until a reload.
     */
    public void showEmptyOrErrorState(boolean isEmpty) {
        errorArea.setVisibility(View.VISIBLE);

        if (isEmpty) {
            retryView.setVisibility(View.GONE);
            errorText.setText(R.string.activity_block_list_empty_text);
        } else {
            blockedUserIds.clear();
            adapter.clear();
            retryView.setVisibility(View.VISIBLE);
            errorText.setText(R.string.activity_block_list_connection_error);
        }

        adapter.notifyDataSetChanged();
    }

    public void showProgressDialog() {
        // Reuses the existing dialog if one is still held, so repeated unblocks do not stack
        // dialogs.
        if (progressDialog == null)
            progressDialog = ProgressDialogs.createDialog(this, null, false);

        progressDialog.show();
    }

    @Override
    protected int getTargetType() {
        return ScreenType.BLOCK_LIST.getValue();
    }

    public void onClickAllCancel(View view) {
        new OkCancelDialogBuilder(this,
                getString(R.string.activity_block_list_dialog_all_cancel_title),
                getString(R.string.activity_block_list_dialog_all_cancel_body),
                this::onCancelAllConfirmed,
                null).show();
    }

    public void onClickBackBtn(View view) {
        finish();
    }

    public void onClickHelp(View view) {
        new ErrorDialogBuilder(this, null,
                getString(R.string.activity_block_list_hint), null).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the inherited `redirected` flag is set, no layout is inflated and nothing is
        // loaded.
        if (redirected)
            return;

        setContentView(R.layout.activity_block_list);

        initViews();

        loadBlockedUserIds(true);
    }

    @Override
    public void onRefresh() {
        // Passes false because the swipe gesture shows its own indicator; that indicator is turned
        // off in the id or page callback.
        listView.removeFooterView(footerView);
        loadBlockedUserIds(false);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // No paging while a refresh is reloading the id list, since `offset` and the ids are being
        // reset.
        if (swipeRefreshLayout.isRefreshing())
            return;

        if (totalItemCount <= 0)
            return;

        // Bottom reached when the last visible index meets the total; for example, first 10 plus
        // 10 visible against a total of 20 triggers a load.
        if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
            // `loadNextPage` does not set `loading`, so repeated scroll callbacks at the bottom
            // call `restartLoader` again for `LOADER_ID_USERS`, which replaces the pending page
            // request rather than adding another.
            if (blockedUserIds.size() > offset && !loading) {
                // The footer count check keeps the progress footer from being added twice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && listView.getFooterViewsCount() == 0)
                    listView.addFooterView(footerView);

                loadNextPage();
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
