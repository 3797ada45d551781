/*
 * RecyclerView adapter with one row per Hand constant. Each row shows the constant's title in the
 * constant's colour next to a circle of that colour, and a tap passes the constant to the
 * ItemSelectionListener given at construction.
 */
package app.pager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import jp.garlero.R;
import jp.garlero.garleroService.Hand;

public class ColorListAdapter extends RecyclerView.Adapter<ColorViewHolder>  {

    private ItemSelectionListener listener;

    public ColorListAdapter(ItemSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        // Positions run from 0 to Hand.values().length − 1, and Hand.valueOf has to accept each of
        // them.
        Hand value = Hand.valueOf(position);
        holder.setTitle(value.getTitle());
        holder.setTitleColor(value.getColor());
        // Each bind builds a new circle drawable and then replaces the row's click listener, so a
        // recycled row reports the value it shows now, not one from an earlier bind.
        holder.setIcon(CircleDrawableFactory.createCircle(value.getColor()));

        //自身の機能を呼び出す
        holder.getRootView().setOnClickListener(v -> onItemClicked(value, v));
    }

    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aaa_garlero_service_057, null);
        return new ColorViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return Hand.values().length;
    }

    /**
     * The clicked view is ignored; only the Hand value reaches the listener.
     */
    private void onItemClicked(Hand value, View v) {
        listener.onItemSelected(value);
    }
}
