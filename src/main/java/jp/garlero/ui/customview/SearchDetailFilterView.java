/*
 * Shows a tappable filter summary row whose title and badge reflect a list of SearchFilter objects
 * kept for one FilterType, which is read from the layout attributes. The list is replaced from
 * defaults (initialize, loadDefaultFilters) or from an Intent (loadFiltersFromIntent), each time
 * keeping only the entries that FilterType.checkIsNecessaryFilterType accepts and then calling
 * updateViews. initialize must run first, because it stores the Listener and installs the click
 * handler that opens SearchFilterActivity with the current list and type. The getSelected methods
 * read the first filter of each kind, falling back to defaults, and getTitle builds the title text
 * from them.
 */
package jp.garlero.ui.customview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.GenderVisibility;
import app.model3.SearchFilter;
import app.model3.SearchFilter.AgeFilter;
import app.model3.SearchFilter.GenderFilter;
import app.model3.SearchFilter.NewUserOnlyFilter;
import app.model.gender.Gender;
import app.util2.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import jp.garlero.R;
import jp.garlero.ui.activity.SearchFilterActivity;
import jp.garlero.util.app.CustomApplication;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import resources.RowViewStyleable;

public final class SearchDetailFilterView extends FrameLayout {
    static {
        new Companion(null);
    }

    /**
     * Badge text is the number of filters that have a selection; the badge is hidden when there
     * are none.
     */
    private final TextView badgeView;
    /**
     * Cleared and refilled in place rather than reassigned; this same list reference is handed to
     * SearchFilterActivity.start on a tap.
     */
    private final List<SearchFilter> filters;
    /**
     * Fixed at construction; decides which filters are kept and how the title is worded.
     */
    private final FilterType filterType;
    /**
     * Set only by initialize; while it is null, taps open nothing and loadFiltersFromIntent
     * notifies no one.
     */
    private Listener listener;
    private final TextView titleView;

    /**
     * Each constant carries the int that the layout attribute uses to select it.
     */
    public enum FilterType {
        SEARCH(0),
        CALL_PHONE(1),
        BOARD(2);
        
        public static final FilterTypeFactory Companion = new FilterTypeFactory(null);
        private final int value;

        public static final class FilterTypeFactory {
            private FilterTypeFactory() {
            }

            public FilterTypeFactory(DefaultConstructorMarker constructorMarker) {
                this();
            }

            /**
             * Scans the constants in declaration order and returns the first whose value matches,
             * so fromValue(2) gives BOARD, while an unmatched value such as 7 falls back to
             * SEARCH.
             */
            public final FilterType fromValue(int value) {
                Object obj;
                FilterType[] values = FilterType.values();
                int length = values.length;
                int i = 0;
                while (true) {
                    if (i >= length) {
                        obj = null;
                        break;
                    }
                    obj = values[i];
                    if (((FilterType) obj).getValue() == value) {
                        break;
                    } else {
                        i++;
                    }
                }
                FilterType filterType = (FilterType) obj;
                return filterType != null ? filterType : FilterType.SEARCH;
            }
        }

        private FilterType(int value) {
            this.value = value;
        }

        public final int getValue() {
            return this.value;
        }

        /**
         * SEARCH and CALL_PHONE keep age and new-user-only filters; BOARD keeps only a gender
         * filter, and only while GenderVisibility reports gender as visible, so a BOARD row has an
         * empty list when gender is hidden.
         */
        public final boolean checkIsNecessaryFilterType(SearchFilter filter) {
            switch (this) {
                case SEARCH:
                case CALL_PHONE:
                    if (filter instanceof SearchFilter.AgeFilter || filter instanceof SearchFilter.NewUserOnlyFilter) {
                        return true;
                    }
                    return false;
                case BOARD:
                    if ((filter instanceof SearchFilter.GenderFilter) && GenderVisibility.INSTANCE.isVisible()) {
                        return true;
                    }
                    return false;
                default:
                    // Reached only if a constant is added without a case here.
                    throw new NoWhenBranchMatchedException();
            }
        }

        /**
         * Returns null when neither bound is set, which callers take to mean no age filter.
         */
        private final String formatAgeTitle(Integer min, Integer max) {
            if (min == null && max == null) {
                return null;
            }
            // An open lower bound with an upper bound of 18 uses the single-age text with 18, not
            // the under text.
            if (min == null && max != null && max.intValue() == 18) {
                return CustomApplication.appContext.getString(R.string.view_filter_title_age, new Object[]{max});
            }
            // A lower bound of 80 with no upper bound gives the over text here, the same result
            // the later max == null case would give.
            if (min != null && min.intValue() == 80 && max == null) {
                return CustomApplication.appContext.getString(R.string.view_filter_title_age_over, new Object[]{min});
            }
            // Equal bounds, such as 25 and 25, give the single-age text with 25.
            if (min != null && Intrinsics.areEqual(min, max)) {
                return CustomApplication.appContext.getString(R.string.view_filter_title_age, new Object[]{min});
            }
            // From here only one bound can be missing: null and 30 give the under text with 30, 20
            // and null give the over text with 20, and 20 and 30 fall through to the range text.
            if (min == null) {
                return CustomApplication.appContext.getString(R.string.view_filter_title_age_under, new Object[]{max});
            }
            if (max == null) {
                return CustomApplication.appContext.getString(R.string.view_filter_title_age_over, new Object[]{min});
            }
            return CustomApplication.appContext.getString(R.string.view_filter_title_age_with_range, new Object[]{min, max});
        }

        /**
         * SEARCH shows its own non-filtered text when no age is set and otherwise wraps the age
         * text; CALL_PHONE always wraps, using its non-filtered text in place of a missing age;
         * BOARD wraps the gender label or an empty string.
         */
        public final String getTitle(SearchDetailFilterView parentView) {
            String string;
            switch (this) {
                case SEARCH:
                    string = formatAgeTitle(parentView.getSelectedMinAge(), parentView.getSelectedMaxAge());
                    return string == null ? CustomApplication.appContext.getString(R.string.view_filter_title_search_non_filtered) : CustomApplication.appContext.getString(R.string.view_filter_title_search, new Object[]{string});
                case CALL_PHONE:
                    string = formatAgeTitle(parentView.getSelectedMinAge(), parentView.getSelectedMaxAge());
                    if (string == null) {
                        string = CustomApplication.appContext.getString(R.string.view_filter_title_call_phone_non_filtered);
                    }
                    return CustomApplication.appContext.getString(R.string.view_filter_title_call_phone, new Object[]{string});
                case BOARD:
                    string = "";
                    // The gender part stays empty when gender is hidden, no gender id is selected,
                    // or Gender.valueOf returns null for the id.
                    if (GenderVisibility.INSTANCE.isVisible()) {
                        Integer selectedGenderType = parentView.getSelectedGenderType();
                        if (selectedGenderType != null) {
                            Gender valueOf = Gender.valueOf(selectedGenderType.intValue());
                            if (valueOf != null) {
                                string = CustomApplication.appContext.getString(R.string.view_filter_title_gender_filtered, new Object[]{valueOf.getLabel()});
                            }
                        }
                    }
                    return CustomApplication.appContext.getString(R.string.view_filter_title_board, new Object[]{string});
                default:
                    throw new NoWhenBranchMatchedException();
            }
        }
    }

    /**
     * getActivity supplies the activity used to launch SearchFilterActivity; onFiltersChanged is
     * called after filters are loaded from an Intent.
     */
    public interface Listener {
        Activity getActivity();

        void onFiltersChanged();
    }

    public SearchDetailFilterView(Context context, AttributeSet attrs) {
        // Mask 4 keeps attrs and forces defStyleAttr to 0.
        this(context, attrs, 0, 4, null);
    }

    public SearchDetailFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.filters = new ArrayList();
        FrameLayout.inflate(context, R.layout.view_search_detail_filter, this);
        View foundTitle = findViewById(R.id.view_filter_title);
        this.titleView = (TextView) foundTitle;
        View changeButtonContainer = findViewById(R.id.view_filter_change_button_container);
        View foundBadge = findViewById(R.id.view_filter_change_button_badge);
        this.badgeView = (TextView) foundBadge;
        // Index 0 of RowViewStyleable.styleables holds the filter type; an absent attribute reads
        // as 0, which maps to SEARCH.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, RowViewStyleable.styleables, 0, 0);
        FilterType type;
        try {
            type = FilterType.Companion.fromValue(styledAttrs.getInt(0, 0));
        } catch (Exception e) {
            Logger.logException(e);
            type = FilterType.SEARCH;
        } finally {
            styledAttrs.recycle();
        }
        this.filterType = type;
    }

    public SearchDetailFilterView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker constructorMarker) {
        // Bit 2 of mask replaces attributeSet with null and bit 4 replaces defStyleAttr with 0;
        // other bits have no effect.
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    /**
     * Nothing else redraws the title or badge, so this must follow every change to filters.
     */
    private final void updateViews() {
        this.titleView.setText(this.filterType.getTitle(this));
        // 0 and 8 are View.VISIBLE and View.GONE, so the badge shows exactly when hasActiveFilter
        // is true.
        this.badgeView.setVisibility(hasActiveFilter() ? 0 : 8);
        TextView textView = this.badgeView;
        int i = 0;
        Iterable<SearchFilter> filterList = this.filters;
        // Counts filters whose hasSelection is true, so three filters with two selected show 2; a
        // count past Integer.MAX_VALUE throws through throwCountOverflow.
        if ((filterList instanceof Collection) && ((Collection) filterList).isEmpty()) {
            i = 0;
        } else {
            int count = 0;
            for (Object element : filterList) {
                if (((SearchFilter) element).hasSelection() && (count = count + 1) < 0) {
                    CollectionsKt.throwCountOverflow();
                }
            }
            i = count;
        }
        textView.setText(String.valueOf(i));
    }

    /**
     * Resets to this type's defaults and redraws, but unlike loadFiltersFromIntent it does not
     * call onFiltersChanged.
     */
    public final void loadDefaultFilters() {
        this.filters.clear();
        List<SearchFilter> list = this.filters;
        Iterable defaults = SearchFilter.Companion.createDefault$default(SearchFilter.Companion, null, null, null, false, 15, null);
        Collection matched = new ArrayList();
        for (Object next : defaults) {
            if (this.filterType.checkIsNecessaryFilterType((SearchFilter) next)) {
                matched.add(next);
            }
        }
        list.addAll(matched);
        updateViews();
    }

    /**
     * Calling it again replaces the listener, resets the filters to defaults and installs a new
     * click handler.
     */
    public final void initialize(final Listener listener) {
        this.listener = listener;
        this.filters.clear();
        List<SearchFilter> list = this.filters;
        Iterable defaults = SearchFilter.Companion.createDefault$default(SearchFilter.Companion, null, null, null, false, 15, null);
        Collection matched = new ArrayList();
        for (Object next : defaults) {
            if (this.filterType.checkIsNecessaryFilterType((SearchFilter) next)) {
                matched.add(next);
            }
        }
        list.addAll(matched);
        setOnClickListener(new OnClickListener() {
            public final void onClick(View view) {
                Activity activity = null;
                // While disabled the view takes no clicks, so a second tap within 500 ms cannot
                // start the filter screen twice; re-enabling is posted to the main looper.
                SearchDetailFilterView.this.setEnabled(false);
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public final void run() {
                        SearchDetailFilterView.this.setEnabled(true);
                    }
                }, 500);
                // Uses the listener passed to initialize, captured by this handler, not the field.
                Listener callback = listener;
                if (callback != null) {
                    activity = callback.getActivity();
                }
                Activity hostActivity = activity;
                // The launch is skipped when there is no listener, the listener returns no
                // activity, or the activity is already destroyed.
                if (hostActivity != null && !hostActivity.isDestroyed()) {
                    SearchFilterActivity.Companion.start(hostActivity, SearchDetailFilterView.this.filters, SearchDetailFilterView.this.filterType);
                }
            }
        });
        updateViews();
    }

    /**
     * An empty list gives false; otherwise returns true at the first filter that reports a
     * selection.
     */
    private final boolean hasActiveFilter() {
        Iterable filterList = this.filters;
        if ((filterList instanceof Collection) && ((Collection) filterList).isEmpty()) {
            return false;
        }
        for (Object element : filterList) {
            if (((SearchFilter) element).hasSelection()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the first AgeFilter in the list; when there is none, as in a BOARD row, AgeFilter.keys
     * supplies the default minimum.
     */
    public final Integer getSelectedMinAge() {
        Object obj;
        Iterator it = this.filters.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (((SearchFilter) obj) instanceof AgeFilter) {
                break;
            }
        }
        SearchFilter searchFilter = (SearchFilter) obj;
        AgeFilter ageFilter = searchFilter instanceof AgeFilter ? (AgeFilter) searchFilter : null;
        return ageFilter == null ? AgeFilter.keys.getDefaultMinAge() : ageFilter.getMinAge();
    }

    /**
     * Same lookup as getSelectedMinAge, reading the upper bound or the default maximum.
     */
    public final Integer getSelectedMaxAge() {
        Object obj;
        Iterator it = this.filters.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (((SearchFilter) obj) instanceof AgeFilter) {
                break;
            }
        }
        SearchFilter searchFilter = (SearchFilter) obj;
        AgeFilter ageFilter = searchFilter instanceof AgeFilter ? (AgeFilter) searchFilter : null;
        return ageFilter == null ? AgeFilter.keys.getDefaultMaxAge() : ageFilter.getMaxAge();
    }

    /**
     * With gender hidden this returns Gender.FEMALE's value whatever the list holds; otherwise it
     * returns the first GenderFilter's id or the default id.
     */
    public final Integer getSelectedGenderType() {
        if (!GenderVisibility.INSTANCE.isVisible()) {
            return Integer.valueOf(Gender.FEMALE.getValue());
        }
        Object obj;
        Iterator it = this.filters.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (((SearchFilter) obj) instanceof GenderFilter) {
                break;
            }
        }
        SearchFilter searchFilter = (SearchFilter) obj;
        GenderFilter genderFilter = searchFilter instanceof GenderFilter ? (GenderFilter) searchFilter : null;
        return genderFilter == null ? GenderFilter.keys.getDefaultGenderId() : genderFilter.getGenderTypeId();
    }

    /**
     * Returns false when the list holds no NewUserOnlyFilter.
     */
    public final boolean getSelectedIsNewUserOnly() {
        Object obj;
        Iterator it = this.filters.iterator();
        while (true) {
            if (!it.hasNext()) {
                obj = null;
                break;
            }
            obj = it.next();
            if (((SearchFilter) obj) instanceof NewUserOnlyFilter) {
                break;
            }
        }
        SearchFilter searchFilter = (SearchFilter) obj;
        NewUserOnlyFilter newUserOnlyFilter = searchFilter instanceof NewUserOnlyFilter ? (NewUserOnlyFilter) searchFilter : null;
        return newUserOnlyFilter == null ? false : newUserOnlyFilter.isNewUserOnly();
    }

    /**
     * Keeps only the Intent's filters this type accepts, redraws, and then notifies the listener
     * if initialize has set one.
     */
    public final void loadFiltersFromIntent(Intent intent) {
        this.filters.clear();
        List<SearchFilter> list = this.filters;
        Iterable fromIntent = SearchFilter.Companion.fromIntent(intent);
        Collection matched = new ArrayList();
        for (Object next : fromIntent) {
            if (this.filterType.checkIsNecessaryFilterType((SearchFilter) next)) {
                matched.add(next);
            }
        }
        list.addAll(matched);
        updateViews();
        Listener listener = this.listener;
        if (listener != null) {
            listener.onFiltersChanged();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
