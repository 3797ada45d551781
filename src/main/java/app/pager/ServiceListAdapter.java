/*
 * RecyclerView adapter with one row per Gesture value. Each row shows the gesture's title in its
 * colour beside a filled oval of that colour, and a click passes the gesture to the
 * ItemClickListener given at construction.
 */
package app.pager;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import jp.garlero.R;
import jp.garlero.garleroService.Gesture;

public class ServiceListAdapter extends RecyclerView.Adapter<ServiceViewHolder> {

    private ItemClickListener presenter;

    public ServiceListAdapter(ItemClickListener presenter) {
        this.presenter = presenter;
    }

    private void onItemClicked(Gesture item, View view) {

        presenter.onItemClick(item);

    }

    @Override
    public void onBindViewHolder(@NonNull ServiceViewHolder holder, int position) {

        // Relies on Gesture.valueOf(int) accepting each position from 0 to getItemCount()-1.
        Gesture panel = Gesture.valueOf(position);

        holder.setLabel(panel.getTitle());
        holder.setLabelColor(panel.getColor());
        holder.setIcon(
                OvalDrawables.createCircleDrawable(panel.getColor())
        );

        // Replaced on every bind, so a recycled row always reports the gesture it currently shows.
        holder.getItemView().setOnClickListener(
                v -> onItemClicked(panel, v)
        );

    }

    @NonNull
    @Override
    public ServiceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // With a null parent the row root's layout_ attributes are not resolved against the
        // RecyclerView.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.aaa_garlero_service_087, null);

        return new ServiceViewHolder(view);

    }

    @Override
    public int getItemCount() {

        // One row for each Gesture value.
        return Gesture.values().length;

    }

}
