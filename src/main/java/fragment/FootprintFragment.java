/*
 * Pages the visit list through one restartable loader. The first load, pull-to-refresh, resume and
 * end-of-list scrolling all call loadFootprints with an offset, and its callback either replaces
 * the rows (offset 0) or appends them. Two flags are shared by the scroll listener, refresh and
 * the callback. loading blocks a new resume or scroll request while one is out, and lastPage stops
 * scroll loading once a short page arrives. The root view is built once and kept, so later
 * onCreateView calls reuse the same list without loading again.
 */
package fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.board.BaseFragment;
import app.dialog.ErrorDialogBuilder;
import app.loader.FootPrintLoader;
import app.model2.MessageInfo;
import app.model2.UserProfile;
import app.util.ProfileImageLoader;
import app.util2.DateUtils;

import jp.garlero.R;
import jp.garlero.ui.activity.TopTabActivity;
import jp.garlero.ui.activity.UserActivity;
import jp.garlero.ui.customview.LastLoginView;

/**
 * The footprint tab: the users who visited the own profile, newest first, in pages of 120
 * (foot_print/get_foot_prints/). Pull to reload; the next page loads at the end of the list. A
 * row opens the visitor's profile. It reloads each time its tab is shown. Once the list is shown,
 * the tab's unread badge is cleared.
 */
public class FootprintFragment extends BaseFragment {

    /**
     * One id serves the first page, later pages and reloads, so each restartLoader call replaces
     * whatever load is still running.
     */
    private static final int LOADER_ID_FOOTPRINTS = 78;
    /**
     * A page with fewer rows than this is taken as the last one.
     */
    private static final int PAGE_SIZE = 120;

    private FootprintAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private View emptyView;
    /**
     * Set when a request starts and cleared when its result arrives, success or not; while true,
     * neither scrolling nor refresh starts another load.
     */
    private boolean loading = false;
    /**
     * Recomputed from each successful page; a failed load leaves the previous value in place.
     */
    private boolean lastPage = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the views only the first time; later calls return the kept rootView with its
        // rows, so no reload happens here.
        if (!rootInflated || rootView == null) {
            rootInflated = true;
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_footprint, container, false);
            setupViews();
            loadFootprints(0);
        }
        return rootView;
    }

    private void setupViews() {
        refreshLayout = rootView.findViewById(R.id.swipeLayout);
        listView = rootView.findViewById(R.id.listView);
        emptyView = rootView.findViewById(R.id.emptyView);
        adapter = new FootprintAdapter(requireActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            MessageInfo footprint = adapter.getItem(position);
            // Rows without a user do nothing when tapped.
            if (footprint != null && footprint.user != null) {
                startActivity(UserActivity.createIntent(requireActivity(), footprint.user));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is on screen. For example, 120 rows with rows 110 to 119
                // visible give 110 + 10 >= 120, so the next page loads. totalItemCount > 0 keeps
                // an empty list from requesting here, since the first page comes from
                // onCreateView.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount
                        && !loading && !lastPage) {
                    // The offset is the number of rows already held, so the next page starts right
                    // after them.
                    loadFootprints(adapter.getCount());
                }
            }
        });
        // Unlike refresh, this is not gated by loading; the restart replaces any page still in
        // progress.
        refreshLayout.setOnRefreshListener(() -> loadFootprints(0));
    }

    /**
     * offset is captured by the callbacks below: 0 means the rows are replaced, any other value
     * means they are appended.
     */
    private void loadFootprints(final int offset) {
        loading = true;
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_FOOTPRINTS, null,
                new LoaderManager.LoaderCallbacks<FootPrintLoader.Result>() {
                    @NonNull
                    @Override
                    public Loader<FootPrintLoader.Result> onCreateLoader(int id, @Nullable Bundle args) {
                        return new FootPrintLoader(requireActivity(), Integer.valueOf(offset));
                    }

                    @Override
                    public void onLoadFinished(@NonNull Loader<FootPrintLoader.Result> loader, FootPrintLoader.Result data) {
                        // Destroys the loader once its result is taken, so the cached result is
                        // not delivered again when the loader manager restarts.
                        LoaderManager.getInstance(FootprintFragment.this).destroyLoader(loader.getId());
                        // Cleared before the success check, so a failed load still stops the
                        // spinner and allows the next request.
                        loading = false;
                        refreshLayout.setRefreshing(false);
                        FootPrintLoader.FootprintResult result = (FootPrintLoader.FootprintResult) data;
                        if (!result.success) {
                            // On failure the existing rows and lastPage stay as they were.
                            ErrorDialogBuilder.createNetworkErrorDialog(requireActivity(), null).show();
                            return;
                        }
                        if (offset == 0) {
                            adapter.clear();
                        }
                        adapter.addAll(result.footprints);
                        // For example, 120 rows mean more may follow, while 45 or 0 rows mark the
                        // last page.
                        lastPage = result.footprints.size() < PAGE_SIZE;
                        // The empty view depends on all rows held, not just this page.
                        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                        // The badge is cleared only after a successful load.
                        clearBadge();
                    }

                    @Override
                    public void onLoaderReset(@NonNull Loader<FootPrintLoader.Result> loader) {
                    }
                });
    }

    /** The footprints are seen: the tab's unread count is cleared. */
    private void clearBadge() {
        // No activity is returned when the fragment is not hosted by the tab screen, and then
        // nothing is done.
        TopTabActivity activity = getMainActivity();
        if (activity != null) {
            activity.setFootprintCount(0);
            activity.updateFootprintBadge();
        }
    }

    @Override
    public void refresh() {
        // Skips when the views are not built yet or a load is out. Right after onCreateView starts
        // the first page, the following onResume therefore does not load it twice.
        if (rootInflated && !loading) {
            loadFootprints(0);
        }
    }

    /** The tab is shown again (or the screen resumed): visits that came since show. */
    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void scrollToTop() {
        // The list is null until setupViews has run.
        if (listView != null) {
            listView.smoothScrollToPosition(0);
        }
    }

    /**
     * Resource 0 is passed because getView inflates the row layout itself.
     */
    private static class FootprintAdapter extends ArrayAdapter<MessageInfo> {

        FootprintAdapter(Context context) {
            super(context, 0);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused, and every field is set again below so no old values show.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_footprint_row, parent, false);
            }
            MessageInfo footprint = getItem(position);
            UserProfile user = footprint.user;
            ImageView profileImageView = view.findViewById(R.id.profileImageIv);
            ProgressBar progressBar = view.findViewById(R.id.profileImageProgress);
            TextView userNameText = view.findViewById(R.id.userNameTv);
            TextView createdDateText = view.findViewById(R.id.createdDateTv);
            LastLoginView lastLoginView = view.findViewById(R.id.lastLoginView);

            new ProfileImageLoader(profileImageView, user, progressBar).load();
            userNameText.setText(getContext().getString(R.string.name_and_age_format, user.username, user.getAge()));
            // A null text clears the date left on a recycled row.
            createdDateText.setText(footprint.created != null ? DateUtils.formatDateOrTime(footprint.created) : null);
            lastLoginView.setData(user.lastLogin);
            return view;
        }
    }
}
