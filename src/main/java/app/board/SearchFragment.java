/*
 * Shows a paged two-column grid of user profiles that match the detail filter, and lets the user
 * send a like or a greeting message to a listed user. onCreateView inflates the root view once.
 * onActivityCreated then wires the views, the adapter, the scroll listener and the filter view,
 * and loads from offset 0. Scrolling near the bottom loads the next page at the running offset,
 * while swipe refresh and filter changes restart from offset 0. The items, winkedIds and
 * greetingSentIds lists are the same instances the adapter draws from, so every change is followed
 * by a notify call. Likes and greetings each run through their own loader keyed by the target user
 * id, and loadFailed keeps at most one network error dialog on screen for both.
 */
package app.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.dialog.ErrorDialogBuilder;
import app.dialog.NewsDialog;
import app.dialog.OkCancelDialogBuilder;
import app.loader.SearchUsersLoader;
import app.loader.SendGreetingMessageLoader;
import app.loader.SendLikeLoader;
import app.model.DatePreferences;
import app.model.NewsService;
import app.model.UserSession;
import app.model.gender.Gender;
import app.model2.GreetingMailStatus;
import app.model2.Menu;
import app.model2.UserProfile;
import screen.ScreenType;
import app.util.PointShortageDialog;
import app.util.ProgressDialogs;

import java.util.ArrayList;

import jp.garlero.R;
import jp.garlero.service.FirstPurchaseRecommendService;
import jp.garlero.ui.activity.GreetingMailActivity;
import jp.garlero.ui.activity.StoreActivity;
import jp.garlero.ui.activity.UserDetailListActivity;
import jp.garlero.ui.adapter.SearchItemAdapter;
import jp.garlero.ui.customview.SearchDetailFilterView;
import jp.garlero.util.app.CustomApplication;

/**
 * 検索／ユーザ検索一覧のフラグメント.<br>
 */
public class SearchFragment extends BaseTabFragment {

    /** 取得するユーザ検索の一覧 */
    private ArrayList<UserProfile> items = new ArrayList<>();

    /** いいね済みのユーザIDリスト */
    private ArrayList<Long> winkedIds = new ArrayList<>();

    /** 挨拶メを送り済みのユーザIDリスト */
    private ArrayList<Long> greetingSentIds = new ArrayList<>();

    /** 一覧に追加済みのユーザIDリスト（重複チェック用） */
    private ArrayList<Long> pageIds = new ArrayList<>();
    /** 次回の読み込みに持ち越すユーザ */
    private ArrayList<UserProfile> pendingItems = new ArrayList<>();

    /** 現在のデータ取得開始位置 */
    private int offset = 0;

    /**
     * View references found in rootView during the one-time setup in onActivityCreated; they stay
     * null until that method has run.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private View errorArea;
    private TextView errorText;
    private TextView retryButton;
    private View progressView;
    private SearchDetailFilterView filterView;
    private View greetingMailRow;

    /** RecyclerViewのアダプタ */
    private SearchItemAdapter adapter;

    /** ローディング中か */
    private boolean loading = false;
    /** 全件取得済みか */
    private boolean endReached = false;
    /**
     * Set once the root layout has been inflated, so later onCreateView calls return the same
     * rootView instead of inflating a new one.
     */
    private boolean viewInflated = false;
    /**
     * Guards onActivityCreated so views, adapter and listeners are wired only once, even though
     * the retained rootView can be attached again.
     */
    private boolean setupDone;

    /** ネットワークエラーダイアログを表示中か **/
    private boolean loadFailed = false;

    /** アニメーションをかける時間[ms] */
    private long animationDuration = 150L;

    /**
     * True while a greeting request is in flight. onGreetingClick ignores taps until
     * onLoadFinished clears it.
     */
    private boolean greetingSending = false;

    /**
     * Inflated layout kept across onCreateView calls; every findViewById in setup searches this
     * group.
     */
    private ViewGroup rootView;

    /**
     * Plain page load that keeps no old rows. With offset 0 the current list is cleared at once,
     * before the new results arrive.
     */
    public void loadPage(final int offset, final boolean withProgress) {
        loadPageWithRefresh(offset, withProgress, false);
    }

    /**
     * Starts the search loader for one page at the given offset. With offset 0 it first resets
     * paging state; when isRefresh is true the old rows stay visible until the results arrive and
     * are then replaced. Results are deduplicated against pageIds and appended to items. An odd
     * trailing user is carried over to the next page, and the adapter is told about the inserted
     * range.
     */
    public void loadPageWithRefresh(final int offset, final boolean withProgress, boolean isRefresh) {

        // オフセットの指定が最初の場合はリストをクリアする
        if (offset == 0) {
            // Starting over means the footer, the dedupe ids and any carried-over user from the
            // previous list must not leak into the new one.
            adapter.setFooterVisibility(View.GONE);
            pageIds.clear();
            pendingItems.clear();

            // The running field offset is reset here. Inside the callbacks below, the plain name
            // offset means the final parameter of this call, not this field.
            this.offset = 0;
            loading = false;

            /* 更新の場合だけリストを消さない、その場合はローダーで置き換えるので */
            if (!isRefresh) {
                // A non-refresh reload empties the grid immediately; a refresh leaves it in place
                // so the swipe gesture does not flash an empty screen.
                items.clear();
                adapter.notifyDataSetChanged();
            }

            // Clearing endReached lets the scroll listener request further pages again.
            endReached = false;
        }

        if (withProgress) {
            showProgress();
        }
        // The search loader always uses id 33. restartLoader replaces any earlier search loader
        // with that id, so only the latest request's callbacks handle a result.
        LoaderManager.getInstance(getActivity()).restartLoader(
                33,
                null,
                new LoaderManager.LoaderCallbacks<SearchUsersLoader.SearchUsersResult>() {

                    @Override
                    public Loader<SearchUsersLoader.SearchUsersResult> onCreateLoader(int id,
                                                                                      Bundle args) {
                        // Filter values are read when the loader is created, so a filter change
                        // followed by loadPage(0, true) searches with the new values.
                        return new SearchUsersLoader(
                                getContext(), offset,
                                filterView.getSelectedGenderType(),
                                filterView.getSelectedMinAge(),
                                filterView.getSelectedMaxAge(),
                                filterView.getSelectedIsNewUserOnly());
                    }

                    @Override
                    public void onLoadFinished(Loader<SearchUsersLoader.SearchUsersResult> loader,
                                               SearchUsersLoader.SearchUsersResult result) {
                        // The finished loader is destroyed, so its cached result is not delivered
                        // again and the next restartLoader with id 33 starts a fresh request.
                        LoaderManager.getInstance(getActivity()).destroyLoader(loader.getId());
                        // Stops the swipe spinner for every kind of load, not only refreshes.
                        swipeRefreshLayout.setRefreshing(false);
                        if (withProgress) {
                            hideProgress();
                        }

                        // Clears the flag the scroll listener set, allowing the next page to be
                        // requested.
                        loading = false;

                        // Refresh mode replaces the old rows only now that the new page has
                        // arrived.
                        if (isRefresh) {
                            items.clear();
                            adapter.notifyDataSetChanged();
                        }

                        if (result.success) {

                            // Adapter count before this page is added. It is the start of the
                            // range passed to notifyItemRangeInserted at the end of this branch
                            // (msize - 1, with count items.size() - msize + 1).
                            int msize = adapter.getItemCount();

                            setErrorAreaVisibility(View.GONE);

                            // 該当ユーザが0件の場合
                            if (result.userList.size() <= 0 &&
                                    SearchFragment.this.items.size() == 0) {
                                // Nothing returned and nothing shown: shows the zero-match
                                // message, whose button clears the filters and reloads.
                                updateEmptyState(false);
                            }

                            // このリストより先にデータがないと判定する
                            if (result.userList.size() < 20) {
                                // A page of fewer than 20 users is treated as the last one. The
                                // footer is hidden and the scroll listener stops paging.
                                adapter.setFooterVisibility(View.GONE);
                                endReached = true;
                            } else {
                                // A full page of 20 keeps the footer visible, which signals that
                                // more may follow.
                                adapter.setFooterVisibility(View.VISIBLE);
                            }

                            // 読み込み開始位置を最後に読み込んだリストの次にする
                            SearchFragment.this.offset += result.userList.size();

                            // Before this loop the running offset grows by the raw server count,
                            // duplicates included; for example offset 20 plus 20 returned gives 40
                            // for the next request. The user carried over from the previous page
                            // is added first, so it comes before the new page.
                            int addedCount = 0;
                            for (UserProfile newbie : pendingItems) {
                                items.add(newbie);
                                pageIds.add(newbie.id);
                                ++addedCount;
                            }
                            pendingItems.clear();

                            // Each returned user is checked against every id already shown. The
                            // carried-over user's id stayed in pageIds when it was set aside, so a
                            // repeat of it from the server is skipped as well.
                            for (UserProfile newbie : result.userList) {
                                boolean dup = false;
                                // 登録済みのデータが再度読み込み対象になると重複するためチェック
                                for (Long lid : pageIds) {
                                    // equals compares the Long values. == on boxed Longs would
                                    // compare references and could miss duplicates outside the
                                    // small-value cache.
                                    if (lid.equals(newbie.id)) {
                                        dup = true;
                                        break;
                                    }
                                }

                                // Only unseen users are appended and counted in addedCount, which
                                // decides the carry below.
                                if (!dup) {
                                    items.add(newbie);
                                    pageIds.add(newbie.id);
                                    ++addedCount;
                                }
                            }

                            // 奇数件になった場合は末尾を次回に持ち越す
                            int carry = addedCount % 2;
                            // addedCount % 2 is 0 or 1, so at most one user moves. For example, 19
                            // new users move the last one to pendingItems, keeping an even number
                            // in the two-column grid. On the last page (endReached) an odd user
                            // stays, because there is no next load to carry it into.
                            if (!endReached && carry != 0) {
                                for (int i = 0; i < carry; i++) {
                                    // Takes the current last user and parks it in pendingItems, to
                                    // be added at the start of the next page's results.
                                    UserProfile toMove = items.get(items.size() - 1);
                                    items.remove(toMove);
                                    pendingItems.add(toMove);
                                }
                            }

                            // nullの枠を挿入する
                            if (!CustomApplication.isSupported()) {
                              // Null rows are inserted only when CustomApplication.isSupported()
                              // is false. On a first-page load (the parameter offset is 0) with
                              // more than two users, a null goes at index 2, right after the first
                              // grid row.
                              if (offset == 0 &&
                                  items.size() > 2) {
                                // For example, users A, B, C, D become A, B, null, C, D.
                                items.add(2, null);
                              }

                              // A null row is appended after this page's users whenever the list
                              // is non-empty, so the next page's users are added after it.
                              if(items.size() > 0) {
                                  items.add(null);
                              }
                            }

                            // 今回取得したので位置をかえて通知する
                            adapter.notifyItemRangeInserted(msize - 1, items.size() - msize + 1);
                        } else {
                            // 劣悪なネットワーク環境又はエラコードが返却された場合
                            ErrorDialogBuilder.createNetworkErrorDialog(getContext(), null).show();
                            // 先頭からの読み込みの場合のみエラー表示にする
                            if (offset == 0) {
                                // Only a failed first-page load replaces the grid with the
                                // connection error and a plain retry button; a failed later page
                                // keeps the rows already shown and shows only the dialog.
                                updateEmptyState(true);
                            }
                        }
                    }

                    @Override
                    public void onLoaderReset(Loader<SearchUsersLoader.SearchUsersResult> loader) {
                    }
                });
    }

    /**
     * Fills in the remaining greeting count in the approved-state container after the base class
     * update. It returns early while greetingMailRow is still null, which is the case until
     * onActivityCreated has run.
     */
    @Override
    public void updateRemainingCount() {
        super.updateRemainingCount();

        if (greetingMailRow == null) {
            return;
        }

        // The companion object supplies both the greeting threshold and the greeting count used
        // below.
        PointShortageDialog.Companion sessionStore = PointShortageDialog.companion;
        int limit = sessionStore.getGreetingThreshold();

        // A threshold above 0 shows "remaining of limit". For example, threshold 10 with 3 used
        // shows 7 and 10.
        if (limit > 0) {

            int remainingCount = limit - sessionStore.getGreetingCount();

            // Clamped so that a count above the threshold, such as 12 used of 10, shows 0 rather
            // than -2.
            if (remainingCount <= 0) {
                remainingCount = 0;
            }

            TextView remaining =
                    (TextView) greetingMailRow
                            .findViewById(R.id.search_greeting_row_approval_container)
                            .findViewById(R.id.remainingGreetingCountTv);

            remaining.setText(getString(R.string.greeting_mail_search_row_approval_body_in_threshold,
                    remainingCount,
                    limit));
        } else {
            // With no positive threshold, the approved body text is shown without any counts.
            TextView remaining =
                    (TextView) greetingMailRow
                            .findViewById(R.id.search_greeting_row_approval_container)
                            .findViewById(R.id.remainingGreetingCountTv);

            remaining.setText(getString(R.string.greeting_mail_search_row_approval_body));
        }
    }

    /**
     * Scrolls the grid smoothly back to the first position, for example when the tab is selected
     * again.
     */
    @Override
    public void scrollToTop() {
        recyclerView.smoothScrollToPosition(0);
    }

    /**
     * Runs the one-time setup. Order matters: views come from rootView, filled by onCreateView.
     * filterView and progressView must be assigned before the final loadPage(0, true), because
     * onCreateLoader reads the filter values and showProgress uses progressView.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 初期化は一度だけ行う
        if (setupDone) {
            return;
        }

        setupDone = true;

        // The instance is discarded; only the UserSession constructor runs here.
        new UserSession();

        swipeRefreshLayout = rootView.findViewById(R.id.swipeLayout);

        swipeRefreshLayout.setOnRefreshListener(refreshListener);

        recyclerView = rootView.findViewById(R.id.recyclerView);

        // Enables nested scrolling on the grid so an enclosing scrolling parent can react to its
        // scroll.
        ViewCompat.setNestedScrollingEnabled(recyclerView, true);

        errorArea = rootView.findViewById(R.id.activity_search_error_area);
        errorText = rootView.findViewById(R.id.activity_search_error_text);
        retryButton = rootView.findViewById(R.id.activity_search_error_retry);
        greetingMailRow = rootView.findViewById(R.id.searchGreetingMailRow);

        GreetingMailStatus status = GreetingMailStatus.GreetingFactory.getCurrent();

        // 女性のみ
        if (UserSession.getCachedUser().getGender() == Gender.MALE) {
            // The greeting row is hidden for male users, so only female users see it.
            greetingMailRow.setVisibility(View.GONE);
        }

        PointShortageDialog.companion.isGreetingLimitReached();
        // Fills the remaining count text right away, so the row is ready before its first display.
        updateRemainingCount();

        // 全て初期化済なのでUIを構築していく
        final DatePreferences preferences = new DatePreferences(getContext());
        // The adapter gets the same list objects this fragment edits, so it always draws the
        // current items and the sent-like and sent-greeting state. The 2 is the column count.
        adapter = new SearchItemAdapter(
                getActivity(),
                items,
                winkedIds,
                greetingSentIds,
                2,
                itemListener);

        // Grid layout with two columns, given the adapter as well.
        final SearchItemAdapter.GridWithProgressLayoutManager layoutManager =
                new SearchItemAdapter.GridWithProgressLayoutManager(getContext(), 2, adapter);

        // 2.5dp
        final int spacing = (int) (getResources().getDisplayMetrics().density * 2.5f);

        // The spacing is 2.5 dp in pixels, truncated to an int; at density 3.0 that is 7 px (7.5
        // truncated). It is used for both spacing arguments of the decoration.
        final SearchItemAdapter.SpacingItemDecoration decoration =
                new SearchItemAdapter.SpacingItemDecoration(spacing, spacing);

        // Half the spacing is added as left and right padding (7 / 2 = 3 px in the example),
        // keeping the top and bottom padding.
        recyclerView.setPadding(
                spacing / 2,
                recyclerView.getPaddingTop(),
                spacing / 2,
                recyclerView.getPaddingBottom());

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);

        // Triggers paging when the last visible position comes close enough to the end of the
        // list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This local offset is a look-ahead margin, not the paging offset. When
                // isSupported() is true, loading starts 10 items before the end; for example, with
                // 40 items it starts once position 29 is visible.
                final int offset = CustomApplication.isSupported() ? 10 : 0;
                // 一番下を表示しているかチェック
                boolean isScrollAtBottom = (layoutManager.getItemCount() > 1) && (layoutManager.findLastVisibleItemPosition() >= ((layoutManager.getItemCount() - 1) - offset));
                // 一番下を最後まで表示しているかつ全件読み込み終わってなければ追加読み込み
                if (
                        isScrollAtBottom &&
                                !endReached &&
                        /* 連続でデータを取得されないように */
                                !loading &&
                                !swipeRefreshLayout.isRefreshing()) {
                    // loading is set before the call, so further scroll events during the request
                    // do not start a second load; onLoadFinished clears it.
                    loading = true;
                    // Passes the running field offset, which is the count of users the server has
                    // returned so far.
                    loadPage(SearchFragment.this.offset, false);
                }
            }
        });

        progressView = rootView.findViewById(R.id.progress_filter);

        filterView = rootView.findViewById(R.id.searchDetailFilterView);
        // The listener below reloads from offset 0 whenever the filters change.
        filterView.initialize(filterViewListener);

        // First load shows the progress view and starts from the top.
        loadPage(0, true);
    }

    /**
     * Handles the result of the filter screen started with request code 4369. The returned filters
     * are applied only when the result says it came from the search filter type.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 4369:
                    if (data != null) {
                        Object filterScreenType = data.getSerializableExtra("filter_screen_type");
                        // Reference comparison works here, because a deserialized enum constant is
                        // the same object as the constant itself.
                        if (filterScreenType == SearchDetailFilterView.FilterType.SEARCH) {
                            if (filterView != null) {
                                filterView.loadFiltersFromIntent(data);
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Inflates the layout only once and returns the same rootView afterwards, so the views and
     * adapter wired in onActivityCreated stay valid.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (!viewInflated || rootView == null) {
            viewInflated = true;
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_search, container, false);
        }

        return rootView;
    }

    /**
     * Reads the current greeting permission status again on each resume and shows the matching
     * row.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateGreetingRow();
    }

    /**
     * When this tab becomes visible after its view exists, it asks NewsService whether news is due
     * for this screen type, fetches it if so, and passes the result to showPendingDialogs.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && rootView != null) {
            ScreenType screenType = ScreenType.SEARCH_SEARCH;
            if (NewsService.shouldShowNews(screenType.getValue())) {
                NewsService.fetchNews(getActivity(), screenType.getValue(), this::showPendingDialogs);
            }
        }
    }

    /**
     * Handles taps inside a grid cell: opening the detail list, sending a like and sending a
     * greeting.
     */
    private SearchItemAdapter.OnSearchItemListener itemListener =
            new SearchItemAdapter.OnSearchItemListener() {
                @Override
                public void onItemClick(UserProfile item) {
                    // Passes the whole current list with the tapped user to the detail screen; a
                    // null intent means nothing is started.
                    final Intent i = UserDetailListActivity.createIntent(
                            getContext(), items, item);
                    if (i == null) {
                        return;
                    }
                    startActivity(i);
                }

                @Override
                public void onWinkClick(UserProfile item, View self) {
                    //連打防止
                    adapter.setWinkEnabled(self, false);

                    // The button is disabled before this check, so tapping a user who was already
                    // liked leaves the button disabled and sends nothing.
                    if (winkedIds.contains(item.id)) {
                        return;
                    }
                    // Plays the short pop animation, then sends the like.
                    animateScale(self);
                    sendWink(item.id, self);
                }

                @Override
                public void onGreetingClick(UserProfile item, View self) {
                    // A greeting needs at least 60 points in the cached user; below that the point
                    // shortage dialog is shown instead. The same 60 is added back for the success
                    // toast.
                    UserProfile cached = UserSession.getCachedUser();
                    if (cached.pointNum < 60) {
                        PointShortageDialog.companion.showNoStarDialog(getActivity());
                        return;
                    }

                    // Only one greeting request may be in flight; the tap is dropped without
                    // disabling the button.
                    if (greetingSending) {
                        //多重送信防止
                        return;
                    }

                    //連打防止
                    adapter.setGreetingEnabled(self, false);

                    // A user already in greetingSentIds is not sent again, and the button stays
                    // disabled.
                    if (greetingSentIds.contains(item.id)) {
                        return;
                    }
                    animateScale(self);
                    sendGreetingMail(item.id, self);
                }
            };

    /**
     * Sends a like through a loader whose id is 200000000 plus the target id; for example, user
     * 12345 gets 200012345. Each target has its own loader id, so likes to different users can be
     * pending at once, while a repeat for the same user restarts its loader. Ids above
     * Integer.MAX_VALUE all use 0.
     */
    private void sendWink(Long targetUserId, View self) {
        final int toUserID;

        if (targetUserId > ((long) Integer.MAX_VALUE)) {
            toUserID = 0;
        } else {
            // The id is known to fit in an int here, so it is converted through its decimal
            // string.
            toUserID = Integer.parseInt(targetUserId.toString());
        }

        LoaderManager.getInstance(getActivity()).restartLoader(200000000 + toUserID, null,
                new LoaderManager.LoaderCallbacks<SendLikeLoader.SendLikeResult>() {

                    @Override
                    public void onLoadFinished(
                            Loader<SendLikeLoader.SendLikeResult> loader,
                            SendLikeLoader.SendLikeResult data) {

                        // Destroys the finished like loader, so its cached result is not delivered
                        // again.
                        LoaderManager.getInstance(getActivity()).destroyLoader(loader.getId());

                        // On success the id is recorded and the cell redrawn. On failure the
                        // button is re-enabled and the id removed; because targetUserId is a Long,
                        // remove uses the remove(Object) overload rather than removing by index.
                        if (data.success) {
                            // 送り済みのリストに乗せる
                            winkedIds.add(targetUserId);
                            // Only the affected cell is redrawn, and only if that user is still in
                            // the adapter.
                            int index = adapter.indexOfItem(targetUserId);
                            if (index >= 0) {
                                adapter.notifyItemChanged(index);
                            }

                            Toast.makeText(
                                    getActivity(),
                                    CustomApplication.appContext.getString(R.string.search_sent_wink_toast_text),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            //有効化
                            adapter.setWinkEnabled(self, true);
                            // 送り済みのリストから削除
                            winkedIds.remove(targetUserId);

                            //すでに画面が壊れているので何もせずに終了
                            if (getActivity().isDestroyed()) {
                                // No dialog is shown when the activity is already destroyed.
                                return;
                            }

                            // 既にネットワークエラーが表示されているときは表示しない
                            if (loadFailed) {
                                // loadFailed is shared with sendGreetingMail, so only one network
                                // error dialog is shown across both actions.
                                return;
                            }
                            loadFailed = true;
                            AlertDialog.Builder dialog =
                                    ErrorDialogBuilder.createNetworkErrorDialog(getContext(), null);
                            if (dialog != null) {
                                // Dismissing the dialog clears loadFailed, allowing the next
                                // failure to show a new dialog.
                                dialog.setOnDismissListener(di -> onDismissed(di));
                                dialog.show();
                            }
                        }
                    }

                    @Override
                    public Loader<SendLikeLoader.SendLikeResult> onCreateLoader(int id, Bundle args) {
                        // The loader sends the like for the captured target id.
                        return new SendLikeLoader(getContext(), targetUserId);
                    }

                    @Override
                    public void onLoaderReset(Loader<SendLikeLoader.SendLikeResult> loader) {
                    }

                    private void onDismissed(DialogInterface dlg) {
                        loadFailed = false;
                    }
                }
        );
    }

    /**
     * Checks the greeting permission state before sending anything. In review shows the in-review
     * dialog; not set or unapproved shows the setup dialog. In both cases the button is re-enabled
     * and nothing is sent, so only the other states reach the loader.
     */
    private void sendGreetingMail(final Long targetUserId, View self) {
        GreetingMailStatus status = GreetingMailStatus.GreetingFactory.getCurrent();
        if (status.getPermissionState().equals(GreetingMailStatus.PermissionState.IN_REVIEW)) {
            //有効化
            adapter.setGreetingEnabled(self, true);

            Dialog dlg = GreetingMailActivity.FACTORY.createInReviewDialog(getActivity());
            if (dlg != null) {
                dlg.show();
            }
            return;
        } else if (status.getPermissionState().equals(GreetingMailStatus.PermissionState.NON_SET)
                || status.getPermissionState().equals(GreetingMailStatus.PermissionState.UNAPPROVAL)) {
            //有効化
            adapter.setGreetingEnabled(self, true);

            Dialog dlg = GreetingMailActivity.FACTORY.createSimpleDialog(getActivity());
            if (dlg != null) {
                dlg.show();
            }
            return;
        }

        final int toUserID;

        // Same id narrowing as sendWink. The result is only used to build the loader id.
        if (targetUserId > ((long) Integer.MAX_VALUE)) {
            toUserID = 0;
        } else {
            toUserID = Integer.valueOf(targetUserId.toString());
        }

        // The in-flight flag and the loading dialog are set before the loader starts; both are
        // undone first thing in onLoadFinished, whatever the outcome.
        greetingSending = true;
        ProgressDialogs.showLoading(getActivity(), getString(R.string.greeting_mail_send_loading_text));
        // Greeting loaders use 300000000 plus the target id, separate from the like loaders'
        // 200000000 range.
        LoaderManager.getInstance(getActivity()).restartLoader(300000000 + toUserID, null,
                new LoaderManager.LoaderCallbacks<SendGreetingMessageLoader.SendGreetingResult>() {

                    @NonNull
                    @Override
                    public Loader<SendGreetingMessageLoader.SendGreetingResult> onCreateLoader(int id, @Nullable Bundle args) {
                        return new SendGreetingMessageLoader(getContext(), targetUserId);
                    }

                    @Override
                    public void onLoadFinished(
                            @NonNull Loader<SendGreetingMessageLoader.SendGreetingResult> loader, SendGreetingMessageLoader.SendGreetingResult data) {
                        // Destroys the finished greeting loader, so its cached result is not
                        // delivered again.
                        LoaderManager.getInstance(getActivity()).destroyLoader(loader.getId());

                        greetingSending = false;
                        ProgressDialogs.dismissLoadingDialog();

                        // A non-null error code is handled before the success flag is looked at,
                        // and every code path ends with a redraw of the cell and a return.
                        if (data.getErrorCode() != null) {

                            switch (data.getErrorCode()) {
                                // Code 40001 re-enables the button and tries the first-purchase
                                // recommendation. The store prompt is shown only when
                                // showRecommendDialog returns false.
                                case 40001:

                                    //有効化
                                    adapter.setGreetingEnabled(self, true);

                                    // 挨拶メを送り済みのリストから削除
                                    greetingSentIds.remove(targetUserId);

                                    FirstPurchaseRecommendService firstPurchaseService = new FirstPurchaseRecommendService(requireActivity(), SearchFragment.this);
                                    if (!firstPurchaseService.showRecommendDialog(FirstPurchaseRecommendService.RecommendType.MAIL)) {
                                        OkCancelDialogBuilder builder = new OkCancelDialogBuilder(getActivity(),
                                                "",
                                                getString(R.string.greeting_mail_star_empty_transaction_store_activity_text),
                                                (di, which) -> StoreActivity.openStore(getActivity()),
                                                null
                                        );
                                        builder.show();
                                    }
                                    break;

                                // Code 40002 is the one error that keeps the button disabled: it
                                // records the user as sent and shows the already-sent message.
                                case 40002:

                                    adapter.setGreetingEnabled(self, false);

                                    // 挨拶メを送り済みのリストに乗せる
                                    greetingSentIds.add(targetUserId);

                                    ErrorDialogBuilder dialogBuilder = new ErrorDialogBuilder(getActivity(), getString(R.string.dialog_common_title_err),
                                            getString(R.string.dialog_already_send_greeting_mail_body),
                                            null);

                                    AlertDialog dialog = dialogBuilder.create();
                                    dialog.show();
                                    break;

                                // Code 40301 shows an error whose OK action opens the greeting
                                // setup dialog.
                                case 40301:
                                    //有効化
                                    adapter.setGreetingEnabled(self, true);

                                    // 挨拶メを送り済みのリストから削除
                                    greetingSentIds.remove(targetUserId);

                                    OkCancelDialogBuilder okdlg = new OkCancelDialogBuilder(getActivity(),
                                            getString(R.string.dialog_common_title_err),
                                            getString(R.string.dialog_not_found_template_greeting_mail_body),
                                            (dialog1, which) -> {
                                                Dialog dlg = GreetingMailActivity.FACTORY.createSimpleDialog(getActivity());

                                                if (dlg != null) {
                                                    dlg.show();
                                                }
                                            },
                                            null);
                                    okdlg.show();
                                    break;

                                // Code 40302 re-enables the button and shows the
                                // cannot-send-to-this-user error.
                                case 40302:

                                    //有効化
                                    adapter.setGreetingEnabled(self, true);

                                    // 挨拶メを送り済みのリストから削除
                                    greetingSentIds.remove(targetUserId);

                                    ErrorDialogBuilder cannotSendUserDialogBuilder = new ErrorDialogBuilder(getActivity(), getString(R.string.dialog_common_title_err),
                                            getString(R.string.dialog_can_not_send_user_greeting_mail_body),
                                            null);

                                    AlertDialog cannotSendUserDialog = cannotSendUserDialogBuilder.create();
                                    cannotSendUserDialog.show();
                                    break;

                                // Any other code re-enables the button and shows the generic
                                // greeting failure dialog.
                                default:
                                    //有効化
                                    adapter.setGreetingEnabled(self, true);

                                    // 挨拶メを送り済みのリストから削除
                                    greetingSentIds.remove(targetUserId);

                                    ErrorDialogBuilder httpDialogBuilder = new ErrorDialogBuilder(getActivity(), getString(R.string.user_alert_title_failure),
                                            getString(R.string.dialog_greeting_mail_error_body),
                                            null);

                                    httpDialogBuilder.show();
                                    break;
                            }

                            // Redraws the cell, so it reflects the changed greetingSentIds and
                            // button state for whichever code was handled.
                            int index = adapter.indexOfItem(targetUserId);
                            if (index >= 0) {
                                adapter.notifyItemChanged(index);
                            }
                            return;

                        } else if (data.isSuccess()) {
                            // 挨拶メを送り済みのリストに乗せる
                            greetingSentIds.add(targetUserId);
                            // Success redraws the cell now marked as sent, before any point
                            // handling.
                            int index = adapter.indexOfItem(targetUserId);
                            if (index >= 0) {
                                adapter.notifyItemChanged(index);
                            }

                            // Without a point count the cached user, the toast and the broadcast
                            // are all left alone.
                            if (data.getPointNum() == null) {
                                return;
                            }
                            // The new point count is stored in the cached user and saved, so the
                            // next 60-point check in onGreetingClick uses it.
                            UserProfile cachedUser = UserSession.getCachedUser();
                            cachedUser.pointNum = data.getPointNum();
                            UserSession.saveUser(cachedUser);

                            // The toast shows the balance before and after sending. For example,
                            // 240 points left shows 300 before and 240 after.
                            Toast.makeText(getActivity(), CustomApplication.appContext
                                            .getString(R.string.search_sent_greeting_mail_toast_text, 60 + data.getPointNum(), data.getPointNum()),
                                    Toast.LENGTH_LONG).show();

                            // Broadcasts the new count under the action star_update with extra
                            // star_num, for any registered receivers.
                            Intent starIntent = new Intent("star_update");
                            starIntent.putExtra("star_num", data.getPointNum());
                            CustomApplication.appContext.sendBroadcast(starIntent);

                            // A remaining balance under 180, such as 150, also offers to open the
                            // store.
                            if (data.getPointNum() < 180) {
                                OkCancelDialogBuilder soonEmptyDlg = new OkCancelDialogBuilder(getActivity(),
                                        "",
                                        getString(R.string.mail_detail_star_soon_empty),
                                        (dialog1, which) -> StoreActivity.openStore(getActivity()),
                                        null
                                );
                                soonEmptyDlg.show();
                            }

                            return;
                        }

                        // ブロックされていたらブロック通知を表示
                        if (data.isBlocked()) {
                            //有効化
                            adapter.setGreetingEnabled(self, true);

                            // A blocked result re-enables the button and shows the over-limit
                            // dialog instead of the network error.
                            ErrorDialogBuilder.createOverLimitDialog(getContext()).show();

                            // 挨拶メを送り済みのリストから削除
                            greetingSentIds.remove(targetUserId);
                            return;
                        }

                        //有効化
                        adapter.setGreetingEnabled(self, true);
                        // 挨拶メを送り済みのリストから削除
                        greetingSentIds.remove(targetUserId);

                        //すでに画面が壊れているので何もせずに終了
                        if (getActivity().isDestroyed()) {
                            return;
                        }

                        // 既にネットワークエラーが表示されているときは表示しない
                        if (loadFailed) {
                            return;
                        }
                        // The remaining failures share the single network error dialog with
                        // sendWink through loadFailed.
                        loadFailed = true;
                        AlertDialog.Builder dialog = ErrorDialogBuilder.createNetworkErrorDialog(getContext(), null);

                        if (dialog == null) {
                            return;
                        }

                        // Dismissing the dialog clears the shared flag, the same as in sendWink.
                        dialog.setOnDismissListener((di) ->  onDismissed(di));
                        dialog.show();
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<SendGreetingMessageLoader.SendGreetingResult> loader) {
                    }

                    // Clears the shared loadFailed flag when the greeting error dialog is
                    // dismissed.
                    private void onDismissed(DialogInterface dlg) {
                        loadFailed = false;
                    }
                });
    }

    /**
     * Pop effect for a tapped button: it scales up to 105% around its centre, then back to 100%.
     * Each step lasts animationDuration (150 ms), and the shrink has a start offset of the same
     * length.
     */
    private void animateScale(View v) {
        float ratio = 1.05f;
        ScaleAnimation scaleAnimForward = new ScaleAnimation(
                1,
                ratio,
                1,
                ratio,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        ScaleAnimation scaleAnimBackward = new ScaleAnimation(
                ratio,
                1,
                ratio,
                1,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f);

        scaleAnimForward.setDuration(animationDuration);
        scaleAnimBackward.setDuration(animationDuration);
        scaleAnimForward.setRepeatCount(0);
        scaleAnimBackward.setRepeatCount(0);

        /* 後段は前段開始より待ってから */
        scaleAnimBackward.setStartOffset(animationDuration);

        v.startAnimation(scaleAnimForward);
        v.startAnimation(scaleAnimBackward);
    }

    /**
     * Swipe refresh reloads from offset 0 without the progress view and in refresh mode, so the
     * old rows stay until the new ones arrive.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener =
            new SwipeRefreshLayout.OnRefreshListener() {

                @Override
                public void onRefresh() {
                    loadPageWithRefresh(0, false, true);
                }
            };

    /**
     * Shows the progress view; used only for loads started with withProgress.
     */
    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress view when a load that showed it finishes.
     */
    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Shows the error area in one of two modes, and sets the retry button's listener on every
     * call. true means a connection error with a plain retry; false means no match, with a retry
     * that first resets the filters.
     */
    private void updateEmptyState(boolean error) {
        setErrorAreaVisibility(View.VISIBLE);
        if (error) {
            errorText.setText(R.string.search_connection_error);
            retryButton.setText(R.string.button_common_retry);
            retryButton.setOnClickListener((view) -> retryLoad(view));

        } else {
            errorText.setText(R.string.search_user_zero_match);
            retryButton.setText(R.string.button_common_filter_remove_retry);
            retryButton.setOnClickListener((view) -> clearFiltersAndRetry(view));
        }
    }

    /**
     * Reloads from the top with the progress view, keeping the current filters.
     */
    private void retryLoad(View view) {
        loadPage(0, true);
    }

    /**
     * Resets the filter view to its defaults before reloading, so the zero-match state offers a
     * wider search.
     */
    private void clearFiltersAndRetry(View view) {
        filterView.loadDefaultFilters();
        loadPage(0, true);
    }

    private void setErrorAreaVisibility(int visibility) {
        errorArea.setVisibility(visibility);
    }

    /**
     * Shows exactly one of the four greeting containers, with its click listener, for the current
     * permission state; the other three are set to GONE with a null listener. Any state other than
     * not set, in review and approved falls to the unapproved container.
     */
    private void updateGreetingRow() {
        View.OnClickListener nonSetListener = null;
        View.OnClickListener inReviewListener = null;

        View.OnClickListener approvalListener = null;
        View.OnClickListener unapprovalListener = null;

        int nonSetVisibility = View.GONE;
        int inReviewVisibility = View.GONE;

        int approvalVisibility = View.GONE;
        int unapprovalVisibility = View.GONE;

        GreetingMailStatus status = GreetingMailStatus.GreetingFactory.getCurrent();

        if (status.getPermissionState().equals(GreetingMailStatus.PermissionState.NON_SET)) {
            nonSetVisibility = View.VISIBLE;
            nonSetListener = (view) -> showNonSetDialog(view);
        } else if (status.getPermissionState().equals(GreetingMailStatus.PermissionState.IN_REVIEW)) {
            inReviewVisibility = View.VISIBLE;
            inReviewListener = (view) -> showInReviewDialog(view);
        } else if (status.getPermissionState().equals(GreetingMailStatus.PermissionState.APPROVAL)) {
            approvalVisibility = View.VISIBLE;
            approvalListener = (view) -> showApprovalDialog(view);
        } else {
            // 不認可
            unapprovalVisibility = View.VISIBLE;
            unapprovalListener = (view) -> showUnapprovalDialog(view);
        }

        // Each container gets both its visibility and its listener, so a container hidden from an
        // earlier state loses its old click action.
        greetingMailRow
                .findViewById(R.id.search_greeting_row_non_set_container)
                .setVisibility(nonSetVisibility);

        greetingMailRow
                .findViewById(R.id.search_greeting_row_non_set_container)
                .setOnClickListener(nonSetListener);

        greetingMailRow
                .findViewById(R.id.search_greeting_row_in_review_container)
                .setVisibility(inReviewVisibility);

        greetingMailRow
                .findViewById(R.id.search_greeting_row_in_review_container)
                .setOnClickListener(inReviewListener);

        greetingMailRow
                .findViewById(R.id.search_greeting_row_approval_container)
                .setVisibility(approvalVisibility);

        greetingMailRow
                .findViewById(R.id.search_greeting_row_approval_container)
                .setOnClickListener(approvalListener);

        greetingMailRow
                .findViewById(R.id.search_greeting_row_unapproval_container)
                .setVisibility(unapprovalVisibility);

        greetingMailRow
                .findViewById(R.id.search_greeting_row_unapproval_container)
                .setOnClickListener(unapprovalListener);
    }

    /**
     * Connects the filter view to this fragment: any filter change reloads from offset 0 with
     * progress.
     */
    private SearchDetailFilterView.Listener filterViewListener = new SearchDetailFilterView.Listener() {
        @Override
        public void onFiltersChanged() {
            loadPage(0, true);
        }

        @Override
        public Activity getActivity() {
            // Returns null while this fragment is not added or its activity is missing or
            // destroyed.
            if (SearchFragment.this.getActivity() == null || SearchFragment.this.getActivity().isDestroyed() || !SearchFragment.this.isAdded()) {
                return null;
            }
            return SearchFragment.this.getActivity();
        }
    };

    /**
     * Not-set state: opens the greeting setup dialog, when the factory returns one.
     */
    private void showNonSetDialog(View view) {
        Dialog dialog = GreetingMailActivity.FACTORY.createSimpleDialog(getActivity());

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * In-review state: shows the in-review notice, when the factory returns one.
     */
    private void showInReviewDialog(View view) {
        Dialog dialog = GreetingMailActivity.FACTORY.createInReviewDialog(getActivity());

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Approved state: opens the same greeting dialog as the not-set state.
     */
    private void showApprovalDialog(View view) {
        Dialog dialog = GreetingMailActivity.FACTORY.createSimpleDialog(getActivity());

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Unapproved state: also opens the greeting dialog from createSimpleDialog.
     */
    private void showUnapprovalDialog(View view) {
        Dialog dialog = GreetingMailActivity.FACTORY.createSimpleDialog(getActivity());

        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Shows one news dialog for each fetched menu, in list order, each created and shown right
     * away.
     */
    private void showPendingDialogs(ArrayList<Menu> menus) {
        for (int i = 0; i < menus.size(); i++) {
            new NewsDialog(getActivity(), menus.get(i), false).show();
        }
    }
}
