/*
 * RecyclerView adapter with one row per Janken value. Each row shows the value's title in its
 * colour beside a filled oval of that colour, and a click hands that value to the
 * SelectionListener given at construction.
 */
package app.pager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import jp.garlero.R;

public class OrderListAdapter extends RecyclerView.Adapter<OrderViewHolder> {

    private SelectionListener presenter;

    public OrderListAdapter(SelectionListener presenter) {
        this.presenter = presenter;
    }

    private void onItemClicked(jp.garlero.garleroService.Janken item, View view) {

        presenter.onSelected(item);

    }

    @Override
    public void onBindViewHolder(@NonNull OrderViewHolder holder, int position) {

        // Relies on Janken.valueOf(int) accepting every position from 0 to getItemCount()-1.
        jp.garlero.garleroService.Janken order = jp.garlero.garleroService.Janken.valueOf(position);

        holder.setLabel(order.getTitle());
        holder.setLabelColor(order.getColor());
        holder.setIcon(
                OvalDrawablesAlt.createCircleDrawable(order.getColor())
        );

        // Rebound on every bind, so a recycled row always reports the value it currently shows.
        holder.getItemView().setOnClickListener(
                v -> onItemClicked(order, v)
        );

    }

    @NonNull
    @Override
    public OrderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // With a null parent the row root's layout_ attributes are not applied against the
        // RecyclerView.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.aaa_garlero_service_027, null);

        return new OrderViewHolder(view);

    }

    @Override
    public int getItemCount() {

        // Row count equals the number of Janken values.
        return jp.garlero.garleroService.Janken.values().length;

    }

}
