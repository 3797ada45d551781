/*
 * Adapts a list of SearchFilter objects to RecyclerView rows, picking one of three holders by the
 * int value of the filter's type. Binding sets a row click that passes the current position, the
 * view and the filter to onItemClick, then fills the holder. The slider holder writes values the
 * user drags back into its filter. The single-choice holder replaces that row click with one that
 * calls onItemClick and then opens a choice dialog. In the dialog, the pick stores a rebuilt
 * choice list on the filter and rebinds the row. The filter objects are changed in place, so the
 * caller's list sees the edits.
 */
package jp.garlero.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.slider.RangeSlider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model3.SearchFilter;

import jp.garlero.R;
import jp.garlero.ui.activity.SearchFilterActivity;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function3;

/**
 * Rows of the filter picker, one per filter, drawn by the filter's type: a switch (new users
 * only), a range slider (age) or a single choice picked in a dialog (gender). A row tap is handed
 * to the screen's listener; slider moves and dialog picks are written to the filter here.
 */
public final class SearchDetailFilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Activity activity;
    private final List<SearchFilter> filters;
    /**
     * Row-click callback taking position, row view and filter; its Unit result is ignored.
     */
    private final Function3<Integer, View, SearchFilter, Unit> onItemClick;

    public SearchDetailFilterListAdapter(Activity activity, List<SearchFilter> filters,
                                         Function3<Integer, View, SearchFilter, Unit> onItemClick) {
        this.activity = activity;
        this.filters = filters;
        this.onItemClick = onItemClick;
    }

    @Override
    public int getItemCount() {
        return filters.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the filter type's int value, compared with
        // SearchFilterActivity.FilterType values in onCreateViewHolder.
        return filters.get(position).getType().getValue();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == SearchFilterActivity.FilterType.SWITCH.getValue()) {
            return new SwitchViewHolder(inflater.inflate(R.layout.view_search_detail_filter_row_switch, parent, false));
        } else if (viewType == SearchFilterActivity.FilterType.RANGE_SLIDER.getValue()) {
            return new RangeSliderViewHolder(inflater.inflate(R.layout.view_search_detail_filter_row_range_slider, parent, false));
        }
        // Any type other than switch or range slider gets the single-choice row.
        return new SingleChoiceViewHolder(this, inflater.inflate(R.layout.view_search_detail_filter_row_single_choice, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final SearchFilter filter = filters.get(position);
        // The position is read at click time, so a row that has moved reports where it is now.
        // Single-choice rows overwrite this listener in their bind.
        holder.itemView.setOnClickListener(v -> onItemClick.invoke(holder.getAdapterPosition(), v, filter));
        if (holder instanceof SwitchViewHolder) {
            ((SwitchViewHolder) holder).bind(filter);
        } else if (holder instanceof RangeSliderViewHolder) {
            ((RangeSliderViewHolder) holder).bind(filter);
        } else {
            ((SingleChoiceViewHolder) holder).bind(filter, position);
        }
    }

    static final class SwitchViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final CompoundButton switchView;

        SwitchViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.titleTv);
            switchView = itemView.findViewById(R.id.filterSwitch);
        }

        void bind(SearchFilter filter) {
            titleView.setText(filter.getTitle());
            Boolean value = filter.getToggleValue();
            // A null toggle value shows as unchecked.
            switchView.setChecked(value != null && value);
        }
    }

    static final class RangeSliderViewHolder extends RecyclerView.ViewHolder {
        private final TextView titleView;
        private final TextView valueView;
        private final RangeSlider rangeSlider;
        /**
         * Filter of the row currently bound; null before the first bind and replaced each time the
         * holder is reused.
         */
        private SearchFilter filter;

        RangeSliderViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.titleTv);
            valueView = itemView.findViewById(R.id.valueTv);
            rangeSlider = itemView.findViewById(R.id.rangeSlider);
            // The listener is added once per holder, so it reads the filter field rather than
            // capturing one filter.
            rangeSlider.addOnChangeListener((slider, value, fromUser) -> {
                // Changes not made by the user, such as setValues in bind, are ignored so that
                // binding never writes back into the filter.
                if (!fromUser || filter == null) {
                    return;
                }
                List<Float> values = slider.getValues();
                // The slider has two thumbs: index 0 is the lower value and index 1 the upper.
                filter.setRangeValues(TuplesKt.to(values.get(0), values.get(1)));
                valueView.setText(filter.getValueText());
            });
        }

        void bind(SearchFilter filter) {
            this.filter = filter;
            titleView.setText(filter.getTitle());
            valueView.setText(filter.getValueText());
            Pair<Float, Float> limits = filter.getRangeLimits();
            Pair<Float, Float> values = filter.getRangeValues();
            // Limits are set before the values so they hold against this filter's range, not one
            // left by a previously bound filter.
            rangeSlider.setValueFrom(limits.getFirst());
            rangeSlider.setValueTo(limits.getSecond());
            Float step = filter.getStep();
            // A null step leaves the slider's step size as it was.
            if (step != null) {
                rangeSlider.setStepSize(step);
            }
            rangeSlider.setValues(Arrays.asList(values.getFirst(), values.getSecond()));
        }
    }

    public static final class SingleChoiceViewHolder extends RecyclerView.ViewHolder {
        private final SearchDetailFilterListAdapter adapter;
        private final TextView titleView;
        private final TextView valueView;

        SingleChoiceViewHolder(SearchDetailFilterListAdapter adapter, View itemView) {
            super(itemView);
            this.adapter = adapter;
            titleView = itemView.findViewById(R.id.titleTv);
            valueView = itemView.findViewById(R.id.valueTv);
        }

        void bind(final SearchFilter filter, final int position) {
            titleView.setText(filter.getTitle());
            valueView.setText(filter.getValueText());
            itemView.setOnClickListener(v -> {
                // The screen's listener runs first, with the position captured at bind time, and
                // the dialog opens after it.
                adapter.onItemClick.invoke(position, v, filter);
                showChoices(filter, position);
            });
        }

        /** The choices in a dialog; the picked one becomes the only selected choice. */
        private void showChoices(final SearchFilter filter, final int position) {
            final List<Items.Choice> choices = filter.getChoices();
            String[] titles = new String[choices.size()];
            // -1 opens the dialog with nothing checked; if several choices are selected, the last
            // one is checked.
            int checked = -1;
            for (int i = 0; i < choices.size(); i++) {
                titles[i] = choices.get(i).getTitle();
                if (choices.get(i).isSelected()) {
                    checked = i;
                }
            }
            new AlertDialog.Builder(adapter.activity)
                    .setTitle(filter.getTitle())
                    .setSingleChoiceItems(titles, checked, (dialog, which) -> {
                        // Choice is immutable, so a new list is built. Example: with three choices
                        // and which = 1, only the second is marked selected and the other two are
                        // not.
                        List<Items.Choice> picked = new ArrayList<>();
                        for (int i = 0; i < choices.size(); i++) {
                            Items.Choice choice = choices.get(i);
                            picked.add(new Items.Choice(choice.getValue(), choice.getTitle(), i == which));
                        }
                        filter.setChoices(picked);
                        // Rebinding the row shows the value text of the updated filter.
                        adapter.notifyItemChanged(position);
                        dialog.dismiss();
                    })
                    .show();
        }

        public static final class Items {
            private Items() {
            }

            /** One choice of a single-choice filter: its value, label and whether it is picked. */
            public static final class Choice {
                /**
                 * Fields are final, so a change of selection needs a new Choice, as showChoices
                 * builds.
                 */
                private final int value;
                private final String title;
                private final boolean selected;

                public Choice(int value, String title, boolean isSelected) {
                    this.value = value;
                    this.title = title;
                    this.selected = isSelected;
                }

                public int getValue() {
                    return value;
                }

                public String getTitle() {
                    return title;
                }

                public boolean isSelected() {
                    return selected;
                }
            }
        }
    }
}
