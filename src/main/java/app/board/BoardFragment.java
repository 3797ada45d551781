/*
 * Shows a paged, filterable list of board posts and lets the user post a message, place a call
 * from a row, pick a template sentence, and see tutorial and news dialogs. Posts are fetched with
 * loaders: loadPosts (id 1) replaces the shared posts list, and loadMorePosts (id 70) appends the
 * next page when scrolling nears the end. The loadingMore and footerRemoved flags and the swipe
 * spinner together decide when paging may run. Sending (id 2) records the post date, and a success
 * reloads the list. onCreateView must supply rootView before onActivityCreated finds the views and
 * starts the first load.
 */
package app.board;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.BoardAdapter;
import app.dialog.AgeVerificationHelper;
import app.dialog.ErrorDialogBuilder;
import app.dialog.NewsDialog;
import app.dialog.OkCancelDialogBuilder;
import app.dialog.SendBoardMessageDialogBuilder;
import app.dialog.StringListDialog;
import app.loader.BoardMessageLoader;
import app.loader.SendBoardMessageLoader;
import app.loader.TemplateBoardMessageLoader;
import app.model.DatePreferences;
import app.model.EventTracker;
import app.model.NewsService;
import app.model.UserSession;
import app.model2.Menu;
import app.model2.Message;
import app.model2.UserProfile;
import app.model3.CallPhoneType;
import screen.ScreenType;
import app.util.ProgressDialogs;
import app.util2.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.garlero.R;
import jp.garlero.service.CallPhoneLauncher;
import jp.garlero.ui.activity.TopTabActivity;
import jp.garlero.ui.activity.UserActivity;
import jp.garlero.ui.customview.SearchDetailFilterView;
import jp.garlero.ui.customview.TopHeaderView;
import jp.garlero.util.app.CustomApplication;

public class BoardFragment extends BaseFragment {

    /**
     * Inflated once in onCreateView and reused afterwards; every view lookup in this class goes
     * through it.
     */
    private ViewGroup rootView;

    private SearchDetailFilterView filterView;
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced, and every change needs notifyDataSetChanged.
     */
    private ArrayList<Message> posts = new ArrayList<>();
    private BoardAdapter adapter;

    private ListView listView;

    /**
     * スクロールを追加読み込みフラグ
     */
    boolean loadingMore;

    /**
     * フッターを削除したかどうかのフラグ
     */
    boolean footerRemoved;

    /**
     * Progress footer at the list bottom; it stays null until showProgressFooter first inflates
     * it.
     */
    private View footerView;
    /**
     * Non-null only while the tutorial is on screen, which stops a second one from stacking; the
     * dismiss listener sets it back to null.
     */
    private AlertDialog tutorialDialog = null;

    private View errorArea;
    private TextView errorText;
    private TextView retryButton;

    private View progressView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Stores the last successful post date, used for the posting interval and the tutorial check,
     * and the date the tutorial was last shown.
     */
    private DatePreferences intervalTracker;
    private View postButtonTitle;
    private View callButtonTitle;
    /**
     * Together with the rootView null check, makes onCreateView inflate the layout only once.
     */
    private boolean viewInflated = false;

    /**
     * Makes the setup in onActivityCreated run once, and keeps refresh() from loading before the
     * views exist.
     */
    private boolean initialized = false;

    /** Set when the user deleted an own post (the board history): the list reloads when shown. */
    public static boolean ownPostDeleted = false;

    private UserSession userSession;
    /**
     * Holds the first visible row index from the previous onScroll call, not a pixel offset; it is
     * used to tell scrolling down from scrolling up.
     */
    private int lastScrollY = 0;

    /**
     * Lets requestTemplates hand the loaded templates to different consumers: showTemplates via
     * openTemplates, or the post dialog's neutral button.
     */
    private interface TemplateCallback {
        void onLoaded(TemplateBoardMessageLoader.TemplateListResult result);
    }

    /**
     * The same instance places calls and receives permission results forwarded by
     * onRequestPermissionsResult.
     */
    private CallPhoneLauncher permissionHandler = new CallPhoneLauncher();

    /**
     * Appends one page of posts to the list; the loader is built in the constructor with the
     * filter values and offset, and onCreateLoader returns it.
     */
    private class PostPageCallbacks implements LoaderCallbacks<BoardMessageLoader.BoardMessageResult> {

        private BoardMessageLoader loader;

        public PostPageCallbacks(Integer genderType, Integer minAge, Integer maxAge, String areaCode, Integer gpsFlag, Integer offset) {
            this.loader = new BoardMessageLoader(getActivity(), genderType, minAge, maxAge, areaCode, gpsFlag, offset);
        }

        private void resetLoadingMore() {
            loadingMore = false;
        }

        @Override
        public Loader<BoardMessageLoader.BoardMessageResult> onCreateLoader(int i, Bundle bundle) {
            return this.loader;
        }

        @Override
        public void onLoadFinished(Loader<BoardMessageLoader.BoardMessageResult> loader, BoardMessageLoader.BoardMessageResult result) {

            // Destroying the loader once its result arrives keeps the finished page from being
            // delivered again, and lets the next restartLoader start from new callbacks.
            LoaderManager.getInstance(getActivity()).destroyLoader(loader.getId());

            // On failure only the flag is cleared and the footer is kept, so reaching the bottom
            // again retries the same offset.
            if (!result.success) {
                resetLoadingMore();
                ErrorDialogBuilder.createNetworkErrorDialog(getActivity(), null).show();
                return;
            }

            // A page shorter than 10 means there are no more pages. removeFooter sets
            // footerRemoved, which stops ScrollListener from asking again. The size is checked
            // before a rectangle item is added, so that item is not counted.
            if (result.messages.size() < 10) {
                removeFooter();
            }

            // When isSupported() is false, one createNendRectangle item follows each appended
            // page; loadMorePosts leaves such items out of the offset.
            if (!CustomApplication.isSupported()) {
                result.messages.add(Message.createNendRectangle());
            }

            posts.addAll(result.messages);
            adapter.notifyDataSetChanged();

            // Reads the first visible row and its top offset after the data change and reapplies
            // them, so the rows being viewed keep their place on screen.
            int prevIndex = listView.getFirstVisiblePosition();
            View prevLayout = listView.getChildAt(0);
            // 現在表示しているアイテムのTopからの位置を保存
            int prevTop = prevLayout != null ? prevLayout.getTop() : 0;
            // 保存した位置に戻す
            listView.setSelectionFromTop(prevIndex, prevTop);

            // Cleared only after the list is updated, so the next time the bottom is reached
            // another page can be requested.
            resetLoadingMore();
        }

        @Override
        public void onLoaderReset(Loader<BoardMessageLoader.BoardMessageResult> loader) {

        }
    }

    /**
     * Sends one board message through loader id 2. On success it records the post date and reloads
     * the list; on failure it shows an error dialog.
     */
    private class SendMessageCallbacks implements LoaderCallbacks<SendBoardMessageLoader.SendBoardMessageResult> {
        private SendBoardMessageLoader loader;

        public SendMessageCallbacks(String message) {
            this.loader = new SendBoardMessageLoader(getActivity(), message);
        }

        @Override
        public Loader<SendBoardMessageLoader.SendBoardMessageResult> onCreateLoader(int i, Bundle bundle) {
            return this.loader;
        }

        @Override
        public void onLoadFinished(Loader<SendBoardMessageLoader.SendBoardMessageResult> loader, SendBoardMessageLoader.SendBoardMessageResult result) {
            // Destroys by the fixed id 2, which must match the id used in sendPostMessage.
            LoaderManager.getInstance(getActivity()).destroyLoader(2);
            if (!result.success) {
                // Error code 41011 gets its own restricted-posting message; any other failure gets
                // the generic failure title and message.
                if (result.errorCode == 41011) {
                    ErrorDialogBuilder.createErrorDialog(getActivity(), null, getActivity().getString(R.string.top_post_restricted_message), null).show();
                } else {
                    String title = getString(R.string.top_post_failure_title);
                    String message = getString(R.string.top_post_failure_message);
                    new ErrorDialogBuilder(getActivity(), title, message, null).show();
                }
                return;
            }

            Toast.makeText(getActivity(), R.string.dialog_send_board_message_complete_message, Toast.LENGTH_LONG).show();
            // Saved only on success. validateAndSubmit reads this date for the posting interval,
            // and refreshIfVisible shows the tutorial only while it is unset.
            intervalTracker.savePostBoardMessageDate();
            EventTracker.trackEvent("ebpomz");
            // Reloads from the first page with the full progress view so the new post appears.
            loadPosts(true);
        }

        @Override
        public void onLoaderReset(Loader<SendBoardMessageLoader.SendBoardMessageResult> loader) {

        }
    }

    /**
     * Starts paging near the list end and shows or hides the floating button titles by scroll
     * direction.
     */
    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {
        }

        @Override
        public void onScroll(AbsListView absListView, int firstRow, int visibleRowCount, int totalRowCount) {
            // 最下部
            int scrollableRemain = 0;

            if (CustomApplication.isSupported()) {
                scrollableRemain = 5;
            }

            // totalRowCount > 0 keeps an empty list from asking for a page.
            boolean loadMore = totalRowCount > 0 && (firstRow + visibleRowCount >= (totalRowCount - scrollableRemain));
            if (loadMore) {
                // さらに読み込み
                /// 二重に読み込まないようにする
                if (!loadingMore && !footerRemoved && !swipeRefresh.isRefreshing()) {
                    loadingMore = true;
                    loadMorePosts();
                }
            }

            // スクロール時のフローティングボタンの表示/非表示制御
            if (lastScrollY < firstRow) {
                updateFloatingButtons(View.GONE);
            } else if (lastScrollY > firstRow) {
                updateFloatingButtons(View.VISIBLE);
            }
            lastScrollY = firstRow;
        }
    }

    /**
     * フッターを削除
     */
    private void removeFooter() {
        // The flag is set before the removal, and any exception from removeFooterView is
        // swallowed, so paging stops whatever state the footer is in.
        footerRemoved = true;
        try {
            listView.removeFooterView(footerView);
        } catch (Exception ignore) {
        }
    }

    /**
     * A swipe calls loadPosts(false), so the swipe spinner stands in for the full-screen progress
     * view.
     */
    private class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            loadPosts(false);
        }
    }

    /**
     * ローディング用フッターを表示
     */
    private void showProgressFooter() {
        // Clears footerRemoved so paging can resume, and removes any old footer before adding a
        // new one, so only one progress footer is attached.
        footerRemoved = false;
        try {
            listView.removeFooterView(footerView);
        } catch (Exception ignore) {
        }

        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.view_list_footer_progress, null);
        listView.addFooterView(footerView);
    }

    private void initList() {
        // The adapter reads posts directly. Its call listener first checks that the fragment is
        // attached and the activity alive, then age verification, and only then places the call.
        adapter = new BoardAdapter((AppCompatActivity) getActivity(), posts, new BoardAdapter.BoardCallListener() {

            @Override
            public void onCallClick(final UserProfile targetUser, final CallPhoneType type) {
                if (!(getActivity() != null && !getActivity().isDestroyed() && isAdded())) {
                    return;
                }
                final TopTabActivity activity = getMainActivity();
                if (activity == null || activity.isDestroyed()) {
                    return;
                }
                if (AgeVerificationHelper.isAgeVerificationNeeded()) {
                    // 年齢未認証
                    AgeVerificationHelper helper = new AgeVerificationHelper();
                    // A voice call reports the CALL source; every other call type reports VIDEO.
                    helper.showUnconfirmedError(activity, type == CallPhoneType.CALL_PHONE_TYPE_VOICE ? AgeVerificationHelper.ConfirmSource.CALL : AgeVerificationHelper.ConfirmSource.VIDEO);
                    return;
                }
                permissionHandler.placeCallWithPurchaseCheck(activity, targetUser, type);
            }
        });

        listView.setOnScrollListener(new ScrollListener());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition returns null for the footer, which addFooterView(View) adds
                // with null data. The type check also skips rectangle items, so only board
                // messages open the user screen.
                if (posts == null || posts.isEmpty()) return;
                ListView listView = (ListView) parent;
                Message message = (Message) listView.getItemAtPosition(position);
                if (message == null) {
                    return;
                }
                if (message.type != Message.MessageType.TYPE_BOARD_MESSAGE) {
                    return;
                }

                Intent intent = UserActivity.createIntent(getActivity(), message.user);
                startActivity(intent);

                userSession.hasUserToken();

            }
        });

        // Looked up here because loadPosts calls setErrorVisibility, so initList has to run before
        // the first load.
        errorArea = rootView.findViewById(R.id.fragment_board_error_area);
        errorText = (TextView) rootView.findViewById(R.id.fragment_board_error_text);
        retryButton = (TextView) rootView.findViewById(R.id.fragment_board_error_retry);
    }

    private void setupRefresh() {
        swipeRefresh.setOnRefreshListener(new RefreshListener());
    }

    private void onPostButtonClick(View view) {
         showPostOptions();
    }

    private void onTemplateButtonClick(View view) {
        openTemplates();
    }

    /**
     * 次のページを読み込む
     */
    private void loadMorePosts() {

        // Only TYPE_BOARD_MESSAGE items are counted, so inserted rectangle items don't shift
        // paging. Example: 10 posts plus 2 rectangles give offset 10.
        Integer offset = 0;
        if (posts != null) {
            for (Message m : posts) {
                if (m.type == Message.MessageType.TYPE_BOARD_MESSAGE) {
                    offset++;
                }
            }
        }

        // Uses the same filter values and fixed "120" and 10 arguments as loadPosts; only the
        // offset differs.
        LoaderCallbacks<BoardMessageLoader.BoardMessageResult> callbacks =
                new PostPageCallbacks(filterView.getSelectedGenderType(),
                        filterView.getSelectedMinAge(),
                        filterView.getSelectedMaxAge(),
                        "120",
                        10,
                        offset);

        // Id 70 is separate from the refresh id 1; restartLoader replaces any earlier paging
        // loader with these callbacks.
        LoaderManager.getInstance(getActivity()).restartLoader(70, null, callbacks);
    }


    /**
     * テンプレートを表示
     * @param result テンプレートの結果
     */
    private void showTemplates(TemplateBoardMessageLoader.TemplateListResult result) {
        // The template result can arrive after the fragment is detached, so nothing is shown then.
        if (!(getActivity() != null && !getActivity().isDestroyed() && isAdded())) {
            return;
        }
        if (!result.success) {
            ErrorDialogBuilder.createNetworkErrorDialog(getActivity(), null).show();
            return;
        }

        List<String> sentences = new ArrayList<>();
        // Shows at most the first 6 sentences: 9 returned gives 6, and 4 returned gives 4.
        for (int i = 0; i < Math.min(6, result.sentences.size()); i++) {
            sentences.add(result.sentences.get(i));
        }

        // The picked sentence goes through the same length and interval checks as a typed message.
        new StringListDialog(getActivity(), CustomApplication.appContext.getString(R.string.dialog_template_board_message_select_template_title), sentences, new StringListDialog.StringPickListener() {
            @Override
            public void onItemPicked(String message) {
                validateAndSubmit(message);
            }
        }).show();
    }

    private void onRetryClick(View v) {
        loadPosts(true);
    }

    private void onResetFilterClick(View v) {
        // Resets the filters to their defaults before reloading; this is the action behind the
        // no-match error state.
        filterView.loadDefaultFilters();
        loadPosts(true);
    }

    private void showUserDialogs(ArrayList<Menu> userDialogs) {
        // Every news entry gets its own dialog, and all are shown at once, so they stack.
        for (int i = 0; i < userDialogs.size(); i++) {
            new NewsDialog(getActivity(), userDialogs.get(i), false).show();
        }
    }

    /**
     * リクエストをサーバーへ送信
     *
     * @param refresh 初期リロードならtrue
     */
    private void loadPosts(boolean refresh) {
        // While a page load runs, a refresh is dropped and any swipe spinner is stopped, so two
        // loaders never write posts at the same time.
        if (loadingMore) {
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }
            return;
        }
        // A swipe sets the spinner instead of the progress view; isRefreshing() then also blocks
        // paging in onScroll.
        if (refresh) {
            showProgress();
        } else {
            swipeRefresh.setRefreshing(true);
        }
        setErrorVisibility(View.GONE);

        // Same filters as paging, but offset 0, so the first page is fetched.
        LoaderCallbacks<BoardMessageLoader.BoardMessageResult> callbacks =
                new RefreshCallbacks(filterView.getSelectedGenderType(),
                        filterView.getSelectedMinAge(),
                        filterView.getSelectedMaxAge(),
                        "120",
                        10,
                        0);

        // Loader id 1; restarting it replaces a refresh that is still pending.
        LoaderManager.getInstance(getActivity()).restartLoader(1, null, callbacks);
    }

    /**
     * Replaces the whole list with the first page and decides from its size whether paging may
     * continue.
     */
    private class RefreshCallbacks implements LoaderCallbacks<BoardMessageLoader.BoardMessageResult> {

        private BoardMessageLoader loader;

        public RefreshCallbacks(Integer genderType, Integer minAge, Integer maxAge, String areaCode, Integer gpsFlag, Integer offset) {
            this.loader = new BoardMessageLoader(getActivity(), genderType, minAge, maxAge, areaCode, gpsFlag, offset);
        }

        @Override
        public Loader<BoardMessageLoader.BoardMessageResult> onCreateLoader(int i, Bundle bundle) {
            return this.loader;
        }

        @Override
        public void onLoadFinished(Loader<BoardMessageLoader.BoardMessageResult> loader, BoardMessageLoader.BoardMessageResult result) {

            LoaderManager.getInstance(getActivity()).destroyLoader(loader.getId());
            // The progress view and the spinner are both cleared, whichever way the load was
            // started.
            hideProgress();
            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            if (!result.success) {
                ErrorDialogBuilder.createNetworkErrorDialog(getActivity(), null).show();
                // On failure the current list is kept; the retry error area appears only when
                // there is nothing to show.
                if (adapter.isEmpty()) {
                    showErrorState(true);
                }
                return;
            }

            setErrorVisibility(View.GONE);
            // Refills the list instance the adapter holds, then sets the adapter again, which
            // rebinds the list from the top.
            posts.clear();
            posts.addAll(result.messages);
            listView.setAdapter(adapter);

            // When the list is not empty and isSupported() is false, one rectangle goes at index 1
            // and one at the end. Example: 10 posts become 12 items, with rectangles at 1 and 11.
            if (!posts.isEmpty() && !(CustomApplication.isSupported())) {
                posts.add(1, Message.createNendRectangle());
                posts.add(Message.createNendRectangle());
                adapter.notifyDataSetChanged();
            }

            // The list is back at the top, so the scroll tracking is reset and the button titles
            // are shown.
            lastScrollY = 0;
            updateFloatingButtons(View.VISIBLE);

            // Checks the server result, not posts, and shows the no-match state with the filter
            // reset button.
            if (result.messages.isEmpty()) {
                showErrorState(false);
            }

            // The size includes any inserted rectangles. Example: 9 posts become 11 items and keep
            // the footer, while 0 posts give 0 items and remove it.
            if (posts.size() < 10) {
                removeFooter();
            } else {
                showProgressFooter();
            }
        }

        @Override
        public void onLoaderReset(Loader<BoardMessageLoader.BoardMessageResult> loader) {

        }
    }

    private void validateAndSubmit(String message) {
        // Empty text and text over 88 characters are dropped without a message.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        if (message.length() > 88) {
            return;
        }

        Date lastPostBoardMessageDate = intervalTracker.getLastPostBoardMessageDate();
        // Example: a last post 3 minutes ago gives 3 < 5, and a dialog naming 5 minutes is shown.
        // With no stored date, a first post always passes.
        int intervalMinutes = 5;
        if (lastPostBoardMessageDate != null) {
            long timeDiff = DateUtils.minutesBetween(lastPostBoardMessageDate, new Date());
            if (timeDiff < intervalMinutes) {
                String title = getString(R.string.top_post_alert_title_interval, intervalMinutes);
                String body = getString(R.string.top_post_alert_message_interval);
                new ErrorDialogBuilder(getActivity(), title, body, null).show();
                return;
            }
        }
        sendPostMessage(message);
    }

    private void sendPostMessage(String message) {
        // Loader id 2; SendMessageCallbacks destroys the same id once the result arrives.
        LoaderCallbacks<SendBoardMessageLoader.SendBoardMessageResult> callbacks = new SendMessageCallbacks(message);
        LoaderManager.getInstance(getActivity()).restartLoader(2, null, callbacks);
    }

    private void showErrorState(boolean networkError) {
        // The error text, button label and click action are set together every time, so the button
        // always does what its current label says.
        setErrorVisibility(View.VISIBLE);
        View.OnClickListener listener;
        if (networkError) {
            errorText.setText(R.string.board_connection_error);
            retryButton.setText(R.string.button_common_retry);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onRetryClick(view);
                }
            };
        } else {
            errorText.setText(R.string.board_user_zero_match);
            retryButton.setText(R.string.button_common_filter_remove_retry);
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onResetFilterClick(view);
                }
            };
        }
        retryButton.setOnClickListener(listener);
    }

    private void setErrorVisibility(int visibility) {
        errorArea.setVisibility(visibility);
    }

    /**
     * 初回投稿時に表示するダイアログ表示
     */
    private void showTutorial() {
        // Shows only when no tutorial is on screen. OK sends the fixed tutorial text straight to
        // sendPostMessage, without going through validateAndSubmit.
        if (tutorialDialog == null) {
            String title = getString(R.string.dialog_board_message_tutorial_title);
            String message = getString(R.string.dialog_board_message_tutorial_message);
            AlertDialog.OnClickListener listener = new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String message = getString(R.string.dialog_board_message_tutorial_send_message);
                    sendPostMessage(message);
                }
            };
            tutorialDialog = new OkCancelDialogBuilder(getActivity(), title, message, listener, null).show();
            tutorialDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    tutorialDialog = null;
                }
            });
            // The date is stored when the dialog is shown, not on OK, so a dismissed tutorial also
            // counts for the once-a-day check.
            intervalTracker.saveBoardMessageDialogDate();
        }
    }

    /**
     * Handles the post dialog: onSend runs age verification and then validateAndSubmit, and the
     * neutral button loads the templates.
     */
    private class SendListener implements SendBoardMessageDialogBuilder.SendListener {

        @Override
        public void onSend(String message) {
            if (AgeVerificationHelper.isAgeVerificationNeeded()) {
                // 年齢未認証
                AgeVerificationHelper helper = new AgeVerificationHelper();
                helper.showUnconfirmedError((AppCompatActivity) getActivity(), AgeVerificationHelper.ConfirmSource.BOARD);
                return;
            }
            validateAndSubmit(message);
        }

        @Override
        public void onNeutralClick() {
            requestTemplates(new TemplateCallback() {
                @Override
                public void onLoaded(TemplateBoardMessageLoader.TemplateListResult result) {
                    handleTemplateResult(result);
                }
            });
        }

        private void handleTemplateResult(TemplateBoardMessageLoader.TemplateListResult result) {
            // A failed template load is dropped here without an error dialog, unlike
            // showTemplates.
            if (!result.success) {
                return;
            }

            showTemplateDialogList(result.sentences);
        }
    }

    private void showTemplateDialogList(List<String> sentences) {
        // Lists every sentence, with no title and no 6-item limit; the pick goes through
        // validateAndSubmit.
        new StringListDialog(getActivity(), sentences, new StringListDialog.StringPickListener() {
            @Override
            public void onItemPicked(String message) {
                validateAndSubmit(message);
            }
        }).show();
    }

    private void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * The one-time setup needs rootView from onCreateView. The order matters: refresh listener,
     * then initList (adapter and error views), and only then the first loadPosts.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (initialized) {
            return;
        }
        initialized = true;

        progressView = rootView.findViewById(R.id.progress_filter);
        postButtonTitle = rootView.findViewById(R.id.board_post_button_title);
        callButtonTitle = rootView.findViewById(R.id.board_lets_call_button_title);
        listView = (ListView) rootView.findViewById(R.id.listView);
        ViewCompat.setNestedScrollingEnabled(listView, true);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeLayout);

        rootView.findViewById(R.id.floatingButtonContainer);

        topHeaderView = (TopHeaderView) rootView.findViewById(R.id.top_header_view);
        topHeaderView.setTitle(R.string.activity_top_tab_board);

        userSession = new UserSession();

        intervalTracker = new DatePreferences(getActivity());

        rootView.findViewById(R.id.board_post_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onPostButtonClick(view);
            }
        });

        rootView.findViewById(R.id.board_template_select_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onTemplateButtonClick(view);
            }
        });

        listView.setDivider(null);
        filterView = (SearchDetailFilterView) rootView.findViewById(R.id.searchDetailFilterView);
        // Any filter change reloads with the full progress view. The listener's getActivity
        // returns null once the fragment is detached or its activity destroyed.
        filterView.initialize(new SearchDetailFilterView.Listener() {
            @Override
            public void onFiltersChanged() {
                loadPosts(true);
            }

            @Override
            public Activity getActivity() {
                if (BoardFragment.this.getActivity() == null || BoardFragment.this.getActivity().isDestroyed() || !BoardFragment.this.isAdded()) {
                    return null;
                }
                return BoardFragment.this.getActivity();
            }
        });

        setupRefresh();
        initList();
        loadPosts(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Filters are taken only from an OK result with request code 4369 whose filter screen type
        // is BOARD.
        if (resultCode == Activity.RESULT_OK && requestCode == 4369 &&
                data != null) {
            if (data.getSerializableExtra("filter_screen_type") == SearchDetailFilterView.FilterType.BOARD) {
                if (filterView != null) {
                    filterView.loadFiltersFromIntent(data);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the view is recreated, the same rootView is returned, so the views found in the
        // one-time onActivityCreated setup stay the ones on screen.
        if (!viewInflated || rootView == null) {
            viewInflated = true;

            rootView = (ViewGroup)inflater.inflate(R.layout.fragment_board, container, false);


        }
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded so the call started by permissionHandler can continue after the permission
        // answer.
        permissionHandler.onPermissionsResult(requestCode, permissions, grantResults);
    }

    // テンプレート一覧を取得
    private void requestTemplates(final TemplateCallback callback) {
        // Shows the download progress and loads the templates under id 30. When the result
        // arrives, the loader is destroyed, the progress closed, and the result passed to the
        // callback.
        if (!(getActivity() != null && !getActivity().isDestroyed() && isAdded())) {
            return;
        }
        ProgressDialogs.showDownload(getActivity());
        LoaderCallbacks<TemplateBoardMessageLoader.TemplateListResult> callbacks = new LoaderCallbacks<TemplateBoardMessageLoader.TemplateListResult>() {
            @Override
            public Loader<TemplateBoardMessageLoader.TemplateListResult> onCreateLoader(int id, Bundle args) {
                return new TemplateBoardMessageLoader(getActivity());
            }

            @Override
            public void onLoadFinished(Loader<TemplateBoardMessageLoader.TemplateListResult> loader, TemplateBoardMessageLoader.TemplateListResult result) {
                if (!(getActivity() != null && !getActivity().isDestroyed() && isAdded())) {
                    return;
                }
                LoaderManager.getInstance(getActivity()).destroyLoader(loader.getId());
                ProgressDialogs.dismissDownloadDialog();
                if (callback != null) {
                    callback.onLoaded(result);
                }
            }

            @Override
            public void onLoaderReset(Loader<TemplateBoardMessageLoader.TemplateListResult> loader) {

            }
        };

        LoaderManager.getInstance(getActivity()).restartLoader(30, null, callbacks);
    }

    @Override
    public void refresh() {
        // Reloads only when ownPostDeleted was set; the flag is cleared first, so each deletion
        // causes one reload.
        if (initialized && ownPostDeleted) {
            ownPostDeleted = false;
            loadPosts(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        // Without a user token, only the ownPostDeleted reload is done; the tutorial and news
        // checks need a token and the visible hint.
        if (!userSession.hasUserToken()) {
            return;
        }
        if (this.getUserVisibleHint()) {
            refreshIfVisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Can be called before onActivityCreated, which is why refreshIfVisible checks
        // intervalTracker for null.
        if (isVisibleToUser && getActivity() != null) {
            refreshIfVisible();
        }
    }

    private void refreshIfVisible() {
        if (intervalTracker != null) {
            Date lastBoardMessageDialogDate = intervalTracker.getLastBoardMessageDialogDate();
            Date postDate = intervalTracker.getLastPostBoardMessageDate();
            // The tutorial appears only while no post has ever succeeded, and when it was not
            // already shown today.
            if (postDate == null && !DateUtils.isTodayLocal(lastBoardMessageDialogDate)) {
                showTutorial();
            }
        }

        // News is fetched for the SEARCH_BOARD screen, and each returned entry opens a dialog.
        if (NewsService.shouldShowNews(ScreenType.SEARCH_BOARD.getValue())) {
            NewsService.fetchNews(getActivity(), ScreenType.SEARCH_BOARD.getValue(), new NewsService.Receiver() {
                @Override
                public void receive(ArrayList<Menu> userDialogs) {
                    showUserDialogs(userDialogs);
                }
            });
        }
    }

    void showPostOptions() {
        SendBoardMessageDialogBuilder.SendListener listener = new SendListener();
        SendBoardMessageDialogBuilder builder = new SendBoardMessageDialogBuilder(getActivity(), listener);
        builder.showWithValidation();
    }

    void openTemplates() {
        requestTemplates(new TemplateCallback() {
            @Override
            public void onLoaded(TemplateBoardMessageLoader.TemplateListResult result) {
                showTemplates(result);
            }
        });
    }

    /**
     * Keeps both buttons and only shows or hides their titles. When the titles are hidden, the
     * side padding drops to the vertical value; when shown, the left and right dimensions are
     * used. Nothing is done unless the visibility actually changes, and the null checks cover
     * calls made before the setup.
     */
    public void updateFloatingButtons(int visibility) {

        final Resources resources = CustomApplication.appContext.getResources();
        final int verticalPaddingPx = resources.getDimensionPixelSize(R.dimen.fragment_board_floating_button_vertical_padding);
        final int leftPaddingPx = resources.getDimensionPixelSize(R.dimen.fragment_board_floating_button_left_padding);
        final int rightPaddingPx = resources.getDimensionPixelSize(R.dimen.fragment_board_floating_button_right_padding);
        final boolean shouldHide = visibility == View.GONE;

        /**
         * ボタン自身は消さずにタイトルと外形を表示非表示
         */
        if(postButtonTitle != null) {
            if (postButtonTitle.getVisibility() != visibility) {
                postButtonTitle.setVisibility(visibility);
                final View myLocationView = rootView.findViewById(R.id.board_post_button);
                myLocationView.setPadding(shouldHide ? verticalPaddingPx : leftPaddingPx, verticalPaddingPx,
                        shouldHide ? verticalPaddingPx : rightPaddingPx, verticalPaddingPx);

            }
        }

        if(callButtonTitle != null) {
            if (callButtonTitle.getVisibility() != visibility) {
                callButtonTitle.setVisibility(visibility);
                final View listTypeButton = rootView.findViewById(R.id.board_template_select_button);
                listTypeButton.setPadding(shouldHide ? verticalPaddingPx : leftPaddingPx, verticalPaddingPx,
                        shouldHide ? verticalPaddingPx : rightPaddingPx, verticalPaddingPx);

            }
        }
    }

    @Override
    public void scrollToTop() {
        // Smooth-scrolls to the first row; the next onScroll calls then show the titles again as
        // the index drops.
        listView.smoothScrollToPosition(0);
    }

}
