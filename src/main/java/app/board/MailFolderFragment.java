/*
 * Wires the mail tab's pager, folder tabs, filter view and edit bar to the shared MailListManager
 * singleton. Each user action goes to the manager with the current page's folder id. The manager's
 * page callbacks come back through this fragment to the cached list fragment for that page. The
 * editing flag is the one shared state: the edit button, the edit bar, the back key and page
 * changes all change it through setEditing. The manager listener is set in onResume and cleared
 * only in onDestroy, while the poll listener is added and removed around resume and pause.
 */
package app.board;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

import app.model.PeriodicRefresher;
import jp.garlero.R;
import jp.garlero.service.MailListManager;
import jp.garlero.ui.activity.mail.MessageSearchActivity;
import jp.garlero.ui.adapter.FolderPagerAdapter;
import jp.garlero.ui.customview.MailListEditBottomTabList;
import jp.garlero.ui.customview.MailListFilterView;

/**
 * The mail tab: one MailListFragment per mail folder in a pager under the folder tabs, with the
 * list filter, the edit mode (delete, mark read or unread the checked conversations) and the
 * message search. It hands MailListManager's page events to the folder's list.
 */
public class MailFolderFragment extends BaseFragment implements MailListManager.MailServiceListener {

    private ViewPager viewPager;
    private FolderPagerAdapter pagerAdapter;
    private MailListEditBottomTabList editBar;
    private boolean editing = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root is inflated and set up only once and is returned again when the view is
        // recreated, so the listeners wired in setupViews stay attached.
        if (!rootInflated || rootView == null) {
            rootInflated = true;
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_mail_folder, container, false);
            setupViews();
        }
        return rootView;
    }

    private void setupViews() {
        viewPager = rootView.findViewById(R.id.mailFolderPager);
        // The adapter maps pages to folders. Its item id for a page serves as the folder id
        // everywhere in this class.
        pagerAdapter = new FolderPagerAdapter(getChildFragmentManager(), (AppCompatActivity) getActivity(), null);
        viewPager.setAdapter(pagerAdapter);
        TabLayout tabLayout = rootView.findViewById(R.id.mailFolderTabLayout);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Switching folders ends edit mode, so checks made on one page are never applied
                // to another.
                setEditing(false);
                // The page's list loads its folder again: the lists share the manager's folder.
                MailListManager.getInstance(getActivity()).setFolder(getCurrentFolderId(), 0, (AppCompatActivity) getActivity());
            }
        });

        MailListFilterView filterView = new MailListFilterView(getActivity(), null, 0,
                new MailListFilterView.MailListFilterListener() {
                    @Override
                    public void onFilterChanged(MailListFilterView.FilterType filterType) {
                        MailListManager.getInstance(getActivity()).applyFilter(filterType, (AppCompatActivity) getActivity());
                    }

                    @Override
                    public void onOrderChanged(MailListFilterView.OrderType orderType) {
                        MailListManager.getInstance(getActivity()).setSortOrder(orderType, getCurrentFolderId(),
                                (AppCompatActivity) getActivity());
                    }

                    @Override
                    public void onFavoriteChanged(boolean isChecked) {
                        // The favorite toggle only moves the pager to the FAVORITE or ALL page;
                        // onPageSelected then loads that folder.
                        viewPager.setCurrentItem(isChecked ? FolderPagerAdapter.MailFolder.FAVORITE.ordinal()
                                : FolderPagerAdapter.MailFolder.ALL.ordinal());
                    }
                });
        ((FrameLayout) rootView.findViewById(R.id.mailFolderFilterContainer)).addView(filterView);

        editBar = new MailListEditBottomTabList(getActivity());
        editBar.setListener(new MailListEditBottomTabList.Listener() {
            @Override
            public void onDeleteClicked() {
                MailListFragment list = getCurrentListFragment();
                if (list != null) {
                    // With no cached list for the page nothing is deleted, but edit mode still
                    // ends below.
                    MailListManager.getInstance(getActivity()).removeMessages(list.getCheckedIds());
                }
                setEditing(false);
            }

            @Override
            public void onReadClicked() {
                markChecked(false);
            }

            @Override
            public void onUnreadClicked() {
                markChecked(true);
            }
        });
        editBar.setVisibility(View.GONE);
        ((FrameLayout) rootView.findViewById(R.id.mailFolderEditBarContainer)).addView(editBar);

        // The same button enters and leaves edit mode.
        rootView.findViewById(R.id.mailFolderEditBtn).setOnClickListener(v -> setEditing(!editing));
        rootView.findViewById(R.id.mailFolderSearchBtn).setOnClickListener(v ->
                startActivity(new Intent(getActivity(), MessageSearchActivity.class)));
    }

    /** unread true marks the checked conversations unread again, false marks them read. */
    private void markChecked(boolean unread) {
        MailListFragment list = getCurrentListFragment();
        if (list != null) {
            ArrayList<Long> ids = list.getCheckedIds();
            MailListManager.getInstance(getActivity()).markAsRead(ids, unread);
        }
        setEditing(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager listener is set again on each resume and dropped only in onDestroy, so page
        // events still arrive while the fragment is paused.
        MailListManager.getInstance(getActivity()).setListener(this);
        PeriodicRefresher.addListener(mailPollListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While the fragment is not resumed, polling no longer reloads lists.
        PeriodicRefresher.removeListener(mailPollListener);
    }

    /** New mail arrived while the tab is shown: the shown list reloads (the others when shown). */
    private final PeriodicRefresher.PollListener mailPollListener = items -> {
        MailListFragment list = getCurrentListFragment();
        // A list that is not yet initialized is skipped.
        if (list != null && list.isInitialized()) {
            list.reloadMailList(false);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the listener that onResume set.
        MailListManager.getInstance(getActivity()).setListener(null);
    }

    private int getCurrentFolderId() {
        // This needs setupViews to have run, because viewPager and pagerAdapter are null before
        // the first onCreateView.
        return (int) pagerAdapter.getItemId(viewPager.getCurrentItem());
    }

    @Nullable
    private MailListFragment getCurrentListFragment() {
        // Returning null before setup lets setEditing, scrollToTop and the edit actions be called
        // early without failing.
        if (pagerAdapter == null) {
            return null;
        }
        return pagerAdapter.getCachedFragment(getCurrentFolderId());
    }

    public boolean isEditing() {
        return editing;
    }

    /** Shows or hides the edit bar; leaving the edit mode drops the checks. */
    public void setEditing(boolean editing) {
        this.editing = editing;
        if (editBar != null) {
            // editBar is null until the views are set up, but the flag is still stored in that
            // case.
            editBar.setVisibility(editing ? View.VISIBLE : View.GONE);
        }
        MailListFragment list = getCurrentListFragment();
        if (list != null && list.isInitialized()) {
            // Only an initialized list is redrawn in the new mode.
            list.reloadList(editing);
        }
    }

    /** The tab is left or its list is reloaded: the edit mode ends. */
    public void onHidden() {
        // This acts only while editing, so hiding the tab does not redraw the list for nothing.
        if (editing) {
            setEditing(false);
        }
    }

    @Override
    public void onHide() {
        onHidden();
    }

    @Override
    public void onTabLeave() {
        onHidden();
    }

    @Override
    public void scrollToTop() {
        MailListFragment list = getCurrentListFragment();
        if (list != null) {
            list.scrollToTop();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves edit mode and consumes the press. Otherwise it returns false so the
        // caller handles the key.
        if (editing) {
            setEditing(false);
            return true;
        }
        return false;
    }

    @Override
    public void onPageLoading(int page, boolean reportError, int offset) {
        // The manager's page value is used as the cache key, the same kind of key that
        // getCurrentListFragment builds from the folder id.
        MailListFragment list = pagerAdapter != null ? pagerAdapter.getCachedFragment(page) : null;
        // Only an error report reaches the list, which then reports its current message count with
        // the error flag set.
        if (list != null && list.isInitialized() && reportError) {
            list.onFilterResult(true, list.countMessages());
        }
    }

    @Override
    public void onPageUpdated(int page, int messageCount, boolean removeOutdated) {
        MailListFragment list = pagerAdapter != null ? pagerAdapter.getCachedFragment(page) : null;
        if (list != null && list.isInitialized()) {
            // The loaded count goes both to the list and to its filter result, with no error.
            list.onListLoaded(messageCount, true);
            list.onFilterResult(false, messageCount);
        }
    }

    @Override
    public void onPageCleared(int page) {
        MailListFragment list = pagerAdapter != null ? pagerAdapter.getCachedFragment(page) : null;
        if (list != null && list.isInitialized()) {
            // As with the other callbacks, a page without an initialized list is ignored.
            list.onFolderChanged();
        }
    }
}
