package jp.garlero.ui.customview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.garlero.R;

import media.MediaType;

/**
 * Row of the price description: what a kind of message is and the stars it costs, as the last
 * server info gave them.
 */
public class PriceDescriptionRowView extends LinearLayout {

    /**
     * Static holder of addRows, called as PriceDescriptionRowView.Companion.addRows(group).
     */
    public static final Companion Companion = new Companion();

    private final TextView titleView;
    private final TextView valueView;

    public PriceDescriptionRowView(Context context) {
        super(context);
        View v = inflate(context, R.layout.view_price_description_row, this);
        titleView = v.findViewById(R.id.titleTv);
        valueView = v.findViewById(R.id.valueTv);
    }

    public void setRow(String title, int starNum) {
        titleView.setText(title);
        // The star count is the format argument of common_star_num, e.g. 3.
        valueView.setText(getContext().getString(R.string.common_star_num, starNum));
    }

    public static final class Companion {
        private Companion() {
        }

        /** Adds one row per paid message kind to the group. */
        public final void addRows(ViewGroup group) {
            // Rows follow the declaration order of MediaType.
            for (MediaType type : MediaType.values()) {
                if (type == MediaType.UNKNOWN) {
                    continue;
                }
                PriceDescriptionRowView row = new PriceDescriptionRowView(group.getContext());
                // A null partner name gives the label without a name.
                row.setRow(type.getMailHeaderLabel(null), type.getConsumePointNum());
                group.addView(row);
            }
        }
    }
}
