/*
 * A filter bar over a mail list with three controls: a favorites toggle, a filter chooser and a
 * sort order chooser. Tapping the filter or order control opens a PopupMenu built from the
 * matching enum. The chosen item id is mapped back to a constant, which updates the control's
 * label and checked state and is then passed to the MailListFilterListener. The favorites control
 * toggles its own checked state, and its checked-change callback notifies the listener. Each of
 * the three click handlers disables the tapped control for 200 ms, so quick repeated taps are
 * dropped.
 */
package jp.garlero.ui.customview;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.Nullable;

import jp.garlero.R;
import jp.garlero.util.app.CustomApplication;

public class MailListFilterView extends LinearLayout {

    private final CheckableConstraintLayout favoriteFilter;
    private final CheckableConstraintLayout filterLayout;
    private final TextView filterText;
    private final CheckableConstraintLayout orderLayout;
    private final TextView orderText;
    /**
     * May be null. Every notification checks it first, so a null listener only silences callbacks;
     * labels and checked states still update.
     */
    private MailListFilterListener listener;

    public MailListFilterView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr) {
        this(context, attrs, defStyleAttr, null);
    }

    public MailListFilterView(final Context context, @Nullable final AttributeSet attrs, final int defStyleAttr, final MailListFilterListener listener) {
        super(context, attrs, defStyleAttr);

        setListener(listener);

        final View v = inflate(context, R.layout.view_mail_list_filter, this);

        favoriteFilter = v.findViewById(R.id.view_filter_only_favorite);
        filterLayout = v.findViewById(R.id.view_filter_filter);
        filterText = v.findViewById(R.id.view_filter_filter_text);
        orderLayout = v.findViewById(R.id.view_filter_order);
        orderText = v.findViewById(R.id.view_filter_order_text);

        favoriteFilter.setOnClickListener(this::onFavoriteClick);
        // Notifications for favorites come from this checked-change listener, not from the click,
        // so they follow every checked change of this control.
        favoriteFilter.setOnCheckedChangeListener(this::onFavoriteChecked);

        filterLayout.setOnClickListener(this::onFilterClick);
        filterLayout.setOnCheckedChangeListener(MailListFilterView::onFilterCheckedChanged);

        orderLayout.setOnClickListener(this::onOrderClick);
        orderLayout.setOnCheckedChangeListener(MailListFilterView::onOrderCheckedChanged);
    }

    private static void onFilterCheckedChanged(final boolean checked) {
    }

    private interface FilterChoiceCallback {
        void onFilterSelected(FilterType filterType);
    }

    private void onFilterClick(final View v) {
        // The popup callback is applyFilter, so a selection updates the label and checked state
        // before notifying the listener.
        showFilterPopup(v, this::applyFilter);

        // Blocks further taps for 200 ms. The Handler posts to the current thread's looper, so the
        // re-enable runs on the UI thread after the delay.
        v.setClickable(false);
        final Handler handler = new Handler();
        final Runnable r = () -> enableFilterClick(v);
        handler.postDelayed(r, 200);

    }

    private static void enableFilterClick(final View v) {
        v.setClickable(true);
    }

    private interface OrderChoiceCallback {
        void onOrderSelected(OrderType orderType);
    }

    private void onOrderClick(final View v) {
        // Same flow as the filter control: applyOrder handles the selection, and the same 200 ms
        // guard follows.
        showOrderPopup(v, this::applyOrder);

        v.setClickable(false);
        final Handler handler = new Handler();
        final Runnable r = () -> enableOrderClick(v);
        handler.postDelayed(r, 200);
    }

    private void applyFilter(final FilterType filterType) {
        filterText.setText(FilterType.getFilterTitle(filterType));
        // Checked means a filter is active; choosing NONE clears the highlight.
        filterLayout.setChecked(filterType != FilterType.NONE);

        final MailListFilterListener l = listener;
        if (l != null) {
            l.onFilterChanged(filterType);
        }
    }

    private void applyOrder(final OrderType orderType) {
        orderText.setText(orderType.buttonTitle);
        // NEW counts as the default order, so only UNREAD leaves the control checked.
        orderLayout.setChecked(orderType != OrderType.NEW);

        final MailListFilterListener l = listener;
        if (l != null) {
            l.onOrderChanged(orderType);
        }
    }

    private static void enableOrderClick(final View v) {
        v.setClickable(true);
    }

    private static void onOrderCheckedChanged(final boolean checked) {
    }


    private static boolean onFilterMenuItemClick(@Nullable final FilterChoiceCallback callback, final MenuItem item) {
        if (callback != null) {
            callback.onFilterSelected(FilterType.fromChoiceId(item.getItemId()));
        }
        // Returning true marks the menu click as handled.
        return true;
    }

    private void showFilterPopup(final View v, @Nullable final FilterChoiceCallback callback) {
        final PopupMenu popup = new PopupMenu(v.getContext(), v);
        for (final FilterType filter : FilterType.values()) {
            // Items use choiceId as the menu item id, so fromChoiceId can map the selection back,
            // and ordinal as the sort order, which keeps the enum's declaration order.
            popup.getMenu().add(0, FilterType.getChoiceId(filter), filter.ordinal(), FilterType.getChoiceTitle(filter));
        }
        popup.setOnMenuItemClickListener(item -> onFilterMenuItemClick(callback, item));
        popup.show();
    }

    private static boolean onOrderMenuItemClick(@Nullable final OrderChoiceCallback callback, final MenuItem item) {
        if (callback != null) {
            callback.onOrderSelected(OrderType.getTypeFromChoiceId(item.getItemId()));
        }
        return true;
    }

    private void showOrderPopup(final View v, @Nullable final OrderChoiceCallback callback) {
        final PopupMenu popup = new PopupMenu(v.getContext(), v);
        for (final OrderType order : OrderType.values()) {
            // Same scheme as the filter popup: choiceId becomes the item id that
            // getTypeFromChoiceId reads back.
            popup.getMenu().add(0, order.choiceId, order.ordinal(), order.choiceTitle);
        }
        popup.setOnMenuItemClickListener(item -> onOrderMenuItemClick(callback, item));
        popup.show();
    }

    private static void enableFavoriteClick(final View v) {
        v.setClickable(true);
    }

    private void onFavoriteClick(final View v) {
        // toggle flips the checked state, which fires onFavoriteChecked; the listener is notified
        // from there.
        favoriteFilter.toggle();

        v.setClickable(false);
        final Handler handler = new Handler();
        final Runnable r = () -> enableFavoriteClick(v);
        handler.postDelayed(r, 200);
    }

    private void onFavoriteChecked(final boolean checked) {
        final MailListFilterListener l = listener;
        if (l != null) {
            l.onFavoriteChanged(checked);
        }
    }

    public void setListener(final MailListFilterListener listener) {
        this.listener = listener;
    }

    /**
     * Titles are read from CustomApplication.appContext once, when the enum is first used, and
     * stay fixed after that.
     */
    public enum FilterType {
        ALREADY_MAILED_AND_CALLED(1,
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_title_already_mailed_and_called),
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_choice_already_mailed_and_called)),
        ALREADY_CALLED(2,
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_title_already_called),
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_choice_already_called)),
        ALREADY_MAILED(3,
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_title_already_mailed),
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_choice_already_mailed)),
        ALREADY_WINKED(4,
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_title_already_winked),
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_choice_already_winked)),
        NO_REPLIED(5,
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_title_no_replied),
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_choice_no_replied)),
        ALREADY_WINKED_OR_MAILED_OR_CALLED(6,
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_title_already_winked_or_mailed_or_called),
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_choice_already_winked_or_mailed_or_called)),
        NONE(7,
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_title_none),
                CustomApplication.appContext.getString(R.string.mail_folder_filter_filter_choice_none));

        /**
         * Unique for each constant; it doubles as the popup menu item id.
         */
        private final int choiceId;
        private final String filterTitle;
        private final String filterChoiceTitle;

        FilterType(final int choiceId, final String filterTitle, final String filterChoiceTitle) {
            this.choiceId = choiceId;
            this.filterTitle = filterTitle;
            this.filterChoiceTitle = filterChoiceTitle;
        }

        static String getFilterTitle(final FilterType filterType) {
            return filterType.filterTitle;
        }

        static int getChoiceId(final FilterType filterType) {
            return filterType.choiceId;
        }

        static String getChoiceTitle(final FilterType filterType) {
            return filterType.filterChoiceTitle;
        }

        /**
         * Linear search over the seven constants. An unknown id falls back to NONE, so an
         * unmatched menu id clears the filter.
         */
        static FilterType fromChoiceId(final int choiceId) {
            for (final FilterType filter: FilterType.values()) {
                if (filter.choiceId == choiceId) {
                    return filter;
                }
            }
            return NONE;
        }
    }

    /**
     * buttonTitle labels the bar control after a choice; choiceTitle labels the popup entry.
     */
    public enum OrderType {
        UNREAD(1,
                CustomApplication.appContext.getString(R.string.mail_folder_filter_order_title_unread),
                CustomApplication.appContext.getString(R.string.mail_folder_filter_order_choice_unread)),
        NEW(2,
                CustomApplication.appContext.getString(R.string.mail_folder_filter_order_title_new),
                CustomApplication.appContext.getString(R.string.mail_folder_filter_order_choice_new));

        public final int choiceId;
        public final String buttonTitle;
        public final String choiceTitle;

        OrderType(final int choiceId, final String buttonTitle, final String choiceTitle) {
            this.choiceId = choiceId;
            this.buttonTitle = buttonTitle;
            this.choiceTitle = choiceTitle;
        }

        /**
         * An id matching neither constant falls back to NEW, the default order.
         */
        public static OrderType getTypeFromChoiceId(final int itemId) {
            for (final OrderType order: OrderType.values()) {
                if (order.choiceId == itemId) {
                    return order;
                }
            }
            return NEW;
        }
    }

    /**
     * Each method receives the new value after the bar has updated its own label or checked state.
     */
    public interface MailListFilterListener {
        void onFilterChanged(FilterType filterType);
        void onOrderChanged(OrderType orderType);
        void onFavoriteChanged(boolean isChecked);
    }
}
