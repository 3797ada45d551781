/*
 * Builds one list row per ShopProduct: the star count, the description, the formatted coin price,
 * an optional campaign countdown and a bar that compares the product's stars per coin with the
 * base rate. getView reads baseRate and campaignRestText on every call, so callers set them before
 * the list draws and must redraw after changing them. A tap on a row hands that row's product to
 * the ItemListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import app.model2.ShopProduct;
import app.util2.NumberFormatUtil;

import jp.garlero.R;

/**
 * Rows of the store list: each star product with its
 * stars, its description and its price; the beginner-bonus product also shows the time left of
 * the campaign. Each row's bar shows its stars per yen against the base rate (the smallest
 * product's, set by setBaseRate), so a bigger pack shows how much more it gives.
 */
public final class StoreProductAdapter extends ArrayAdapter<ShopProduct> {

    public interface ItemListener {
        void onItemSelected(ShopProduct item);
    }

    /**
     * Full scale of the bar, which is twice the base rate; getView caps any higher value at this
     * number with Math.min.
     */
    private static final int RATE_BAR_MAX = 200;

    private final ItemListener listener;
    private float baseRate = 0f;
    private String campaignRestText;

    public StoreProductAdapter(@NonNull Context context, int resource, @NonNull List<ShopProduct> items, ItemListener listener) {
        super(context, resource, items);
        this.listener = listener;
    }

    /** The stars per yen of the smallest product, the 100% of every row's bar. */
    public void setBaseRate(float baseRate) {
        this.baseRate = baseRate;
    }

    /** Time left of the beginner-bonus campaign, shown on its row. */
    public void setCampaignRestText(String text) {
        this.campaignRestText = text;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // A recycled row is reused as it is. Every field below is set again on each call, so no
        // value from an earlier product stays on the row.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.activity_store_row, parent, false);
        final ShopProduct item = getItem(position);

        ((TextView) view.findViewById(R.id.pointNumTv)).setText(
                getContext().getString(R.string.common_star_num, item.pointNum));
        ((TextView) view.findViewById(R.id.descriptionTv)).setText(item.description);
        ((TextView) view.findViewById(R.id.priceTv)).setText(NumberFormatUtil.formatCount(item.getCoinNum()));

        TextView campaignRestView = view.findViewById(R.id.campaignRestTimeTv);
        campaignRestView.setText(campaignRestText);
        // The countdown shows only on the beginner-bonus row, and only after setCampaignRestText
        // has given non-null text.
        campaignRestView.setVisibility(item.beginnerBonus && campaignRestText != null ? View.VISIBLE : View.GONE);

        ProgressBar rateBar = view.findViewById(R.id.rateProgress);
        rateBar.setMax(RATE_BAR_MAX);
        // A coin count of zero or less gives a rate of 0 instead of dividing by zero.
        float rate = item.getCoinNum() > 0 ? (float) item.pointNum / item.getCoinNum() : 0f;
        // Progress is the percent of the base rate. For example, with a base of 1.0, a product of
        // 300 stars for 200 coins has a rate of 1.5 and gets progress 150. A base of 0 (not set
        // yet) leaves every bar empty.
        rateBar.setProgress(baseRate > 0f ? Math.min(RATE_BAR_MAX, Math.round(100f * rate / baseRate)) : 0);

        // The listener is called without a null check, so the constructor must get a non-null one.
        view.setOnClickListener(v -> listener.onItemSelected(item));
        return view;
    }
}
