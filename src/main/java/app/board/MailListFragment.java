/*
 * Shows one mail folder's conversations in a ListView fed by the MailListManager singleton. Loads
 * are requested from the manager, and the results come back through onListLoaded, onFilterResult
 * and onFolderChanged, which refill the adapter from getPageItems and switch the empty, error,
 * footer and filter-progress views. Scrolling near the end requests the next page, using the
 * current message-row count as the offset, guarded by the loading and footerHidden flags. When the
 * fragment resumes or becomes visible, a changed manager version forces a full reload; otherwise
 * messages queued in the static pendingUpdates map are merged into existing rows.
 * onActivityCreated builds the views and adapter, so it has to run before any of the callbacks
 * that touch them.
 */
package app.board;

import mail.MailMessage;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.adapter.MailListAdapter;
import app.dialog.ErrorDialogBuilder;
import app.dialog.NewsDialog;
import app.model.NewsService;
import app.model.UserSession;
import app.model2.Menu;
import app.model2.UserProfile;

import jp.garlero.R;
import jp.garlero.service.MailListManager;
import jp.garlero.ui.activity.mail.MailDetailActivity;
import jp.garlero.ui.customview.MailListFilterView;
import jp.garlero.util.app.CustomApplication;

import screen.ScreenType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Hosts one mail folder's list; items come from MailListManager, and selection state for edit mode
 * is kept per user id in selectedIds.
 */
public class MailListFragment extends Fragment {
    /**
     * Static, so one map is shared by every instance; whichever fragment runs applyPendingUpdates
     * first consumes all entries and clears the map, including entries with no matching row.
     */
    public static final Map<Long, MailMessage> pendingUpdates = new HashMap<>();

    /**
     * Set true by hideFooterProgress when a load returns fewer than 10 users, which stops scroll
     * paging until showFooterProgress sets it back to false.
     */
    private boolean footerHidden;

    private SwipeRefreshLayout refreshLayout;

    private View emptyArea;
    private TextView emptyText;
    private TextView retryButton;
    private View errorRetryArea;
    
    private View footerProgress;
    private View filterProgress;
    private ViewGroup rootView;
    private MailListAdapter mailAdapter;
    private ListView listView;
    private int folderId;
    /**
     * Together with initialized, this keeps a retained instance from reinflating its layout or
     * rewiring its listeners and adapter a second time.
     */
    private boolean inflated = false;
    private boolean initialized = false;
    /**
     * MailListManager version seen at the last folder change; a mismatch on resume forces a full
     * reload instead of applying pending updates.
     */
    private long lastVersion = 0;

    /**
     * Unchecking stores false rather than removing the key, so getCheckedIds and isItemChecked
     * both treat a missing key and a false value as not selected.
     */
    private HashMap<Long, Boolean> selectedIds = new HashMap<>();
    
    /**
     * Set true only by scroll paging and cleared only at the end of onListLoaded, when showEmpty
     * is true and userCount is not negative; while it is true, reloadMailList refuses to start.
     */
    private boolean loading;
    /**
     * A long press enters edit mode and pre-checks the pressed row, but only when the parent
     * MailFolderFragment exists and is not already editing; otherwise it returns false, leaving
     * the press to normal handling.
     */
    private AdapterView.OnItemLongClickListener longClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            MailFolderFragment folder = (MailFolderFragment) getParentFragment();
            if (folder != null) {
                if (folder.isEditing()) {
                    return false;
                }
            } else {
                return false;
            }

            // The footer added through addFooterView gets a position past the adapter's items, so
            // positions at or beyond getCount are ignored.
            if (position >= mailAdapter.getCount()) {
                return false;
            }

            MailListManager.ListItem item = mailAdapter.getItem(position);
            if (item != null && item.type == MailListManager.ItemType.MESSAGE && item.message != null) {
                // isEditing was false to reach this point, so this toggle always switches edit
                // mode on.
                folder.setEditing(!folder.isEditing());
                selectedIds.put(item.message.partnerId, true);
                return true;
            }

            return false;
        }
    };

    private class ScrollLoadListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // Paging is suppressed while pull-to-refresh is running, so the two loads never
            // overlap.
            if (refreshLayout.isRefreshing()) {
                return;
            }

            boolean supported = CustomApplication.isSupported();

            // With supported true and 30 rows, showing rows 20 to 25 gives 26 >= 25 and triggers;
            // without it the sum must reach 30, the very last row. A totalItemCount of 2 or less
            // never pages.
            boolean scrolled = totalItemCount > 2 &&
                    firstVisibleItem + visibleItemCount >= totalItemCount - (supported ? 5 : 0);
            if (scrolled && !loading && !footerHidden) {
                loading = true;
                // The offset passed is countMessages(), so only MESSAGE rows count toward how far
                // the list already goes.
                MailListManager.getInstance(getActivity()).loadMails(getFolderId(),
                        true,
                        countMessages(),
                        (AppCompatActivity) getActivity());
            }
        }
    }

    private void onRefresh() {
        // This local shadows the field; when reloadMailList refuses because a page load is
        // running, the refresh spinner is stopped here, otherwise onListLoaded or onFilterResult
        // stops it.
        boolean loading = reloadMailList(true);
        if (!loading) {
            refreshLayout.setRefreshing(false);
        }
    }
    
    /**
     * Retries from the empty view by reapplying the manager's current filter, after first telling
     * the parent folder fragment through onHidden.
     */
    private void onEmptyRetryClick(View v) {
        MailFolderFragment folder = (MailFolderFragment) getParentFragment();
        if (folder != null) {
            folder.onHidden();
        }
        MailListManager.getInstance(getActivity()).applyFilter(
                MailListManager.getInstance(getActivity()).getFilter(),
                (AppCompatActivity) getActivity());
    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mailAdapter.isEmpty()) {
                return;
            }
            if (position >= mailAdapter.getCount()) {
                return;
            }
            MailListManager.ListItem item = mailAdapter.getItem(position);
            if (item != null && item.type == MailListManager.ItemType.MESSAGE && item.message != null) {
                // The detail screen needs the cached profile, so a row whose partner is not yet in
                // the message cache does nothing.
                UserProfile user = MailListManager.getInstance(getActivity()).getMessageCache().get(item.message.partnerId);
                if (user == null) {
                    return;
                }

                Intent intent = MailDetailActivity.createIntent(getActivity(), user, false);
                startActivity(intent);

                MailListManager.getInstance(getActivity()).markAsRead(new ArrayList<>(Collections.singletonList(user.id)), false);

                // Zeroing the count locally clears the unread badge at once, without waiting for a
                // reload.
                item.message.unreadCount = 0;

                mailAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * When showEmpty is false, this only stops the refresh spinner. A negative userCount refreshes
     * the rows and the empty view but leaves the footer, the filter spinner and the loading flag
     * untouched.
     */
    public void onListLoaded(int userCount, boolean showEmpty) {
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }

        if (!showEmpty) {
            return;
        }

        mailAdapter.clear();
        mailAdapter.addAll(MailListManager.getInstance(getActivity()).getPageItems(getFolderId()));
        mailAdapter.notifyDataSetChanged();

        // show empty view
        updateEmptyView(MailListManager.getInstance(getActivity()).getPageItems(getFolderId()).isEmpty() || MailListManager.getInstance(getActivity()).getPageItems(getFolderId()).size() <= 1);

        if (userCount < 0) {
            return;
        }

        // For example, 7 users hides the footer spinner and stops paging through footerHidden,
        // while 10 or more keeps the spinner and allows the next page.
        boolean hideFooter = userCount < 10;
        if (!hideFooter) {
            showFooterProgress();
        } else {
            hideFooterProgress();
        }

        hideFilterProgress();

        clearLoading();
    }

    public void onFilterResult(boolean failed, int userCount) {
        // The error area appears only when the call failed and no users came back; a failure with
        // some users still listed shows just the dialog.
        errorRetryArea.setVisibility(userCount == 0 && failed ? View.VISIBLE : View.GONE);
        if (failed) {
            ErrorDialogBuilder.createApiErrorDialog(getActivity(), null).show();
            refreshLayout.setRefreshing(false);
            hideFilterProgress();
            hideFooterProgress();
        }
    }

    public void onFolderChanged() {
        // Records the manager version so that a later resume or visibility change with no further
        // version bump applies pending updates instead of reloading.
        lastVersion = MailListManager.getInstance(getActivity()).getVersion();
        // The filter spinner is skipped when the pull-to-refresh spinner is already showing, so
        // two spinners are never shown together; isBusy reports either one.
        if (!refreshLayout.isRefreshing()) {
            showFilterProgress();
        }
        mailAdapter.clear();
        mailAdapter.notifyDataSetChanged();
    }
    
    public void scrollToTop() {
        listView.smoothScrollToPosition(0);
    }
    
    public void setFolderId(int folderId) {
        this.folderId = folderId;
    }
    
    /**
     * Refills from the manager's current page items without issuing a request; checked rows
     * survive only when filterChanged is true.
     */
    public void reloadList(boolean filterChanged) {
        mailAdapter.clear();
        mailAdapter.addAll(MailListManager.getInstance(getActivity()).getPageItems(getFolderId()));
        mailAdapter.notifyDataSetChanged();
        
        if (!filterChanged) {
            selectedIds.clear();
        }
    }
    
    /**
     * Returns true when a request was issued. A manual reload first clears the manager's cache,
     * then loads from offset 0 with the paging argument false. This method does not set the
     * loading flag.
     */
    public boolean reloadMailList(boolean isManualReload) {
        if (loading) {
            return false;
        }
        
        if (isManualReload) {
            MailListManager.getInstance(getActivity()).clearCache();
        }

        mailAdapter.clear();
        mailAdapter.notifyDataSetChanged();

        MailListManager.getInstance(getActivity()).loadMails(getFolderId(),
                false,
                0,
                (AppCompatActivity) getActivity());

        return true;
    }
    
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        if (!initialized) {
            initialized = true;

            // The footer is inflated without a parent because addFooterView attaches it to the
            // list below.
            footerProgress = LayoutInflater.from(getActivity()).inflate(R.layout.common_footer_progress, null);

            emptyArea = getView().findViewById(R.id.emptyViewArea);

            emptyText = emptyArea.findViewById(R.id.emptyView);
            retryButton = emptyArea.findViewById(R.id.emptyRetry);
            retryButton.setOnClickListener(this::onEmptyRetryClick);

            listView = (ListView)getView().findViewById(R.id.listView);

            refreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.swipeLayout);
            refreshLayout.setOnRefreshListener(this::onRefresh);
            
            filterProgress = rootView.findViewById(R.id.progress_filter);
            
            // The adapter asks this callback for checkbox state and selection mode and reports
            // checkbox changes back, which keeps selectedIds as the single record of selection.
            mailAdapter = new MailListAdapter(getActivity(), 0, new MailListAdapter.MailListCallback() {
                @Override
                public void onItemChecked(MailListManager.ListItem item, boolean isChecked) {
                    if (item != null && item.type == MailListManager.ItemType.MESSAGE && item.message != null) {
                        selectedIds.put(item.message.partnerId, isChecked);
                    }
                }

                @Override
                public boolean isSelectionMode() {
                    MailFolderFragment folder = (MailFolderFragment) getParentFragment();
                    return folder != null && folder.isEditing();
                }

                @Override
                public boolean isItemChecked(MailListManager.ListItem item) {
                    if (item != null && item.type == MailListManager.ItemType.MESSAGE && item.message != null) {
                        if (selectedIds.containsKey(item.message.partnerId)) {
                            Boolean checked = selectedIds.get(item.message.partnerId);
                            if (checked != null) {
                                return checked;
                            }
                        }
                    }
                    return false;
                }

                @Override
                public int getHeaderCount() {
                    // Header count is read live from MailListManager with the application context,
                    // so it works even when detached.
                    return MailListManager.getInstance(CustomApplication.appContext).getMailCount(MailListFragment.this.getFolderId());
                }
            });
            
            listView.setAdapter(mailAdapter);

            listView.addFooterView(footerProgress);

            // The footer row stays in the list, but its spinner stays hidden until onListLoaded
            // decides more pages exist.
            footerProgress.findViewById(R.id.progressBar).setVisibility(View.GONE);

            // setup long click listener
            listView.setOnItemLongClickListener(longClickListener);

            listView.setOnScrollListener(new ScrollLoadListener());
            
            listView.setOnItemClickListener(new ItemClickListener());

            errorRetryArea = getView().findViewById(R.id.view_error_retry_area);
            errorRetryArea.findViewById(R.id.view_error_retry_area_retry).setOnClickListener(this::onErrorRetryClick);

            // This first load runs only once, together with the rest of the one-time setup.
            MailListManager.getInstance(getActivity()).loadMails(getFolderId(), false, 0, (AppCompatActivity) getActivity());
        }
    }

    /**
     * Creates one NewsDialog per menu and shows them all immediately, so several menus show
     * stacked dialogs.
     */
    private void showDialogs(ArrayList<Menu> menus) {
        for (int i = 0; i < menus.size(); ++i) {
            NewsDialog dialog = new NewsDialog(getActivity(), menus.get(i), false);
            dialog.show();
        }
    }
    
    private void onErrorRetryClick(View v) {
        MailListManager.getInstance(getActivity()).loadMails(getFolderId(), false, 0, (AppCompatActivity) getActivity());
    }
    
    private void showFooterProgress() {
        footerHidden = false;
        footerProgress.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
    }
    
    private void hideFooterProgress() {
        footerHidden = true;
        footerProgress.findViewById(R.id.progressBar).setVisibility(View.GONE);
    }
    
    private void showFilterProgress() {
        filterProgress.setVisibility(View.VISIBLE);
    }
    
    private void hideFilterProgress() {
        filterProgress.setVisibility(View.GONE);
    }

    /**
     * With any filter on, the retry button is shown with the filter message. Otherwise the button
     * is hidden and a negative folderId picks the general empty text, while any other folder gets
     * the folder-specific text.
     */
    private void updateEmptyView(boolean showEmpty) {
        emptyArea.setVisibility(showEmpty ? View.VISIBLE : View.GONE);
        if (MailListManager.getInstance(getActivity()).isAnyFilterOn()) {
            retryButton.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.mail_list_footer_empty_any_filter_on));
        } else {
            retryButton.setVisibility(View.GONE);
            emptyText.setText(getString(folderId < 0 
                    ? R.string.mail_list_footer_empty 
                    : R.string.mail_list_footer_empty_not_all_folder));
        }
    }

    /**
     * News dialogs are fetched only when NewsService reports there is something to show for the
     * mail-list screen; the dialogs then appear from the fetch callback.
     */
    private void checkMailListGuide() {
        if (NewsService.shouldShowNews(ScreenType.MAIL_LIST.getValue())) {
            // show dialogs
            NewsService.fetchNews(getActivity(), ScreenType.MAIL_LIST.getValue(), menus -> showDialogs(menus));
        }
    }

    private void clearLoading() {
        loading = false;
    }

    /**
     * Moves an updated row to the top, beneath the pinned partner-1 row when there is one. Rows
     * [A, P1, B, C] with C moving become [A, P1, C, B]; without P1, rows [A, B, C] become [A, C,
     * B]. Position 0 is never displaced, and lists of 2 rows or fewer are left alone.
     */
    private void reinsertMessageItem(MailListManager.ListItem item) {
        if (item == null ||
                item.type != MailListManager.ItemType.MESSAGE ||
                item.message == null ||
                mailAdapter.isEmpty() ||
                mailAdapter.getCount() <= 2) {
            return;
        }

        if (item.message.partnerId.equals(1L)) {
            return;
        }

        int index = 1;

        // the item for user id 1 stays pinned at position 1
        MailListManager.ListItem secondItem = mailAdapter.getItem(1);
        if (secondItem != null &&
                secondItem.type == MailListManager.ItemType.MESSAGE &&
                secondItem.message != null &&
                1L == secondItem.message.partnerId.longValue()) {
            index = 2;
        }

        // The index is chosen before removal, which is sound because the moved item is never
        // partner 1 and so never sits ahead of the pinned row.
        removeItem(item);
        mailAdapter.insert(item, index);
        mailAdapter.notifyDataSetChanged();
    }

    private void removeItem(MailListManager.ListItem item) {
        if (item == null ||
                item.type != MailListManager.ItemType.MESSAGE ||
                item.message == null) {
            return;
        }

        mailAdapter.remove(item);
        mailAdapter.notifyDataSetChanged();
        // Once one or fewer rows remain, the empty area is shown, which matches the size <= 1 rule
        // in onListLoaded.
        if (mailAdapter.getCount() <= 1) {
            updateEmptyView(true);
        }
    }

    /**
     * A linear scan that returns the first MESSAGE row with the same partner id, or null when the
     * partner has no row.
     */
    private MailListManager.ListItem findItemFor(MailMessage m) {
        for (int i = 0; i < mailAdapter.getCount(); ++i) {
            MailListManager.ListItem item = mailAdapter.getItem(i);
            if (item != null &&
                    item.type == MailListManager.ItemType.MESSAGE &&
                    item.message != null &&
                    item.message.partnerId.equals(m.getPartnerId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * For each queued message, finds the row for its partner, marks that partner read and zeroes
     * the row's unread count. If the message is already the row's latest, the row is only redrawn
     * when it had unread mail. Otherwise the row takes the new text, time, type and sender and
     * moves up, unless the NO_REPLIED filter is on and the current user sent the message, in which
     * case the row is removed.
     */
    private void applyPendingUpdates() {
        for (MailMessage message : pendingUpdates.values()) {
            MailListManager.ListItem item = findItemFor(message);
            if (item == null) {
                continue;
            }

            boolean hadUnread = item.message.unreadCount != 0;
            UserProfile user = MailListManager.getInstance(getActivity())
                    .getMessageCache()
                    .get(item.message.partnerId);
            if (user != null) {
                MailListManager.getInstance(getActivity()).markAsRead(new ArrayList<>(Collections.singletonList(user.id)), false);
            }
            item.message.unreadCount = 0;

            if (message.id.equals(item.message.messageId)) {
                if (!hadUnread || mailAdapter == null) {
                    continue;
                }
            } else {
                boolean mine = message.fromId.equals(UserSession.getCurrentUser().id);
                if (MailListManager.getInstance(getActivity()).getFilter() == MailListFilterView.FilterType.NO_REPLIED && mine) {
                    removeItem(item);
                    continue;
                }

                // The partner's username is passed only for incoming messages whose profile is
                // cached; the user's own messages get null.
                item.message.message = message.getText(!mine && user != null ? user.username : null);
                item.message.sentAt = message.getSentDate();
                // the row picks its stamp or media line from these
                item.message.messageType = message.type;
                item.message.senderId = message.fromId;

                reinsertMessageItem(item);
                
                // reinsertMessageItem already notified the adapter when the list has more than 2
                // rows and the partner is not 1, so those cases skip the extra notify, as do rows
                // that had no unread mail.
                if (!hadUnread || mailAdapter == null ||
                        (!mailAdapter.isEmpty() && mailAdapter.getCount() > 2 && !item.message.partnerId.equals(1L))) {
                    continue;
                }
            }

            mailAdapter.notifyDataSetChanged();
        }

        // Queued messages with no row in this list are discarded here as well.
        pendingUpdates.clear();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        // The inflated rootView is reused, so a recreated view keeps the widgets and listeners
        // that onActivityCreated wired the first time.
        if (!inflated || rootView == null) {
            inflated = true;
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_mail_list_in_folder, container, false);
        }
        return rootView;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Only the fragment the user can see refreshes, applying the same version check as
        // setUserVisibleHint.
        if (getUserVisibleHint()) {
            if (lastVersion != MailListManager.getInstance(getActivity()).getVersion()) {
                reloadMailList(false);
            } else {
                applyPendingUpdates();
            }

            checkMailListGuide();
        }
    }

    /**
     * Returns only the partners whose value is true, in HashMap iteration order, so the order is
     * unspecified.
     */
    public ArrayList<Long> getCheckedIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (Long id: selectedIds.keySet()) {
            Boolean checked = selectedIds.get(id);
            if (checked != null && checked) {
                ids.add(id);
            }
        }
        return ids;
    }
    
    public int getFolderId() {
        return folderId;
    }

    /**
     * This can fire before the view exists; the rootView check skips the refresh until then, and
     * onResume covers the visible case later.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            return;
        }

        if (rootView == null) {
            return;
        }

        if (lastVersion != MailListManager.getInstance(getActivity()).getVersion()) {
            reloadMailList(false);
        } else {
            applyPendingUpdates();
        }

        checkMailListGuide();
    }
    
    public boolean isErrorVisible() {
        return errorRetryArea.getVisibility() == View.VISIBLE;
    }
    
    public boolean isInitialized() {
        return initialized;
    }
    
    /**
     * Busy means either the pull-to-refresh spinner or the filter-progress overlay is showing.
     */
    public boolean isBusy() {
        return refreshLayout.isRefreshing() || filterProgress.getVisibility() == View.VISIBLE;
    }

    /**
     * Counts only MESSAGE rows; other item types and the footer are excluded, so the count works
     * as the paging offset, and it is 0 before the adapter exists.
     */
    public int countMessages() {
        if (mailAdapter == null) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < mailAdapter.getCount(); ++i) {
            MailListManager.ListItem item = mailAdapter.getItem(i);
            if (item != null && item.type == MailListManager.ItemType.MESSAGE) {
                ++count;
            }
        }

        return count;
    }
}
