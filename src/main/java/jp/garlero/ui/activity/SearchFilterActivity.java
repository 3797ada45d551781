/*
 * Lets the user edit search filters and return them to the calling screen. Companion.start keeps
 * only the filters the given FilterType needs, writes each one and the screen type into the
 * intent, and starts this activity for result. onCreate reads them back, filters them again and
 * shows them in a RecyclerView. Tapping a row toggles only a NewUserOnlyFilter, reset swaps in the
 * factory defaults, and OK writes the kept filters into a RESULT_OK intent.
 */
package jp.garlero.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.base.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.adapter.SearchDetailFilterListAdapter;
import jp.garlero.ui.customview.SearchDetailFilterView;

import kotlin.Unit;

import app.model3.SearchFilter;

import screen.ScreenType;

public final class SearchFilterActivity extends BaseActivity {

    /**
     * Gives Java callers a static entry point to start().
     */
    public static final Companion Companion = new Companion();
    private RecyclerView recyclerView;
    private SearchDetailFilterView.FilterType filterScreenType;
    /**
     * The list handed to the adapter is cleared and refilled in place, not replaced, and the
     * adapter is notified after each change.
     */
    private final List<SearchFilter> filterTypes = new ArrayList<>();

    @Override
    protected int getTargetType() {
        return ScreenType.NOT_DEFINED.getValue();
    }

    public final void onClickBackBtn(View view) {
        onBackPressed();
    }

    public final void onClickOkBtn(View view) {
        final Intent resultIntent = new Intent();
        // The screen type is echoed back so the caller knows which filter screen produced the
        // result.
        resultIntent.putExtra("filter_screen_type", this.filterScreenType);
        final List<SearchFilter> necessaryFilters = new ArrayList<>();
        for (final SearchFilter filter : this.filterTypes) {
            final SearchDetailFilterView.FilterType screenType = this.filterScreenType;
            // A null screen type keeps no filters, so the result then carries only the screen
            // type.
            if (screenType != null && screenType.checkIsNecessaryFilterType(filter)) {
                necessaryFilters.add(filter);
            }
        }
        for (final SearchFilter filter : necessaryFilters) {
            filter.writeToIntent(resultIntent);
        }
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    public final void onClickResetBtn(View view) {
        this.filterTypes.clear();

        // Calls the Kotlin default-argument bridge so the factory's own default values are used.
        final Iterable<? extends SearchFilter> filters = SearchFilter.SearchFilterFactory.createDefault$default(SearchFilter.Companion, null, null, null, false, 15, null);
        final List<SearchFilter> necessaryFilters = new ArrayList<>();
        for (final SearchFilter filter : filters) {
            final SearchDetailFilterView.FilterType screenType = this.filterScreenType;
            if (screenType != null && screenType.checkIsNecessaryFilterType(filter)) {
                necessaryFilters.add(filter);
            }
        }
        this.filterTypes.addAll(necessaryFilters);

        // The recycler can be null if the layout lacks the view, so adapter notification is
        // skipped then.
        final RecyclerView recyclerView = this.recyclerView;
        if (recyclerView != null) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (redirected) return;
        setContentView(R.layout.activity_search_filter);
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recyclerView);
        Serializable serializable = this.getIntent().getSerializableExtra("filter_screen_type");
        // A missing or wrong-typed extra leaves the screen type null, which drops every filter in
        // the loop below.
        this.filterScreenType = (SearchDetailFilterView.FilterType)(serializable instanceof SearchDetailFilterView.FilterType ? serializable : null);
        this.filterTypes.clear();
        final SearchFilter.SearchFilterFactory factory = SearchFilter.Companion;
        final Iterable<? extends SearchFilter> filters = factory.fromIntent(this.getIntent());
        final List<SearchFilter> necessaryFilters = new ArrayList<>();
        for (final SearchFilter filter : filters) {
            final SearchDetailFilterView.FilterType screenType = this.filterScreenType;
            if (screenType != null && screenType.checkIsNecessaryFilterType(filter)) {
                necessaryFilters.add(filter);
            }
        }
        this.filterTypes.addAll(necessaryFilters);

        this.setupRecycler();
    }

    /**
     * Static bridge that lets the adapter's click lambda reach the private toggleFilter.
     */
    static void onItemClick(SearchFilterActivity activity, int position, View view, SearchFilter filter) {
        activity.toggleFilter(position, view, filter);
    }

    private void toggleFilter(int position, View view, SearchFilter filter) {
        // Gender and age filters are excluded, so a tap only changes a NewUserOnlyFilter; any
        // other filter ignores the click.
        if (!(filter instanceof SearchFilter.GenderFilter)
                && !(filter instanceof SearchFilter.AgeFilter)
                && filter instanceof SearchFilter.NewUserOnlyFilter) {
            final SearchFilter.NewUserOnlyFilter newUserOnlyFilter = (SearchFilter.NewUserOnlyFilter) filter;
            newUserOnlyFilter.setNewUserOnly(!newUserOnlyFilter.isNewUserOnly());
            final RecyclerView recyclerView = this.recyclerView;
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Only the tapped row is rebound.
                    adapter.notifyItemChanged(position);
                }
            }
        }

    }

    private void setupRecycler() {
        final RecyclerView adapterTarget = this.recyclerView;
        if (adapterTarget != null) {
            adapterTarget.setAdapter(new SearchDetailFilterListAdapter(this, this.filterTypes,
                    (position, itemView, filter) -> {
                        SearchFilterActivity.onItemClick(SearchFilterActivity.this, position, itemView, filter);
                        return Unit.INSTANCE;
                    }));
        }

        final RecyclerView layoutTarget = this.recyclerView;
        if (layoutTarget != null) {
            // The value 1 is LinearLayoutManager.VERTICAL, so the filters stack in a vertical,
            // non-reversed list.
            layoutTarget.setLayoutManager(new LinearLayoutManager(this, 1, false));
        }

    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * filterScreenType must be non-null, because it is called on every filter with no null
         * check.
         */
        public final void start(final Activity activity, final List<? extends SearchFilter> initialFilterTypeList, SearchDetailFilterView.FilterType filterScreenType) {
            Intent intent = new Intent(activity, SearchFilterActivity.class);
            intent.putExtra("filter_screen_type", filterScreenType);
            final List<SearchFilter> necessaryFilters = new ArrayList<>();
            for (final SearchFilter filter : initialFilterTypeList) {
                if (filterScreenType.checkIsNecessaryFilterType(filter)) {
                    necessaryFilters.add(filter);
                }
            }

            for (final SearchFilter filter : necessaryFilters) {
                filter.writeToIntent(intent);
            }

            // The caller's onActivityResult must match request code 4369 to receive the edited
            // filters.
            activity.startActivityForResult(intent, 4369);
        }
    }

    /**
     * Maps filter row kinds to fixed int values, which findByValue maps back.
     */
    public enum FilterType {
        DEFAULT(0),
        SWITCH(1),
        RANGE_SLIDER(2),
        SINGLE_CHOICE(3);

        public static final Companion Companion = new Companion();
        private final int value;

        public final int getValue() {
            return this.value;
        }

        private FilterType(int value) {
            this.value = value;
        }

        public static final class Companion {
            /**
             * Returns the first type with a matching value and falls back to DEFAULT; for example,
             * 2 gives RANGE_SLIDER and 7 gives DEFAULT.
             */
            public final FilterType findByValue(int value) {
                FilterType found = null;

                for (FilterType type : FilterType.values()) {
                    if (type.getValue() == value) {
                        found = type;
                        break;
                    }
                }

                return found != null ? found : FilterType.DEFAULT;
            }

            private Companion() {
            }
        }
    }
}
