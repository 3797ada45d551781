/*
 * Shows a list of coin products in a RecyclerView, one inflated row per product, with the price on
 * the button view and the coin count in a second text view, both passed through
 * NumberFormatUtil.formatCount. The adapter keeps the caller's list as given and reads it on every
 * bind and count call, so edits to that list appear only after RecyclerView is notified. A row tap
 * goes to whichever OnCoinClickListener is set when the tap happens.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.model2.CoinProduct;
import app.util2.NumberFormatUtil;

import java.util.List;

import jp.garlero.R;

public final class CoinItemAdapter extends RecyclerView.Adapter<CoinItemAdapter.CoinViewHolder> {

    /**
     * The list is held by reference, not copied; getItemCount and each bind read it directly.
     */
    @NonNull
    private final List<CoinProduct> coinItems;

    /**
     * Stays null until setListener is called; until then row taps do nothing.
     */
    @Nullable
    private CoinItemAdapter.OnCoinClickListener listener;

    public CoinItemAdapter(@NonNull final List<CoinProduct> coinItemList) {
        this.coinItems = coinItemList;
    }

    @Nullable
    public CoinItemAdapter.OnCoinClickListener getListener() {
        return listener;
    }

    @NonNull
    @Override
    public CoinViewHolder onCreateViewHolder(@NonNull final ViewGroup viewGroup, final int viewType) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.view_coin_item, viewGroup, false);
        return new CoinViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final CoinViewHolder viewHolder, final int position) {
        final CoinProduct item = coinItems.get(position);
        viewHolder.getPositiveButton().setText(NumberFormatUtil.formatCount(item.getPrice()));
        viewHolder.getCoinNum().setText(NumberFormatUtil.formatCount(item.getCoinNum()));
        // The listener is read at tap time rather than at bind time, so a listener set after rows
        // are shown still receives their taps.
        viewHolder.getRoot().setOnClickListener(view -> {
            OnCoinClickListener current = getListener();
            if (current != null) {
                // The product is read again from the list using the position captured when the row
                // was bound.
                current.onItemClick(view, position, coinItems.get(position));
            }
        });
    }

    public void setListener(@NonNull final CoinItemAdapter.OnCoinClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return coinItems.size();
    }

    /**
     * Looks up the row's views once so that each bind only sets text and the click handler.
     */
    public static final class CoinViewHolder extends RecyclerView.ViewHolder {

        @NonNull
        private final View root;
        @NonNull
        private final TextView positiveButton;
        @NonNull
        private final TextView coinNum;

        public CoinViewHolder(@NonNull final View view) {
            super(view);
            root = view;
            positiveButton = view.findViewById(R.id.positiveButton);
            coinNum = view.findViewById(R.id.coin_num);
        }

        @NonNull
        public TextView getPositiveButton() {
            return positiveButton;
        }

        @NonNull
        public TextView getCoinNum() {
            return coinNum;
        }

        @NonNull
        public View getRoot() {
            return root;
        }
    }

    public interface OnCoinClickListener {
        void onItemClick(@NonNull final View view, final int position, @NonNull final CoinProduct coinItem);
    }
}
